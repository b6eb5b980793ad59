/*
 * Translates keys using a table loaded from strings.json in the assets, where each key maps to a
 * map of language codes to text. The chosen language is stored as the "idioma" field of
 * config.json in internal storage. _process_globals must run before the other calls, since it
 * creates the strings map and the JSON generator they use. _loadstrings must run before _translate
 * can return anything other than the key.
 */
package ar.com.velvitor.gps;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.collections.JSONParser;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.streams.File;

public class traductor
{
	private static traductor
	mostCurrent = new traductor();
	
public static Object getObject() {
    throw new RuntimeException("Code module does not support this method.");
}
public static Map strings = null;
public static String _language = "";
public static JSONParser.JSONGenerator jsonGenerator = null;
public Common __c = null;
public main _main = null;
public servicegps _servicegps = null;
public logsmanager _logsmanager = null;
public gpssync _gpssync = null;
public httputils2service _httputils2service = null;
public static String  _getlanguage(BA ba) throws Exception{
if (File.Exists(File.getDirInternal(),"config.json")) { 
String _jsontext = File.ReadString(File.getDirInternal(),"config.json");
JSONParser _parser = new JSONParser();
_parser.Initialize(_jsontext);
Map _root = _parser.NextObject();
if (_root.ContainsKey("idioma")) { 
return BA.ObjectToString(_root.Get("idioma"));
 };
 };
return "";
}
public static String  _savelanguage(BA ba,String _lang) throws Exception{
Map _root = new Map();
_root.Initialize();
_root.Put("idioma",_lang);
// The whole file is rewritten as a single-field object, so anything else previously stored in
// config.json is lost.
jsonGenerator.Initialize(_root);
String _jsontext = jsonGenerator.ToString();
File.WriteString(File.getDirInternal(),"config.json",_jsontext);
return "";
}
public static String  _loadstrings(BA ba) throws Exception{
strings.Initialize();
String _jsontext = File.ReadString(File.getDirAssets(),"strings.json");
JSONParser _parser = new JSONParser();
_parser.Initialize(_jsontext);
strings = _parser.NextObject();
return "";
}
public static String  _process_globals() throws Exception{
strings = new Map();
_language = main.decryptString(new byte[]{},60425);
jsonGenerator = new JSONParser.JSONGenerator();
return "";
}
/**
 * Returns the key itself when the table is not loaded, the key is absent, or the key has no text
 * for _language. For example, a key with no entry in strings.json comes back unchanged.
 */
public static String  _translate(BA ba,String _key) throws Exception{
Map _translations = null;
if (!strings.IsInitialized()) { 
return _key;
 };
if (!strings.ContainsKey(_key)) { 
return _key;
 };
_translations = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), strings.Get(_key));
if (_translations.ContainsKey(_language)) { 
return BA.ObjectToString(_translations.Get(_language));
 };
return _key;
}
}

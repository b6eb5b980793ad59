/*
 * Keeps an in-memory, time-stamped log as a list of strings capped at 200 entries.
 * _process_globals must run first to create the list. _agregarlog then initializes it if needed,
 * prefixes the message with the current time and drops the oldest entry once the cap is passed.
 */
package ar.com.velvitor.gps;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.DateTime;
import anywheresoftware.b4a.objects.collections.List;

public class logsmanager
{
	private static logsmanager
	mostCurrent = new logsmanager();
	
public static Object getObject() {
    throw new RuntimeException("Code module does not support this method.");
}
public static List logEntries = null;
public Common __c = null;
public main _main = null;
public servicegps _servicegps = null;
public traductor _traductor = null;
public gpssync _gpssync = null;
public httputils2service _httputils2service = null;
public static String  _agregarlog(BA ba,String _mensaje) throws Exception{
_initialize(ba);
String _timestamp = DateTime.Time(DateTime.getNow());
String _logentry = _timestamp+" - "+_mensaje;
logEntries.Add(_logentry);
// keep only the most recent 200 entries
if (logEntries.getSize()>200) { 
// Index 0 holds the oldest entry. Each call adds exactly one entry, so a single removal brings the
// size back to 200.
logEntries.RemoveAt(0);
 };
return "";
}
public static String  _initialize(BA ba) throws Exception{
if (!logEntries.IsInitialized()) { 
logEntries.Initialize();};
return "";
}
public static String  _process_globals() throws Exception{
logEntries = new List();
return "";
}
}

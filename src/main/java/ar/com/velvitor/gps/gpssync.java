package ar.com.velvitor.gps;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import anywheresoftware.b4a.BA;

import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class gpssync
{
// the map page of the tracking server decrypts ter_key_cifrado with the same key
public static SecretKeySpec _mapkey = null;
/**
 * A null NetworkInfo means there is no active network at all, so this returns false rather than
 * throwing.
 */
public static boolean  _hasinternet(BA ba) throws Exception{
NetworkInfo _info = ((ConnectivityManager) BA.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
return _info != null && _info.isConnected();
}
// AES/CBC of the terminal key under a random IV, sent as URL-safe Base64 of the IV followed by the cipher text
public static String  _encryptkey(BA ba,String _key) throws Exception{
// A fresh random 16-byte IV on every call means the same terminal key encrypts differently on each
// map load. The receiver reads the first 16 bytes of the decoded value as the IV.
byte[] _iv = new byte[16];
new SecureRandom().nextBytes(_iv);
Cipher _cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
// _mapkey is set only by _process_globals, which must run before the first call.
_cipher.init(Cipher.ENCRYPT_MODE, _mapkey, new IvParameterSpec(_iv));
byte[] _text = _cipher.doFinal(_key.getBytes("UTF8"));
byte[] _all = new byte[_iv.length + _text.length];
System.arraycopy(_iv, 0, _all, 0, _iv.length);
System.arraycopy(_text, 0, _all, _iv.length, _text.length);
// URL-safe Base64 without padding avoids '+', '/' and '=' in the query string. For example, a
// 10-byte key pads to 16 cipher bytes, giving 32 bytes and 43 characters.
return Base64.getUrlEncoder().withoutPadding().encodeToString(_all);
}
/**
 * Runs once per process, from main.initializeProcessGlobals.
 */
public static String  _process_globals() throws Exception{
// An AES key must be 16, 24 or 32 bytes long once encoded as UTF-8.
_mapkey = new SecretKeySpec("velvitor-mapa-16".getBytes("UTF8"), "AES");
return "";
}
}

// Replaces the WebViewExtras library: a WebChromeClient that raises eventName_ConsoleMessage(Message, LineNumber, SourceID).
package uk.co.martinpearman.b4a.webviewextras;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import anywheresoftware.b4a.BA;

public class WebViewExtras {
	public static void addWebChromeClient(BA ba, WebView webView, String eventName) {
		String event = eventName.toLowerCase(BA.cul) + "_consolemessage";
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage m) {
				ba.raiseEvent(webView, event, m.message(), m.lineNumber(), m.sourceId());
				return true;
			}
		});
	}
}

// Replaces B4A's WebView, which raises eventName_OverrideUrl(Url) As Boolean and eventName_PageFinished(Url).
package anywheresoftware.b4a.objects;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import anywheresoftware.b4a.BA;

public class WebViewWrapper extends ViewWrapper<WebView> {
	@Override
	public void bind(BA ba, View view, String eventName) {
		setObject((WebView) view);
		getObject().setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView v, String url) {
				return Boolean.TRUE.equals(ba.raiseEvent(WebViewWrapper.this, eventName + "_overrideurl", url));
			}

			@Override
			public void onPageFinished(WebView v, String url) {
				ba.raiseEvent(WebViewWrapper.this, eventName + "_pagefinished", url);
			}
		});
	}

	public void LoadUrl(String url) {
		getObject().loadUrl(url);
	}

	public void StopLoading() {
		getObject().stopLoading();
	}

	public void setJavaScriptEnabled(boolean enabled) {
		getObject().getSettings().setJavaScriptEnabled(enabled);
	}
}

// Replaces B4A's HttpUtils2 class module HttpJob (outside code, compiled into the app's package): one HTTP request,
// whose end raises JobDone(job) on its target module.
package ar.com.velvitor.gps;

import anywheresoftware.b4a.BA;

public class httpjob {
	public String _jobname = "";
	public boolean _success = false;
	public String _errormessage = "";
	BA ba;
	Object target;
	request request;
	String response;

	/** Where a job posts, what, and as which content type. */
	public static class request {
		String url, body, contentType = "application/x-www-form-urlencoded";

		public void SetContentType(String contentType) {
			this.contentType = contentType;
		}
	}

	public String _initialize(BA ba, String name, Object target) {
		this.ba = ba;
		this._jobname = name;
		this.target = target;
		return "";
	}

	/** Submitted on the next message, so that a SetContentType right after this call still counts. */
	public String _poststring(String url, String text) {
		request = new request();
		request.url = url;
		request.body = text;
		BA.handler.post(() -> httputils2service._submitjob(this));
		return "";
	}

	public request _getrequest() {
		return request;
	}

	public String _getstring() {
		return response;
	}

	public String _release() {
		response = null;
		return "";
	}
}

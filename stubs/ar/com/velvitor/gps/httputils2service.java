// Replaces B4A's HttpUtils2Service module (outside code, compiled into the app's package): runs the jobs' requests off
// the main thread and raises JobDone on each job's target. When the system property tracker.url is set (for example
// http://127.0.0.1:8080), it stands for https://tracker.example and https://www.tracker.example; else URLs go as written.
package ar.com.velvitor.gps;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class httputils2service {
	public static ExecutorService executor;

	public static String _process_globals() {
		executor = Executors.newCachedThreadPool();
		return "";
	}

	public static void _submitjob(httpjob job) {
		executor.execute(() -> {
			try {
				String server = System.getProperty("tracker.url");
				String url = server == null ? job.request.url : job.request.url.replaceFirst("^https://(www\\.)?tracker\\.example", server);
				HttpURLConnection c = (HttpURLConnection) URI.create(url).toURL().openConnection();
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", job.request.contentType);
				try (OutputStream out = c.getOutputStream()) {
					out.write(job.request.body.getBytes(StandardCharsets.UTF_8));
				}
				job._success = c.getResponseCode() / 100 == 2;
				try (InputStream in = job._success ? c.getInputStream() : c.getErrorStream()) {
					job.response = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
				}
				if (!job._success)
					job._errormessage = c.getResponseCode() + " " + job.response;
			} catch (Exception e) {
				job._success = false;
				job._errormessage = e.toString();
			}
			BA.handler.post(() -> Common.CallSubDelayed2(job.ba, job.target, "JobDone", job));
		});
	}
}

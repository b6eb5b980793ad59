// Replaces B4A's ServiceHelper: a service's foreground state and how services start (this runtime has no starter service).
package anywheresoftware.b4a.objects;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import anywheresoftware.b4a.BA;

public class ServiceHelper {
	public int AutomaticForegroundMode;
	private final Service service;

	public ServiceHelper(Service service) {
		this.service = service;
	}

	/** Creates the channel that NotificationWrapper's notifications are posted to. */
	public static void init() {
		BA.applicationContext.getSystemService(NotificationManager.class).createNotificationChannel(
				new NotificationChannel(NotificationWrapper.CHANNEL, "Service", NotificationManager.IMPORTANCE_LOW));
	}

	public void StartForeground(int id, Notification notification) {
		service.startForeground(id, notification);
	}

	public static class StarterHelper {
		private static Runnable waitForLayout;

		/** With no starter service to wait for, the activity goes on at once. */
		public static boolean startFromActivity(Activity activity, BA ba, Runnable afterStart, boolean first) {
			return true;
		}

		public static void startServiceFromReceiver(Context context, Intent intent, boolean first, Class<?> starter) {
			context.startForegroundService(intent);
		}

		public static boolean startFromServiceCreate(BA ba, boolean first) {
			return true;
		}

		public static boolean onStartCommand(BA ba, Runnable handleStart) {
			handleStart.run();
			return true;
		}

		public static void addWaitForLayout(Runnable r) {
			waitForLayout = r;
			BA.handler.post(r);
		}

		public static void removeWaitForLayout() {
			BA.handler.removeCallbacks(waitForLayout);
		}

		/** The intent that started the service; a receiver's intent travels in the extra b4a_internal_intent. */
		public static IntentWrapper handleStartIntent(Intent intent, ServiceHelper helper, BA ba) {
			IntentWrapper w = new IntentWrapper();
			w.setObject(intent != null && intent.hasExtra("b4a_internal_intent") ? intent.getParcelableExtra("b4a_internal_intent", Intent.class) : intent);
			return w;
		}
	}
}

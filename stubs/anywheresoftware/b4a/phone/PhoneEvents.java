// Replaces B4A's PhoneEvents: raises eventName_BatteryChanged(Level, Scale, Plugged, Intent) on each battery broadcast until StopListening.
package anywheresoftware.b4a.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import anywheresoftware.b4a.BA;

public class PhoneEvents {
	private BroadcastReceiver receiver;

	public void InitializeWithPhoneState(BA ba, String eventName, Phone.PhoneId phoneId) {
		String event = eventName.toLowerCase(BA.cul) + "_batterychanged";
		BA.applicationContext.registerReceiver(receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent i) {
				ba.raiseEvent(PhoneEvents.this, event, i.getIntExtra(BatteryManager.EXTRA_LEVEL, 0), i.getIntExtra(BatteryManager.EXTRA_SCALE, 0),
						i.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0, i);
			}
		}, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	public void StopListening() {
		if (receiver != null)
			BA.applicationContext.unregisterReceiver(receiver);
		receiver = null;
	}
}

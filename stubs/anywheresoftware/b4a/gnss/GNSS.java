// Replaces B4A's GNSS library on Android's LocationManager (GPS provider); raises eventName_LocationChanged(Location).
package anywheresoftware.b4a.gnss;

import android.content.Context;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import anywheresoftware.b4a.BA;

/**
 * Only eventName_LocationChanged is raised; B4A's GNSS also reports provider switches and
 * satellite status, which this stub never sends.
 */
public class GNSS {
	private String eventName;
	private LocationListener listener;

	private static LocationManager manager() {
		return (LocationManager) BA.applicationContext.getSystemService(Context.LOCATION_SERVICE);
	}

	public void Initialize(String eventName) {
		this.eventName = eventName.toLowerCase(BA.cul);
	}

	public boolean IsInitialized() {
		return eventName != null;
	}

	public void Start(BA ba, long minimumTime, float minimumDistance) {
		Stop();
		listener = location -> ba.raiseEvent(this, eventName + "_locationchanged", location);
		manager().requestLocationUpdates(LocationManager.GPS_PROVIDER, minimumTime, minimumDistance, listener, Looper.getMainLooper());
	}

	public void Stop() {
		if (listener != null)
			manager().removeUpdates(listener);
		listener = null;
	}

	public boolean getGPSEnabled() {
		return manager().isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public Intent getLocationSettingsIntent() {
		return new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	}
}

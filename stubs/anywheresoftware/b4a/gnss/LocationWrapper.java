// Replaces B4A's Location wrapper of android.location.Location.
package anywheresoftware.b4a.gnss;

import android.location.Location;

import anywheresoftware.b4a.AbsObjectWrapper;

public class LocationWrapper extends AbsObjectWrapper<Location> {
	/**
	 * Only plain decimal degrees parse here; B4A also accepts degrees:minutes and
	 * degrees:minutes:seconds text, which throws NumberFormatException in this stub.
	 */
	public void Initialize2(String latitude, String longitude) {
		setObject(new Location(""));
		getObject().setLatitude(Double.parseDouble(latitude));
		getObject().setLongitude(Double.parseDouble(longitude));
	}

	public boolean getAccuracyValid() {
		return getObject().hasAccuracy();
	}

	public boolean getAltitudeValid() {
		return getObject().hasAltitude();
	}

	public boolean getSpeedValid() {
		return getObject().hasSpeed();
	}

	public boolean getBearingValid() {
		return getObject().hasBearing();
	}

	public float getAccuracy() {
		return getObject().getAccuracy();
	}

	public float getSpeed() {
		return getObject().getSpeed();
	}

	public float getBearing() {
		return getObject().getBearing();
	}

	public double getLatitude() {
		return getObject().getLatitude();
	}

	public double getLongitude() {
		return getObject().getLongitude();
	}

	public double getAltitude() {
		return getObject().getAltitude();
	}

	public long getTime() {
		return getObject().getTime();
	}

	public float DistanceTo(Location target) {
		return getObject().distanceTo(target);
	}

	public float BearingTo(Location target) {
		return getObject().bearingTo(target);
	}
}

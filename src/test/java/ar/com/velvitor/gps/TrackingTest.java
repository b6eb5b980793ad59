package ar.com.velvitor.gps;

import static ar.com.velvitor.gps.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.provider.Settings;

import anywheresoftware.b4a.keywords.Common;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
	static ShadowLocationManager gps() {
		return shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
	}

	/** Logs in, turns tracking on and starts the service the app asks for. */
	static main trackWithGps(boolean enabled) throws Exception {
		// The provider state is set before start, so main already sees it when tracking is turned
		// on.
		gps().setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
		main m = start(true);
		login(m, "secreta");
		until(() -> main._loggedin);
		click(m._checkgpsactivado.getObject());
		startRequestedService();
		return m;
	}

	/** Tracking with the GPS on, once the server's precision has arrived. */
	static main track() throws Exception {
		main m = trackWithGps(true);
		// Fixes are fed only after the console shows the server's precision of 20, so the accuracy
		// checks use that value.
		until(() -> console().stream().anyMatch(l -> l.endsWith(text("gps_precision_received") + " 20")));
		return m;
	}

	/** A GPS fix, a few seconds after the last one. */
	static void fix(double lat, double lon, float accuracy) {
		// Three seconds of looper time separate consecutive fixes. Both the wall-clock time and
		// the elapsed-realtime time are set, because a Location carries both.
		run(3000);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(accuracy);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		gps().simulateLocation(l);
		run(10);
	}

	static List<Map<String, String>> sent(String accion) {
		return server.records.stream().filter(r -> r.get("accion").equals(accion)).collect(Collectors.toList());
	}

	@Test
	public void serviceRunsInTheForegroundWithTheServersPrecision() throws Exception {
		track();
		assertNotNull(shadowOf(servicegps.mostCurrent).getLastForegroundNotification());
		assertEquals(20, servicegps._gps_precision);
		assertTrue(main._trackingactive);
	}

	@Test
	public void fixesArePostedWithDistanceAndBearing() throws Exception {
		track();
		fix(-34.6, -58.4, 5);
		run(10000);
		until(() -> sent("guardar_ubicacion").size() == 1);
		// The first fix sent has no earlier fix to measure from, so its distance is 0.
		assertEquals("0", sent("guardar_ubicacion").get(0).get("distancia"));
		// Moving 0.0005 degrees of longitude east at latitude -34.6 is about 0.0005 × 111320 × cos
		// 34.6° ≈ 46 m. The distance and bearing sent must match Location.distanceBetween, and a
		// move due east gives a bearing of about 90.
		fix(-34.6, -58.3995, 5);
		run(10000);
		until(() -> sent("guardar_ubicacion").size() == 2);
		Map<String, String> r = sent("guardar_ubicacion").get(1);
		assertEquals(-34.6, Double.parseDouble(r.get("lat")), 1e-9);
		assertEquals(-58.3995, Double.parseDouble(r.get("lon")), 1e-9);
		assertEquals("TERM-0007", r.get("key_web"));
		assertEquals("7", r.get("idUsuario_web"));
		float[] expected = new float[2];
		Location.distanceBetween(-34.6, -58.4, -34.6, -58.3995, expected);
		assertEquals(expected[0], Double.parseDouble(r.get("distancia")), 0.01);
		assertEquals(expected[1], Double.parseDouble(r.get("rumbo")), 0.01);
		assertEquals(90, Double.parseDouble(r.get("rumbo")), 1);
	}

	@Test
	public void inaccurateRepeatedAndZeroFixesAreNotSent() throws Exception {
		track();
		fix(-34.6, -58.4, 5);
		run(10000);
		until(() -> sent("guardar_ubicacion").size() == 1);
		// Accuracy of 50 m is worse than the server's 20, so this fix is dropped with the
		// low-accuracy message.
		fix(-34.61, -58.4, 50);
		// The same point as the last fix sent counts as a duplicate and is dropped.
		fix(-34.6, -58.4, 5);
		// A fix at 0,0 is not sent either. After these three fixes the service is still waiting
		// for a usable fix, as _gpswaiting shows below.
		fix(0, 0, 5);
		run(10000);
		Thread.sleep(500);
		run(10);
		assertEquals(1, sent("guardar_ubicacion").size());
		assertTrue(console().stream().anyMatch(l -> l.endsWith(text("location_discarded_low_accuracy") + " 50 m")));
		assertTrue(console().stream().anyMatch(l -> l.endsWith(text("location_discarded_duplicate"))));
		assertTrue(main._gpswaiting);
	}

	@Test
	public void statusBlinksYellowWhileWaitingThenGreen() throws Exception {
		main m = track();
		// While waiting for a fix the status light alternates yellow and off. After a good fix it
		// alternates green and off.
		assertEquals(Set.of(Color.YELLOW, Color.TRANSPARENT), blinks(m));
		fix(-34.6, -58.4, 5);
		assertEquals(Set.of(Color.GREEN, Color.TRANSPARENT), blinks(m));
	}

	static Set<Integer> blinks(main m) {
		// Two readings a second apart catch both phases of the blink.
		run(1000);
		int a = StartTest.color(m._lblstatus);
		run(1000);
		return Set.of(a, StartTest.color(m._lblstatus));
	}

	@Test
	public void batteryStateReachesTheServer() throws Exception {
		track();
		// Level 55 of scale 100, powered over USB. Android's BATTERY_PLUGGED_USB is 2, yet the
		// record carries fuente 1, so the power source is sent in the app's own coding rather than
		// Android's.
		app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 55)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
		// Ten minutes of fake time pass, so the battery report, which is not sent at once, goes
		// out.
		run(600000);
		until(() -> server.records.stream().anyMatch(r -> r.get("accion").equals("grabar_datos")));
		Map<String, String> r = server.records.stream().filter(x -> x.get("accion").equals("grabar_datos")).findFirst().get();
		assertEquals("55", r.get("nivel"));
		assertEquals("100", r.get("escala"));
		assertEquals("1", r.get("fuente"));
	}

	@Test
	public void disabledGpsOpensTheLocationSettings() throws Exception {
		trackWithGps(false);
		assertEquals(text("enable_gps_tracking"), ShadowToast.getTextOfLatestToast());
		// With the GPS provider off, turning tracking on shows a toast and opens the location
		// settings.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());
	}

	@Test
	public void turningGpsOffStopsTheUpdates() throws Exception {
		main m = track();
		// Unchecking the box stops tracking and asks Android to stop the service.
		click(m._checkgpsactivado.getObject());
		assertFalse(main._trackingactive);
		assertEquals(servicegps.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		fix(-34.6, -58.4, 5);
		run(10000);
		Thread.sleep(500);
		run(10);
		assertEquals(0, sent("guardar_ubicacion").size());
		// A stop request alone does not destroy the service here, so onDestroy is called by hand.
		// After that, ten minutes pass with no timer tick logged and no battery receiver left
		// registered.
		servicegps.mostCurrent.onDestroy();
		ShadowLog.clear();
		run(600000);
		assertTrue(ShadowLog.getLogsForTag("B4A").stream().noneMatch(l -> l.msg.endsWith("_tick")));
		assertTrue(shadowOf(app()).getRegisteredReceivers().stream().noneMatch(r -> r.getIntentFilter().hasAction(Intent.ACTION_BATTERY_CHANGED)));
	}

	@Test
	public void serviceTellsMainWhenTrackingStopsAndStarts() throws Exception {
		track();
		// Subs raised on the service through CallSubDelayed must also update main: _trackingactive
		// follows each stop and start.
		Common.CallSubDelayed(servicegps.processBA, servicegps.class, "DetenerServicio");
		run(100);
		assertFalse(main._trackingactive);
		Common.CallSubDelayed(servicegps.processBA, servicegps.class, "GPS_Iniciar");
		run(100);
		assertTrue(main._trackingactive);
	}

	@Test
	public void savedSessionWithGpsStartsTheServiceAgain() throws Exception {
		gps().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		saveSession(true);
		start(true);
		startRequestedService();
		run(1000);
		// The key and user id come from the saved configuracion.dat, since no log-in form was
		// used.
		assertEquals("TERM-0007", servicegps.terminalKey);
		assertEquals(7, servicegps.userId);
		assertTrue(main._trackingactive);
	}

	@Test
	public void bootStartsTheService() throws Exception {
		newProcess();
		// After newProcess no activity runs, so the boot broadcast alone must ask for the service,
		// which then runs in the foreground.
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		run(100);
		startRequestedService();
		assertNotNull(shadowOf(servicegps.mostCurrent).getLastForegroundNotification());
	}
}

package ar.com.velvitor.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.streams.File;
import com.android.billingclient.api.BillingClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import tracker.TrackerServer;

/** Plays the host's part for the tests and the start: a new process, the server stand-in, permissions, the message queue. */
public class AppHost {
	public static TrackerServer server;
	public static ActivityController<main> controller;
	public static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
			Manifest.permission.FOREGROUND_SERVICE_LOCATION, Manifest.permission.POST_NOTIFICATIONS};

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Robolectric keeps the classes loaded from test to test, so what a new process would reset is reset here. */
	public static void newProcess() throws Exception {
		java.lang.reflect.Field run = main.class.getDeclaredField("processGlobalsRun");
		run.setAccessible(true);
		run.set(null, false);
		main.processBA = null;
		main.mostCurrent = null;
		main.isFirst = true;
		servicegps.processBA = null;
		servicegps.mostCurrent = null;
		BA.delayed.clear();
		BillingClient.setPurchase(null);
		if (server == null) {
			server = TrackerServer.start("stubs/tracker/terminals.txt", 0);
			System.setProperty("tracker.url", "http://127.0.0.1:" + server.port());
		}
		server.records.clear();
	}

	/** Starts main as the launcher does, with the permissions granted or not. */
	public static main start(boolean grant) throws Exception {
		newProcess();
		if (grant)
			shadowOf(app()).grantPermissions(PERMISSIONS);
		controller = Robolectric.buildActivity(main.class).setup();
		run(500);
		return controller.get();
	}

	/** A configuracion.dat as a log in leaves it, for terminal 7 of the stand-in's terminals.txt. */
	public static void saveSession(boolean gps) throws Exception {
		Map config = new Map();
		config.Initialize();
		config.Put("usuario", "ana");
		config.Put("idusuario", 7);
		config.Put("password", "secreta");
		config.Put("KeyTerminal", "TERM-0007");
		config.Put("inicio_automatico", false);
		config.Put("gps_activado", gps);
		config.Put("sesion_iniciada", true);
		File.WriteMap(app().getFilesDir().getPath(), "configuracion.dat", config);
	}

	/** Logs terminal 7 in through the form and btnGuardar, as a user does. */
	public static void login(main m, String password) throws Exception {
		m._editusuario.setText("ana");
		m._editpassword.setText(password);
		m._editkey.setText("TERM-0007");
		click(m._btnguardar.getObject());
	}

	public static Map config() throws Exception {
		return File.ReadMap(app().getFilesDir().getPath(), "configuracion.dat");
	}

	/** Starts the service that the app asked Android to start, as Android would. */
	public static ServiceController<servicegps> startRequestedService() {
		Intent i = shadowOf(app()).getNextStartedService();
		assertEquals(servicegps.class.getName(), i.getComponent().getClassName());
		ServiceController<servicegps> c = Robolectric.buildService(servicegps.class, i).create().startCommand(0, 1);
		run(100);
		return c;
	}

	public static String text(String key) {
		try {
			return traductor._translate(null, key);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void run(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Lets the message queue and the HTTP threads run until the condition holds. */
	public static void until(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	public static void click(View v) {
		assertTrue(v.performClick());
		run(100);
	}

	public static List<String> console() {
		ArrayList<String> lines = new ArrayList<>();
		for (int i = 0; i < main.mostCurrent._listview1.getSize(); i++)
			lines.add(main.mostCurrent._listview1.getObject().getAdapter().getItem(i).toString());
		return lines;
	}
}

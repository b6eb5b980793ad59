/*
 * Covers main's first screen: the translated texts and images, the permission request and its
 * refusal, and a saved session coming back. It also covers the status lights that follow tracking
 * and internet state, and the size limit of logsmanager's log buffer.
 */
package ar.com.velvitor.gps;

import static ar.com.velvitor.gps.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void firstScreenShowsTranslatedTextsImagesAndConsole() throws Exception {
		main m = start(true);
		assertEquals(text("enter_user"), m._editusuario.getObject().getHint().toString());
		assertEquals(text("login_title"), m._btnguardar.getText());
		assertEquals(text("gps_enabled"), m._checkgpsactivado.getText());
		assertTrue(console().get(0).endsWith(" - " + text("console_waiting")));
		assertNotNull(m._imglogo.getObject().getDrawable());
		assertNotNull(m._btnqr.getObject().getDrawable());
		assertFalse(m._pnlqr.getVisible());
		assertFalse(m._pnlidioma.getVisible());
		assertTrue(m._editusuario.getObject().isEnabled());
	}

	@Test
	public void refusedPermissionEndsInToastWithoutRestore() throws Exception {
		saveSession(false);
		main m = start(false);
		// Without the permissions granted, main asks for them, fine location first.
		String asked = shadowOf(m).getLastRequestedPermission().requestedPermissions[0];
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked);
		// Denying request 1 must stop the saved session from being restored, so the user field
		// stays empty and no one is logged in.
		m.onRequestPermissionsResult(1, new String[] {asked}, new int[] {PackageManager.PERMISSION_DENIED});
		run(100);
		assertEquals(text("permissions_required"), ShadowToast.getTextOfLatestToast());
		assertEquals("", m._editusuario.getText());
		assertFalse(main._loggedin);
	}

	@Test
	public void savedSessionComesBack() throws Exception {
		saveSession(false);
		main m = start(true);
		assertTrue(main._loggedin);
		assertEquals("ana", m._editusuario.getText());
		assertEquals("TERM-0007", m._editkey.getText());
		assertFalse(m._editkey.getObject().isEnabled());
		assertEquals(text("logout"), m._btnguardar.getText());
		assertEquals(7, main._userid);
	}

	@Test
	public void statusLightsFollowTrackingAndInternet() throws Exception {
		main m = start(true);
		// Tracking is off, so lblStatus stays red. lblInternet blinks while a network is there:
		// two readings a second apart differ, and one of them is green.
		run(1000);
		assertEquals(Color.RED, color(m._lblstatus));
		int first = color(m._lblinternet);
		run(1000);
		assertNotEquals(first, color(m._lblinternet));
		assertTrue(first == Color.GREEN || color(m._lblinternet) == Color.GREEN);
		// A null active network counts as no connection, as in gpssync._hasinternet. The internet
		// light then stays red instead of blinking.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		run(1000);
		assertEquals(Color.RED, color(m._lblinternet));
	}

	static int color(anywheresoftware.b4a.objects.ViewWrapper<?> v) {
		// The lights are read as ColorDrawable backgrounds, so this cast fails if a light ever
		// gets another kind of drawable.
		return ((ColorDrawable) v.getObject().getBackground()).getColor();
	}

	@Test
	public void logsManagerKeepsTheNewest200Lines() throws Exception {
		start(true);
		for (int i = 1; i <= 205; i++)
			logsmanager._agregarlog(null, "line " + i);
		assertEquals(200, logsmanager.logEntries.getSize());
		assertTrue(((String) logsmanager.logEntries.Get(0)).endsWith(" - line 6"));
		assertTrue(((String) logsmanager.logEntries.Get(199)).endsWith(" - line 205"));
	}
}

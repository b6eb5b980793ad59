package ar.com.velvitor.gps;

import static ar.com.velvitor.gps.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@Test
	public void goodLoginSavesTheSession() throws Exception {
		main m = start(true);
		login(m, "secreta");
		until(() -> main._loggedin);
		assertTrue(console().get(console().size() - 1).endsWith(text("login_success") + " ana"));
		assertEquals(true, config().Get("sesion_iniciada"));
		assertEquals("TERM-0007", config().Get("KeyTerminal"));
		assertEquals(7, main._userid);
		assertFalse(m._editusuario.getObject().isEnabled());
		assertEquals(text("logout"), m._btnguardar.getText());
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() throws Exception {
		main m = start(true);
		login(m, "otra");
		until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(text("login_error_short") + " Usuario o clave incorrectos", ShadowToast.getTextOfLatestToast());
		assertFalse(main._loggedin);
		assertTrue(m._editusuario.getObject().isEnabled());
	}

	@Test
	public void unreachableServerIsAConnectionError() throws Exception {
		main m = start(true);
		String server = System.getProperty("tracker.url");
		System.setProperty("tracker.url", "http://127.0.0.1:1");
		try {
			login(m, "secreta");
			until(() -> ShadowToast.getTextOfLatestToast() != null);
		} finally {
			System.setProperty("tracker.url", server);
		}
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(text("connection_error") + " "));
		assertFalse(main._loggedin);
	}

	@Test
	public void logoutClearsTheSessionAndStopsTheService() throws Exception {
		// Saving the session before start makes main come up logged in, so the click on btnGuardar
		// below acts as log-out.
		saveSession(false);
		main m = start(true);
		click(m._btnguardar.getObject());
		assertFalse(main._loggedin);
		assertEquals(false, config().Get("sesion_iniciada"));
		assertTrue(m._editkey.getObject().isEnabled());
		assertEquals(text("session_closed"), ShadowToast.getTextOfLatestToast());
		// This consumes the start of servicegps that main asked for and checks it, before checking
		// that log-out then asked Android to stop it.
		startRequestedService();
		assertEquals(servicegps.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void checkBoxesRefuseChangesBeforeLogin() throws Exception {
		main m = start(true);
		// Before log-in the click is undone, so the box stays unchecked and a toast asks for
		// log-in. After log-in the same kind of click sticks and reaches the saved configuration.
		click(m._checkgpsactivado.getObject());
		assertFalse(m._checkgpsactivado.getChecked());
		assertEquals(text("must_login_first"), ShadowToast.getTextOfLatestToast());
		login(m, "secreta");
		until(() -> main._loggedin);
		click(m._checkinicioautomatico.getObject());
		assertTrue(m._checkinicioautomatico.getChecked());
		assertEquals(true, config().Get("inicio_automatico"));
	}
}

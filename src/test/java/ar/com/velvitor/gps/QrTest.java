package ar.com.velvitor.gps;

import static ar.com.velvitor.gps.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QrTest {
	/** Opens the QR panel with the camera granted. */
	static main scan() throws Exception {
		main m = start(true);
		// The camera is granted after start, so only the QR button's request meets it. The refusal
		// test answers that request by hand instead.
		shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
		click(m._btnqr.getObject());
		return m;
	}

	@Test
	public void refusedCameraKeepsThePanelClosed() throws Exception {
		main m = start(true);
		click(m._btnqr.getObject());
		// Request code 1 with PERMISSION_DENIED plays the user refusing the camera dialog. run
		// lets the resulting toast appear.
		m.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
		run(100);
		assertEquals(text("camera_permission_required"), ShadowToast.getTextOfLatestToast());
		assertFalse(m._pnlqr.getVisible());
	}

	@Test
	public void knownCodeLogsTheTerminalIn() throws Exception {
		main m = scan();
		assertTrue(m._pnlqr.getVisible());
		assertFalse(m._btnguardar.getVisible());
		assertFalse(m._btnocultar.getVisible());
		assertFalse(m._listview1.getVisible());
		main._qrcrv.present("QR-ANA-7");
		// This second code arrives while the first is still being checked and is ignored. So no
		// toast names beto, and the session below belongs to terminal 7.
		main._qrcrv.present("QR-BETO-12");
		until(() -> main._loggedin && !m._pnlqr.getVisible());
		assertEquals(text("direct_login_success"), ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowToast.showedToast(text("qr_valid_user") + " ana"));
		assertFalse(ShadowToast.showedToast(text("qr_valid_user") + " beto"));
		assertEquals("TERM-0007", config().Get("KeyTerminal"));
		assertEquals(true, config().Get("sesion_iniciada"));
		assertEquals(7, main._userid);
		assertEquals("TERM-0007", m._editkey.getText());
		assertTrue(m._btnguardar.getVisible());
		assertEquals(text("logout"), m._btnguardar.getText());
	}

	@Test
	public void unknownCodeIsRefused() throws Exception {
		scan();
		main._qrcrv.present("QR-NADIE");
		until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(text("qr_invalid_short") + " Codigo QR desconocido", ShadowToast.getTextOfLatestToast());
		// An unknown code gives no user name, so the console line ends with the prefix and a
		// trailing space.
		assertTrue(console().get(console().size() - 1).endsWith(text("qr_invalid_user") + " "));
		assertFalse(main._loggedin);
		// _qrbusy is cleared after the refusal, which leaves the scanner free for another code.
		assertFalse(main._qrbusy);
	}

	@Test
	public void closeStopsTheScan() throws Exception {
		main m = scan();
		click(m._btncerrar.getObject());
		assertFalse(m._pnlqr.getVisible());
		assertTrue(m._btnguardar.getVisible());
		// A code shown after close must not start a check, so _qrbusy stays false.
		main._qrcrv.present("QR-ANA-7");
		run(100);
		assertFalse(main._qrbusy);
	}
}

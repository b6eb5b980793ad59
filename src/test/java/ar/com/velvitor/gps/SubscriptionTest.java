package ar.com.velvitor.gps;

import static ar.com.velvitor.gps.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;

import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.streams.File;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SubscriptionTest {
	/** Starts main, then a purchase appears in Play and main comes back to the front. */
	static main resumeWith(int state) throws Exception {
		main m = start(true);
		BillingClient.setPurchase(new Purchase(state, true, "token-" + state));
		controller.pause().resume();
		run(100);
		return m;
	}

	@Test
	public void billingConnectsAndLoadsTheProduct() throws Exception {
		main m = start(true);
		// Billing connects and the product details load during start alone, with no purchase
		// planted.
		assertTrue(main._billingready);
		assertTrue(m._productdetails.IsInitialized());
		assertFalse(main._subscriptionactive);
	}

	@Test
	public void unpaidBuyFlowIsRefused() throws Exception {
		main m = start(true);
		click(m._btnsuscripcion.getObject());
		// With no purchase planted, the buy flow ends with response code 3, which main logs under
		// the B4A tag.
		assertTrue(ShadowLog.getLogsForTag("B4A").stream().anyMatch(l -> l.msg.equals("Error al iniciar suscripción: 3")));
		assertFalse(main._subscriptionactive);
	}

	@Test
	public void purchaseMakesTheSubscriptionActive() throws Exception {
		main m = resumeWith(1);
		assertTrue(main._subscriptionactive);
		assertEquals(text("suscripcion_activa"), ShadowToast.getTextOfLatestToast());
		// Once the subscription is active, the button's image is compared pixel by pixel with
		// cancelar_pago.gif from the assets.
		assertTrue(((BitmapDrawable) m._btnsuscripcion.getObject().getDrawable()).getBitmap()
				.sameAs(Common.LoadBitmap(File.getDirAssets(), "cancelar_pago.gif").getObject()));
		until(() -> server.records.stream().anyMatch(r -> "token-1".equals(r.get("purchase_token"))));
	}

	@Test
	public void pendingPurchaseIsNotActive() throws Exception {
		resumeWith(2);
		assertEquals(text("suscripcion_pendiente"), ShadowToast.getTextOfLatestToast());
		assertFalse(main._subscriptionactive);
	}

	@Test
	public void activeSubscriptionAsksThenOpensPlay() throws Exception {
		main m = resumeWith(1);
		click(m._btnsuscripcion.getObject());
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// An active subscription's button asks for confirmation first. The positive button then
		// opens Play's subscriptions page for this package.
		assertEquals(text("titulo_cancelar"), shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run(100);
		Intent i = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertTrue(i.getDataString().startsWith("https://play.google.com/store/account/subscriptions?package=ar.com.velvitor.gps"));
	}
}

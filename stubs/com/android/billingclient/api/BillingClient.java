// Stand-in for Google Play Billing (a billing service that cannot be had here), reached only by reflection through
// JavaObject with the app's argument lists: each answer is raised as the named sub of the module that asks. It lists
// every product asked for as a subscription with one offer and answers unpaid: no purchases, and the buy flow is
// refused, unless a test's own call sets a purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import anywheresoftware.b4a.BA;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
	public static final int OK = 0, BILLING_UNAVAILABLE = 3;
	private static Purchase purchase;

	/** For tests only: the purchase that queryPurchasesAsync reports from now on, or null for none. */
	public static void setPurchase(Purchase p) {
		purchase = p;
	}

	public static class Builder {
		public Builder(Context context) {
		}

		public Builder enablePendingPurchases() {
			return this;
		}

		public BillingClient build() {
			return new BillingClient();
		}
	}

	private static void raise(Class<?> module, String sub, Object... args) {
		BA.handler.post(() -> BA.forModule(module).raiseEvent(null, sub, args));
	}

	public void startConnection(Class<?> module, String sub) {
		raise(module, sub, new BillingResult(OK, null));
	}

	public void queryPurchasesAsync(String productType, Class<?> module, String sub) {
		raise(module, sub, new BillingResult(OK, purchase == null ? List.of() : List.of(purchase)), OK);
	}

	public void queryProductDetailsAsync(QueryProductDetailsParams params, Class<?> module, String sub) {
		ArrayList<ProductDetails> details = new ArrayList<>();
		for (QueryProductDetailsParams.Product p : params.products)
			details.add(new ProductDetails(p.id, p.type));
		raise(module, sub, OK, details);
	}

	/** This stand-in never bills. */
	public int launchBillingFlow(Activity activity, BillingFlowParams flow) {
		return BILLING_UNAVAILABLE;
	}
}

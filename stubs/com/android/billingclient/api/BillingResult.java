// Stand-in for Google Play Billing's result of a request (see BillingClient).
package com.android.billingclient.api;

import java.util.List;

public class BillingResult {
	private final int responseCode;
	private final List<Purchase> purchases;

	BillingResult(int responseCode, List<Purchase> purchases) {
		this.responseCode = responseCode;
		this.purchases = purchases;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public List<Purchase> getPurchasesList() {
		return purchases;
	}
}

// Stand-in for Google Play Billing's purchase (see BillingClient); state 1 is purchased, 2 pending.
package com.android.billingclient.api;

public class Purchase {
	private final int state;
	private final boolean autoRenewing;
	private final String token;

	public Purchase(int state, boolean autoRenewing, String token) {
		this.state = state;
		this.autoRenewing = autoRenewing;
		this.token = token;
	}

	public int getPurchaseState() {
		return state;
	}

	public boolean isAutoRenewing() {
		return autoRenewing;
	}

	public String getPurchaseToken() {
		return token;
	}
}

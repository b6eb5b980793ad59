// Stand-in for Google Play Billing's product details (see BillingClient): one subscription offer per product.
package com.android.billingclient.api;

import java.util.List;

public class ProductDetails {
	final String productId, productType;

	ProductDetails(String productId, String productType) {
		this.productId = productId;
		this.productType = productType;
	}

	public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
		return List.of(new SubscriptionOfferDetails(productId + "-offer"));
	}

	public static class SubscriptionOfferDetails {
		private final String offerToken;

		SubscriptionOfferDetails(String offerToken) {
			this.offerToken = offerToken;
		}

		public String getOfferToken() {
			return offerToken;
		}
	}
}

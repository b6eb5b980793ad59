// Stand-in for Google Play Billing's buy flow parameters (see BillingClient).
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams {
	final List<ProductDetailsParams> products;
	final String accountId;

	BillingFlowParams(List<ProductDetailsParams> products, String accountId) {
		this.products = products;
		this.accountId = accountId;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		private List<ProductDetailsParams> products;
		private String accountId;

		public Builder setProductDetailsParamsList(List<ProductDetailsParams> products) {
			this.products = products;
			return this;
		}

		public Builder setObfuscatedAccountId(String accountId) {
			this.accountId = accountId;
			return this;
		}

		public BillingFlowParams build() {
			return new BillingFlowParams(products, accountId);
		}
	}

	public static class ProductDetailsParams {
		final ProductDetails details;
		final String offerToken;

		ProductDetailsParams(ProductDetails details, String offerToken) {
			this.details = details;
			this.offerToken = offerToken;
		}

		public static Builder newBuilder() {
			return new Builder();
		}

		public static class Builder {
			private ProductDetails details;
			private String offerToken;

			public Builder setProductDetails(ProductDetails details) {
				this.details = details;
				return this;
			}

			public Builder setOfferToken(String offerToken) {
				this.offerToken = offerToken;
				return this;
			}

			public ProductDetailsParams build() {
				return new ProductDetailsParams(details, offerToken);
			}
		}
	}
}

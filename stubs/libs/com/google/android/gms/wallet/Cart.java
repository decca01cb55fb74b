// Stand-in for a Wallet cart (Google Play services Wallet, legacy API): no wallet service reads it,
// so the builder keeps nothing.
package com.google.android.gms.wallet;

public final class Cart {

    private Cart() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        private Builder() {
        }

        public Builder addLineItem(LineItem lineItem) {
            return this;
        }

        public Builder setCurrencyCode(String currencyCode) {
            return this;
        }

        public Builder setTotalPrice(String totalPrice) {
            return this;
        }

        public Cart build() {
            return new Cart();
        }
    }
}

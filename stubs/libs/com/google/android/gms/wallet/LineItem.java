// Stand-in for a Wallet cart line (Google Play services Wallet, legacy API): no wallet service reads
// it, so the builder keeps nothing.
package com.google.android.gms.wallet;

public final class LineItem {

    private LineItem() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        private Builder() {
        }

        public Builder setCurrencyCode(String currencyCode) {
            return this;
        }

        public Builder setQuantity(String quantity) {
            return this;
        }

        public Builder setDescription(String description) {
            return this;
        }

        public Builder setTotalPrice(String totalPrice) {
            return this;
        }

        public Builder setUnitPrice(String unitPrice) {
            return this;
        }

        public LineItem build() {
            return new LineItem();
        }
    }
}

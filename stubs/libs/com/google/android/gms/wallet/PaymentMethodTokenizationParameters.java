// Stand-in for Wallet tokenization parameters (Google Play services Wallet, legacy API): no wallet
// service reads them, so the builder keeps nothing.
package com.google.android.gms.wallet;

public final class PaymentMethodTokenizationParameters {

    private PaymentMethodTokenizationParameters() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        private Builder() {
        }

        public Builder setPaymentMethodTokenizationType(int tokenizationType) {
            return this;
        }

        public Builder addParameter(String name, String value) {
            return this;
        }

        public PaymentMethodTokenizationParameters build() {
            return new PaymentMethodTokenizationParameters();
        }
    }
}

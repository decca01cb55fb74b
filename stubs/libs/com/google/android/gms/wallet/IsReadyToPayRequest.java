// Stand-in for Wallet's ready-to-pay request (Google Play services Wallet, legacy API): Payments
// answers "not ready" whatever is asked, so the builder keeps nothing.
package com.google.android.gms.wallet;

public final class IsReadyToPayRequest {

    private IsReadyToPayRequest() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        private Builder() {
        }

        public Builder addAllowedCardNetwork(int cardNetwork) {
            return this;
        }

        public IsReadyToPayRequest build() {
            return new IsReadyToPayRequest();
        }
    }
}

// Stand-in for a Wallet full-wallet request (Google Play services Wallet, legacy API):
// Payments.loadFullWallet does nothing with it, so the builder keeps nothing.
package com.google.android.gms.wallet;

public final class FullWalletRequest {

    private FullWalletRequest() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        private Builder() {
        }

        public Builder setCart(Cart cart) {
            return this;
        }

        public Builder setGoogleTransactionId(String googleTransactionId) {
            return this;
        }

        public FullWalletRequest build() {
            return new FullWalletRequest();
        }
    }
}

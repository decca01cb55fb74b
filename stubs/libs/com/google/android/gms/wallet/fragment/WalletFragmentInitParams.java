// Stand-in for Wallet fragment start-up parameters (Google Play services Wallet, legacy API):
// WalletFragment.initialize does not read them, so the builder keeps nothing.
package com.google.android.gms.wallet.fragment;

import com.google.android.gms.wallet.MaskedWalletRequest;

public final class WalletFragmentInitParams {

    private WalletFragmentInitParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        private Builder() {
        }

        public Builder setMaskedWalletRequest(MaskedWalletRequest request) {
            return this;
        }

        public Builder setMaskedWalletRequestCode(int requestCode) {
            return this;
        }

        public Builder setAccountName(String accountName) {
            return this;
        }

        public WalletFragmentInitParams build() {
            return new WalletFragmentInitParams();
        }
    }
}

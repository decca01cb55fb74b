// Stand-in for Wallet fragment options (Google Play services Wallet, legacy API): WalletFragment does
// not read them, so the builder keeps nothing.
package com.google.android.gms.wallet.fragment;

public final class WalletFragmentOptions {

    private WalletFragmentOptions() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        private Builder() {
        }

        public Builder setEnvironment(int environment) {
            return this;
        }

        public Builder setFragmentStyle(WalletFragmentStyle style) {
            return this;
        }

        public Builder setTheme(int theme) {
            return this;
        }

        public Builder setMode(int mode) {
            return this;
        }

        public WalletFragmentOptions build() {
            return new WalletFragmentOptions();
        }
    }
}

// Stand-in for the Wallet buy-button style (Google Play services Wallet, legacy API): the button is
// never drawn, so the style keeps nothing; each setter returns the style.
package com.google.android.gms.wallet.fragment;

public final class WalletFragmentStyle {

    public WalletFragmentStyle setBuyButtonText(int buyButtonText) {
        return this;
    }

    public WalletFragmentStyle setBuyButtonAppearance(int buyButtonAppearance) {
        return this;
    }

    public WalletFragmentStyle setBuyButtonWidth(int buyButtonWidth) {
        return this;
    }
}

// Stand-in for Wallet fragment modes (Google Play services Wallet, legacy API): the one the app uses,
// with its value (1).
package com.google.android.gms.wallet.fragment;

public final class WalletFragmentMode {

    public static final int BUY_BUTTON = 1;

    private WalletFragmentMode() {
    }
}

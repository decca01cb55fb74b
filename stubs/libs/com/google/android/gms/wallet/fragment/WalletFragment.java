// Stand-in for Wallet's buy-button fragment (Google Play services Wallet, legacy API): a plain
// android.app.Fragment with no view. The app adds it only after isReadyToPay says yes, which the
// Wallet stand-in never does; initialize keeps nothing.
package com.google.android.gms.wallet.fragment;

import android.app.Fragment;

public class WalletFragment extends Fragment {

    public WalletFragment() {
    }

    /**
     * Options are ignored here, unlike the real fragment.
     */
    public static WalletFragment newInstance(WalletFragmentOptions options) {
        return new WalletFragment();
    }

    public void initialize(WalletFragmentInitParams params) {
    }
}

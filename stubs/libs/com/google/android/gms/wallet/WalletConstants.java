// Stand-in for Wallet's constants (Google Play services Wallet, legacy API): the ones the app uses,
// with the values it relies on (environment 1, theme 1, result code 1 for an error, and the
// "com.google.android.gms.wallet.EXTRA_..." intent extra names).
package com.google.android.gms.wallet;

public final class WalletConstants {

    public static final int ENVIRONMENT_PRODUCTION = 1;
    public static final int THEME_LIGHT = 1;
    public static final int RESULT_ERROR = 1;
    public static final String EXTRA_MASKED_WALLET = "com.google.android.gms.wallet.EXTRA_MASKED_WALLET";
    public static final String EXTRA_FULL_WALLET = "com.google.android.gms.wallet.EXTRA_FULL_WALLET";

    private WalletConstants() {
    }
}

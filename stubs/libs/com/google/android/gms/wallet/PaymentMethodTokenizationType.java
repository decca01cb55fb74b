// Stand-in for Wallet's tokenization types (Google Play services Wallet, legacy API): the one the app
// uses, with its value (1).
package com.google.android.gms.wallet;

public final class PaymentMethodTokenizationType {

    public static final int PAYMENT_GATEWAY = 1;

    private PaymentMethodTokenizationType() {
    }
}

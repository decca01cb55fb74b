// Stand-in for the payment token inside a Wallet full wallet (Google Play services Wallet, legacy
// API): it holds the token text (for a Stripe gateway, Stripe token JSON) given to its constructor.
package com.google.android.gms.wallet;

public final class PaymentMethodToken {

    private final String token;

    public PaymentMethodToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}

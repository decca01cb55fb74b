// Stand-in for the full wallet a Wallet full-wallet request returns in an activity result (Google
// Play services Wallet, legacy API): it holds the payment token given to its constructor and travels
// in an Intent as a Parcelable. Nothing here creates one; a test may, to drive onActivityResult.
package com.google.android.gms.wallet;

import android.os.Parcel;
import android.os.Parcelable;

public final class FullWallet implements Parcelable {

    private final PaymentMethodToken paymentMethodToken;

    /**
     * Play services gives FullWallet no public constructor; this one is for tests.
     */
    public FullWallet(PaymentMethodToken paymentMethodToken) {
        this.paymentMethodToken = paymentMethodToken;
    }

    public PaymentMethodToken getPaymentMethodToken() {
        return paymentMethodToken;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(paymentMethodToken == null ? null : paymentMethodToken.getToken());
    }

    public static final Creator<FullWallet> CREATOR = new Creator<FullWallet>() {
        @Override
        public FullWallet createFromParcel(Parcel source) {
            String token = source.readString();
            return new FullWallet(token == null ? null : new PaymentMethodToken(token));
        }

        @Override
        public FullWallet[] newArray(int size) {
            return new FullWallet[size];
        }
    };
}

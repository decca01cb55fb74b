// Stand-in for the masked wallet a Wallet buy button returns in an activity result (Google Play
// services Wallet, legacy API): it holds the Google transaction id given to its constructor and
// travels in an Intent as a Parcelable. Nothing here creates one; a test may, to drive
// onActivityResult.
package com.google.android.gms.wallet;

import android.os.Parcel;
import android.os.Parcelable;

public final class MaskedWallet implements Parcelable {

    private final String googleTransactionId;

    /**
     * Play services' MaskedWallet has no public constructor; tests use this one.
     */
    public MaskedWallet(String googleTransactionId) {
        this.googleTransactionId = googleTransactionId;
    }

    public String getGoogleTransactionId() {
        return googleTransactionId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(googleTransactionId);
    }

    public static final Creator<MaskedWallet> CREATOR = new Creator<MaskedWallet>() {
        @Override
        public MaskedWallet createFromParcel(Parcel source) {
            return new MaskedWallet(source.readString());
        }

        @Override
        public MaskedWallet[] newArray(int size) {
            return new MaskedWallet[size];
        }
    };
}

// Stand-in for the Wallet payments calls (Google Play services Wallet, legacy API): the device cannot
// pay with Android Pay, so isReadyToPay answers at once (delivered on the client's looper) with a
// success Status and the value false, and the app stays on its card path. loadFullWallet does
// nothing: no wallet screen exists to answer it.
package com.google.android.gms.wallet;

import com.google.android.gms.common.api.BooleanResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

public final class Payments {

    Payments() {
    }

    public PendingResult<BooleanResult> isReadyToPay(GoogleApiClient client, IsReadyToPayRequest request) {
        return PendingResults.immediatePendingResult(new BooleanResult(Status.RESULT_SUCCESS, false), client);
    }

    /**
     * onActivityResult never receives requestCode from this call.
     */
    public void loadFullWallet(GoogleApiClient client, FullWalletRequest request, int requestCode) {
    }
}

// Stand-in for Google Play services Wallet (Android Pay, legacy API): there is no Wallet service on
// this device. Wallet.API is a real Api that GoogleApiClient.Builder.addApi takes; its client never
// connects: connect() reports ConnectionResult.SERVICE_MISSING, on the client's looper, to the
// connection callbacks GoogleApiClient gives it, so the app's onConnectionFailed runs. Wallet.Payments
// answers isReadyToPay with "not ready to pay" (see Payments).
package com.google.android.gms.wallet;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

public final class Wallet {

    public static final Api<WalletOptions> API =
            new Api<>("Wallet.API", new WalletClientBuilder(), new Api.ClientKey<WalletClient>());

    public static final Payments Payments = new Payments();

    private Wallet() {
    }

    public static final class WalletOptions implements Api.ApiOptions.HasOptions {

        private WalletOptions() {
        }

        /**
         * Each setter here keeps nothing, and build() gives options that carry no environment or
         * theme, unlike Play services, whose builder stores both values in the WalletOptions it
         * builds.
         */
        public static final class Builder {

            public Builder setEnvironment(int environment) {
                return this;
            }

            public Builder setTheme(int theme) {
                return this;
            }

            public WalletOptions build() {
                return new WalletOptions();
            }
        }
    }

    private static final class WalletClientBuilder extends Api.AbstractClientBuilder<WalletClient, WalletOptions> {

        @Override
        public WalletClient buildClient(Context context, Looper looper, ClientSettings settings, WalletOptions options,
                                        GoogleApiClient.ConnectionCallbacks connectionCallbacks,
                                        GoogleApiClient.OnConnectionFailedListener failedListener) {
            return new WalletClient(looper);
        }
    }

    // GoogleApiClient calls connect() from its own worker thread; the answer is posted to the
    // client's looper, where GoogleApiClient expects it. It does not ask GoogleApiClient to check for
    // the Play services package (requiresGooglePlayServices() is false): the client reports the
    // missing service itself.
    private static final class WalletClient implements Api.Client {

        private final Handler handler;
        private Runnable pendingReport;

        WalletClient(Looper looper) {
            handler = new Handler(looper);
        }

        @Override
        public synchronized void connect(final BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
            disconnect();
            pendingReport = new Runnable() {
                @Override
                public void run() {
                    synchronized (WalletClient.this) {
                        if (pendingReport != this) {
                            return;
                        }
                        pendingReport = null;
                    }
                    callbacks.onReportServiceBinding(new ConnectionResult(ConnectionResult.SERVICE_MISSING, null,
                            "The Google Play services Wallet service is not installed"));
                }
            };
            handler.post(pendingReport);
        }

        @Override
        public synchronized void disconnect() {
            if (pendingReport != null) {
                handler.removeCallbacks(pendingReport);
                pendingReport = null;
            }
        }

        @Override
        public boolean isConnected() {
            return false;
        }

        @Override
        public synchronized boolean isConnecting() {
            return pendingReport != null;
        }

        @Override
        public void getRemoteService(IAccountAccessor accountAccessor, Set<Scope> scopes) {
        }

        @Override
        public boolean requiresSignIn() {
            return false;
        }

        @Override
        public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) {
            callbacks.onSignOutComplete();
        }

        @Override
        public boolean requiresAccount() {
            return false;
        }

        @Override
        public boolean requiresGooglePlayServices() {
            return false;
        }

        @Override
        public boolean providesSignIn() {
            return false;
        }

        @Override
        public Intent getSignInIntent() {
            return null;
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        }

        @Override
        public IBinder getServiceBrokerBinder() {
            return null;
        }

        @Override
        public Feature[] getRequiredFeatures() {
            return new Feature[0];
        }

        @Override
        public String getEndpointPackageName() {
            return "com.google.android.gms";
        }

        @Override
        public int getMinApkVersion() {
            return 0;
        }

        @Override
        public Feature[] getAvailableFeatures() {
            return new Feature[0];
        }
    }
}

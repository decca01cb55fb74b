// Stand-in for a Wallet masked-wallet request (Google Play services Wallet, legacy API): the buy
// button that would send it never shows (the device is not ready to pay), so the builder keeps nothing.
package com.google.android.gms.wallet;

public final class MaskedWalletRequest {

    private MaskedWalletRequest() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        private Builder() {
        }

        public Builder setPaymentMethodTokenizationParameters(PaymentMethodTokenizationParameters parameters) {
            return this;
        }

        public Builder setMerchantName(String merchantName) {
            return this;
        }

        public Builder setShippingAddressRequired(boolean shippingAddressRequired) {
            return this;
        }

        public Builder setPhoneNumberRequired(boolean phoneNumberRequired) {
            return this;
        }

        public Builder setEstimatedTotalPrice(String estimatedTotalPrice) {
            return this;
        }

        public Builder setCurrencyCode(String currencyCode) {
            return this;
        }

        public MaskedWalletRequest build() {
            return new MaskedWalletRequest();
        }
    }
}

/*
 * Holds the string fields of a response, each filled by Gson from the JSON key named in its
 * SerializedName annotation. Implementing Serializable lets the whole object be put into an Intent
 * extra or Bundle. toString lists every field declared here with its current value by reflection,
 * for logging.
 */
package com.jalvator.Washlink.utilities;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.lang.reflect.Field;

public class RealexConsumerResponse implements Serializable {
    // Individual Data Members for Consumer/Payer
    @SerializedName("MERCHANT_ID") protected String merchantId;
    /**
     * Gson matches keys exactly as written, so a key that is absent or cased differently in the
     * JSON leaves its field null.
     */
    @SerializedName("ACCOUNT") protected String account;
    @SerializedName("ORDER_ID") protected String orderId;
    @SerializedName("AMOUNT") protected String amount;
    @SerializedName("TIMESTAMP") protected String timestamp;
    @SerializedName("SHA1HASH") protected String sha1hash;
    @SerializedName("VALIDATE_CARD_ONLY") protected String validate_card_only;
    @SerializedName("CARD_PAYMENT_BUTTON") protected String card_payment_button;

    @SerializedName("RESULT") protected String result;
    @SerializedName("PASREF") protected String pasRef;
    /**
     * These keys are mixed case while most are upper case; each annotation must match the JSON key
     * character for character.
     */
    @SerializedName("pas_uuid") protected String pas_uuid;
    @SerializedName("programName") protected String programName;
    @SerializedName("emailAddress") protected String emailAddress;
    @SerializedName("appId") protected String appId;
    @SerializedName("TSS") protected String tss;

    // Additional Params
    @SerializedName("CVNRESULT") protected String cvnResult;
    @SerializedName("AVSPOSTCODERESULT") protected String avsPostcodeResult;
    @SerializedName("AVSADDRESSRESULT") protected String avsAddressResult;
    @SerializedName("BATCHID") protected String batchId;
    @SerializedName("MESSAGE") protected String message;
    @SerializedName("AUTHCODE") protected String authcode;
    @SerializedName("COMMENT1") protected String comment1;
    @SerializedName("COMMENT2") protected String comment2;

    // Optional Params
    @SerializedName("HPP_ORIGIN") protected String hppOrigin;
    @SerializedName("HPP_LANG") protected String hpp_lang;
    @SerializedName("HPP_TEMPLATE_TYPE") protected String hppTemplateType;
    @SerializedName("HPP_CHOSEN_PMT_REF") protected String hppChosenPmtRef;
    @SerializedName("HPP_FRAUDFILTER_RESULT") protected String hppFraudfilterResult;
    @SerializedName("REALWALLET_CHOSEN") protected String realwalletChosen;
    @SerializedName("DCC_ENABLE") protected String dcc_enable;
    @SerializedName("CARD_STORAGE_ENABLE") protected String card_storage_enable;
    @SerializedName("XID") protected String xid;
    @SerializedName("CAVV") protected String cavv;
    @SerializedName("ECI") protected String eci;

    // Save Payment Params
    @SerializedName("PAYER_SETUP") protected String payerSetup;
    @SerializedName("PAYER_SETUP_MSG") protected String payerSetupMsg;
    @SerializedName("PMT_SETUP") protected String pmtSetup;
    @SerializedName("PMT_SETUP_MSG") protected String pmtSetupMsg;
    @SerializedName("SAVED_PAYER_REF") protected String savedPayerRef;
    @SerializedName("SAVED_PMT_REF") protected String savedPmtRef;
    @SerializedName("SAVED_PMT_DIGITS") protected String savedPmtDigits;
    @SerializedName("SAVED_PMT_TYPE") protected String savedPmtType;
    @SerializedName("SAVED_PMT_NAME") protected String savedPmtName;
    @SerializedName("SAVED_PMT_EXPDATE") protected String savedPmtExpdate;

    @Override
    public String toString() {
        StringBuilder sBuilder = new StringBuilder();

        // getDeclaredFields on this class alone, so fields added by a subclass are not listed, and
        // the order of entries is not fixed by the JVM.
        for (Field field : RealexConsumerResponse.class.getDeclaredFields()) {
            try {
                // Reading from inside the declaring class lets field.get reach the protected
                // fields; a null value prints as null, e.g. [orderId = null].
                sBuilder.append("[" + field.getName() + " = " + field.get(this) + "]");
            } catch (Exception e) {
                // A field that cannot be read is logged and skipped, so the string still covers
                // the remaining fields.
                Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
            }
        }

        // Entries are run together with no separator, e.g. [merchantId = x][account = y].
        return sBuilder.toString();
    }
}

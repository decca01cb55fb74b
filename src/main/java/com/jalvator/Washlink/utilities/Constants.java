package com.jalvator.Washlink.utilities;

import android.graphics.Color;

/**
 * Build-wide settings: the card processor this build uses and the fixed colours of the loading and
 * onboarding screens.
 */
public class Constants {

    public enum PaymentProcessor { STRIPE, REALEX, MONERIS }

    // Kept a static field (not final) so a run or test can select another processor's screens.
    public static PaymentProcessor PAYMENT_PROCESSOR = PaymentProcessor.STRIPE;

    /**
     * Color.rgb packs these as ARGB ints with full alpha, ready for setColor or
     * setBackgroundColor.
     */
    public static final int LOADING_PROGRESS_COLOR = Color.rgb(0, 122, 204);
    public static final int ONBOARDING_VIEW_BACKGROUND_COLOR = Color.rgb(0, 62, 110);
    public static final int COLOR_WHITE = Color.WHITE;
}

/*
 * Value holder for one wash extra: eleven string fields set once by the constructor, with no
 * setters, and read through getters. Equality and hashing both go through fields(), which lists
 * every field in one fixed order. As a result, two items built from the same values are equal and
 * hash alike.
 */
package com.jalvator.Washlink.utilities;

import java.util.Arrays;

/**
 * An extra service that can be added to a wash. Lists of extras are rebuilt from JSON on every
 * refresh, so equality compares every field by value.
 */
public class CarWashExtraItem {
    private String extraId;
    private String extraName;
    private String extraDescription;
    /**
     * Price and the tax fields are kept as text, so equality compares strings: "5" and "5.00"
     * count as different.
     */
    private String price;
    private String textColor;
    private String gradientTopColor;
    private String gradientBottomColor;
    private String downgrade;
    private String tagIds;
    private String applySalesTax;
    private String salesTaxAmount;

    /**
     * Arguments are stored as given. A null field is allowed and equals another item's null in the
     * same position.
     */
    public CarWashExtraItem(String extraId, String extraName, String extraDescription, String price, String textColor, String gradientTopColor, String gradientBottomColor, String downgrade, String tagIds, String applySalesTax, String salesTaxAmount) {
        this.extraId = extraId;
        this.extraName = extraName;
        this.extraDescription = extraDescription;
        this.price = price;
        this.textColor = textColor;
        this.gradientTopColor = gradientTopColor;
        this.gradientBottomColor = gradientBottomColor;
        this.downgrade = downgrade;
        this.tagIds = tagIds;
        this.applySalesTax = applySalesTax;
        this.salesTaxAmount = salesTaxAmount;
    }

    public String getExtraId() { return this.extraId; }
    public String getExtraName() { return this.extraName; }
    public String getExtraDescription() { return this.extraDescription; }
    public String getPrice() { return this.price; }
    public String getTextColor() { return this.textColor; }
    public String getGradientTopColor() { return this.gradientTopColor; }
    public String getGradientBottomColor() { return this.gradientBottomColor; }
    public String getDowngrade() { return this.downgrade; }
    public String getTagIds() { return this.tagIds; }
    public String getApplySalesTax() { return this.applySalesTax; }
    public String getSalesTaxAmount() { return this.salesTaxAmount; }

    /**
     * equals and hashCode both read this array, so a new field must be added here too. Otherwise
     * items that differ only in that field compare equal.
     */
    private Object[] fields() {
        return new Object[]{extraId, extraName, extraDescription, price, textColor, gradientTopColor, gradientBottomColor, downgrade, tagIds, applySalesTax, salesTaxAmount};
    }

    @Override
    public boolean equals(Object object) {
        // instanceof rejects null and other types. Arrays.equals then compares element by element,
        // treating two nulls as equal.
        return object instanceof CarWashExtraItem && Arrays.equals(fields(), ((CarWashExtraItem) object).fields());
    }

    @Override
    public int hashCode() {
        // Hashing the same array that equals compares keeps the two consistent, so items behave
        // correctly as HashMap keys or in a HashSet.
        return Arrays.hashCode(fields());
    }
}

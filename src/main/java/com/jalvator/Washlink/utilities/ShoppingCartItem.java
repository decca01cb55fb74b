/*
 * Holds one line of a shopping cart: display text, price, comments, the chosen option values and a
 * mutable quantity that starts at 1. Equality compares the text fields and matches option values
 * by title and price regardless of order. The quantity plays no part in equality or hashing, so
 * two lines that differ only in quantity count as equal.
 */
package com.jalvator.Washlink.utilities;

import java.util.ArrayList;

public class ShoppingCartItem {
    private String imageUrl;
    private String title;
    private String description;
    private String price;
    private String comments;
    private ArrayList<ShoppingCartItemOptionValue> optionValues;
    private int itemQuantity;

    public ShoppingCartItem(String imageUrl, String title, String description, String price, String comments, ArrayList<ShoppingCartItemOptionValue> optionValues)  {
        this.imageUrl = imageUrl;
        this.title = title;
        this.description = description;
        this.price = price;
        this.comments = comments;
        // The list is stored by reference without copying, so later changes to the caller's list
        // show up here.
        this.optionValues = optionValues;
        this.itemQuantity = 1;
    }

    public String getImageUrl() { return this.imageUrl; }
    public String getTitle() { return this.title; }
    public String getDescription() { return this.description; }
    public String getPrice() { return this.price; }
    public String getComments() { return this.comments; }
    public ArrayList<ShoppingCartItemOptionValue> getOptionValues() { return this.optionValues; }
    public int getItemQuantity() {
        return this.itemQuantity;
    }
    public void setItemQuantity(int itemQuantity) { this.itemQuantity = itemQuantity; }

    @Override
    public boolean equals(Object object) {
        boolean bResult = false;

        if (object != null && object instanceof ShoppingCartItem) {
            ShoppingCartItem that = (ShoppingCartItem) object;

            // All five string fields of this object must be non-null, since each is dereferenced;
            // a null one throws NullPointerException.
            if (this.imageUrl.equals(that.getImageUrl())
                    && this.title.equals(that.getTitle())
                    && this.description.equals(that.getDescription())
                    && this.price.equals(that.getPrice())
                    && this.comments.equals(that.getComments())
                    && this.optionValues.size() == that.getOptionValues().size()) {
                bResult = true;
            }
            else {
                bResult = false;
            }

            // Every option value of this item must have its own matching title and price in the other item
            ArrayList<ShoppingCartItemOptionValue> thatOptionValues = new ArrayList<ShoppingCartItemOptionValue>(that.getOptionValues());
            for (ShoppingCartItemOptionValue shoppingCartItemOptionValue : this.optionValues) {
                boolean bFoundEqual = false;

                for (ShoppingCartItemOptionValue thatOptionValue : thatOptionValues) {
                    if (shoppingCartItemOptionValue.getTitle().equals(thatOptionValue.getTitle())
                            && shoppingCartItemOptionValue.getPrice().equals(thatOptionValue.getPrice())) {
                        bFoundEqual = true;
                        // The removal from the list being iterated is followed at once by break,
                        // so iteration never continues past it.
                        thatOptionValues.remove(thatOptionValue);
                        break;
                    }
                }

                // AND-ing keeps a false from the field checks false; the loop can only turn a true
                // result into false, never the reverse.
                bResult &= bFoundEqual;
            }
        }

        return bResult;
    }

    @Override
    public int hashCode() {
        // Adds the field hashes and the hash of the option count as text; equal items share all of
        // these, so the hash agrees with equals even though option contents are left out.
        return imageUrl.hashCode()
                + title.hashCode()
                + description.hashCode()
                + price.hashCode()
                + comments.hashCode()
                + String.valueOf(optionValues.size()).hashCode();
    }
}

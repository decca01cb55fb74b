package com.jalvator.Washlink.utilities;

/**
 * An option chosen for a cart line (e.g. "Large"), with the price it adds.
 */
public class ShoppingCartItemOptionValue {
    private String title;
    /**
     * Kept as supplied; nothing here parses or checks the price.
     */
    private String price;

    public ShoppingCartItemOptionValue(String title, String price) {
        this.title = title;
        this.price = price;
    }

    public String getTitle() { return this.title; }
    public String getPrice() { return this.price; }
}

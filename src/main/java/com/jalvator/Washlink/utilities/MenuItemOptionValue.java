/*
 * Value object for one chosen option value of a menu item, identified by category, item, option
 * and value ids, with a title and price carried along; equality and hashing use the four ids only.
 */
package com.jalvator.Washlink.utilities;

public class MenuItemOptionValue {
    private String categoryId;
    private String itemId;
    private String optionId;
    private String valueId;
    private String title;
    private String price;

    public MenuItemOptionValue(String categoryId, String itemId, String optionId, String valueId, String title, String price) {
        this.categoryId = categoryId;
        this.itemId = itemId;
        this.optionId = optionId;
        this.valueId = valueId;
        this.title = title;
        this.price = price;
    }

    public String getCategoryId() { return this.categoryId; }
    public String getItemId() { return this.itemId; }
    public String getOptionId() { return this.optionId; }
    public String getValueId() { return this.valueId; }
    public String getTitle() { return this.title; }
    public String getPrice() { return this.price; }

    @Override
    public boolean equals(Object object) {
        boolean bResult = false;

        // Title and price are ignored, so two values with the same ids but different prices are
        // equal; a null id in this object throws NullPointerException.
        if (object != null && object instanceof MenuItemOptionValue) {
            MenuItemOptionValue that = (MenuItemOptionValue) object;
            if (this.categoryId.equals(that.getCategoryId()) &&
                    this.itemId.equals(that.getItemId()) &&
                    this.optionId.equals(that.getOptionId()) &&
                    this.valueId.equals(that.getValueId())) {
                bResult = true;
            }
        }

        return bResult;
    }

    @Override
    public int hashCode() {
        // Summing the four id hashes agrees with equals, since equal objects share all four ids;
        // swapping ids between fields leaves the sum unchanged.
        return categoryId.hashCode() + itemId.hashCode() + optionId.hashCode() + valueId.hashCode();
    }
}

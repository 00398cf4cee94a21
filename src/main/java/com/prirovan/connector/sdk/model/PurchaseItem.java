/*
 * Mutable bean for a store product's id, price, title and description, filled through its setters
 * and holding no logic of its own.
 */
package com.prirovan.connector.sdk.model;

/**
 * A product offered in the store.
 */
public class PurchaseItem {

    private String productId;
    /**
     * Kept as text exactly as set; nothing here parses it or checks a currency.
     */
    private String price;
    private String title;
    private String description;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}

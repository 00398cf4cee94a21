/*
 * Stand-in for the Amazon in-app purchasing SDK (see PurchasingService): a product on sale.
 */
package com.amazon.device.iap.model;

public final class Product {

    private final String sku;
    private final ProductType productType;
    private final String price;
    private final String title;

    public Product(String sku, ProductType productType, String price, String title) {
        this.sku = sku;
        this.productType = productType;
        this.price = price;
        this.title = title;
    }

    public String getSku() {
        return sku;
    }

    public ProductType getProductType() {
        return productType;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the title in this stub, while the SDK's Product returns the product's own
     * description.
     */
    public String getDescription() {
        return title;
    }
}

/*
 * Makes every SKU lookup succeed: names the parsed product list lacks get a placeholder consumable
 * item, created once and cached by exact, case-sensitive name, so repeated lookups return the same
 * instance.
 */
package com.obnomex.paylib.google.util;

import com.obnomex.paylib.SkuItem;

import java.util.HashMap;

public class FakePaymentSkuUtil extends SkuUtil {
    private HashMap<String, SkuItem> fakeSkus;

    public FakePaymentSkuUtil(String configFileContent) {
        super(configFileContent);
        fakeSkus = new HashMap<String, SkuItem>();
    }

    @Override
    protected SkuItem getSkuByName(String skuName) {
        SkuItem skuItem = super.getSkuByName(skuName);
        if (skuItem == null) {
            skuItem = fakeSkus.get(skuName);
        }
        if (skuItem == null) {
            // The placeholder's title, description and price survive fillSkuInformation, since the
            // parent's maps hold no entry for this name.
            skuItem = new SkuItem(skuName, SkuItem.SkuItemType.CONSUMABLE, false);
            skuItem.setDescription("Not found: " + skuName);
            skuItem.setTitle("Not found: " + skuName);
            skuItem.setPrice("00,00");
            fakeSkus.put(skuName, skuItem);
        }
        return skuItem;
    }
}

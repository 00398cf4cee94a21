package com.obnomex.paylib.google.util;

import com.obnomex.paylib.SkuItem;

import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Vector;

/**
 * Implements functions for parsing a product information file
 */
public class SkuUtil {
    private Map<String,String> titleDescriptions = new HashMap<String, String>();
    private Map<String,String> prices = new HashMap<String, String>();
    private List<SkuItem> skuItems = new ArrayList<SkuItem>();
    private boolean loaded;

    /**
     * Constructor for setting the csv in-app product file content
     * @param content is the file content
     */
    public SkuUtil (String content) {
        loaded = false;
        String[] configArray = null;

        // The first line is a header. Each later line is parsed as one comma-separated row.
        Scanner sc = new Scanner(content);
        int lineNumber = 0;
        while (sc.hasNextLine()) {
            String line = sc.nextLine();
            lineNumber++;
            if (lineNumber == 1) {
                //skip header line
                continue;
            }
            try {
                Vector<String> entries = new Vector<String>();
                StringBuilder sb = new StringBuilder();
                boolean waitForClosingQuote = false;
                // Quoted fields may contain commas, and a backslash before a quote keeps a literal
                // quote. An empty entry is recorded only between two adjacent commas or for "".
                // Example: a,,"b,c",d gives [a, "", "b,c", d].
                for (int i = 0; i < line.length(); i++) {
                    char c = line.charAt(i);
                    if (waitForClosingQuote) {
                        if (c == '"') {
                            if (sb.length() > 0 && sb.charAt(sb.length()-1)=='\\') {
                                sb.setCharAt(sb.length()-1, c);
                            } else {
                                entries.add(sb.toString());
                                sb.setLength(0);
                                waitForClosingQuote = false;
                            }
                        } else {
                            sb.append(c);
                        }
                    } else if (c == ',') {
                        if (sb.length() > 0) {
                            entries.add(sb.toString());
                            sb.setLength(0);
                        } else if (i > 0 && line.charAt(i-1) == ',') {
                            entries.add("");
                        }
                    } else {
                        if (c == '"') {
                            waitForClosingQuote = true;
                        } else {
                            sb.append(c);
                        }
                    }
                }
                // The final field is always added, even when empty, so a trailing comma yields an
                // empty last entry.
                entries.add(sb.toString());
                sb.setLength(0);
                configArray = new String[entries.size()];
                entries.copyInto(configArray);
            } catch (Throwable t) {
                configArray = null;
            }
            if (configArray == null) continue;

            String id = null;
            String title = null;
            String price = null;
            SkuItem.SkuItemType skuItemType = null;
            boolean active = false;
            // Columns: 0 id, 1 publishing state, 2 purchase type, 4 title, 6 price. Missing
            // columns leave their value null.
            for (int column = 0; column < configArray.length; column++) {
                switch (column) {
                    case 0:
                        id = configArray[column];
                        break;
                    case 1:
                        String publishingState = configArray[column];
                        // Only the exact value "published" makes the row active.
                        if (publishingState.equals("published")) {
                            active = true;
                        }
                        break;
                    case 2:
                        String purchaseType = configArray[column];
                        // Any other purchase type leaves skuItemType null.
                        if (purchaseType.equals("managed_by_publisher")) {
                            skuItemType = SkuItem.SkuItemType.CONSUMABLE;
                        } else if (purchaseType.equals("managed_by_android")) {
                            skuItemType = SkuItem.SkuItemType.ENTITLED;
                        }
                        break;
                    case 3:
                        Boolean.parseBoolean(configArray[column]);
                        break;
                    case 4:
                        title = configArray[column];
                        break;
                    case 5:
                        Boolean.parseBoolean(configArray[column]);
                        break;
                    case 6:
                        price = configArray[column];
                        break;
                    default:
                        break;
                }
            }

            // Only active rows are kept. A repeated id adds a second item and overwrites the
            // earlier title and price entries.
            if (active) {
                skuItems.add(new SkuItem(id, skuItemType, true));
                titleDescriptions.put(id, title);
                prices.put(id, price);
            }
        }
        loaded = true;
    }

    /**
     * fills the title and description into the sku item
     * @param item item
     * @param location location iso
     */
    private void applyTitleAndDescription(SkuItem item, String location) {
        // The title field holds semicolon-separated triples of location;title;description. The
        // location is compared after trimming. The title and description are taken untrimmed, and
        // a later match overrides an earlier one.
        String titleDescription = titleDescriptions.get(item.getStoreSku());
        String[] listArray;
        if (titleDescription == null) {
            listArray = new String[0];
        } else {
            listArray = titleDescription.split(";");
        }

        for(int i = 0; i + 1 < listArray.length; i += 3) {
            if (listArray[i].trim().equals(location)) {
                item.setTitle(listArray[i+1]);
                item.setDescription(i + 2 < listArray.length ? listArray[i+2] : "");
            }
        }
        // Items are shared across calls, so a title set for an earlier location is kept when
        // nothing matches now.
        if (item.getTitle() == null) {
            item.setTitle("--");
        }
        if (item.getDescription() == null) {
            item.setDescription("--");
        }
    }

    /**
     * fills the price into the sku item
     * @param item item
     * @param location location iso
     */
    private void applyPrice(SkuItem item, String location) {
        // The price field holds country;micros pairs. The country is characters 3-5 of location,
        // upper-cased, e.g. "de_DE" gives "DE", so location needs at least five characters. A list
        // with one pair applies to any location.
        String priceArrayContent = prices.get(item.getStoreSku());
        String[] listArray;
        if (priceArrayContent == null) {
            listArray = new String[0];
        } else {
            listArray = priceArrayContent.split(";");
        }

        for(int i = 0; i < listArray.length; i++) {
            if (listArray[i].trim().equals(location.substring(3,5).toUpperCase())
                    || (listArray[i].trim().length() == 2 && listArray.length == 2)) {
                // Prices are in micros: 2990000 becomes 2.99.
                Double amount = Double.parseDouble(listArray[i+1]) / 1000000d;
                // The currency is derived from the country, e.g. Locale("de","DE") gives EUR.
                // Currency.getInstance throws for countries it does not support.
                Currency currency = Currency.getInstance(new Locale(location.substring(0,2), listArray[i].trim()));
                String priceAmount = amount.toString();
                // This pads to two decimals: "2.5" becomes "2.50" and "1.0" becomes "1.00". Those
                // are then shown as "2,50 EUR" and "1,00 EUR".
                int positionAfterCommaLength = priceAmount.length() - priceAmount.indexOf('.');
                if (positionAfterCommaLength > priceAmount.length()) {
                    priceAmount = priceAmount + ".00";
                } else if (positionAfterCommaLength < 3) {
                    priceAmount = priceAmount + "0";
                }
                item.setPrice(priceAmount.replace('.', ',') + " " + currency.getCurrencyCode());
            }
        }
        // As with titles, a price set by an earlier call is kept.
        if (item.getPrice() == null) {
            item.setPrice("--");
        }
    }

    /**
     * fills the published products for listing not given skus
     * @param location location iso
     * @param skuItemsNotFound skus not to fill information
     * @return saved and filled details
     */
    public List<SkuItem> fillAllPublishedSkuInformation(String location, List<String> skuItemsNotFound) {
        List<SkuItem> result = new ArrayList<SkuItem>();
        // This returns the stored item instances themselves, filled in place for this location,
        // except those named in skuItemsNotFound.
        for (SkuItem skuItem : skuItems) {
            if (skuItemsNotFound != null && skuItemsNotFound.contains(skuItem.getName())) continue;
            applyTitleAndDescription(skuItem, location);
            applyPrice(skuItem, location);
            result.add(skuItem);
        }
        return result;
    }

    /**
     * fills the details for the given skus
     * @param location location iso
     * @param skuNames skus to fill information
     * @return saved and filled details
     */
    public List<SkuItem> fillSkuInformation(String location, List<String> skuNames) {
        List<SkuItem> result = new ArrayList<SkuItem>();
        for (String skuName : skuNames) {
            // Names with no stored item are left out of the result.
            SkuItem skuItem = getSkuByName(skuName);
            if (skuItem != null) {
                applyTitleAndDescription(skuItem, location);
                applyPrice(skuItem, location);
                result.add(skuItem);
            }
        }
        return result;
    }

    /**
     * get a saved sku item by name
     * @param skuName sku name
     * @return item when found, otherwise null
     */
    protected SkuItem getSkuByName(String skuName) {
        for (SkuItem item : skuItems) {
            // Names match case-insensitively, and the first match wins.
            if (item.getName().equalsIgnoreCase(skuName)) {
                return item;
            }
        }
        return null;
    }

    /**
     * checks if in-app products list was provided and found
     * @return true when successfully loaded, otherwise false
     */
    public boolean isProperlyLoaded() {
        return loaded;
    }
}

/*
 * Parses one product entry of the platform's JSON into a product whose fields are fixed, except
 * the price, which setPrice can replace later.
 */
package com.obnomex.p4p.model;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A product of the platform: a single issue or a subscription of a period.
 */
public class AboProduct
{
	public enum TYPE { ABO_7, ABO_14, ABO_30, ABO_90, ABO_365, ABO_UNDEF, SINGLE, SINGLE_TAB, SPECIAL }

	private final String mProductId;
	private final String mDescription;
	private final TYPE mType;
	private final boolean mFree;
	private String mPrice;

	public AboProduct(JSONObject json)
	{
		mProductId = json.optString("product_id");
		mDescription = json.optString("description", "");
		// Null when the JSON has no price.
		mPrice = json.optString("price", null);
		mFree = json.optBoolean("free");
		TYPE type;
		// A missing type reads as the empty string, which valueOf rejects like any unknown name,
		// so both become ABO_UNDEF.
		try
		{
			type = TYPE.valueOf(json.optString("type"));
		}
		catch(IllegalArgumentException e)
		{
			type = TYPE.ABO_UNDEF;
		}
		mType = type;
	}

	public static List<String> getSkus(List<AboProduct> products)
	{
		List<String> res = new ArrayList<String>();
		// The ids keep the order of the given list.
		for(AboProduct p : products) {
			res.add(p.getProductId());
		}
		return res;
	}

	public TYPE getType()
	{
		return mType;
	}

	public String getProductId()
	{
		return mProductId;
	}

	public String getDescription()
	{
		return mDescription;
	}

	public boolean isFree()
	{
		return mFree;
	}

	public String getPrice()
	{
		return mPrice;
	}

	public void setPrice(String price)
	{
		mPrice = price;
	}
}

/*
 * Reuses PayLibGoogle's in-app billing by passing the store name as the parent's key argument. It
 * also offers a SKU mapping that swaps dots and hyphens.
 */
package com.obnomex.paylib.blackberry;

import android.content.Context;

import com.obnomex.paylib.SkuMapping;
import com.obnomex.paylib.google.PayLibGoogle;

public class PayLibBlackberry extends PayLibGoogle {
	private final static char[] storeName = new char[]{'B','l','a','c','k','B','e','r','r','y'};

	
	
	public PayLibBlackberry(Context ctx, boolean fakePayment)
			throws Exception {
		super(ctx, new String(storeName), fakePayment);
	}
	
	/**
	 * For example, 'pack.gold' maps to the store SKU 'pack-gold' and back again.
	 */
	public static SkuMapping DEFAULT_SKU_MAPPING = new SkuMapping() {
		
		@Override
		public String mapToStoreSku(String rawSku) {
			return rawSku.replace('.', '-');
		}
		
		@Override
		public String mapToPlatformSku(String storeSku) {
			return storeSku.replace('-', '.');
		}
	};

}

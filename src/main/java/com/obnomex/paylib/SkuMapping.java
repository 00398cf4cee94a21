/*
 * Converts in both directions between platform ids and store SKUs; SkuItem and the Amazon observer
 * use it.
 */
package com.obnomex.paylib;

/**
 * A store whose SKUs are written differently from the platform's product ids.
 */
public interface SkuMapping
{
	String mapToStoreSku(String platformSku);

	String mapToPlatformSku(String storeSku);
}

package com.obnomex.paylib;

/**
 * The purchase library: one store's billing behind a common surface. Null until a store is set up.
 */
public abstract class PayLib
{
	protected static PayLib instance;

	public static PayLib get()
	{
		return instance;
	}

	/**
	 * The store account's user id; the settings of each user are kept apart.
	 */
	public abstract String getCurrentUserId();
}

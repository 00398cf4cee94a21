/*
 * Builds a plain CloudManager for the given context; a subclass overrides createCloudManager to
 * return another kind.
 */
package com.obnomex.p4p.cloud;

import android.content.Context;

/**
 * Makes the app's CloudManager; an app hands its own factory to CloudManager.setFactory for a
 * manager of its own kind.
 */
public class CloudManagerFactory
{
	public CloudManager createCloudManager(Context ctx)
	{
		return new CloudManager(ctx);
	}
}

/*
 * Receives the result of a free issue purchase: success, or failure with a flag telling whether
 * the network was missing.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.model.PdfDocument;

/**
 * The outcome of App.purchaseFreeIssue, on the main thread.
 */
public interface FreeIssuePurchaseListener
{
	void onFreeIssuePurchaseSuccess(PdfDocument doc, Object extra);

	void onFreeIssuePurchaseFailed(PdfDocument doc, Object extra, boolean noNetwork);
}

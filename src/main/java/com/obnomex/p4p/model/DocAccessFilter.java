/*
 * Answers, per issue, whether access is granted and through which product ids.
 */
package com.obnomex.p4p.model;

/**
 * A rule that grants access to issues, registered in the AboModel.
 */
public interface DocAccessFilter
{
	boolean hasDocAccess(PdfDocument doc);

	String[] getDocAccessProducts(PdfDocument doc);
}

/*
 * Implemented by PdfViewPageFragment, which puts the drawn bitmap into the matching page view.
 */
package com.obnomex.pdf;

/**
 * Hears that a tile it asked for is drawn; called on the main thread.
 */
public interface PdfTileListener
{
	void pdfTileReady(PdfTile tile);
}

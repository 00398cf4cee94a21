/*
 * Checks whether the platform can print, and hands a WebView's content to the PrintManager as a
 * job named by the given title with default print attributes.
 */
package com.obnomex.util.print;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.webkit.WebView;

/**
 * Prints web content through Android's print framework.
 */
public class PrintUtils
{
    public static boolean isPrintingAvailable()
    {
        // PrintManager needs API level 19, so callers should check this before calling
        // printHTMLContent().
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static void printHTMLContent(String jobTitle, Activity activity, WebView webView)
    {
        PrintManager pm = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
        pm.print(jobTitle, webView.createPrintDocumentAdapter(jobTitle), new PrintAttributes.Builder().build());
    }
}

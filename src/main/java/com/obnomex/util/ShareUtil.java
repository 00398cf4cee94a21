/*
 * Builds ACTION_SEND mail intents with a subject, plain text and optional HTML, and starts them
 * from the given Activity. A local image can be attached through the app's FileProvider, or an
 * image URL can be embedded in the HTML.
 */
package com.obnomex.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Shares text by mail. Throws ActivityNotFoundException when no app can send it.
 */
public class ShareUtil
{
    /** The FileProvider of the manifest that hands attachments to the mail app. */
    private static String fileProviderAuthority(Activity activity)
    {
        // getUriForFile throws IllegalArgumentException when this authority or the file's folder
        // is not configured for the provider.
        return activity.getPackageName() + ".fileprovider";
    }

    public static void shareTextViaMail(Activity activity, String subject, String text, String html)
    {
        activity.startActivity(mailIntent(subject, text, html));
    }

    /** Attaches the image file. */
    public static void shareTextViaMailWithImage(Activity activity, String subject, String text, String html, String imagePath)
    {
        Intent i = mailIntent(subject, text, html);
        Uri uri = FileProvider.getUriForFile(activity, fileProviderAuthority(activity), new File(imagePath));
        i.putExtra(Intent.EXTRA_STREAM, uri);
        i.setType("image/*");
        // Lets the receiving app read the content URI without holding a storage permission.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(i);
    }

    /** The image stays on the web: the mail shows it by its address. */
    public static void shareTextViaMailWithImageUrl(Activity activity, String subject, String text, String html, String imageUrl)
    {
        // The URL is HTML-encoded so a quote in it cannot end the src attribute. The plain text
        // gets the URL too, for mail apps that ignore the HTML.
        String withImage = "<img src=\"" + android.text.TextUtils.htmlEncode(imageUrl) + "\"/><br/>" + (html != null ? html : "");
        activity.startActivity(mailIntent(subject, text + "\n\n" + imageUrl, withImage));
    }

    private static Intent mailIntent(String subject, String text, String html)
    {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        i.putExtra(Intent.EXTRA_TEXT, text);
        if (html != null)
            i.putExtra(Intent.EXTRA_HTML_TEXT, html);
        return i;
    }
}

/*
 * Static helpers that format progress and sizes for display, turn HTML into plain text, tidy white
 * space and read a whole file as UTF-8.
 */
package com.obnomex.util;

import android.text.Html;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Text helpers for progress, sizes and article text.
 */
public class TextUtils
{
    /**
     * "42%" for 420 of 1000; a max of 0 or less counts as 0%.
     */
    public static String getPercent(int progress, int max)
    {
        // The product is taken in long so large counts don't overflow int; the division truncates,
        // so 999 of 1000 gives "99%".
        int percent = max > 0 ? (int) ((long) progress * 100 / max) : 0;
        return percent + "%";
    }

    /**
     * The size in megabytes with one decimal, for example "12,3 MB".
     */
    public static String formatSizeToMB(long bytes)
    {
        // Divides by 1,048,576, and the German locale gives a decimal comma: 12,900,000 bytes
        // become "12,3 MB".
        return String.format(Locale.GERMAN, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    /**
     * Drops the markup and decodes the entities; null gives "".
     */
    public static String removeHtmlTags(String html)
    {
        if (html == null)
            return "";
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString();
    }

    /**
     * Collapses each run of white space to one blank and trims the ends.
     */
    public static String reduceWhiteSpaceChars(String text)
    {
        if (text == null)
            return "";
        // Java's \s does not match the non-breaking space that HTML entities produce, so U+00A0 is
        // listed as well.
        return text.replaceAll("[\\s\\u00a0]+", " ").trim();
    }

    /**
     * The file's text as UTF-8, or null when it cannot be read.
     */
    public static String loadTextFile(File file)
    {
        try (FileInputStream in = new FileInputStream(file))
        {
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length)
            {
                // read may return fewer bytes than asked, hence the loop; if the file shrinks
                // meanwhile, only the bytes actually read are decoded.
                int n = in.read(data, read, data.length - read);
                if (n < 0)
                    break;
                read += n;
            }
            return new String(data, 0, read, StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            return null;
        }
    }
}

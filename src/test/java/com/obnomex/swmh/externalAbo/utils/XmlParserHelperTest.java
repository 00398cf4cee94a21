/*
 * Checks XmlParserHelper.readXmlTagContent on one small envelope: the text of a tag, an empty
 * string for a self-closing tag, and null for a tag that is absent or is the root element.
 */
package com.obnomex.swmh.externalAbo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The SOAP answers of the ZVW backend are read with this helper. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XmlParserHelperTest
{
    @Test
    public void readsTagContentEmptyTagAndMissingTag() throws Exception
    {
        String xml = "<Envelope><Body><Result>OK</Result><Empty/></Body></Envelope>";
        assertEquals("OK", XmlParserHelper.readXmlTagContent(xml, "Result"));
        // An empty tag gives "" but a missing tag gives null, so callers can tell the two apart.
        assertEquals("", XmlParserHelper.readXmlTagContent(xml, "Empty"));
        assertNull(XmlParserHelper.readXmlTagContent(xml, "Missing"));
        // the root element itself is never matched
        assertNull(XmlParserHelper.readXmlTagContent(xml, "Envelope"));
    }
}

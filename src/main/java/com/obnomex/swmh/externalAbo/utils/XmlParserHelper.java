package com.obnomex.swmh.externalAbo.utils;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlParserHelper {

    /**
     * Reads content between the start tag and end tag of the specified tag name
     * @param parser - parser which is placed before the start tag
     * @param tag - tag name
     * @return - corresponding tag's content
     * @throws IOException
     * @throws XmlPullParserException
     */
    public static String readXmlTagContent(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        String tagContent = "";
        int eventType;
        // Scans forward from the current position to the first start tag with this name. If the
        // document ends first, the method returns null.
        while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG && parser.getName().equals(tag)) {
                // Only a TEXT event straight after the start tag counts as content. An element
                // that is empty or opens with a child tag yields "".
                if (parser.next() == XmlPullParser.TEXT) {
                    tagContent = parser.getText();
                    // Moves onto the end tag. nextTag throws if the text is followed by anything
                    // other than a tag.
                    parser.nextTag();
                }
                return tagContent;
            }
        }
        // null means the tag never occurred. "" means it occurred without text.
        return null;
    }

    /**
     * Reads content between the start tag and end tag of the specified tag name
     * @param xmlAsStr - The whole xml represented by a String
     * @param tag - tag name
     * @return - corresponding tag's content
     * @throws IOException
     * @throws XmlPullParserException
     */
    public static String readXmlTagContent(String xmlAsStr, String tag) throws IOException, XmlPullParserException {
        XmlPullParser xmlParser = Xml.newPullParser();
        xmlParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        xmlParser.setInput(new ByteArrayInputStream(xmlAsStr.getBytes()), null);
        // Positions the parser on the root start tag. The loop calls next() before testing, so the
        // root element itself is never matched.
        xmlParser.nextTag();
        return readXmlTagContent(xmlParser, tag);
    }
}

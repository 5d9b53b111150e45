/*
 * Reads a settings XML stream into an XMLSettings with a pull parser. A settings start tag creates
 * the object, each text event is remembered, and the closing tag of a known field stores that text
 * into the object. Tag names match case-insensitively. Any exception ends parsing, and whatever
 * object exists at that point, possibly partly filled or null, is returned.
 */
package com.galmelin.xmlsettings;

import android.graphics.Color;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class XMLSettingsPullParserHandler {
    final static private String kXMLSettings = "settings";
    final static private String kNextImageTime = "nextimagetime";
    final static private String kBackgroundColor = "backgroundcolor";
    final static private String kImagePath1 = "imagepath1";
    final static private String kImagePath2 = "imagepath2";

    /**
     * Reset at the start of each parse call; getXMLSettings returns the result of the latest call.
     */
    private XMLSettings mXMLSettings = null;
    /**
     * The last text seen, read when the next recognised end tag arrives.
     */
    private String text;

    public XMLSettingsPullParserHandler() { }

    public XMLSettings getXMLSettings() { return mXMLSettings; }

    public XMLSettings parse(InputStream is) {
        mXMLSettings = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            // A null encoding lets the parser detect the encoding from the stream.
            xpp.setInput(is, null);

            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName returns null for text events; tagname is used only in the tag branches.
                String tagname = xpp.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (tagname.equalsIgnoreCase(kXMLSettings)) {
                            // A second settings start tag replaces the object and drops fields
                            // read earlier.
                            mXMLSettings = new XMLSettings();
                        }
                        break;

                    case XmlPullParser.TEXT:
                        text = xpp.getText();
                        break;

                    case XmlPullParser.END_TAG:
                        if (tagname.equalsIgnoreCase(kXMLSettings)) {
                            // Nothing to do when the settings element ends
                        }
                        else if (tagname.equalsIgnoreCase(kNextImageTime)) {
                            // Long.parseLong and Color.parseColor throw on malformed text, which
                            // the catch below turns into an early return; a field end tag before
                            // any settings start tag throws a NullPointerException and ends
                            // parsing the same way.
                            mXMLSettings.setNextUpdateTime(Long.parseLong(text));
                        }
                        else if (tagname.equalsIgnoreCase(kBackgroundColor)) {
                            mXMLSettings.setBackgroundColor(Color.parseColor(text));
                        }
                        else if (tagname.equalsIgnoreCase(kImagePath1)) {
                            // Both image paths are stored lowercased.
                            mXMLSettings.setImagePath1(text.toLowerCase());
                        }
                        else if (tagname.equalsIgnoreCase(kImagePath2)) {
                            mXMLSettings.setImagePath2(text.toLowerCase());
                        }
                        break;
                    default:
                        break;
                }
                eventType = xpp.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mXMLSettings;
    }

}

/*
 * Checks how XMLSettingsPullParserHandler turns an XML byte stream into XMLSettings, covering
 * tag-name case, a malformed value midway, and which settings element supplies the result.
 */
package com.galmelin.xmlsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class XMLSettingsPullParserHandlerTest {

    /**
     * Encodes as UTF-8 to match the stream the handler reads.
     */
    private static XMLSettings parse(String xml) {
        return new XMLSettingsPullParserHandler().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void readsValuesWithAnyTagCaseAndLowercasesPaths() {
        XMLSettings settings = parse("<?xml version=\"1.0\"?><Settings><NextImageTime>15</NextImageTime>"
            + "<BACKGROUNDCOLOR>#80ff0000</BACKGROUNDCOLOR><imagepath1>/SDCard/One.PNG</imagepath1>"
            + "<imagePath2>/sdcard/two.png</imagePath2></Settings>");

        assertEquals(15, settings.getNextUpdateTime());
        // The colour comes back upper-cased (#80ff0000 becomes #80FF0000), while image paths are
        // lower-cased.
        assertEquals("#80FF0000", settings.getBackgroundColorString());
        assertEquals("/sdcard/one.png", settings.getImagePath1());
        assertEquals("/sdcard/two.png", settings.getImagePath2());
    }

    @Test
    public void badValueStopsParsingAndKeepsEarlierValues() {
        XMLSettings settings = parse("<settings><backgroundcolor>#FF0000FF</backgroundcolor>"
            + "<nextimagetime>soon</nextimagetime><imagepath1>/a.png</imagepath1></settings>");

        assertEquals("#FF0000FF", settings.getBackgroundColorString());
        // "soon" is not a number, so the time stays at -1 and the later imagepath1 is never read,
        // yet the colour read before it survives.
        assertEquals(-1, settings.getNextUpdateTime());
        assertNull(settings.getImagePath1());
    }

    @Test
    public void onlyValuesInsideTheLastSettingsElementCount() {
        assertNull(parse("<config><nextimagetime>5</nextimagetime></config>"));
        // A settings element with no children after a loose value still yields null.
        assertNull(parse("<root><nextimagetime>5</nextimagetime><settings/></root>"));

        XMLSettings settings = parse("<root><settings><nextimagetime>5</nextimagetime></settings>"
            + "<settings><imagepath1>/b.png</imagepath1></settings></root>");
        // The second settings element replaces the first, so its earlier time of 5 is gone.
        assertEquals(-1, settings.getNextUpdateTime());
        assertEquals("/b.png", settings.getImagePath1());
        assertFalse(settings.hasBackgroundColor());
    }
}

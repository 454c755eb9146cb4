/*
 * Checks plain rules without the site: how Station splits its semicolon-joined play and logo
 * links, PlaybackUtils' time text and percentages, how the app's station and link stores replace
 * their rows, and what XmlParser gives back for bad XML and empty nodes.
 */
package net.veltedor.radio;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private final RadioApp app = (RadioApp) RuntimeEnvironment.getApplication();

    @Test
    public void stationSplitsItsSemicolonPairs() {
        // The part before ';' is the stream or logo, the part after it the alternative.
        Station station = new Station(1, "n", "u", "d", "http://s:1/a;http://alt", "http://logo;http://altlogo");
        assertEquals("http://s:1/a", station.getPlayStreamUrl());
        assertEquals("http://alt", station.getPlayAltUrl());
        assertEquals("http://logo", station.getLogoUrl());
        assertEquals("http://altlogo", station.getAltLogoUrl());
        // Java's split drops trailing empty strings, so "x;" yields one element and the alt stream
        // getter indexes past it, while the alt logo getter gives "" for "y;".
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> new Station(1, "n", "u", "d", "x;", "y").getPlayAltUrl());
        Station noAltLogo = new Station(1, "n", "u", "d", "x;", "y;");
        assertEquals("", noAltLogo.getAltLogoUrl());
        // Loading an empty alt logo must return without throwing.
        noAltLogo.loadAltLogo(app);
    }

    @Test
    public void timesAreFormattedAndProgressIsInWholeSeconds() {
        PlaybackUtils utils = new PlaybackUtils();
        // 3725000 ms is 1 h 2 min 5 s, so hours and minutes are not padded and seconds are; 999 ms
        // is under one second and shows "0:00".
        assertEquals("1:2:05", utils.formatTime(3725000));
        assertEquals("1:05", utils.formatTime(65000));
        assertEquals("0:00", utils.formatTime(999));
        // Both values are cut to whole seconds first: 90 * 100 / 181 is 49, not the 50 the raw
        // milliseconds would give; a duration under one second gives 0 instead of failing.
        assertEquals(49, utils.progressPercent(90500, 181000));
        assertEquals(0, utils.progressPercent(0, 500));
    }

    @Test
    public void storesReplaceAllRowsAndFindLinksByName() {
        // A fresh app starts with both stores empty, and looking up a name then gives null.
        assertTrue(app.stationStore.getAllStations().isEmpty());
        assertTrue(app.linkStore.getAllLinks().isEmpty());
        assertNull(app.linkStore.findLinkByName(new String[]{"send-questions"}));

        app.stationStore.replaceAllStations(Arrays.asList(new Station(2, "B", "ub", "db", "p;q", "l;m"),
                new Station(1, "A", "ua", "da", "p;q", "l;m")));
        app.stationStore.replaceAllStations(Arrays.asList(new Station(3, "C", "uc", "dc", "s;t", "x;y"),
                new Station(1, "A2", "ua", "da", "p;q", "l;m")));
        // The second replace removes station 2 and renames station 1; id 1 is listed before id 3
        // although C was passed first.
        List<Station> stations = app.stationStore.getAllStations();
        assertEquals(2, stations.size());
        assertEquals("A2", stations.get(0).getName());
        assertEquals("uc", stations.get(1).getUser());
        assertEquals("dc", stations.get(1).getDescription());
        assertEquals("s;t", stations.get(1).getPlayUrl());
        assertEquals("x;y", stations.get(1).getLogoLink());

        app.linkStore.replaceAllLinks(Arrays.asList(new LinkItem(1, "site", "https://a", "http://i/1", "internal"),
                new LinkItem(2, "send-questions", "q@b", "http://i/2", "email")));
        LinkItem mail = app.linkStore.findLinkByName(new String[]{"send-questions"});
        assertEquals(2, mail.getId());
        assertEquals("q@b", mail.getLink());
        assertEquals("http://i/2", mail.getImageUrl());
        assertEquals("email", mail.getType());
        // Replacing with an empty list clears every link.
        app.linkStore.replaceAllLinks(Collections.emptyList());
        assertTrue(app.linkStore.getAllLinks().isEmpty());
    }

    @Test
    public void xmlParserGivesNullOnBadXmlAndEmptyTextForEmptyNodes() {
        XmlParser parser = new XmlParser();
        // Unclosed tags give null rather than an exception.
        assertNull(parser.parseXml("<stations><radio>"));

        Document doc = parser.parseXml("<r><a/><b><c>x</c></b><d>text<e/>more</d></r>");
        // getNodeText gives "" for null, for an empty element and for one holding only child
        // elements; for mixed content it keeps only the first text, so "more" after <e/> is
        // dropped.
        assertEquals("", parser.getNodeText(null));
        assertEquals("", parser.getNodeText(doc.getElementsByTagName("a").item(0)));
        assertEquals("", parser.getNodeText(doc.getElementsByTagName("b").item(0)));
        assertEquals("text", parser.getNodeText(doc.getElementsByTagName("d").item(0)));
        // "c" sits inside "b", not directly under the root, yet it is found; a missing name gives
        // "".
        assertEquals("x", parser.getChildText(doc.getDocumentElement(), "c"));
        assertEquals("", parser.getChildText(doc.getDocumentElement(), "missing"));
    }
}

/*
 * Fetches an expandable track over HTTP and turns it into a ParsedPlaylist whose entries are plain
 * audio tracks. parse opens the connection with 15-second connect and read timeouts, turns any
 * answer other than 200 into an IOException, and hands the body to one of two readers: parseFeed
 * for PODCAST and parseList for every other type, which is read as m3u unless it is PLS. The feed
 * reader fills channel-level title, author and category into the result and builds one entry for
 * each item that has an enclosure; the list reader collects locations in file order and pairs
 * titles with them.
 */
package com.SolsaZa.Ilissa;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches an expandable track and reads its entries: a podcast (RSS) feed's enclosures,
 * or the files an m3u or pls playlist names.
 */
final class PlaylistParser {

    ParsedPlaylist parse(String url, TrackType type) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // The response code is asked for again to build the message; the finally block
                // disconnects on every path, whether parsing succeeds or throws.
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            InputStream in = connection.getInputStream();
            return type == TrackType.PODCAST ? parseFeed(in) : parseList(in, type);
        } finally {
            connection.disconnect();
        }
    }

    private ParsedPlaylist parseFeed(InputStream in) throws IOException {
        ParsedPlaylist info = new ParsedPlaylist(this, (byte) 0);
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            String title = "", description = "", year = "", enclosure = null;
            boolean inItem = false;
            // Channel fields are applied as they are met, so an item's entry takes whatever artist
            // and album are known when that item closes: an author placed after the first item is
            // missing from the entries before it.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String tag = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if ("item".equals(tag)) {
                        inItem = true;
                        // Per-item fields are reset at each item start, so an item that lacks a
                        // tag does not inherit the value from the item before it.
                        title = description = year = "";
                        enclosure = null;
                    } else if ("enclosure".equals(tag) && inItem) {
                        enclosure = parser.getAttributeValue(null, "url");
                    } else if ("title".equals(tag)) {
                        // Outside an item a title is used only while info.title is still empty, so
                        // the first channel-level title names both the playlist and its album and
                        // later ones are ignored.
                        if (inItem) title = parser.nextText(); else if ("".equals(info.title)) info.title = info.album = parser.nextText();
                    } else if ("description".equals(tag) && inItem) {
                        description = parser.nextText();
                    } else if ("pubDate".equals(tag) && inItem) {
                        year = yearOf(parser.nextText());
                    } else if ("author".equals(tag) && !inItem) {
                        info.artist = parser.nextText();
                    } else if ("category".equals(tag) && !inItem && "".equals(info.genre)) {
                        String text = parser.getAttributeValue(null, "text");
                        // The category's text attribute is preferred over its element text, and
                        // only while genre is still empty, so the first category wins.
                        info.genre = text != null ? text : parser.nextText();
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                    inItem = false;
                    // An item without an enclosure URL adds no entry.
                    if (enclosure != null) {
                        info.entries.add(new AudioItem(title.trim(), enclosure, description.trim(), TrackType.AUDIO,
                                info.artist.trim(), info.album.trim(), year));
                    }
                }
            }
        } catch (XmlPullParserException e) {
            // XML errors are reported as IOException, so callers handle a single failure type.
            throw new IOException("bad feed: " + e.getMessage());
        }
        return info;
    }

    /** The year of an RFC 822 date ("Tue, 10 Jun 2003 04:00:00 GMT"): its first four-digit number, or "". */
    private static String yearOf(String date) {
        // For "Tue, 10 Jun 2003 04:00:00 GMT", "10" has only two digits and the time splits into
        // two-digit runs, so the match is "2003"; a date with no four-digit run gives "".
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\b\\d{4}\\b").matcher(date);
        return m.find() ? m.group() : "";
    }

    /** m3u: one location a line, titles from #EXTINF; pls: FileN= and TitleN= keys. */
    private ParsedPlaylist parseList(InputStream in, TrackType type) throws IOException {
        ParsedPlaylist info = new ParsedPlaylist(this, (byte) 0);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        java.util.Map<String, String> titles = new java.util.HashMap<String, String>();
        java.util.List<String[]> files = new java.util.ArrayList<String[]>();
        String title = "";
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            line = line.trim();
            if (type == TrackType.PLS) {
                int eq = line.indexOf('=');
                if (eq < 0) continue;
                String key = line.substring(0, eq).toLowerCase();
                if (key.startsWith("file")) files.add(new String[] { key.substring(4), line.substring(eq + 1) });
                else if (key.startsWith("title")) titles.put(key.substring(5), line.substring(eq + 1));
            } else if (line.startsWith("#EXTINF:")) {
                // "#EXTINF:123,Band - Song" gives "Band - Song"; without a comma indexOf returns
                // -1 and the whole line, prefix included, becomes the title.
                title = line.substring(line.indexOf(',') + 1);
            } else if (line.length() > 0 && !line.startsWith("#")) {
                // A pending title belongs only to the next location line and is cleared after it;
                // other lines starting with "#" are skipped and leave it pending.
                files.add(new String[] { title, line });
                title = "";
            }
        }
        for (String[] file : files) {
            String name = type == TrackType.PLS ? titles.get(file[0]) : file[0];
            // A pls location with no matching TitleN key gets an empty title.
            info.entries.add(new AudioItem(name != null ? name : "", file[1], "", TrackType.AUDIO));
        }
        return info;
    }
}

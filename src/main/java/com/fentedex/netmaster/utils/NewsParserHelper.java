/*
 * Builds a list of news entries from an RSS-style XML feed through SAX callbacks. startDocument
 * creates a fresh list, and startElement opens an entry or picks which field the following text
 * belongs to. characters appends text to that field, and endElement stores the finished entry. The
 * shared state currentItem, currentField and pubDateText carries context between these callbacks.
 * GemNews is the Parcelable record; its fields are written and read in the same fixed order.
 */
package com.fentedex.netmaster.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class NewsParserHelper extends DefaultHandler {

    /**
     * Locale.US keeps English day and month names parseable whatever the device locale is; the
     * trailing Z accepts numeric offsets such as +0000.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
    List<GemNews> items;
    GemNews currentItem;
    /**
     * 0 means no field is collecting text; 1 to 6 select title, link, image, keywords, description
     * and pubDate.
     */
    int currentField;
    private String pubDateText;

    /**
     * SAX may split one text node over several characters calls, so each chunk is joined to the
     * existing value, and a null old value yields just the chunk.
     */
    private static String append(String old, char[] ch, int start, int length) {
        String s = String.valueOf(ch, start, length);
        return old == null ? s : old + s;
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        items = new ArrayList<>();
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        // Resetting on every opening tag makes the text of unrecognised or nested elements be
        // ignored.
        currentField = 0;
        if ("item".equals(localName)) {
            currentItem = new GemNews();
        } else {
            // Fields are only collected inside an item, so a channel-level title before the first
            // item is skipped.
            if (currentItem != null) {
                if ("title".equals(localName)) {
                    currentField = 1;
                } else if ("link".equals(localName)) {
                    currentField = 2;
                } else if ("image".equals(localName)) {
                    currentField = 3;
                } else if ("KeyWords".equals(localName)) {
                    currentField = 4;
                } else if ("description".equals(localName)) {
                    currentField = 5;
                } else if ("pubDate".equals(localName)) {
                    currentField = 6;
                    // Date text lives outside GemNews, so it must be cleared per pubDate element
                    // or the previous item's date would be prepended.
                    pubDateText = null;
                }
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        if ("item".equals(localName)) {
            if (currentItem != null) {
                items.add(currentItem);
            }
            // Text after the closing item tag then no longer touches this entry.
            currentItem = null;
        }
        // Clearing here stops whitespace between closing and opening tags from being appended to
        // the last field.
        currentField = 0;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        if (currentItem != null) {
            if (currentField != 0) {
                switch (currentField) {
                    case 1:
                        currentItem.title = append(currentItem.title, ch, start, length);
                        break;
                    case 2:
                        currentItem.link = append(currentItem.link, ch, start, length);
                        break;
                    case 3:
                        currentItem.image = append(currentItem.image, ch, start, length);
                        break;
                    case 4:
                        currentItem.keywords = append(currentItem.keywords, ch, start, length);
                        break;
                    case 5:
                        currentItem.description = append(currentItem.description, ch, start, length);
                        break;
                    case 6:
                        pubDateText = append(pubDateText, ch, start, length);
                        try {
                            // Parsing reruns on each chunk. An incomplete chunk fails and sets 0,
                            // but a later chunk that completes the text overwrites it with the
                            // parsed milliseconds.
                            currentItem.pubDate = dateFormat.parse(pubDateText).getTime();
                        } catch (ParseException e) {
                            currentItem.pubDate = 0;
                            e.printStackTrace();
                        }
                        break;
                    default:
                }
            }
        }
    }

    public static class GemNews implements Parcelable {
        public String title;
        public String link;
        public String image;
        public String keywords;
        public String description;
        public long pubDate;

        /**
         * status is not parcelled, so a copy rebuilt from a Parcel always starts at -1.
         */
        public int status = -1;

        public static final Parcelable.Creator<GemNews> CREATOR = new Parcelable.Creator<GemNews>() {
            public GemNews createFromParcel(Parcel source) {
                return new GemNews(source);
            }

            public GemNews[] newArray(int size) {
                return new GemNews[size];
            }
        };

        public GemNews() {

        }

        /**
         * Reads must follow writeToParcel's order exactly, five strings and then the long, or
         * fields shift into each other.
         */
        protected GemNews(Parcel in) {
            this.title = in.readString();
            this.link = in.readString();
            this.image = in.readString();
            this.keywords = in.readString();
            this.description = in.readString();
            this.pubDate = in.readLong();
        }

        @Override
        public int describeContents() {
            // 0 declares that the parcelled form carries no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.title);
            dest.writeString(this.link);
            dest.writeString(this.image);
            dest.writeString(this.keywords);
            dest.writeString(this.description);
            dest.writeLong(this.pubDate);
        }
    }
}

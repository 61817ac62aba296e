// Stand-in for the saxrssreader library, which no registry serves: reads an RSS document
// with the platform's SAX parser and keeps each item's title, link and description.
package saxrssreader;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.SAXParserFactory;

public class RssReader extends DefaultHandler {

    private final RssFeed feed = new RssFeed();
    private final StringBuilder text = new StringBuilder();
    private RssItem item;

    public static RssFeed read(URL url) throws Exception {
        RssReader reader = new RssReader();
        try (InputStream in = url.openStream()) {
            SAXParserFactory.newInstance().newSAXParser().parse(in, reader);
        }
        return reader.feed;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        text.setLength(0);
        if ("item".equals(qName)) {
            item = new RssItem();
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // Elements outside an item are dropped here, so the channel's own title never reaches the
        // feed; the library's handler stores channel title, link and description on RssFeed.
        if (item == null) {
            return;
        }
        switch (qName) {
            case "title": item.title = text.toString(); break;
            case "link": item.link = text.toString(); break;
            case "description": item.description = text.toString(); break;
            // Other item elements are ignored here, while the library also reads each item's
            // pubDate and content.
            case "item": feed.items.add(item); item = null; break;
        }
    }
}

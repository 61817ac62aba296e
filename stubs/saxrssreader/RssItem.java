// Stand-in for the saxrssreader library: one feed item as RssReader read it.
package saxrssreader;

public class RssItem {

    /**
     * Only these three fields are kept; the library's item also holds the publication date,
     * content and owning feed.
     */
    String title;
    String link;
    String description;

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public String getDescription() {
        return description;
    }
}

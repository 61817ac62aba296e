// Stand-in for the saxrssreader library: the items that RssReader read from one feed.
package saxrssreader;

import java.util.ArrayList;

public class RssFeed {

    final ArrayList<RssItem> items = new ArrayList<RssItem>();

    public ArrayList<RssItem> getRssItems() {
        return items;
    }
}

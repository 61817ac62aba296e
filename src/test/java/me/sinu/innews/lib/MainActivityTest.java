/*
 * Drives MainActivity under Robolectric against a JDK HttpServer on a free local port, so the
 * app's real fetch and parse path reads generated RSS. Tests call start() to build and resume the
 * activity with a feed URL as its intent data, then idle() to run the main-looper work that
 * delivers the loaded feed; load() does both. The /img/ handler only counts requests and answers
 * 404, so image loading is observed through a latch.
 */
package me.sinu.innews.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.millennialmedia.android.MMAdView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Starts MainActivity on feeds served on this machine and checks the list, its ad row, taps and failures. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private HttpServer server;
    private String base;
    /**
     * Opened by the first request for any /img/ path; later requests change nothing.
     */
    private final CountDownLatch imageRequested = new CountDownLatch(1);
    private MainActivity activity;
    private ExpandableListView list;
    private RssExpandableListAdapter adapter;

    @Before
    public void serveFeed() throws Exception {
        // AsyncTask background work now runs on the calling thread, so the feed is fetched inside
        // start(); the result still waits on the main looper until idle(), which is why the
        // progress bar shows in between.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // /feed?n=N serves N items (9 when no n); item 8 has no image and no <font size="-1"> detail.
        server.createContext("/feed", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            // substring(2) skips "n=", so "n=7" gives 7 items; only that query form is used.
            int n = query == null ? 9 : Integer.parseInt(query.substring(2));
            StringBuilder xml = new StringBuilder("<rss><channel><title>World</title>");
            for (int i = 0; i < n; i++) {
                String detail = i == 8 ? "<p>no detail</p>" : "<img src=\"" + base.substring("http:".length()) + "/img/" + i
                        + ".png\"><font size=\"-1\">Source " + i + "</font><br><font size=\"-1\">Detail <b>" + i + "</b></font>";
                // Each link is a redirect-style URL whose url parameter holds the story address;
                // &amp; becomes & once the XML is parsed.
                xml.append("<item><title>Title ").append(i).append("</title><link>").append(base)
                        .append("/r?a=1&amp;url=http://127.0.0.1/story/").append(i).append("</link><description><![CDATA[")
                        .append(detail).append("]]></description></item>");
            }
            byte[] body = xml.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/img/", exchange -> {
            imageRequested.countDown();
            // Length -1 sends no body; with the 404, only the latch records that the image was
            // requested.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void start(String path) {
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN, Uri.parse(base + path))).create().start().postCreate(null).resume().get();
        list = activity.findViewById(R.id.expandableListView);
        adapter = (RssExpandableListAdapter) list.getExpandableListAdapter();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void load(String path) {
        start(path);
        idle();
    }

    private View progressBar() {
        return activity.findViewById(R.id.itemProgressBar);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheFeedAndHidesTheProgressBarOnceLoaded() {
        start("/feed");
        assertEquals(View.VISIBLE, progressBar().getVisibility());
        idle();
        assertEquals(View.GONE, progressBar().getVisibility());
        // Nine items plus one ad row at group 7 make ten groups.
        assertEquals(10, adapter.getGroupCount());
    }

    @Test
    public void rowShowsTitleAndLoadsThumbnailFromDescription() throws Exception {
        load("/feed");
        View row = adapter.getGroupView(0, false, null, list);
        assertEquals("Title 0", text(row, R.id.newsHead));
        ImageView thumbnail = row.findViewById(R.id.newsImageView);
        // The drawable is drawn onto a throwaway 64x64 canvas, as a screen would draw the row,
        // before waiting for the request.
        thumbnail.getDrawable().draw(new Canvas(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)));
        assertTrue(imageRequested.await(10, TimeUnit.SECONDS));
        // Group 9 holds item 8, which has no image; passing the old row as convertView checks that
        // recycling resets the thumbnail to the launcher icon.
        ImageView recycled = adapter.getGroupView(9, false, row, list).findViewById(R.id.newsImageView);
        assertEquals(R.drawable.ic_launcher, shadowOf(recycled.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void detailIsTheSecondFontBlockOrElseTheTitle() {
        load("/feed");
        assertEquals("Detail 0", text(adapter.getChildView(0, 0, true, null, list), R.id.newsDetail));
        // Group 9 is item 8, one past its index because of the ad row; with no font block its
        // detail falls back to the title.
        assertEquals("Title 8", text(adapter.getChildView(9, 0, true, null, list), R.id.newsDetail));
    }

    @Test
    public void adRowAtSevenShiftsTheLaterItems() {
        load("/feed");
        View ad = adapter.getGroupView(7, false, null, list);
        assertTrue(((ViewGroup) ad).getChildAt(0) instanceof MMAdView);
        assertEquals(0, adapter.getChildrenCount(7));
        assertEquals("Title 7", text(adapter.getGroupView(8, false, ad, list), R.id.newsHead));
        assertEquals("Detail 7", text(adapter.getChildView(8, 0, true, null, list), R.id.newsDetail));
    }

    @Test
    public void tappingADetailOpensTheArticleLink() {
        load("/feed");
        list.expandGroup(8);
        // Group 8 holds item 7; the flat position counts the expanded group's header, which
        // performItemClick needs to reach the right child.
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(8, 0));
        list.performItemClick(adapter.getChildView(8, 0, true, null, list), position, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The app opens the link's url parameter, not the redirect link itself.
        assertEquals("http://127.0.0.1/story/7", opened.getDataString());
    }

    @Test
    public void unreadableOrEmptyFeedTellsTheUser() {
        // A 404 feed and a zero-item feed both count as a failed load; the toast record is cleared
        // each pass so the first path cannot satisfy the second check.
        for (String path : new String[] {"/missing", "/feed?n=0"}) {
            ShadowToast.reset();
            load(path);
            assertEquals(activity.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void viewRebuiltAfterLoadingShowsTheList() {
        load("/feed");
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Detaching and reattaching rebuilds the fragment's view without another idle(), so the
        // list must come back from data already loaded.
        activity.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        list = activity.findViewById(R.id.expandableListView);
        assertEquals(View.GONE, progressBar().getVisibility());
        assertEquals(10, list.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void hostWithoutTheListenerIsRefusedAtAttach() {
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        // A plain FragmentActivity lacks the listener, so adding the fragment fails during attach.
        ClassCastException refused = assertThrows(ClassCastException.class, () -> host.getSupportFragmentManager()
                .beginTransaction().add(ExpandableListFragment.newInstance(base + "/feed"), "news").commitNow());
        assertTrue(refused.getMessage().endsWith(" must implement OnFragmentInteractionListener"));
    }

    @Test
    public void adRowOnlyWithMoreItemsThanTheAdPosition() {
        // With 7 items there is nothing after group 6, so no ad row; with 8 the ad row takes group
        // 7 and item 7 moves to group 8.
        load("/feed?n=7");
        assertEquals(7, adapter.getGroupCount());
        load("/feed?n=8");
        assertEquals(9, adapter.getGroupCount());
        assertSame(RssExpandableListAdapter.AD_VIEW, adapter.getGroupView(7, false, null, list).getTag());
    }

    @Test
    public void adTakesTheLargestSizeThatFitsTheScreen() {
        // Each case pairs screen width, height and density with the expected banner size in
        // pixels: 320dp at mdpi gives 320x50, a 600dp width gets 480x60, and at 800dp xhdpi the
        // 728 by 90 dp banner doubles to 1456x180.
        String[][] cases = {{"w320dp-h480dp-mdpi", "320x50"}, {"w600dp-h800dp-mdpi", "480x60"}, {"w800dp-h600dp-xhdpi", "1456x180"}};
        for (String[] c : cases) {
            RuntimeEnvironment.setQualifiers(c[0]);
            load("/feed");
            View adView = ((ViewGroup) adapter.getGroupView(7, false, null, list)).getChildAt(0);
            assertEquals(c[1], adView.getLayoutParams().width + "x" + adView.getLayoutParams().height);
        }
    }
}

/*
 * Shows each RSS item as an expandable group with exactly one detail child, and inserts one
 * prebuilt ad view at Constants.AD_POSITION once the list has more items than that position. Group
 * positions after the ad slot are shifted down by one before they index rssItems. The ad container
 * is built once in the constructor and returned as-is at its slot. The adapter keeps the list
 * reference it was given, so whoever changes that list must call notifyDataSetChanged afterwards.
 */
package me.sinu.innews.lib;

import android.content.Context;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.MMSDK;

import java.net.URLDecoder;
import java.util.List;

import saxrssreader.RssItem;

public class RssExpandableListAdapter extends BaseExpandableListAdapter {

    // Display AD sizes
    private static final int IAB_LEADERBOARD_HEIGHT = 90;
    private static final int IAB_LEADERBOARD_WIDTH = 728;
    private static final int MED_BANNER_HEIGHT = 60;
    private static final int MED_BANNER_WIDTH = 480;
    private static final int BANNER_AD_HEIGHT = 50;
    private static final int BANNER_AD_WIDTH = 320;
    public static final String AD_VIEW = "AD_VIEW";

    /**
     * Held by reference and only read here.
     */
    private final List<RssItem> rssItems;
    private final Context context;

    private LayoutInflater inflater;

    /**
     * A single container that is handed back every time the ad slot is drawn.
     */
    private RelativeLayout listAdView;

    RssExpandableListAdapter(Context context, List<RssItem> rssItems) {
        this.rssItems = rssItems;
        this.context = context;
        inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        createAd();
    }

    @Override
    public int getGroupCount() {
        // With AD_POSITION 7, seven items give seven groups and no ad. Eight items give nine
        // groups: the ad is group 7 and item 7 moves to group 8.
        if(rssItems.size() > Constants.AD_POSITION) {
            return rssItems.size() + 1;
        }
        return rssItems.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The ad group has no children, so it cannot expand.
        return (groupPosition == Constants.AD_POSITION) ? 0 : 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Converts the ad width from dp to pixels using the screen density, then compares it with the
     * screen width in pixels. At density 2.0, 480 dp is 960 px, which fits a 1080 px-wide screen,
     * while 728 dp (1456 px) does not.
     */
    protected boolean canFit(int adWidth) {
        int adWidthPx = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adWidth, context.getResources().getDisplayMetrics()));
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels >= adWidthPx;
    }

    private void createAd() {
        listAdView = new RelativeLayout(context);
        AbsListView.LayoutParams rlp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        MMAdView adView = new MMAdView(context);
        adView.setApid(context.getString(R.string.MMAd_apid));
        MMRequest request = new MMRequest();
        adView.setMMRequest(request);

        adView.setId(MMSDK.getDefaultAdId());

        int placementWidth = BANNER_AD_WIDTH;
        int placementHeight = BANNER_AD_HEIGHT;

        //checks that device screen is sufficiently large enough for designate size
        if (canFit(IAB_LEADERBOARD_WIDTH)) {
            placementWidth = IAB_LEADERBOARD_WIDTH;
            placementHeight = IAB_LEADERBOARD_HEIGHT;
        } else if (canFit(MED_BANNER_WIDTH)) {
            placementWidth = MED_BANNER_WIDTH;
            placementHeight = MED_BANNER_HEIGHT;
        }
        // The ad view is given its size in dp, while its layout params below need pixels.
        adView.setWidth(placementWidth);
        adView.setHeight(placementHeight);
        int layoutWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, placementWidth, context.getResources().getDisplayMetrics());
        int layoutHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, placementHeight, context.getResources().getDisplayMetrics());

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(layoutWidth, layoutHeight);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);

        adView.setLayoutParams(lp);
        adView.getAd();
        listAdView.addView(adView);

        listAdView.setLayoutParams(rlp);

        // The tag lets getGroupView recognise this container when the list passes it back as a
        // convertView.
        listAdView.setTag(AD_VIEW);
    }

    @Override
    public View getGroupView(int groupPosition, final boolean isExpanded, View convertView,
                             ViewGroup parent) {

        // Return the ad view if this is the ad position
        if (groupPosition == Constants.AD_POSITION) {
            return listAdView;
        }

        // If the group corresponds to the adView, the item position is less than what the adapter expects
        if (groupPosition > Constants.AD_POSITION) {
            groupPosition--;
        }

        // A recycled view may be the ad container, which has no row widgets, so a fresh row is
        // inflated instead of reusing it.
        if (convertView == null || AD_VIEW.equals(convertView.getTag())) {
            convertView = inflater.inflate(R.layout.row_layout, parent, false);
        }

        TextView tv = convertView
                .findViewById(R.id.newsHead);

        ImageView iv = convertView
                .findViewById(R.id.newsImageView);

        tv.setText(rssItems.get(groupPosition).getTitle());

        String description = rssItems.get(groupPosition).getDescription();

        try {
            description = description.substring(description.indexOf("<img src=\"//")
                    + "<img src=\"//".length());
            description = "http://" + description
                    .substring(0, description.indexOf("\""));
            Ion.with(iv)
                    .placeholder(R.drawable.ic_launcher)
                    .error(R.drawable.ic_launcher)
                    .load(URLDecoder.decode(description, "UTF-8"));

        } catch (Exception e) {
            Log.d("me.sinu", e.getMessage(), e);
            // A recycled row would otherwise keep the previous item's picture.
            iv.setImageResource(R.drawable.ic_launcher);
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {

        // If the group corresponds to the adView, the item position is less than what the adapter expects
        if (groupPosition > Constants.AD_POSITION) {
            // Applies the same shift as getGroupView, so a child's text always matches the
            // headline of its group.
            groupPosition--;
        }

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_layout_details, null);
        }

        String description;

        TextView txtDetails = convertView
                .findViewById(R.id.newsDetail);
        try {
            description = rssItems.get(groupPosition).getDescription();

            // Skips past the second `<font size="-1">`, keeps everything up to the following
            // `</font>`, and then strips the remaining HTML with Html.fromHtml.
            description = description.substring(description.indexOf("<font size=\"-1\">")
                    + "<font size=\"-1\">".length());
            description = description.substring(description.indexOf("<font size=\"-1\">")
                    + "<font size=\"-1\">".length());
            description = description
                    .substring(0, description.indexOf("</font>"));
            description = Html.fromHtml(description).toString();
        } catch (Exception e) {
            Log.d("me.sinu", e.getMessage(), e);
            // If the description cannot be parsed this way, the detail row shows the item's title
            // instead.
            description = rssItems.get(groupPosition).getTitle();
        }
        txtDetails.setText(description);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}

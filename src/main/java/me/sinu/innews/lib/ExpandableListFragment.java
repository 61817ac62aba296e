package me.sinu.innews.lib;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import saxrssreader.RssFeed;
import saxrssreader.RssItem;
import saxrssreader.RssReader;

/**
 * A {@link Fragment} subclass that provides an expandable list
 * to display news items in the specified section.
 * Activities containing this fragment MUST implement the
 * {@link OnFragmentInteractionListener} interface.
 */
public class ExpandableListFragment extends Fragment implements
        ExpandableListView.OnChildClickListener {
    private static final String G_NEWS_URL_PARAM = "url";

    private List<RssItem> rssItems;
    private RssExpandableListAdapter mAdapter;

    private String gNewsUrl;

    private OnFragmentInteractionListener mListener;
    private ExpandableListView expandableListView;
    private ProgressBar itemProgressBar;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param gNewsUrl Google news RSS feed URL.
     * @return A new instance of fragment ExpandableListFragment.
     */
    public static ExpandableListFragment newInstance(String gNewsUrl) {
        ExpandableListFragment fragment = new ExpandableListFragment();
        Bundle args = new Bundle();
        args.putString(G_NEWS_URL_PARAM, gNewsUrl);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The adapter and RssFetcher share this one list object, so loaded items must be written into
     * it in place. Assigning a new list would leave the adapter showing the old one.
     */
    public ExpandableListFragment() {
        rssItems = new ArrayList<RssItem>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            gNewsUrl = getArguments().getString(G_NEWS_URL_PARAM);
        }
        // The fetch starts before mAdapter is assigned. This is still fine because onPostExecute
        // runs on the main thread, and so cannot run until onCreate has returned.
        getNewsFeed();
        mAdapter = new RssExpandableListAdapter(getActivity(), rssItems);
    }

    private void getNewsFeed() {
        new RssFetcher().execute(gNewsUrl);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_expandable_list, container,
                false);

        expandableListView = view.findViewById(R.id.expandableListView);
        itemProgressBar = view.findViewById(R.id.itemProgressBar);

        // When the view is rebuilt after the feed has already loaded, no new onPostExecute will
        // hide the progress bar, so it is hidden here.
        if (rssItems != null && !rssItems.isEmpty()) {
            itemProgressBar.setVisibility(View.GONE);
        }

        expandableListView.setAdapter(mAdapter);
        expandableListView.setOnChildClickListener(this);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener. Otherwise attaching fails at once
            // with a descriptive message.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        if (mListener != null) {
            // If the group corresponds to the adView, the item position is less than what the adapter expects
            if (groupPosition > Constants.AD_POSITION) {
                // With AD_POSITION 7, group 8 maps to rssItems index 7.
                groupPosition--;
            }
            String link = rssItems.get(groupPosition).getLink();
            // This keeps the text after the first "&url=", or the whole link when the marker is absent.
            if (link.contains("&url=")) {
                link = link.substring(link.indexOf("&url=") + "&url=".length());
            }
            mListener.onFragmentInteraction(link);
        }
        // The click is always reported as handled, even when no listener is attached.
        return true;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(String link);
        public void onNoInternet();
    }

    /**
     * Downloads and parses the feed off the main thread. The result is null on any failure.
     */
    private class RssFetcher extends AsyncTask<String, Void, List<RssItem>> {

        @Override
        protected List<RssItem> doInBackground(String... strings) {
            RssFeed feed = null;

            try {
                feed = RssReader.read(new URL(strings[0]));
            } catch (Exception e) {
                e.printStackTrace();
            }

            return (feed == null) ? null : feed.getRssItems();
        }

        @Override
        protected void onPostExecute(List<RssItem> items) {
            // An empty feed is treated the same as a failed download.
            if (items == null || items.isEmpty()) {
                // The fragment may have been detached while the feed was loading
                if (mListener != null) {
                    mListener.onNoInternet();
                }
            } else {
                // The contents are replaced rather than the list, because mAdapter holds this same
                // reference.
                rssItems.clear();
                for (RssItem item : items) {
                    rssItems.add(item);
                }
                itemProgressBar.setVisibility(View.GONE);
                mAdapter.notifyDataSetChanged();
            }
        }
    }
}

/*
 * Starts the news list on the intent's feed URL or the default resource, then serves as its
 * listener: tapped links open through a view intent, and a failed load shows a long toast.
 */
package me.sinu.innews.lib;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

/**
 * The launcher activity: hosts the news list of the section whose feed URL is the launching
 * intent's data, or the default section when it has none.
 */
public class MainActivity extends FragmentActivity implements
        ExpandableListFragment.OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on first creation; after recreation the fragment manager restores the fragment
        // itself, and adding it here again would stack a second list.
        if (savedInstanceState == null) {
            Uri data = getIntent().getData();
            String feedUrl = (data != null) ? data.toString() : getString(R.string.feed_url);
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, ExpandableListFragment.newInstance(feedUrl))
                    .commit();
        }
    }

    @Override
    public void onFragmentInteraction(String link) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    @Override
    public void onNoInternet() {
        Toast.makeText(this, R.string.no_internet, Toast.LENGTH_LONG).show();
    }
}

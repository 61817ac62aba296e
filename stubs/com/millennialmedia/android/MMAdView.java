// Plain stand-in for the ad service's banner view, which is not rebuilt: an empty View that
// holds the ad's place in the list and fetches no ad.
package com.millennialmedia.android;

import android.content.Context;
import android.view.View;

public class MMAdView extends View {

    public MMAdView(Context context) {
        super(context);
    }

    /**
     * setApid and the other setters store nothing here, whereas the SDK's view keeps the placement
     * ID and request settings for its ad requests.
     */
    public void setApid(String apid) {
    }

    public void setMMRequest(MMRequest request) {
    }

    public void setWidth(int width) {
    }

    public void setHeight(int height) {
    }

    public void getAd() {
    }
}

/*
 * Holds one channel's data in the same shape as a CHANNEL table row. resolveStreamUrl turns the
 * stored URL template into a playable address.
 */
package com.s9h.family97.content.model;

import android.util.Log;

import com.s9h.family97.AppUtils;
import com.s9h.family97.Application;

public class Channel {

    public int id;

    public String title;

    public String image;

    public int categoryId;

    public String streamUrl;

    public int status;

    public int viewOrder;

    public boolean favorite;


    public Channel() {
    }

    /**
     * This constructor does not set viewOrder, so it stays 0.
     */
    public Channel(int id, String title, String image, int categoryId, String streamUrl, int status, boolean favorite) {
        this.id = id;
        this.title = title;
        this.image = image;
        this.categoryId = categoryId;
        this.streamUrl = streamUrl;
        this.status = status;
        this.favorite = favorite;
    }

    public String resolveStreamUrl(){
        Log.i("STREAM URL", ""+streamUrl);

        // Fills the stored activation credentials into the URL template
        return streamUrl.replace("{user}",
                AppUtils.getPreferences(Application.getInstance()).getString("SP_VAR_ACTIVATION_USERNAME", ""))
                .replace("{pass}",
                        AppUtils.getPreferences(Application.getInstance()).getString("SP_VAR_ACTIVATION_PASSWORD", ""));
    }
}

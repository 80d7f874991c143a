/*
 * Extends BaseAd with the public content fields a native ad exposes for the app to render, plus
 * hooks for binding views. Subclasses fill the title, body, call to action, image URLs and
 * downloaded bitmaps after a load. registerView attaches the ad to a view and unregisterView
 * releases it.
 */
package com.selbelix.library.ad.base;

import android.graphics.Bitmap;
import android.view.View;

import org.json.JSONObject;

public abstract class BaseNativeAd extends BaseAd {
    public String title;
    public String body;
    /**
     * Default rating, kept until a subclass sets its own value.
     */
    public float starRating = 1;
    public String callToAction;

    public Bitmap icon;
    public Bitmap coverImage;
    public String iconUrl;
    public String coverImageUrl;

    public abstract void registerView(View view);

    public abstract void unregisterView();

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getCoverImageUrl() {
        return coverImageUrl;
    }

    public View getAdChoicesView() {
        return null;
    }

    @Override
    public JSONObject getAdConfig() {
        // A null config makes checkShowLimit allow every ad, unless a subclass overrides this
        // method.
        return null;
    }
}

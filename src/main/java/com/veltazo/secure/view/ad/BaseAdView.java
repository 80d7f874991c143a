/*
 * Holds the behaviour shared by the concrete ad layouts. setBundle stores a Bundle, readBundle
 * copies six string entries from it into fields, and refreshViews pushes those fields into
 * whichever title, description, action and image views a subclass has bound. Each constructor sets
 * tag and then calls init(), which subclasses override to inflate their layout and assign the view
 * fields, so those views exist before any bundle arrives. setClickListeners wires clicks, and
 * addAdChoices does nothing here so subclasses can replace it.
 */
package com.veltazo.secure.view.ad;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.selbelix.library.ad.base.BaseNativeAd;
import com.veltazo.lib.utils.Log;
import com.veltazo.lib.utils.ViewUtil;

/**
 * 这是所有类型广告布局的父类，包含一些共同的属性和方法。
 * 比如解析Bundle;
 */
public class BaseAdView extends AbsAdView {
    protected String tag;
    protected Context context;

    protected String title;
    protected String imageUrl;
    protected String iconUrl;
    protected String action;
    protected String actionUrl;
    protected String description;

    public Bundle bundle;

    protected ImageView adImg, adIcon;
    protected TextView adTitle, adDesc, adAction;
    protected BaseNativeAd nativeAd;

    public BaseAdView(@NonNull Context context) {
        super(context);
        // tag is set before init() so that an overriding init can already log with it.
        tag = getClass().getSimpleName();
        // init() runs inside the constructor, before subclass field initializers. A subclass field
        // assigned in init() must therefore have no initializer, or the initializer would reset it
        // afterwards.
        init();
    }

    public BaseAdView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        tag = getClass().getSimpleName();
        init();
    }

    public BaseAdView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        tag = getClass().getSimpleName();
        init();
    }

    public void init() {
        this.context = getContext();
    }

    /**
     * A subclass may leave any of these views unbound, so text is set only on views that are not
     * null.
     */
    public void refreshViews() {
        if (adTitle != null) {
            adTitle.setText(title);
        }
        if (adDesc != null) {
            adDesc.setText(description);
        }
        if (adAction != null) {
            adAction.setText(action);
        }

        // A null or empty title or description hides its view, and a non-empty value shows it
        // again. Reusing the view with a new bundle therefore brings back a view that was hidden
        // before.
        if (TextUtils.isEmpty(title)) {
            ViewUtil.invisibleView(adTitle);
        } else {
            ViewUtil.showView(adTitle);
        }
        if (TextUtils.isEmpty(description)) {
            ViewUtil.invisibleView(adDesc);
        } else {
            ViewUtil.showView(adDesc);
        }

        // The shared ImageLoader is used only when the view is bound and the URL is non-empty. An
        // empty URL leaves the image the view already shows.
        if (adImg != null && (!TextUtils.isEmpty(imageUrl))) {
            ImageLoader.getInstance().displayImage(imageUrl, adImg);
        }
        if (adIcon != null && (!TextUtils.isEmpty(iconUrl))) {
            ImageLoader.getInstance().displayImage(iconUrl, adIcon);
        }
    }

    @Override
    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
        readBundle();
    }

    public void setNativeAd(BaseNativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }


    /**
     * 添加Ad Choices
     * @param view 若为 null，则使用默认的Ad Choices标签；
     *             否则添加到 Ad Choices 容器中；
     */
    public void addAdChoices(View view) {

    }

    /**
     * A null bundle changes nothing. Otherwise all six fields are overwritten, and a key missing
     * from the bundle sets its field to null, which refreshViews treats as empty. The action URL
     * comes from the key ad_click.
     */
    public void readBundle() {
        if (bundle != null) {
            title = bundle.getString("ad_title");
            imageUrl = bundle.getString("ad_img_url");
            iconUrl = bundle.getString("ad_icon_url");
            action = bundle.getString("action");
            actionUrl = bundle.getString("ad_click");
            description = bundle.getString("ad_desc");
            Log.i(tag, "title:" + title + ",image url:" + imageUrl + ",icon url:" + iconUrl + ",action:" + action + ",action url:" + actionUrl + ",description:" + description);
            refreshViews();
        }
    }

    /**
     * Every element of views must be non-null, because setOnClickListener is called on each one
     * directly.
     */
    public void setClickListeners(View.OnClickListener listener, View... views) {
        for (View view : views) {
            view.setOnClickListener(listener);
        }
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getAction() {
        return action;
    }

    public String getActionUrl() {
        return actionUrl;
    }

    public String getDescription() {
        return description;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public ImageView getAdImg() {
        return adImg;
    }

    public ImageView getAdIcon() {
        return adIcon;
    }

    public TextView getAdTitle() {
        return adTitle;
    }

    public TextView getAdDesc() {
        return adDesc;
    }

    public TextView getAdAction() {
        return adAction;
    }

    public BaseNativeAd getNativeAd() {
        return nativeAd;
    }
}

/*
 * Holds one ad's display data: name, description, an icon and a cover image (each as URL, name and
 * decoded bitmap), a click URL, an app package name, an action label, a content id and a ratio.
 * Loaders take instances from the home ad list. They either copy the fields into an item of their
 * own or set the bitmaps on the list's item once both images load. toString prints every field
 * except the two bitmaps.
 */
package com.selbelix.library.ad.content;

import android.graphics.Bitmap;

public class AdItem {

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public Bitmap getIconBitmap() {
        return iconBitmap;
    }

    public void setIconBitmap(Bitmap iconBitmap) {
        this.iconBitmap = iconBitmap;
    }

    public void setIconName(String iconName){
        this.iconName = iconName;
    }

    public String getIconName(){
        return iconName;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageName(String imageName){
        this.imageName = imageName;
    }

    public Bitmap getImageBitmap() {
        return imageBitmap;
    }

    public void setImageBitmap(Bitmap imageBitmap) {
        this.imageBitmap = imageBitmap;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public String getImageName(){
        return imageName;
    }

    public void setAppPackageName(String appPackageName) {
        this.appPackageName = appPackageName;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getAppPackageName() {
        return appPackageName;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public float getRatio() {
        return ratio;
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    public String getAction() {
        return action;
    }

    public String getContentId() {
        return contentId;
    }

    private String name;
    private String description;
    /**
     * Defaults to 1.0, so an item whose source never sets a ratio reports 1.0 rather than 0.
     * NativeAdLoader passes this value on as the star rating.
     */
    private float ratio = 1.0f;

    private String iconUrl;
    /**
     * Stays null until an image load succeeds. FullAdLoader.isReady treats a null here or in
     * imageBitmap as not ready.
     */
    private Bitmap iconBitmap;
    private String iconName;

    private String imageUrl;
    private Bitmap imageBitmap;
    private String imageName;

    private String clickUrl;
    private String appPackageName;

    private String action;

    private String contentId;

    @Override
    public String toString() {
        // Leaves out both bitmaps. Null fields print as the word null.
        return "[ad_name= " + name + " ,ad_desc= " + description + " ,icon_url= " + iconUrl
                + " ,icon_name= " + iconName + " ,image_url= " + imageUrl + " ,image_name= "
                + imageName + " ,ad_click= " + clickUrl + " ,app_pkg_name= " + appPackageName
                + " ,ratio= " + ratio + " ,action= " + action + " ,content_id= " + contentId + " ]";
    }
}

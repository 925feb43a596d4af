/*
 * Plain holder filled by NewsMgr.parseItems from one server JSON entry; rate is a percent chance.
 */
package com.sytetra.android.FacyCam.libapi;

/** One news, feed or promo entry from the app server. */
public class NewsItem {
    public String title;
    public int rate;
    public String packageName;
    public String imagePath;
    public String linkUrl;
}

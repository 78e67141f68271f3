package com.lenovo.smartpan.model.serverapi.bean;

/**
 * One home banner of the cloud config list: the picture url, the page it opens and the page title
 * (JSON keys pic, url, title).
 */
public class BannerInfo {
    private String title;
    private String pic;
    private String url;

    public String getTitle() {
        return title;
    }

    public String getPic() {
        return pic;
    }

    public String getUrl() {
        return url;
    }
}

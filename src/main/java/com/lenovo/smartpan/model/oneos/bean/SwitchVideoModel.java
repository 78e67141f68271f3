package com.lenovo.smartpan.model.oneos.bean;

/**
 * One source of the video player: a name (e.g. a quality label) and the url it plays.
 */
public class SwitchVideoModel {
    private String name;
    private String url;

    public SwitchVideoModel(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return name;
    }
}

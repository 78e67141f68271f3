package com.lenovo.smartpan.model.oneos.bean;

/**
 * One entry of the app list: the device package it manages (e.g. "samba", "netatalk"), the name
 * shown and its icon (a drawable resource).
 */
public class OneOSPluginInfo {
    private String pack;
    private String name;
    private int logo;

    public OneOSPluginInfo(String pack, String name, int logo) {
        this.pack = pack;
        this.name = name;
        this.logo = logo;
    }

    public String getPack() {
        return pack;
    }

    public String getName() {
        return name;
    }

    public int getLogo() {
        return logo;
    }
}

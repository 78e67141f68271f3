package com.lenovo.smartpan.model.oneos.aria;

/**
 * Gson model of the "bittorrent" object of an aria2 BT task: {"info": {"name"}} (info is absent
 * while the metadata of a magnet link is still being fetched).
 */
public class BitTorrent {
    private Info info;

    public Info getInfo() {
        return info;
    }

    public static class Info {
        private String name;

        public String getName() {
            return name;
        }
    }
}

package com.lenovo.smartpan.model.oneos.aria;

import java.util.List;

/**
 * Gson model of one file of an aria2 task (tellStatus "files"[]): {"index", "path", "length",
 * "completedLength", "selected", "uris": [{"uri", "status"}]} (numbers are strings in aria2's
 * answers).
 */
public class AriaFile {
    private String index;
    private String path;
    private String length;
    private String completedLength;
    private String selected;
    private List<Uri> uris;

    public String getIndex() {
        return index;
    }

    public String getPath() {
        return path;
    }

    public String getLength() {
        return length;
    }

    public String getCompletedLength() {
        return completedLength;
    }

    public String getSelected() {
        return selected;
    }

    public List<Uri> getUris() {
        return uris;
    }

    public static class Uri {
        private String uri;
        private String status;

        public String getUri() {
            return uri;
        }

        public String getStatus() {
            return status;
        }
    }
}

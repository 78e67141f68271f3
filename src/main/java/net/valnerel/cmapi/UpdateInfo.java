/*
 * Describes an update check: availability, version and URL, a result code, a mustupgrade int, an
 * upgrade time, a new version and a nested LogModel of three changelog strings. SerializedName
 * annotations tie fields to JSON keys for Gson, and Keep stops shrinking tools from renaming the
 * classes Gson fills by reflection. It only stores values; nothing here decides whether or when to
 * update.
 */
package net.valnerel.cmapi;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class UpdateInfo {

    /**
     * Unannotated, so Gson maps it from a key with the field's own name; getAvailable and
     * isAvailable both return it.
     */
    private boolean available;
    private String version;
    private String url;
    private int result;
    /**
     * Kept as an int rather than a boolean; the annotation pins the key even if the field is
     * renamed.
     */
    @SerializedName("mustupgrade")
    private int mustupgrade;
    @SerializedName("upgradetime")
    private String upgradetime;
    /**
     * Filled from the "new_version" key, whose name differs from the field's.
     */
    @SerializedName("new_version")
    private String newVersion;
    /**
     * Stays null when the reply has no "log" object.
     */
    @SerializedName("log")
    private LogModel log;

    public boolean getAvailable() {
        return available;
    }

    public LogModel getLog() {
        return log;
    }

    public int getMustupgrade() {
        return mustupgrade;
    }

    public String getNewVersion() {
        return newVersion;
    }

    public int getResult() {
        return result;
    }

    public String getUpgradetime() {
        return upgradetime;
    }

    public String getUrl() {
        return url;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Returns the same value as getAvailable.
     */
    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public void setLog(LogModel log) {
        this.log = log;
    }

    public void setMustupgrade(int mustupgrade) {
        this.mustupgrade = mustupgrade;
    }

    public void setNewVersion(String newVersion) {
        this.newVersion = newVersion;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public void setUpgradetime(String upgradetime) {
        this.upgradetime = upgradetime;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Concatenating log calls LogModel.toString, or prints null when it is absent.
     */
    @Override
    public String toString() {
        return "UpdateInfo{" +
                "available=" + available +
                ", version='" + version + '\'' +
                ", url='" + url + '\'' +
                ", result=" + result +
                ", mustupgrade=" + mustupgrade +
                ", upgradetime='" + upgradetime + '\'' +
                ", newVersion='" + newVersion + '\'' +
                ", log=" + log +
                '}';
    }

    /**
     * Changelog texts, one per key; Keep retains the class and its fields for Gson's reflection.
     */
    @Keep
    public static class LogModel {
        @SerializedName("changelogchs")
        private String changelogchs;
        @SerializedName("changelogcht")
        private String changelogcht;
        @SerializedName("changelogen")
        private String changelogen;

        public String getChangelogchs() {
            return changelogchs;
        }

        public String getChangelogcht() {
            return changelogcht;
        }

        public String getChangelogen() {
            return changelogen;
        }

        public void setChangelogchs(String changelogchs) {
            this.changelogchs = changelogchs;
        }

        public void setChangelogcht(String changelogcht) {
            this.changelogcht = changelogcht;
        }

        public void setChangelogen(String changelogen) {
            this.changelogen = changelogen;
        }

        @Override
        public String toString() {
            return "LogModel{" +
                    "changelogchs='" + changelogchs + '\'' +
                    ", changelogcht='" + changelogcht + '\'' +
                    ", changelogen='" + changelogen + '\'' +
                    '}';
        }
    }
}

/*
 * Holds one logged-in terminal as filled in by Gson. It gives entries value equality over all four
 * string fields, so two entries read from different answers compare equal when their content
 * matches.
 */
package com.lenovo.smartpan.model.serverapi.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one logged-in terminal (GET /oneserver/api/v2/user/terminal): {"id" (the
 * terminal's remote-access device id), "name", "client" ("android", "ios", "win", "mac"),
 * "create_date" (display text)}. Two entries are equal when all fields are.
 */
public class TerminalInfo {
    private String id;
    private String name;
    private String client;
    @SerializedName("create_date")
    private String createDate;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getClient() {
        return client;
    }

    public String getCreateDate() {
        return createDate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TerminalInfo)) {
            return false;
        }
        TerminalInfo that = (TerminalInfo) o;
        // Each field is compared null-safely through same(), so entries with null in the same
        // fields are still equal.
        return same(id, that.id) && same(name, that.name) && same(client, that.client)
                && same(createDate, that.createDate);
    }

    private static boolean same(String a, String b) {
        // Two nulls count as equal; a null against a non-null value does not.
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Combines the same four fields as equals, with 0 for null, so equal entries hash alike.
        // For example, id null, name "a" and the rest null gives 97, then 31*97 = 3007, then
        // 31*3007 = 93217.
        int result = id == null ? 0 : id.hashCode();
        result = 31 * result + (name == null ? 0 : name.hashCode());
        result = 31 * result + (client == null ? 0 : client.hashCode());
        result = 31 * result + (createDate == null ? 0 : createDate.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "TerminalInfo{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", client='" + client + '\'' +
                ", createDate='" + createDate + '\'' +
                '}';
    }
}

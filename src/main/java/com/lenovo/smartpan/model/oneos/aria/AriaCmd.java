package com.lenovo.smartpan.model.oneos.aria;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One command of the device's aria2, sent by OneOSAriaTaskAPI/OneOSAriaOptionAPI to the device
 * url + endUrl ("/jsonrpc") as an aria2 JSON-RPC 2.0 request:
 * {"jsonrpc": "2.0", "id": "<n>", "method": "aria2.<name>", "params": [...]}.
 * <p>
 * Actions and the aria2 methods they send:
 * <ul>
 * <li>GET_ACTIVE_LIST: aria2.tellActive([keys])</li>
 * <li>GET_WAITING_LIST: aria2.tellWaiting(offset, count, [keys])</li>
 * <li>GET_STOP_LIST: aria2.tellStopped(offset, count, [keys])</li>
 * <li>ADD_URI: aria2.addUri([uri])</li>
 * <li>ADD_TORRENT: aria2.addTorrent(base64 of the .torrent file whose phone path is the content)</li>
 * <li>FORCEPAUSE: aria2.forcePause(gid); RESUME: aria2.unpause(gid)</li>
 * <li>REMOVE: aria2.forceRemove(gid) (active or waiting task)</li>
 * <li>DELETE: aria2.removeDownloadResult(gid) (finished, failed or removed task)</li>
 * <li>PAUSE_ALL: aria2.forcePauseAll(); RESUME_ALL: aria2.unpauseAll()</li>
 * </ul>
 * A gid command takes the content list when one is set (one gid: a plain call; several gids:
 * one system.multicall of the same method for each gid), else the content.
 */
public class AriaCmd {
    private static final AtomicLong ID = new AtomicLong(1);

    public enum AriaAction {
        GET_WAITING_LIST,
        GET_ACTIVE_LIST,
        GET_STOP_LIST,
        ADD_URI,
        ADD_TORRENT,
        FORCEPAUSE,
        RESUME,
        REMOVE,
        DELETE,
        PAUSE_ALL,
        RESUME_ALL
    }

    private String endUrl;
    private AriaAction action;
    private int offset = 0;
    private int count = 1000;
    private String[] contents;
    private String content;
    private ArrayList<String> contentList;

    public AriaCmd() {
    }

    public String getEndUrl() {
        return endUrl;
    }

    public void setEndUrl(String endUrl) {
        this.endUrl = endUrl;
    }

    public AriaAction getAction() {
        return action;
    }

    public void setAction(AriaAction action) {
        this.action = action;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Keys of the task status a list command asks for (AriaUtils.ARIA_PARAMS_GET_LIST).
     */
    public void setContents(String[] contents) {
        this.contents = contents;
    }

    /**
     * The gid, uri or torrent file path of the command.
     */
    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Gids the command applies to; wins over the content.
     */
    public void setContentList(ArrayList<String> contentList) {
        this.contentList = contentList == null ? null : new ArrayList<>(contentList);
    }

    /**
     * The JSON-RPC request text of this command.
     *
     * @throws JSONException if there is no action
     * @throws IOException   if the torrent file of ADD_TORRENT cannot be read
     */
    public String toJsonParam() throws JSONException, IOException {
        if (action == null) {
            throw new JSONException("No aria2 action");
        }
        JSONArray params = new JSONArray();
        String method;
        switch (action) {
            case GET_ACTIVE_LIST:
                method = "aria2.tellActive";
                params.put(keys());
                break;
            case GET_WAITING_LIST:
                method = "aria2.tellWaiting";
                params.put(offset);
                params.put(count);
                params.put(keys());
                break;
            case GET_STOP_LIST:
                method = "aria2.tellStopped";
                params.put(offset);
                params.put(count);
                params.put(keys());
                break;
            case ADD_URI:
                method = "aria2.addUri";
                params.put(new JSONArray().put(content == null ? "" : content.trim()));
                break;
            case ADD_TORRENT:
                method = "aria2.addTorrent";
                params.put(readTorrent(content));
                break;
            case PAUSE_ALL:
                method = "aria2.forcePauseAll";
                break;
            case RESUME_ALL:
                method = "aria2.unpauseAll";
                break;
            default:
                return gidCommand(getGidMethod(action));
        }
        return request(method, params).toString();
    }

    private static String getGidMethod(AriaAction action) {
        switch (action) {
            case FORCEPAUSE:
                return "aria2.forcePause";
            case RESUME:
                return "aria2.unpause";
            case REMOVE:
                return "aria2.forceRemove";
            case DELETE:
            default:
                return "aria2.removeDownloadResult";
        }
    }

    private String gidCommand(String method) throws JSONException {
        ArrayList<String> gids = new ArrayList<>();
        if (contentList != null && !contentList.isEmpty()) {
            gids.addAll(contentList);
        } else if (content != null) {
            gids.add(content);
        }
        if (gids.size() == 1) {
            return request(method, new JSONArray().put(gids.get(0))).toString();
        }
        JSONArray calls = new JSONArray();
        for (String gid : gids) {
            JSONObject call = new JSONObject();
            call.put("methodName", method);
            call.put("params", new JSONArray().put(gid));
            calls.put(call);
        }
        return request("system.multicall", new JSONArray().put(calls)).toString();
    }

    private JSONArray keys() {
        JSONArray keys = new JSONArray();
        String[] list = contents == null ? AriaUtils.ARIA_PARAMS_GET_LIST : contents;
        for (String key : list) {
            keys.put(key);
        }
        return keys;
    }

    private static JSONObject request(String method, JSONArray params) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("jsonrpc", "2.0");
        json.put("id", String.valueOf(ID.getAndIncrement()));
        json.put("method", method);
        json.put("params", params);
        return json;
    }

    private static String readTorrent(String path) throws IOException {
        if (path == null) {
            throw new IOException("No torrent file");
        }
        File file = new File(path.trim());
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } finally {
            in.close();
        }
    }

    @Override
    public String toString() {
        return "AriaCmd{" +
                "endUrl='" + endUrl + '\'' +
                ", action=" + action +
                ", content='" + content + '\'' +
                ", contentList=" + contentList +
                '}';
    }
}

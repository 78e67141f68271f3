/*
 * Caches what a remote device, addressed by IP, reports about itself: base info, its networks and
 * its devices. Each public action builds a JSON request holding a numeric "cmd" and "device_ip",
 * sends it through CoreIo.invokeRemoteDevice, parses the reply as a JSON object and reads its
 * integer "result". Cached state changes only on a success code (0, or 23 in switchNetwork). Any
 * exception inside a request's try block is printed and reported as Constants.CE_JSON_EXCEPTION
 * instead of being thrown. selectSmartNode needs stored base info first, and switchNetwork uses
 * the cached base info and networks, when present, to choose the id it sends and to re-flag the
 * current network.
 */
package net.valnerel.cmapi;

import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.valnerel.cmapi.global.Constants;
import net.valnerel.cmapi.parser.JsonParser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Keep tells code-shrinking tools to leave this class and its name in place.
 */
@Keep
public class DevicePrivateModel {
    /**
     * Sent as "device_ip" in every request, so it picks which device each command reaches;
     * setDeviceIp redirects all later calls.
     */
    private String deviceIp;
    /**
     * Null until refreshRemoteBaseInfo succeeds or setBaseInfo is called; selectSmartNode refuses
     * to run while it is null.
     */
    @Nullable
    private BaseInfo baseInfo;
    /**
     * Null until refreshNetworks gets result 0; after that it holds a freshly built list, possibly
     * empty.
     */
    @Nullable
    private List<Network> networks;
    /**
     * Filled by refreshRemoteDevices with the list the parser fills as offline.
     */
    @Nullable
    private List<Device> devices;
    /**
     * One CoreIo per model, created in the constructor and used by every request.
     */
    private CoreIo coreIo;

    public DevicePrivateModel(String deviceIp) {
        this.deviceIp = deviceIp;
        coreIo = new CoreIo();
    }

    private void logD(String s) {
        Log.d("DevicePrivateModel", s);
    }

    public BaseInfo getBaseInfo() {
        return baseInfo;
    }

    public String getDeviceIp() {
        return deviceIp;
    }

    public List<Device> getDevices() {
        return devices;
    }

    public List<Network> getNetworks() {
        return networks;
    }

    /**
     * 获取远程管理的局域网列表
     *
     * @return 错误码
     */
    public int refreshNetworks() {

        // Stays -1 when the reply has no "result" key, so such a reply returns -1 and leaves the
        // cached networks untouched.
        int ret = -1;
        try {
            JSONObject json = new JSONObject();
            json.put("cmd", 5);
            json.put("device_ip", deviceIp);

            String result = coreIo.invokeRemoteDevice(json.toString());
            // A reply that parses to something other than a JSON object throws ClassCastException
            // here, which the catch below turns into CE_JSON_EXCEPTION.
            JSONObject resultObj = (JSONObject) new JSONTokener(result).nextValue();

            if (resultObj.has("result")) {
                ret = resultObj.getInt("result");
            }
            if (ret == 0) {
                // Id of the network the device reports as current; each entry's isCurrent flag is
                // set by comparing against it.
                String currentNetid = "";
                if (resultObj.has("netid")) {
                    currentNetid = resultObj.getString("netid");
                }
                logD("remote network_info :>> " + result);
                List<Network> networks = new ArrayList<Network>();
                // A missing or JSON-null "data" still stores an empty list, so after result 0 the
                // networks field is not null.
                if (resultObj.has("data") && !resultObj.isNull("data")) {
                    JSONArray array = resultObj.getJSONArray("data");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        Network n = new Network();
                        // getString throws when a key is absent, which aborts the whole refresh
                        // with CE_JSON_EXCEPTION; since setNetworks runs only after the loop, the
                        // previously cached list is kept.
                        n.setId(obj.getString("id"));
                        n.setName(obj.getString("name"));
                        n.setOwner(obj.getString("owner"));
                        n.setUid(obj.getString("uid"));
                        // Case-insensitive match: with netid "ab12", an entry whose id is "AB12"
                        // is flagged current.
                        if (n.getId().equalsIgnoreCase(currentNetid)) {
                            n.setIsCurrent(true);
                        } else {
                            n.setIsCurrent(false);
                        }
                        networks.add(n);
                    }
                }
                // The list is assigned only once fully built, so the field never holds a partly
                // filled list.
                setNetworks(networks);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return Constants.CE_JSON_EXCEPTION;
        }
        return ret;
    }


    /**
     * 获取远程组网
     *
     * @return 错误码
     */
    public int refreshRemoteBaseInfo() {
        // Same -1 default as refreshNetworks: a reply with no "result" key returns -1 and leaves
        // baseInfo unchanged.
        int ret = -1;
        try {
            JSONObject json = new JSONObject();
            json.put("cmd", 2);
            json.put("device_ip", deviceIp);
            String result = coreIo.invokeRemoteDevice(json.toString());
            logD(result);
            JSONObject resultObj = (JSONObject) new JSONTokener(result).nextValue();
            if (resultObj.has("result")) {
                ret = resultObj.getInt("result");
            }
            if (ret == 0) {
                JsonParser p = new JsonParser();
                // The parser gets the raw reply text rather than resultObj, so the reply is parsed
                // a second time here.
                setBaseInfo(p.parseBaseInfo(result));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return Constants.CE_JSON_EXCEPTION;
        }
        return ret;
    }

    /**
     * 获取远程设备列表
     *
     * @return 错误码
     */
    public int refreshRemoteDevices() {
        int ret = -1;
        try {
            JSONObject json = new JSONObject();
            json.put("cmd", 6);
            json.put("device_ip", deviceIp);
            logD("remote device_info request:>> " + json.toString());
            String result = coreIo.invokeRemoteDevice(json.toString());
            logD("remote device_info result:>> " + result);

            JSONObject resultObj = (JSONObject) new JSONTokener(result).nextValue();
            if (resultObj.has("result")) {
                ret = resultObj.getInt("result");
            }
            if (ret == 0) {
                ArrayList<Device> online = new ArrayList<Device>();
                ArrayList<Device> offline = new ArrayList<Device>();

                JsonParser p = new JsonParser();
                // The parser fills the two lists passed in; only the offline one is stored, and
                // the online one goes out of scope when this method returns.
                p.parseDevices(null, null, result, offline, online);
                setDevices(offline);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return Constants.CE_JSON_EXCEPTION;
        }
        return ret;
    }

    /**
     * Asks the device to select node snid, sending an empty id instead when baseInfo reports snid
     * as already selected. Returns CE_STATUS_BASE_INFO_EXCEPTION without sending anything if base
     * info has not been loaded; on result 0 the id actually sent is written into the cached base
     * info.
     */
    public int selectSmartNode(String snid) {
        if (baseInfo == null) {
            return Constants.CE_STATUS_BASE_INFO_EXCEPTION;
        }
        boolean hadSelected = baseInfo.hadSelectedSn(snid);
        int ret = -1;
        try {
            if (hadSelected) {
                // 已选中的节点再次选择时传空 id
                snid = "";
            }
            JSONObject json = new JSONObject();
            json.put("cmd", 12);
            json.put("id", snid);
            json.put("device_ip", deviceIp);

            String result = coreIo.invokeRemoteDevice(json.toString());
            logD("selectSmartNode >>" + result);
            JSONObject resultObj = (JSONObject) new JSONTokener(result).nextValue();
            // Unlike the refresh methods, a reply without "result" throws here and returns
            // CE_JSON_EXCEPTION rather than -1.
            ret = resultObj.getInt("result");
            if (ret == 0) {
                logD("Tunnel selectSmartNode!!!");
                if (baseInfo != null && baseInfo.mInformation != null) {
                    // After the re-select branch this stores "", so the cached base info no longer
                    // names the node that was chosen again.
                    baseInfo.mInformation.snid = snid;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return Constants.CE_JSON_EXCEPTION;
        }
        return ret;
    }

    /**
     * Replaces the cached reference that selectSmartNode and switchNetwork read.
     */
    public void setBaseInfo(BaseInfo baseInfo) {
        this.baseInfo = baseInfo;
    }

    public void setDeviceIp(String deviceIp) {
        this.deviceIp = deviceIp;
    }

    public void setDevices(List<Device> devices) {
        this.devices = devices;
    }

    public void setNetworks(List<Network> networks) {
        this.networks = networks;
    }

    /**
     * 切换局域网
     *
     * @param netid 局域网id
     * @return 服务器返回错误码
     */
    public int switchNetwork(String netid) {
        logD("try switch network ");
        int ret = -1;
        // id is what goes into the request; netid is kept separately for the cache update after
        // the reply.
        String id = netid;
        if (baseInfo != null) {
            // netid must be non-null: this comparison runs outside the try, so a null throws to
            // the caller. Example: cached netid "N1" with argument "n1" sends an empty id.
            if (netid.equalsIgnoreCase(baseInfo.getNetid())) {
                id = "";
            }
        }
        try {
            JSONObject json = new JSONObject();
            json.put("cmd", 7);
            json.put("id", id);

            json.put("device_ip", deviceIp);
            String result = coreIo.invokeRemoteDevice(json.toString());

            logD("revoke switch network: " + result);

            JSONObject resultObj = (JSONObject) new JSONTokener(result).nextValue();
            if (resultObj.has("result")) {
                // Only code 23 updates the caches; any other code, 0 included, is returned with
                // baseInfo and networks unchanged.
                ret = resultObj.getInt("result");

                // 结果码 23 时更新当前网络标识
                if (ret == 23) {
                    if (baseInfo != null) {
                        if (baseInfo.mInformation != null) {
                            // Stores the caller's netid even when an empty id was sent.
                            baseInfo.mInformation.netid = netid;
                        }
                    }
                    // Flags change in place on the same Network objects that getNetworks already
                    // handed out.
                    if (networks != null && networks.size() > 0) {
                        for (Network n : networks) {
                            // Exact, case-sensitive comparison, unlike refreshNetworks: ids
                            // differing only in case leave every entry flagged false.
                            if (Objects.equals(n.getId(), netid)) {
                                n.setIsCurrent(true);
                            } else {
                                n.setIsCurrent(false);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return Constants.CE_JSON_EXCEPTION;
        }
        return ret;
    }
}

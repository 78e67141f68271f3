/*
 * Turns server JSON into SDK model objects: parseBaseInfo builds a BaseInfo from optional
 * top-level sections, parseUpdateInfo reads an already-parsed update object, and parseDevices
 * walks four device arrays and hands each entry to parseDevice, which copies known keys onto a
 * Device. Optional keys are guarded with has checks, and when such a key is absent the model field
 * is left untouched. Keys read without a guard are required, so a missing one throws JSONException
 * and aborts the whole call. The parser keeps no state between calls.
 */
package net.valnerel.cmapi.parser;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.valnerel.cmapi.BaseInfo;
import net.valnerel.cmapi.Device;
import net.valnerel.cmapi.UpdateInfo;
import net.valnerel.cmapi.util.CommonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Parses JSON responses into SDK models.
 */
public class JsonParser {
    /**
     * parser login json
     *
     * @param json data
     * @return {@link BaseInfo}
     */
    public BaseInfo parseBaseInfo(String json) throws JSONException {
        BaseInfo baseInfo;
        // The text must be a JSON object at the top level: a top-level array or scalar makes this
        // cast throw ClassCastException, and malformed or empty text makes nextValue throw
        // JSONException before any section is read.
        JSONObject rootjson = (JSONObject) (new JSONTokener(json)).nextValue();
        baseInfo = new BaseInfo();
        // Each section is read only when its key is present and not JSON null; otherwise the
        // matching BaseInfo member is never set and keeps its default from BaseInfo. The same
        // guard repeats for every section below.
        if (rootjson.has("users") && !rootjson.isNull("users")) {
            JSONArray userJsons = rootjson.getJSONArray("users");
            ArrayList<String> users = new ArrayList<>();
            for (int i = 0; i < userJsons.length(); i++) {
                JSONObject userJson = userJsons.getJSONObject(i);
                // account is required in every user entry, so one entry without it throws and
                // fails the whole parse; entries that CommonUtils.isEmpty reports as empty are
                // dropped, so an array of three users with one blank account yields a two-element
                // list.
                String user = userJson.getString("account");
                if (!CommonUtils.isEmpty(user)) {
                    users.add(user);
                }
            }
            baseInfo.setUserList(users);
        }
        if (rootjson.has("api_gw_info") && !rootjson.isNull("api_gw_info")) {
            JSONObject api_gw_info = rootjson.getJSONObject("api_gw_info");
            BaseInfo.ApiInfo apiInfo = new BaseInfo.ApiInfo();
            // The ApiInfo object is attached even when domain is missing, which leaves domain at
            // its default.
            if (api_gw_info.has("domain"))
                apiInfo.domain = api_gw_info.getString("domain");
            baseInfo.mApiInfo = apiInfo;
        }
        if (rootjson.has("information") && !rootjson.isNull("information")) {
            JSONObject informationjson = rootjson.getJSONObject("information");
            BaseInfo.Information Information = new BaseInfo.Information();
            // version is the only unguarded key in information, so without it getString throws,
            // while every other key below is optional.
            Information.version = informationjson.getString("version");
            if (informationjson.has("name"))
                Information.name = informationjson.getString("name");
            if (informationjson.has("account"))
                Information.account = informationjson.getString("account");
            if (informationjson.has("uid"))
                Information.userid = informationjson.getString("uid");
            if (informationjson.has("domain"))
                Information.domain = informationjson.getString("domain");
            if (informationjson.has("ad_domain"))
                Information.ad_domain = informationjson.getString("ad_domain");
            if (informationjson.has("as_host"))
                Information.as_host = informationjson.getString("as_host");
            if (informationjson.has("vip"))
                Information.vip = informationjson.getString("vip");
            if (informationjson.has("vmask"))
                Information.vmask = informationjson.getString("vmask");
            if (informationjson.has("timestamp"))
                Information.timestamp = informationjson.getLong("timestamp");
            if (informationjson.has("ticket"))
                Information.ticket = informationjson.getString("ticket");
            if (informationjson.has("netid"))
                Information.netid = informationjson.getString("netid");
            if (informationjson.has("snid"))
                Information.snid = informationjson.getString("snid");
            if (informationjson.has("status"))
                Information.status = informationjson.getInt("status");
            if (informationjson.has("priv_ip"))
                Information.privip = informationjson.getString("priv_ip");
            // priv_ip and privip feed the same field and are checked in this order, so when both
            // keys are present the later privip value wins; priv_port and port, and in gateway ip
            // and pubip, follow the same last-one-wins rule.
            if (informationjson.has("privip"))
                Information.privip = informationjson.getString("privip");
            if (informationjson.has("interface"))
                Information._interface = informationjson.getString("interface");
            if (informationjson.has("device_id"))
                Information.deviceId = informationjson.getString("device_id");
            if (informationjson.has("priv_port"))
                Information.port = informationjson.getInt("priv_port");
            if (informationjson.has("port"))
                Information.port = informationjson.getInt("port");
            if (informationjson.has("disconnect_reason"))
                Information.disconnect_reason = informationjson.getInt("disconnect_reason");
            if (informationjson.has("pre_disconnect_reason"))
                Information.pre_disconnect_reason = informationjson.getInt("pre_disconnect_reason");
            if (informationjson.has("pre_auth_step"))
                Information.pre_auth_step = informationjson.getInt("pre_auth_step");
            if (informationjson.has("pre_auth_code"))
                Information.pre_auth_code = informationjson.getInt("pre_auth_code");
            if (informationjson.has("usablesnid"))
                Information.usablesnid = informationjson.getString("usablesnid");
            baseInfo.setInformation(Information);
        }
        if (rootjson.has("option") && !rootjson.isNull("option")) {
            JSONObject optionjson = rootjson.getJSONObject("option");
            BaseInfo.Option Option = new BaseInfo.Option();
            // autologin, algo_level, st and dlt are read without a has check, so an option object
            // missing any of them throws; device_feature, partner_feature, snmode and vip_feature
            // are optional.
            Option.autologin = optionjson.getBoolean("autologin");
            Option.algo_level = optionjson.getInt("algo_level");
            if (optionjson.has("device_feature"))
                Option.device_feature = optionjson.getInt("device_feature");
            if (optionjson.has("partner_feature"))
                Option.partner_feature = optionjson.getInt("partner_feature");
            if (optionjson.has("snmode"))
                Option.snmode = optionjson.getBoolean("snmode");
            Option.st = optionjson.getBoolean("st");
            if (optionjson.has("vip_feature"))
                Option.vip_feature = optionjson.getInt("vip_feature");
            Option.dlt = optionjson.getBoolean("dlt");
            baseInfo.setOption(Option);
        }
        if (rootjson.has("discover") && !rootjson.isNull("discover")) {
            JSONObject discoverjson = rootjson.getJSONObject("discover");
            BaseInfo.Discover Discover = new BaseInfo.Discover();
            // All three discover keys are required, and a missing one throws JSONException.
            Discover.device_name = discoverjson.getString("device_name");
            Discover.dns = discoverjson.getString("dns");
            Discover.authpass = discoverjson.getString("authpass");
            baseInfo.setDiscover(Discover);
        }
        if (rootjson.has("gateway") && !rootjson.isNull("gateway")) {
            JSONObject gatewayjson = rootjson.getJSONObject("gateway");
            BaseInfo.Gateway Gateway = new BaseInfo.Gateway();
            // id, vip, port and interface are required in gateway, while pubip and socket are
            // optional; port is read with getInt, so a non-numeric value also throws.
            Gateway.id = gatewayjson.getString("id");
            Gateway.vip = gatewayjson.getString("vip");
            if (gatewayjson.has("ip"))
                Gateway.pubip = gatewayjson.getString("ip");
            if (gatewayjson.has("pubip"))
                Gateway.pubip = gatewayjson.getString("pubip");
            if (gatewayjson.has("socket"))
                Gateway.socket = gatewayjson.getInt("socket");
            Gateway.port = gatewayjson.getInt("port");
            Gateway._interface = gatewayjson.getString("interface");
            baseInfo.setGateway(Gateway);
        }
        if (rootjson.has("server") && !rootjson.isNull("server")) {
            JSONObject serverjson = rootjson.getJSONObject("server");
            BaseInfo.Server Server = new BaseInfo.Server();
            // server is attached even when it has no socket key, so an empty server object still
            // yields a new Server with its default socket.
            if (serverjson.has("socket"))
                Server.socket = serverjson.getInt("socket");
            baseInfo.setServer(Server);
        }
        if (rootjson.has("tunnel") && !rootjson.isNull("tunnel")) {
            JSONObject tunneljson = rootjson.getJSONObject("tunnel");
            BaseInfo.Tunnel Tunnel = new BaseInfo.Tunnel();
            // tunnel is attached even when empty, because interface and mtu are both optional.
            if (tunneljson.has("interface"))
                Tunnel._interface = tunneljson.getString("interface");
            if (tunneljson.has("mtu"))
                Tunnel.mtu = tunneljson.getInt("mtu");
            baseInfo.setTunnel(Tunnel);
        }
        return baseInfo;
    }

    /**
     * parser update info json
     *
     * @param rootjson info json
     * @return UpdateInfo
     */
    public UpdateInfo parseUpdateInfo(JSONObject rootjson) throws JSONException {
        UpdateInfo info;
        info = new UpdateInfo();
        // This method receives an already-parsed object and checks no key first: mustupgrade,
        // upgradetime, new_version, log and the three changelog strings are all required, and a
        // missing or JSON-null log throws JSONException before any UpdateInfo is returned.
        info.setMustupgrade(rootjson.getInt("mustupgrade"));
        info.setUpgradetime(rootjson.getString("upgradetime"));
        info.setNewVersion(rootjson.getString("new_version"));
        JSONObject logjson = rootjson.getJSONObject("log");
        UpdateInfo.LogModel logModel = new UpdateInfo.LogModel();
        logModel.setChangelogchs(logjson.getString("changelogchs"));
        logModel.setChangelogcht(logjson.getString("changelogcht"));
        logModel.setChangelogen(logjson.getString("changelogen"));
        info.setLog(logModel);
        return info;
    }

    /**
     * device list
     *
     * @param json         JSON
     * @param devices      device list
     * @param dedevQueryId device id
     * @param userDev      user device
     */
    public void parseDevices(String dedevQueryId, Device userDev, String json, List<Device> devices, List<Device> userDev1) throws JSONException {
        JSONObject rootjson;
        // Parses the devices, smartnodes, gateways and vnodes arrays in that order, and the mode
        // depends on whether dedevQueryId and userDev are null. When both are non-null, every
        // entry of every array is copied onto userDev, so later entries overwrite fields set by
        // earlier ones. When both are null, each entry becomes a new Device appended to devices.
        // When exactly one is null, every entry is skipped and nothing changes.
        rootjson = (JSONObject) (new JSONTokener(json)).nextValue();
        if (rootjson.has("devices") && !rootjson.isNull("devices")) {
            JSONArray devsjson = rootjson.getJSONArray("devices");
            for (int i = 0; i < devsjson.length(); i++) {
                JSONObject devicejson = devsjson.getJSONObject(i);
                if (dedevQueryId != null && userDev != null) {
                    parseDevice(devicejson, userDev);
                } else if (dedevQueryId == null && userDev == null) {
                    Device device = new Device();
                    parseDevice(devicejson, device);
                    // The type is set after parseDevice, so it overrides any device_type key in
                    // the entry: entries from devices end up as 1, smartnodes as 50, gateways as
                    // 100 and vnodes as 200, whatever the JSON said.
                    device.setDeviceType(1);
                    // contains relies on Device.equals, so an entry equal to a device already in
                    // the list is dropped and the first one is kept, whether the caller added that
                    // device or an earlier array did.
                    if (!devices.contains(device)) {
                        devices.add(device);
                    }
                }
            }
        }
        if (rootjson.has("smartnodes") && !rootjson.isNull("smartnodes")) {
            JSONArray devsjson = rootjson.getJSONArray("smartnodes");
            for (int i = 0; i < devsjson.length(); i++) {
                JSONObject devicejson = devsjson.getJSONObject(i);
                if (dedevQueryId != null && userDev != null) {
                    parseDevice(devicejson, userDev);
                } else if (dedevQueryId == null && userDev == null) {
                    Device device = new Device();
                    parseDevice(devicejson, device);
                    device.setDeviceType(50);
                    if (!devices.contains(device)) {
                        devices.add(device);
                    }
                }
            }
        }
        if (rootjson.has("gateways") && !rootjson.isNull("gateways")) {
            JSONArray devsjson = rootjson.getJSONArray("gateways");
            for (int i = 0; i < devsjson.length(); i++) {
                JSONObject devicejson = devsjson.getJSONObject(i);
                if (dedevQueryId != null && userDev != null) {
                    parseDevice(devicejson, userDev);
                } else if (dedevQueryId == null && userDev == null) {
                    Device device = new Device();
                    parseDevice(devicejson, device);
                    device.setDeviceType(100);
                    if (!devices.contains(device)) {
                        devices.add(device);
                    }
                }
            }
        }
        if (rootjson.has("vnodes") && !rootjson.isNull("vnodes")) {
            JSONArray devsjson = rootjson.getJSONArray("vnodes");
            Log.e("????", "vnodes: " + devsjson.toString());
            for (int i = 0; i < devsjson.length(); i++) {
                JSONObject devicejson = devsjson.getJSONObject(i);
                if (dedevQueryId != null && userDev != null) {
                    parseDevice(devicejson, userDev);
                } else if (dedevQueryId == null && userDev == null) {
                    Device device = new Device();
                    parseDevice(devicejson, device);
                    device.setDeviceType(200);
                    if (!devices.contains(device)) {
                        devices.add(device);
                    }
                }
            }
        }
    }

    /**
     * device info
     *
     * @param rootjson   json
     * @param devicejson device
     */
    public void parseDevice(JSONObject rootjson, Device devicejson) throws JSONException {
        // Copies each recognised key of rootjson onto the Device passed as devicejson and leaves
        // fields for absent keys untouched, so calling it repeatedly on one Device merges the
        // entries. Type mismatches still throw: for example, a non-numeric string under
        // device_class or feature makes getInt throw JSONException.
        if (rootjson.has("device_type")) {
            devicejson.setDeviceType(rootjson.getInt("device_type"));
        }
        if (rootjson.has("id"))
            devicejson.setId(rootjson.getString("id"));
        if (rootjson.has("status"))
            devicejson.setStatus(rootjson.getString("status"));
        if (rootjson.has("userid"))
            devicejson.setUserId(rootjson.getString("userid"));
        if (rootjson.has("owner"))
            devicejson.setOwner(rootjson.getString("owner"));
        if (rootjson.has("domain"))
            devicejson.setDomain(rootjson.getString("domain"));
        if (rootjson.has("name"))
            devicejson.setName(rootjson.getString("name"));
        if (rootjson.has("device_class"))
            devicejson.setDevClass(rootjson.getInt("device_class"));
        if (rootjson.has("vip"))
            devicejson.setVip(rootjson.getString("vip"));
        if (rootjson.has("pubip"))
            devicejson.setPubIp(rootjson.getString("pubip"));
        if (rootjson.has("privip"))
            devicejson.setPriIp(rootjson.getString("privip"));
        if (rootjson.has("ver"))
            devicejson.setAppVersion(rootjson.getString("ver"));
        if (rootjson.has("dns"))
            devicejson.setDns(rootjson.getString("dns"));
        if (rootjson.has("dev_disable"))
            devicejson.setDevDisable(rootjson.getBoolean("dev_disable"));
        if (rootjson.has("dev_disable_reason"))
            devicejson.setDevDisableReason(rootjson.getInt("dev_disable_reason"));
        if (rootjson.has("feature")) {
            devicejson.setFeature(rootjson.getInt("feature"));
            // get selectable
            devicejson.setSelectable((rootjson.getInt("feature") & 2) > 0);
        }

        // A dlt key holding JSON null is skipped and leaves any earlier Dlt in place; otherwise a
        // fresh Dlt replaces it, with absent inner keys left at their defaults.
        if (rootjson.has("dlt") && !rootjson.isNull("dlt")) {
            Device.Dlt dlt = new Device.Dlt();
            JSONObject dltJson = rootjson.getJSONObject("dlt");
            if (dltJson.has("class"))
                dlt.clazz = dltJson.getInt("class");
            if (dltJson.has("peer_ip"))
                dlt.peer_ip = dltJson.getString("peer_ip");
            if (dltJson.has("peer_port"))
                dlt.peer_port = dltJson.getInt("peer_port");
            if (dltJson.has("algo_level"))
                dlt.algo_level = dltJson.getInt("algo_level");
            if (dltJson.has("dlt_status"))
                dlt.dlt_status = dltJson.getBoolean("dlt_status");
            devicejson.setDlt(dlt);
        }
        if (rootjson.has("subnet")) {
            // The list is replaced as soon as the key exists, so subnet set to JSON null yields an
            // empty list rather than keeping an earlier one, while an absent key leaves subNets as
            // it was. Each array entry adds one SubNet even when net or mask is missing.
            devicejson.subNets = new ArrayList<>();
            if (!rootjson.isNull("subnet")) {
                JSONArray subNetJsons = rootjson.getJSONArray("subnet");
                for (int i = 0; i < subNetJsons.length(); i++) {
                    Device.SubNet subNet = new Device.SubNet();
                    JSONObject subNetJson = subNetJsons.getJSONObject(i);
                    if (subNetJson.has("net")) {
                        subNet.net = subNetJson.getString("net");
                    }
                    if (subNetJson.has("mask")) {
                        // mask is kept as a string here, whereas Route stores its mask as an int.
                        subNet.mask = subNetJson.getString("mask");
                    }
                    devicejson.subNets.add(subNet);
                }
            }
        }
        if (rootjson.has("node_groups")) {
            devicejson.vNode = new ArrayList<>();
            if (!rootjson.isNull("node_groups")) {
                JSONArray vNodes = rootjson.getJSONArray("node_groups");
                for (int i = 0; i < vNodes.length(); i++) {
                    Device.VNode vNode = new Device.VNode();
                    JSONObject group = vNodes.getJSONObject(i);
                    // deviceIds is created before group_devices is checked, so a group whose
                    // group_devices is absent or JSON null still has an empty list rather than
                    // null; node_groups itself follows the same replace-on-key rule as subnet.
                    vNode.deviceIds = new ArrayList<>();
                    if (group.has("group_name")) {
                        vNode.groupName = group.getString("group_name");
                    }
                    if (group.has("need_paid")) {
                        vNode.needPaid = group.getBoolean("need_paid");
                    }
                    if (group.has("group_devices") && !group.isNull("group_devices")) {
                        JSONArray groupDevices = group.getJSONArray("group_devices");
                        for (int j = 0; j < groupDevices.length(); j++) {
                            Device.VNode.GroupDevices GroupDevices = new Device.VNode.GroupDevices();
                            JSONObject group1 = groupDevices.getJSONObject(j);
                            if (group1.has("id")) {
                                GroupDevices.id = group1.getString("id");
                            }
                            if (group1.has("name")) {
                                GroupDevices.name = group1.getString("name");
                            }
                            vNode.deviceIds.add(GroupDevices);
                        }
                    }
                    devicejson.vNode.add(vNode);
                }
            }
        }
    }

}

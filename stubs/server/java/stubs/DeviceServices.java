/* Stand-in for the NAS device, part of DeviceServer: shares, safe box, offline downloads (aria2 /jsonrpc, qBittorrent /qbt/api/v2), Baidu and Tianyi netdisk calls. */
package stubs;

import java.util.Map;

class DeviceServices implements DeviceServer.Extension {
    @Override
    public Object handle(DeviceServer dev, StubServer.Req r, String method, String cmd, Map<String, Object> p) throws Exception {
        return null;
    }
}

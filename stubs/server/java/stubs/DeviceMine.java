/* Stand-in for the NAS device, part of DeviceServer: the Mine tab: system, users, space, apps (samba, dlna, clock), disks, power, version/upgrade. */
package stubs;

import java.util.Map;

class DeviceMine implements DeviceServer.Extension {
    @Override
    public Object handle(DeviceServer dev, StubServer.Req r, String method, String cmd, Map<String, Object> p) throws Exception {
        return null;
    }
}

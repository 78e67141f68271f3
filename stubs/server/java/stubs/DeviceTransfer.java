/* Stand-in for the NAS device, part of DeviceServer: transfers and backups (contacts backup, device-side copy/move tasks beyond the file calls). */
package stubs;

import java.util.Map;

class DeviceTransfer implements DeviceServer.Extension {
    @Override
    public Object handle(DeviceServer dev, StubServer.Req r, String method, String cmd, Map<String, Object> p) throws Exception {
        return null;
    }
}

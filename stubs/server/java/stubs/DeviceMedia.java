/* Stand-in for the NAS device, part of DeviceServer: the smart gallery (/oneapi/v1/smartkit: person, thing, memory, addr, status). */
package stubs;

import java.util.Map;

class DeviceMedia implements DeviceServer.Extension {
    @Override
    public Object handle(DeviceServer dev, StubServer.Req r, String method, String cmd, Map<String, Object> p) throws Exception {
        return null;
    }
}

/*
 * Stand-in for the cloud's order server (order-server.example), part of CloudServer: the orders for more
 * users on a device. POST /oneserver/api/v2/order/maxusers/create {token, sn, order_no, product_no, product_num}
 * records an unpaid order of the device's owner; POST /oneserver/api/v2/order/pay {token, order_no} is the
 * app's word that the billing service took the money. This stand-in cannot ask the billing service, so it
 * only marks the order "pay reported" and leaves the device's user limit as it is.
 */
package stubs;

import java.util.LinkedHashMap;
import java.util.Map;

public class CloudOrders {
    /** One order: who, which device, how many user slots, and its state ("created" or "pay reported"). */
    public static class Order {
        public String no, uid, sn, product;
        public int count;
        public String state = "created";
    }

    public final Map<String, Order> orders = new LinkedHashMap<>();

    synchronized Object route(CloudServer cloud, StubServer.Req r) {
        String p = r.path.replaceFirst("^/oneserver/api", "");
        String uid = cloud.uidOfAccessToken(r.str("token"));
        switch (p) {
            case "/v2/order/maxusers/create": {
                if (uid == null) throw new StubServer.Fail(-40001, "Invalid access token");
                CloudServer.Device d = cloud.devices.get(r.str("sn"));
                if (d == null) throw new StubServer.Fail(-41001, "Device not found");
                if (!uid.equals(d.owner)) throw new StubServer.Fail(-40003, "Permission denied");
                String no = r.str("order_no");
                int count = r.num("product_num", 0);
                if (no == null || no.isEmpty() || r.str("product_no") == null) throw new StubServer.Fail(-40002, "Missing order");
                if (count < 1 || d.maxUsers + count > 20) throw new StubServer.Fail(-40002, "Bad number of users");
                if (orders.containsKey(no)) throw new StubServer.Fail(-40005, "Order exists");
                Order o = new Order();
                o.no = no;
                o.uid = uid;
                o.sn = d.sn;
                o.product = r.str("product_no");
                o.count = count;
                orders.put(no, o);
                return StubServer.ok(null);
            }
            case "/v2/order/pay": {
                if (uid == null) throw new StubServer.Fail(-40001, "Invalid access token");
                Order o = orders.get(r.str("order_no"));
                if (o == null || !o.uid.equals(uid)) throw new StubServer.Fail(-40004, "Order not found");
                o.state = "pay reported";
                return StubServer.ok(null);
            }
            default:
                return null;
        }
    }
}

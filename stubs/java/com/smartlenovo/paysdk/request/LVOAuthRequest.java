// Stand-in for the pay SDK (com.smartlenovo.paysdk), written from its callers; billing that answers unpaid.
package com.smartlenovo.paysdk.request;

/**
 * Stand-in for the pay SDK (com.smartlenovo.paysdk): sign-in of the paying account (its
 * account id, its sign-in ticket and the realm of the ticket).
 */
public class LVOAuthRequest {

    private final String lenovoId;
    private final String st;
    private final String realm;

    public LVOAuthRequest(String lenovoId, String st, String realm) {
        this.lenovoId = lenovoId;
        this.st = st;
        this.realm = realm;
    }

    public String getLenovoId() {
        return lenovoId;
    }

    public String getSt() {
        return st;
    }

    public String getRealm() {
        return realm;
    }
}

/*
 * Public-field holder for a reply with an error code, message, request id and nested qrtoken.
 */
package net.valnerel.cmapi;

import androidx.annotation.Keep;

@Keep
public class PCLoginTokenBean {

    public int err;
    public String msg;
    public ResponseBean response;
    public String reqid;

    @Keep
    public static class ResponseBean {
        public String qrtoken;
    }
}

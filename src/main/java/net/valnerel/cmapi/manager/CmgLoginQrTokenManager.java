/*
 * Stores login QR tokens by request id and pushes each new token to registered observers.
 * addTokenData saves the token as Gson JSON under its reqid, replacing any earlier one. It then
 * calls each observer still held, on the caller's thread, while holding the observer lock.
 * requestQrToken sends a JSON command to CMAPI, and getQrToken later reads back what arrived for
 * that reqid.
 */
package net.valnerel.cmapi.manager;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.valnerel.cmapi.CMAPI;
import net.valnerel.cmapi.PCLoginTokenBean;

import org.json.JSONException;
import org.json.JSONObject;

public class CmgLoginQrTokenManager {
    private final byte[] lock = new byte[0];
    private int errno;
    /**
     * Observers are held weakly, so one with no other references drops out without
     * deleteTokenObserver; the Integer value is only a placeholder.
     */
    private WeakHashMap<TokenResult, Integer> tokenObservers = new WeakHashMap<>();
    private Map<String, String> tokenJsons = new HashMap<>();

    private CmgLoginQrTokenManager() {
    }

    private void notifyObservers(PCLoginTokenBean data) {
        synchronized (lock) {
            for (TokenResult dataObserver : tokenObservers.keySet()) {
                if (dataObserver != null)
                    dataObserver.result(data);
            }
        }
    }

    public static CmgLoginQrTokenManager getInstance() {
        return SingletonHolder.instance;
    }

    public synchronized void addTokenData(PCLoginTokenBean data) {
        String reqid = data.reqid;
        tokenJsons.put(reqid, new Gson().toJson(data));
        notifyObservers(data);
    }

    public synchronized void addTokenObserver(TokenResult observer) {
        synchronized (lock) {
            if (observer == null)
                throw new NullPointerException();
            if (!tokenObservers.containsKey(observer)) {
                tokenObservers.put(observer, 0);
            }
        }
    }

    public synchronized void deleteTokenObserver(TokenResult observer) {
        synchronized (lock) {
            tokenObservers.remove(observer);
        }
    }

    /**
     * Returns the last error code and resets it to 0, so a second call with no setAsErrno in
     * between returns 0.
     */
    public int getAsErrno() {
        int errno = this.errno;
        this.errno = 0;
        return errno;
    }

    public synchronized String getQrToken(String reqid) {
        if (tokenJsons.containsKey(reqid))
            return tokenJsons.get(reqid);
        return null;
    }

    /**
     * The argument is the text of a JSON object. It is passed to CMAPI.applyCommand only when it
     * has a reqid key; invalid JSON or a missing key returns false.
     */
    public boolean requestQrToken(String reqid) {
        try {
            JSONObject jsonObject = new JSONObject(reqid);
            if (jsonObject.has("reqid")) {
                return CMAPI.getInstance().applyCommand(jsonObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setAsErrno(int errno) {
        this.errno = errno;
    }

    /**
     * The JVM initializes this holder once, on the first getInstance call, so the instance is
     * created lazily and only once.
     */
    private static class SingletonHolder {
        private static CmgLoginQrTokenManager instance = new CmgLoginQrTokenManager();
    }

    public interface TokenResult {
        void result(PCLoginTokenBean pcLoginTokenBean);
    }
}

/*
 * Callback interface receiving a single notification string through asNotify.
 */
package net.valnerel.cmapi.protocal;

public interface ASNotifyListener {
    void asNotify(String notify);
}

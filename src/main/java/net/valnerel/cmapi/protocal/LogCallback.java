/*
 * Single-method callback interface that receives one log line as a string.
 */
package net.valnerel.cmapi.protocal;

public interface LogCallback {
    void log(String log);
}

/*
 * Plain mutable holder for one device's live connection figures: byte counts, speeds, latency and
 * duration kept as strings, a second set of "dlt_" counters and speeds, an int status and
 * disconnect reason, a remote-maintenance flag and a new-version string. It does no parsing,
 * conversion or validation; whoever fills it decides the formats.
 */
package net.valnerel.cmapi;

public class LocalDeviceStatus {
    /**
     * Counters and speeds stay strings, so callers must parse them before doing arithmetic; unset
     * ones are null.
     */
    private String tx_bytes;
    private String rx_bytes;
    private String duration;
    private String latency;
    private String tx_speed;
    private String rx_speed;
    /**
     * Defaults to false until setRemoteMaint is called.
     */
    private boolean remote_maint;
    private String new_version;
    /**
     * status and disconnect_reason default to 0 when no setter has run.
     */
    private int status;
    private int disconnect_reason;
    private String dlt_tx_bytes;
    private String dlt_rx_bytes;
    private String dlt_rx_speed;
    private String dlt_tx_speed;

    /**
     * Accessor names mix styles (getDisconnect_reason and getNew_version beside getRxBytes), so
     * search by field name when renaming.
     */
    public int getDisconnect_reason() {
        return disconnect_reason;
    }

    public String getDltRxBytes() {
        return dlt_rx_bytes;
    }

    public String getDltRxSpeed() {
        return dlt_rx_speed;
    }

    public String getDltTxBytes() {
        return dlt_tx_bytes;
    }

    public String getDltTxSpeed() {
        return dlt_tx_speed;
    }

    public String getDuration() {
        return duration;
    }

    public String getLatency() {
        return latency;
    }

    public String getNew_version() {
        return new_version;
    }

    public boolean getRemoteMaint() {
        return remote_maint;
    }

    public String getRxBytes() {
        return rx_bytes;
    }

    public String getRxSpeed() {
        return rx_speed;
    }

    public int getStatus() {
        return status;
    }

    public String getTxBytes() {
        return tx_bytes;
    }

    public String getTxSpeed() {
        return tx_speed;
    }

    public void setDisconnect_reason(int disconnect_reason) {
        this.disconnect_reason = disconnect_reason;
    }

    public void setDltRxBytes(String dlt_rx_bytes) {
        this.dlt_rx_bytes = dlt_rx_bytes;
    }

    public void setDltRxSpeed(String dlt_rx_speed) {
        this.dlt_rx_speed = dlt_rx_speed;
    }

    public void setDltTxBytes(String dlt_tx_bytes) {
        this.dlt_tx_bytes = dlt_tx_bytes;
    }

    public void setDltTxSpeed(String dlt_tx_speed) {
        this.dlt_tx_speed = dlt_tx_speed;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setLatency(String latency) {
        this.latency = latency;
    }

    public void setNew_version(String new_version) {
        this.new_version = new_version;
    }

    public void setRemoteMaint(boolean remoteMaint) {
        this.remote_maint = remoteMaint;
    }

    public void setRxBytes(String rx_bytes) {
        this.rx_bytes = rx_bytes;
    }

    public void setRxSpeed(String rx_speed) {
        this.rx_speed = rx_speed;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTxBytes(String tx_bytes) {
        this.tx_bytes = tx_bytes;
    }

    public void setTxSpeed(String tx_speed) {
        this.tx_speed = tx_speed;
    }

}

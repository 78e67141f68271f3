/*
 * Holds one mutable record of a path together with two integer codes, tosuer and errcode. toString
 * prints all three for logging.
 */
package com.lenovo.smartpan.model.oneos.bean;

public class AddSharedFailedBean {
    private String path;
    private int tosuer;
    private int errcode;

    /**
     * Takes all three values at once, because there is no no-argument constructor; each value can
     * later be replaced through its own setter.
     */
    public AddSharedFailedBean(String path, int tosuer, int errcode) {
        this.path = path;
        this.tosuer = tosuer;
        this.errcode = errcode;
    }

    public int getErrcode() {
        return errcode;
    }

    public String getPath() {
        return path;
    }

    public int getTosuer() {
        return tosuer;
    }

    public void setErrcode(int errcode) {
        this.errcode = errcode;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setTosuer(int tosuer) {
        this.tosuer = tosuer;
    }

    @Override
    public String toString() {
        return "AddSharedFailedBean{" +
                "path='" + path + '\'' +
                ", tosuer=" + tosuer +
                ", errcode=" + errcode +
                '}';
    }
}

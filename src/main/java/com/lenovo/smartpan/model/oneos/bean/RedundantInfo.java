/*
 * Pairs an MD5 string with a count, a plain holder with no checks on either value.
 */
package com.lenovo.smartpan.model.oneos.bean;

public class RedundantInfo {

    private String md5;

    /**
     * Defaults to nothing beyond what the constructor is given; negative values are not rejected.
     */
    private int total;

    public RedundantInfo(String md5, int total) {
        this.md5 = md5;
        this.total = total;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    @Override
    public String toString() {
        return "RedundantInfo{" +
                "md5='" + md5 + '\'' +
                ", total=" + total +
                '}';
    }
}

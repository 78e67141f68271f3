/*
 * Defines product names and hardware model strings as constants. A single model string may list
 * several variants separated by slashes.
 */
package com.lenovo.smartpan.constant;

public class ProductModels {

    public static final String PRODUCT_T1 = "T1";
    public static final String PRODUCT_A1 = "A1";

    //L-SSC201-00/41/42
    public static final String MODEL_T1 = "L-SSC201-00/41/42";
    /**
     * Names only the -41 variant, which MODEL_T1 also lists among its three.
     */
    public static final String MODEL_T1_D = "L-SSC201-41";
    //L-SSC211-00/41/42
    public static final String MODEL_T1_SE = "L-SSC211-00/41/42";
    //L-SSC101
    public static final String MODEL_A1 = "L-SSC101";

}

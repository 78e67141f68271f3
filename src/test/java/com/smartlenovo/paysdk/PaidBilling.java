package com.smartlenovo.paysdk;

import com.smartlenovo.paysdk.bean.LVOrder;

/** Test side only: a billing service whose orders count as paid, put in place of the stand-in's for one test. */
public class PaidBilling extends LVPaySDK {
    private static final LVPaySDK UNPAID = LVPaySDK.sdk;

    @Override
    protected boolean isPaid(LVOrder order) {
        return true;
    }

    public static void use() {
        LVPaySDK.sdk = new PaidBilling();
    }

    public static void reset() {
        LVPaySDK.sdk = UNPAID;
    }
}

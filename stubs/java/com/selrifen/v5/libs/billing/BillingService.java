// Stand-in for the store's billing service, which can't be had here: every purchase answers
// unpaid, unless a test's own call has set it to pay.
package com.selrifen.v5.libs.billing;

import java.util.UUID;

public class BillingService {
    private static boolean paid = false;

    /** For tests only. */
    public static void setPaidForTesting(boolean willPay) {
        paid = willPay;
    }

    /** The purchase token of the bought item, or null when it is not paid. */
    public static String purchase(String packageItem) {
        return paid ? packageItem + "." + UUID.randomUUID() : null;
    }
}

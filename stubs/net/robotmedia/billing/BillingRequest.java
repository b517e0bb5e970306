// Stand-in for AndroidBillingLibrary (net.robotmedia.billing) BillingRequest: only its ResponseCode enum is used.
package net.robotmedia.billing;

public abstract class BillingRequest {
    public enum ResponseCode {
        RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR
    }
}

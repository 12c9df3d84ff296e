/* Stand-in for the robotmedia Android Billing Library BillingRequest: only its ResponseCode enum. */
package net.robotmedia.billing;

public class BillingRequest {

    public enum ResponseCode {
        RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE, RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR
    }
}

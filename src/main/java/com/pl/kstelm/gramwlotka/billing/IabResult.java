package com.pl.kstelm.gramwlotka.billing;

/**
 * Outcome of an in-app billing operation: the billing response code and a message.
 */
public class IabResult {

    /**
     * Billing response code meaning success.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == BILLING_RESPONSE_RESULT_OK;
    }
}

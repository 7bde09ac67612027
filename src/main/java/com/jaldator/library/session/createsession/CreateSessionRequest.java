package com.jaldator.library.session.createsession;

import com.jaldator.library.BaseRequest;

/**
 * The request of CreateSession: opens a payment session for an amount.
 */
public class CreateSessionRequest extends BaseRequest {
    private String amount;
    private String description;

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}

/*
 * Carries GetTransactionDetails's result for one transaction: its amount, card's last four digits,
 * status and date as text, and the images kept with it; GetTransactionDetailsParser builds one by
 * calling read.
 */
package com.jaldator.library.reports.gettransactiondetails;

import com.jaldator.library.BaseReply;

import java.util.List;

/**
 * The gateway's reply to GetTransactionDetails.
 */
public class GetTransactionDetailsReply extends BaseReply {
    private String amount;
    private String cardLast4;
    private String status;
    private String date;
    private List<String> images;

    public String getAmount() {
        return amount;
    }

    public String getCardLast4() {
        return cardLast4;
    }

    public String getStatus() {
        return status;
    }

    public String getDate() {
        return date;
    }

    /**
     * Hands out the list itself, not a copy.
     */
    public List<String> getImages() {
        return images;
    }
}

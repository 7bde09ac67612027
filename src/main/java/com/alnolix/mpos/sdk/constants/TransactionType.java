package com.alnolix.mpos.sdk.constants;

/**
 * The kind of a payment transaction.
 */
public enum TransactionType {
    Unknown, CreditSale, CreditAuth, CreditAuthAdjust, CreditAuthCompletion, CreditRefund, CashSale, CashRefund, AVSOnly, BalanceInquiry, CreditBalanceInquiry, TokenEnrollment
}

/*
 * Runs the payment SDK's example under Robolectric as one JUnit test and prints each step's
 * outcome. The steps are a call made before initialization, login, terms and profile settings, and
 * a secure card entry sale with its receipt, signature and cardholder update. After those come
 * store-and-forward card, cash and authorization sales, then history, details, a summary and log
 * off. Every call's answer is read from a single Answers queue with next, strictly in call order.
 */
package com.alnolix.mpos.sdk;

import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.CardholderInfo;
import com.alnolix.mpos.sdk.data.EmailReceiptInfo;
import com.alnolix.mpos.sdk.data.SecurityQuestion;
import com.alnolix.mpos.sdk.data.StoredTransactionSummary;
import com.alnolix.mpos.sdk.data.TransactionHistoryDetail;
import com.alnolix.mpos.sdk.data.TransactionHistorySummary;
import com.alnolix.mpos.sdk.data.TransactionsSummary;
import com.alnolix.mpos.sdk.data.UserProfile;
import com.alnolix.mpos.sdk.request.SCECreditSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.StoreAndForwardCashSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.StoreAndForwardCreditAuthTransactionRequest;
import com.alnolix.mpos.sdk.request.StoreAndForwardCreditSaleTransactionRequest;
import com.alnolix.mpos.sdk.response.TransactionResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.payment.tasks.SecureCreditSaleTask;

/**
 * The payment SDK's example (README): initialises it and runs its jobs through the stand-in native
 * library. mvn -q test -Dtest=PaymentExample
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentExample {
    /**
     * Formats a response code: 0 prints "Success" and anything else prints as hex, so 0x1F gives
     * "error 0x001F". The code must be an Integer, or the cast throws.
     */
    private static String result(Object code) {
        return ((Integer) code) == 0 ? "Success" : String.format("error 0x%04X", (Integer) code);
    }

    @Test
    public void example() throws Exception {
        Answers answers = new Answers();
        User user = new User();
        StoreAndForward storeAndForward = new StoreAndForward();
        // logOff before initialize is expected to throw IllegalStateException, whose message is
        // printed. If it did not throw, any answer it queued would be read next in place of the
        // login's.
        try {
            user.logOff(answers::put);
        } catch (IllegalStateException e) {
            System.out.println("before initialize: " + e.getMessage());
        }
        // initialize gets the Robolectric test application as its context, and every call below
        // depends on it having run.
        Ingenico.getInstance().initialize(RuntimeEnvironment.getApplication(), "demo-key", "demo-secret", "ncs", null);

        user.login("merchant", "wrong", answers::put);
        // The first element of each answer is the response code, which result formats.
        System.out.println("login with a wrong password: " + result(answers.next()[0]));
        user.login("merchant", "Drive2026!", answers::put);
        // A successful login's second element is the UserProfile, whose user name is printed.
        Object[] login = answers.next();
        System.out.println("login: " + result(login[0]) + ", user " + ((UserProfile) login[1]).getUserInfo().userName);

        user.acceptTermsAndConditions(answers::put);
        System.out.println("accept terms: " + result(answers.next()[0]));
        user.setEmailReceiptInfo(new EmailReceiptInfo("rides@example.org", "Thank you for riding", null, null, null, null, null), answers::put);
        // The answer is read and dropped only to keep the queue aligned. Otherwise the next call
        // would take this answer as its own.
        answers.next();
        user.getEmailReceiptInfo(answers::put);
        System.out.println("receipt settings: " + ((EmailReceiptInfo) answers.next()[1]).getEmailAddress());
        user.setSecurityQuestions(List.of(new SecurityQuestion(1, "First car?", "Sedan")), answers::put);
        answers.next();
        user.getSecurityQuestions(answers::put);
        System.out.println("security questions: " + ((List<?>) answers.next()[1]).size());

        System.out.println("secure card entry sale of 24.90");
        // Amounts are in cents, so 2490 is 24.90 USD. The task's Payment is built on the Answers
        // queue, and the sale's TransactionResponse is then read as the answer's second element.
        new SecureCreditSaleTask(new Payment(answers), new SCECreditSaleTransactionRequest(new Amount("USD", 2490, 2490, 0, 0, null, 0, 0), "INV-1003"),
                "encrypted-card-data", "FFFF9876543210E00002", "0011223344556677").run();
        TransactionResponse sale = (TransactionResponse) answers.next()[1];
        System.out.println("  " + sale.transactionResponseCode + " " + sale.transactionId + " authorised " + sale.authorizedAmount);
        // The sale's transaction id ties the receipt, the signature and the cardholder update to
        // that sale.
        user.sendEmailReceipt("rider@example.org", sale.transactionId, answers::put);
        System.out.println("e-mail receipt: " + result(answers.next()[0]));
        user.uploadSignature(sale.transactionId, "iVBORw0KGgo=", answers::put);
        System.out.println("signature: " + result(answers.next()[0]));
        user.updateTransaction(sale.transactionId, new CardholderInfo("Jane", "Doe", "rider@example.org"), null, false, false, answers::put);
        System.out.println("cardholder: " + result(answers.next()[0]));

        System.out.println("store and forward: a card sale, a cash sale and an authorization kept on the device");
        // Answers itself is the TransactionCallback here, so done queues the response code and the
        // TransactionResponse, while progress updates and application selection add nothing.
        storeAndForward.processStoreAndForwardCreditSaleTransactionWithCardReader(new StoreAndForwardCreditSaleTransactionRequest(new Amount("USD", 1850, 1850, 0, 0, null, 0, 0), null, "INV-1004", "ride 1004"), answers);
        // The card sale's client transaction id is kept so it can be updated and uploaded. The
        // cash sale's id is kept so it can be deleted.
        String kept = ((TransactionResponse) answers.next()[1]).clientTransactionId;
        storeAndForward.processStoreAndForwardCashTransaction(new StoreAndForwardCashSaleTransactionRequest(new Amount("USD", 900, 900, 0, 0, null, 0, 0), null, "INV-1005", "ride 1005"), answers);
        String dropped = ((TransactionResponse) answers.next()[1]).clientTransactionId;
        storeAndForward.processStoreAndForwardCreditAuthTransactionWithCardReader(new StoreAndForwardCreditAuthTransactionRequest(new Amount("USD", 2400, 2400, 0, 0, null, 0, 0), null, "INV-1006", "ride 1006"), answers);
        // The authorization's answer is read only to keep the queue aligned.
        answers.next();
        storeAndForward.getStoredTransactions(true, answers::put);
        // getStoredTransactions puts its list in the answer's third element. Each entry prints its
        // client transaction id and total.
        for (Object stored : (List<?>) answers.next()[2])
            System.out.println("  stored " + ((StoredTransactionSummary) stored).getClientTransactionId() + " " + ((StoredTransactionSummary) stored).getAmount().getTotal());
        storeAndForward.updateStoredTransaction(kept, new CardholderInfo("John", "Roe", null), null, false, false, null, answers::put);
        System.out.println("  update " + kept + ": " + result(answers.next()[0]));
        storeAndForward.storeReceiptForStoredTransaction(kept, "john@example.org", answers::put);
        System.out.println("  receipt for " + kept + ": " + result(answers.next()[0]));
        // Uploading passes Answers as the callback again. The response's transactionId is printed
        // for the uploaded stored sale.
        storeAndForward.uploadStoredTransaction(kept, answers);
        System.out.println("  upload " + kept + ": now " + ((TransactionResponse) answers.next()[1]).transactionId);
        storeAndForward.deleteStoredTransactionWithClientTransactionID(dropped, answers::put);
        System.out.println("  delete " + dropped + ": " + result(answers.next()[0]));
        storeAndForward.getStoredTransactions(true, answers::put);
        // Prints the answer's second element as it stands, after the cash sale has been deleted.
        System.out.println("  stored now: " + answers.next()[1]);

        // Transaction history also puts its list in the answer's third element.
        user.getTransactionHistory(new com.alnolix.mpos.sdk.data.TransactionQuery(null, null, 10, 1, null, null, null, null, null, null), answers::put);
        for (Object txn : (List<?>) answers.next()[2])
            System.out.println("history: " + ((TransactionHistorySummary) txn).transactionId + " " + ((TransactionHistorySummary) txn).amount.getTotal());
        user.getTransactionDetails(sale.transactionId, answers::put);
        TransactionHistoryDetail detail = (TransactionHistoryDetail) answers.next()[1];
        System.out.println("details of " + detail.transactionId + ": cardholder " + detail.cardHolderName);
        // The date bounds are passed as digit strings of year, month and day. The summary's total
        // is printed as cents.
        user.getTransactionsSummary("20000101", "20991231", answers::put);
        TransactionsSummary summary = (TransactionsSummary) answers.next()[1];
        System.out.println("summary: " + summary.transactionCount + " transactions, " + summary.totalAmount + " cents");
        // Logging off ends the session that the successful login started.
        user.logOff(answers::put);
        System.out.println("log off: " + result(answers.next()[0]));
    }
}

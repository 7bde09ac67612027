package com.alnolix.mpos.sdk;

import com.alnolix.mpos.sdk.callbacks.AcceptTermsAndConditionsCallback;
import com.alnolix.mpos.sdk.callbacks.ChangePasswordCallback;
import com.alnolix.mpos.sdk.callbacks.EmailReceiptCallback;
import com.alnolix.mpos.sdk.callbacks.ForgotPasswordCallback;
import com.alnolix.mpos.sdk.callbacks.GetEmailReceiptInfoCallback;
import com.alnolix.mpos.sdk.callbacks.GetInvoiceHistoryCallback;
import com.alnolix.mpos.sdk.callbacks.GetProcessorInfoCallback;
import com.alnolix.mpos.sdk.callbacks.GetSecurityQuestionsCallback;
import com.alnolix.mpos.sdk.callbacks.GetTransactionDetailsCallback;
import com.alnolix.mpos.sdk.callbacks.GetTransactionHistoryCallback;
import com.alnolix.mpos.sdk.callbacks.GetTransactionsSummaryCallback;
import com.alnolix.mpos.sdk.callbacks.LoginCallback;
import com.alnolix.mpos.sdk.callbacks.LogoffCallback;
import com.alnolix.mpos.sdk.callbacks.RefreshUserSessionCallback;
import com.alnolix.mpos.sdk.callbacks.SetEmailReceiptInfoCallback;
import com.alnolix.mpos.sdk.callbacks.SetSecurityQuestionsCallback;
import com.alnolix.mpos.sdk.callbacks.SetUserEmailCallback;
import com.alnolix.mpos.sdk.callbacks.UpdateTransactionCallback;
import com.alnolix.mpos.sdk.callbacks.UploadSignatureCallback;
import com.alnolix.mpos.sdk.data.CardholderInfo;
import com.alnolix.mpos.sdk.data.EmailReceiptInfo;
import com.alnolix.mpos.sdk.data.SecurityQuestion;
import com.alnolix.mpos.sdk.data.TransactionQuery;
import com.alnolix.mpos.sdk.jni.NativeHelper;
import com.alnolix.mpos.sdk.utils.InputParameterValidation;
import com.alnolix.mpos.sdk.utils.Runner;

import java.util.List;

/**
 * User provides an interface for user-related actions
 */
public class User {

    /**
     * Accepts the terms and conditions for the current logged in user.
     *
     * @param callback The AcceptTermsAndConditionsCallback that defines what methods to call when the terms and conditions are accepted or an error occurs.
     * @throws IllegalArgumentException Thrown when the callback is null.
     * @see AcceptTermsAndConditionsCallback
     */
    public void acceptTermsAndConditions(final AcceptTermsAndConditionsCallback callback) throws IllegalArgumentException {

        // Validation happens before the initialization check, so an argument error is reported
        // first even when the SDK has not been initialized.
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        Ingenico.getInstance().checkInitialized();

        // Unlike login, this is called directly on the caller's thread and not through the Runner.
        NativeHelper.acceptTermsAndConditions(callback);
    }

    /**
     * Changes the password for the current user's account.
     *
     * @param currentPassword The current password for the user.
     * @param newPassword     The new password for the user.
     * @param callback        The ChangePasswordCallback which specifies methods to call when the password is changed successfully, or when there is an error.
     * @throws IllegalArgumentException Thrown when the current password, new password, or callback is null.
     * @see ChangePasswordCallback
     */
    public void changePassword(final String currentPassword, final String newPassword, final ChangePasswordCallback callback)
            throws IllegalArgumentException {

        // Both passwords are checked only for null; an equal or empty new password reaches the
        // native layer unchanged.
        InputParameterValidation.requiresNonNull(currentPassword, "current password cannot be null");
        InputParameterValidation.requiresNonNull(newPassword, "new password cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        Ingenico.getInstance().checkInitialized();

        // Called on the caller's thread, as with every method in this class except login.
        NativeHelper.changePassword(currentPassword, newPassword, callback);
    }

    /**
     * Starts the forgotten password process for the specified user.
     *
     * @param username The user name of the user who wants to reset their password.
     * @param callback The ForgotPasswordCallback which specifies a method to call when the request succeeds
     *                 or when an error occurs.
     * @throws IllegalArgumentException Thrown when the user name or callback is null.
     * @see ForgotPasswordCallback
     */
    public void forgotPassword(final String username, final ForgotPasswordCallback callback)
            throws IllegalArgumentException {

        // The username is checked only for null and is passed on unchanged.
        InputParameterValidation.requiresNonNull(username, "username cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        Ingenico.getInstance().checkInitialized();

        // Called directly, not through the Runner.
        NativeHelper.forgotPassword(username, callback);
    }

    /**
     * Retrieves email receipt information for the current logged in user.
     *
     * @param callback The GetEmailReceiptInfoCallback which specifies methods to call when the email receipt information is retrieved successfully
     *                 or when there is an error.
     * @throws IllegalArgumentException Thrown when the callback is null.
     * @see GetEmailReceiptInfoCallback
     */
    public void getEmailReceiptInfo(final GetEmailReceiptInfoCallback callback)
            throws IllegalArgumentException {

        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        Ingenico.getInstance().checkInitialized();

        // Called directly, not through the Runner.
        NativeHelper.getEmailReceiptInfo(callback);
    }

    /**
     * Retrieves records of invoice history.
     *
     * @param query    The TransactionQuery which specifies the criteria for retrieving the history.
     * @param callback The GetInvoiceHistoryCallback which specifies methods to call when the history is retrieved successfully or when there is an error.
     * @throws IllegalArgumentException Thrown when the query or callback is null.
     * @see GetInvoiceHistoryCallback
     */
    public void getInvoiceHistory(final TransactionQuery query, final GetInvoiceHistoryCallback callback)
            throws IllegalArgumentException {

        // The same TransactionQuery type is taken by getTransactionHistory.
        InputParameterValidation.requiresNonNull(query, "query cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        Ingenico.getInstance().checkInitialized();

        // Called directly, not through the Runner.
        NativeHelper.getInvoiceHistory(query, callback);
    }

    /**
     * Returns information about the processor for the current logged in user.
     *
     * @param callback The GetProcessorInfoCallback that defines what method to call when the processor information is retrieved.
     * @throws IllegalArgumentException Thrown when the callback is null.
     * @see GetProcessorInfoCallback
     */
    public void getProcessorInfo(final GetProcessorInfoCallback callback) throws IllegalArgumentException {

        // The exception message names the callback type, unlike the plain "callback" message used
        // elsewhere in this class.
        InputParameterValidation.requiresNonNull(callback, "GetProcessorInfoCallback cannot be null");

        Ingenico.getInstance().checkInitialized();

        // Called directly, not through the Runner.
        NativeHelper.getProcessorInfo(callback);
    }

    /**
     * Retrieves security questions for the current logged in user.
     *
     * @param callback The GetSecurityQuestionsCallback which specifies methods to call when the security questions are retrieved successfully or when there is an error.
     * @throws IllegalArgumentException Thrown when the callback is null.
     * @see GetSecurityQuestionsCallback
     */
    public void getSecurityQuestions(final GetSecurityQuestionsCallback callback)
            throws IllegalArgumentException {

        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        Ingenico.getInstance().checkInitialized();

        // Called directly, not through the Runner.
        NativeHelper.getSecurityQuestions(callback);
    }

    /**
     * Retrieves transaction details for the specified transaction reference.
     *
     * @param transactionReference The transaction reference.
     * @param callback             The GetTransactionDetailsCallback which specifies methods to call when the transaction details are retrieved successfully
     *                             or when there is an error.
     * @throws IllegalArgumentException Thrown when the transaction reference or callback is null.
     * @see GetTransactionDetailsCallback
     */
    public void getTransactionDetails(final String transactionReference, final GetTransactionDetailsCallback callback)
            throws IllegalArgumentException {

        // The reference is checked only for null and is passed on unchanged.
        InputParameterValidation.requiresNonNull(transactionReference, "transaction reference cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        Ingenico.getInstance().checkInitialized();

        // Called directly, not through the Runner.
        NativeHelper.getTransactionDetails(transactionReference, callback);
    }

    /**
     * Retrieves a list of transactions matching the specified transaction query.
     *
     * @param query    The TransactionQuery which specifies the criteria for retrieving transactions.
     * @param callback The GetTransactionHistoryCallback which specifies methods to call when the transaction history is retrieved successfully
     *                 or when there is an error.
     * @throws IllegalArgumentException Thrown when the query or callback is null.
     * @see GetTransactionHistoryCallback
     */
    public void getTransactionHistory(final TransactionQuery query, final GetTransactionHistoryCallback callback)
            throws IllegalArgumentException {

        InputParameterValidation.requiresNonNull(query, "query cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        Ingenico.getInstance().checkInitialized();

        // This public method forwards to NativeHelper.getTransactions; the names differ.
        NativeHelper.getTransactions(query, callback);
    }

    /**
     * Retrieves a summary of transactions for the specified date range.
     *
     * @param startDate The start date of the date range.
     * @param endDate   The end date of the date range.
     * @param callback  The GetTransactionsSummaryCallback that defines what methods to call when the summary is returned or an error occurs.
     * @throws IllegalArgumentException Thrown when the start date, end date, or callback is null.
     * @see GetTransactionsSummaryCallback
     */
    public void getTransactionsSummary(final String startDate, final String endDate, final GetTransactionsSummaryCallback callback)
            throws IllegalArgumentException {

        // The dates are Strings checked only for null; their format and order are not checked
        // here.
        InputParameterValidation.requiresNonNull(startDate, "startDate cannot be null");
        InputParameterValidation.requiresNonNull(endDate, "endDate cannot be null");
        InputParameterValidation.requiresNonNull(callback, "GetTransactionsSummaryCallback cannot be null");

        Ingenico.getInstance().checkInitialized();

        // Called directly, not through the Runner.
        NativeHelper.getTransactionsSummary(startDate, endDate, callback);
    }

    /**
     * Logs off the current logged in user.
     *
     * @param callback The LogoffCallback that defines which method to call when the log off is completed.
     * @throws IllegalArgumentException Thrown when the callback is null.
     * @see LogoffCallback
     */
    public void logOff(final LogoffCallback callback) throws IllegalArgumentException {

        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        Ingenico.getInstance().checkInitialized();

        // Called directly, not through the Runner.
        NativeHelper.logOff(callback);
    }

    /**
     * Logs in a user with the specified credentials.
     *
     * @param username The user name to log in with.
     * @param password The password to log in with.
     * @param callback The LoginCallback that defines which methods are called when the login is successful or login fails due to an error.
     * @throws IllegalArgumentException Thrown when the user name, password, or callback is null.
     * @see LoginCallback
     */
    public void login(final String username, final String password, final LoginCallback callback)
            throws IllegalArgumentException {

        // All three arguments are required; the credentials are checked only for null.
        InputParameterValidation.requiresNonNull(username, "username cannot be null");
        InputParameterValidation.requiresNonNull(password, "password cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        Ingenico.getInstance().checkInitialized();

        // Login is the only method in this class dispatched through the Runner, so it returns
        // before login finishes and the result arrives only through the callback.
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                // The native entry point here is loginWithUserCredentials, not login.
                NativeHelper.loginWithUserCredentials(username, password, callback);
            }
        });
    }

    /**
     * Refreshes the current logged in user's session.
     *
     * @param callback The RefreshUserSessionCallback that defines what methods to call when the refresh succeeds or fails.
     * @throws IllegalArgumentException Thrown when the callback is null.
     * @see RefreshUserSessionCallback
     */
    public void refreshUserSession(final RefreshUserSessionCallback callback) throws IllegalArgumentException {

        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        Ingenico.getInstance().checkInitialized();

        // Called directly, not through the Runner.
        NativeHelper.refreshUserSession(callback);
    }

    /**
     * Sends an email receipt for the specified transaction to the specified email address.
     *
     * @param emailAddress         The email address of the receipt.
     * @param transactionReference The transaction reference.
     * @param callback             The EmailReceiptCallback which specifies a method to call when the receipt is sent successfully
     *                             or when there is an error.
     * @throws IllegalArgumentException Thrown when the transaction reference or callback is null.
     * @see EmailReceiptCallback
     */
    public void sendEmailReceipt(final String emailAddress, final String transactionReference, final EmailReceiptCallback callback)
            throws IllegalArgumentException {

        // The email address is not checked, so a null email address is passed on to the native
        // call.
        InputParameterValidation.requiresNonNull(transactionReference, "transaction reference cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        Ingenico.getInstance().checkInitialized();

        // Called directly, not through the Runner.
        NativeHelper.sendEmailReceipt(emailAddress, transactionReference, callback);
    }

    /**
     * Specifies the configuration of the email receipt for the current logged in user.
     *
     * @param receiptInfo The EmailReceiptInfo defining the configuration of email receipts.
     * @param callback    The SetEmailReceiptInfoCallback that defines which methods to call when the configuration is set successfully, or when there is an error.
     * @throws IllegalArgumentException Thrown when the EmailReceiptInfo or callback is null.
     * @see SetEmailReceiptInfoCallback
     */
    public void setEmailReceiptInfo(final EmailReceiptInfo receiptInfo, final SetEmailReceiptInfoCallback callback)
            throws IllegalArgumentException {

        InputParameterValidation.requiresNonNull(receiptInfo, "receipt info cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        Ingenico.getInstance().checkInitialized();

        // Called directly, not through the Runner.
        NativeHelper.setEmailReceiptInfo(receiptInfo, callback);
    }

    /**
     * Saves security questions for the current logged in user.
     *
     * @param securityQuestions The list of SecurityQuestion to set for the current logged in user.
     * @param callback          The SetSecurityQuestionsCallback which specifies methods to call when the security questions are saved successfully or when there is an error.
     * @throws IllegalArgumentException Thrown when the security questions or callback is null.
     * @see SetSecurityQuestionsCallback
     */
    public void setSecurityQuestions(final List<SecurityQuestion> securityQuestions, final SetSecurityQuestionsCallback callback)
            throws IllegalArgumentException {

        // Only the list reference is checked; an empty list or null entries are passed on
        // unchanged.
        InputParameterValidation.requiresNonNull(securityQuestions, "security questions list cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        Ingenico.getInstance().checkInitialized();

        // Called directly, not through the Runner.
        NativeHelper.setSecurityQuestions(securityQuestions, callback);
    }

    /**
     * Specifies the email address of the current logged in user.
     *
     * @param emailAddress The new email address for the logged in user.
     * @param callback     The SetUserEmailCallback that defines which methods to call when the email is changed or an error occurs.
     * @throws IllegalArgumentException Thrown when the email address or callback is null.
     * @see SetUserEmailCallback
     */
    public void setUserEmail(final String emailAddress, final SetUserEmailCallback callback) throws IllegalArgumentException {

        // The email address is checked only for null and is passed on unchanged.
        InputParameterValidation.requiresNonNull(emailAddress, "email address cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        Ingenico.getInstance().checkInitialized();

        // Called directly, not through the Runner.
        NativeHelper.setUserEmail(emailAddress, callback);
    }

    /**
     * Updates the transaction associated with the specified transaction reference.
     *
     * @param transactionReference the transaction reference.
     * @param cardholderInfo       the CardholderInfo which specifies cardholder information for the transaction.
     * @param referenceNumber      the reference number for the transaction.
     * @param includeSignature     if true, includes the signature with the transaction.
     * @param includeReceipt       if true, includes the receipt with the transaction.
     * @param callback             the UpdateTransactionCallback which specifies a method to call when the transaction is updated successfully,
     *                             or when there is an error.
     * @throws IllegalArgumentException Thrown when the transaction reference or callback is null.
     * @see UpdateTransactionCallback
     */
    public void updateTransaction(final String transactionReference, final CardholderInfo cardholderInfo,
                                  final String referenceNumber, final boolean includeSignature, final boolean includeReceipt,
                                  final UpdateTransactionCallback callback)
            throws IllegalArgumentException {

        // cardholderInfo and referenceNumber may be null; unlike updateStoredTransaction, this
        // method takes no note.
        InputParameterValidation.requiresNonNull(transactionReference, "transaction reference cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        Ingenico.getInstance().checkInitialized();

        // Called directly, not through the Runner.
        NativeHelper.updateTransaction(transactionReference, cardholderInfo, referenceNumber, includeSignature, includeReceipt, callback);
    }

    /**
     * Attaches a signature to the specified transaction reference.
     *
     * @param transactionReference the transaction reference.
     * @param signatureImage       the signature image represented as an encoded String.
     * @param callback             the UploadSignatureCallback which specifies a method to call when the signature is uploaded successfully,
     *                             or when there is an error.
     * @throws IllegalArgumentException Thrown when the transaction reference, signature image, or callback is null.
     * @see UploadSignatureCallback
     */
    public void uploadSignature(final String transactionReference, final String signatureImage, final UploadSignatureCallback callback)
            throws IllegalArgumentException {

        // All three arguments are checked only for null; the encoding of signatureImage is not
        // checked here.
        InputParameterValidation.requiresNonNull(transactionReference, "transaction reference cannot be null");
        InputParameterValidation.requiresNonNull(signatureImage, "signature image cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        Ingenico.getInstance().checkInitialized();

        // Called directly, not through the Runner.
        NativeHelper.uploadSignature(transactionReference, signatureImage, callback);
    }
}

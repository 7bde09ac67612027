package com.alnolix.mpos.sdk;

import com.alnolix.mpos.sdk.callbacks.DeleteStoredTransactionCallback;
import com.alnolix.mpos.sdk.callbacks.GetStoredTransactionCallback;
import com.alnolix.mpos.sdk.callbacks.GetStoredTransactionsCallback;
import com.alnolix.mpos.sdk.callbacks.LoginOfflineCallback;
import com.alnolix.mpos.sdk.callbacks.StoreReceiptForStoredTransactionCallback;
import com.alnolix.mpos.sdk.callbacks.TransactionCallback;
import com.alnolix.mpos.sdk.callbacks.UpdateTransactionCallback;
import com.alnolix.mpos.sdk.data.CardholderInfo;
import com.alnolix.mpos.sdk.jni.NativeHelper;
import com.alnolix.mpos.sdk.request.StoreAndForwardCashSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.StoreAndForwardCreditAuthTransactionRequest;
import com.alnolix.mpos.sdk.request.StoreAndForwardCreditSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.StoreAndForwardKeyedCardSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.StoreAndForwardKeyedTokenEnrollmentTransactionRequest;
import com.alnolix.mpos.sdk.request.StoreAndForwardTokenEnrollmentTransactionRequest;
import com.alnolix.mpos.sdk.request.StoreAndForwardVoidTransactionRequest;
import com.alnolix.mpos.sdk.utils.InputParameterValidation;
import com.alnolix.mpos.sdk.utils.Runner;

/**
 * StoreAndForward provides a store and forward transaction processing interface.
 */
public class StoreAndForward {

    /**
     * Deletes the stored transaction with the specified client transaction ID.
     *
     * @param clientTransactionId The client transaction ID associated with the stored transaction.
     * @param callback            The DeleteStoredTransactionCallback which specifies methods to call when the transaction is deleted successfully,
     *                            or when there is an error.
     * @throws IllegalArgumentException Thrown when the client transaction ID or callback is null.
     * @see DeleteStoredTransactionCallback
     */
    public void deleteStoredTransactionWithClientTransactionID(final String clientTransactionId, final DeleteStoredTransactionCallback callback)
            throws IllegalArgumentException {

        // Both arguments are checked before the SDK initialization check, so a null argument
        // raises IllegalArgumentException even when the SDK has not been initialized.
        InputParameterValidation.requiresNonNull(clientTransactionId, "client transaction ID cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        // Runs on the calling thread, so a failure here reaches the caller directly instead of
        // being dropped on the Runner thread.
        Ingenico.getInstance().checkInitialized();

        // The native call runs through the Runner, so this method returns before the delete
        // finishes and the outcome reaches the caller only through the callback.
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.deleteStoredTransactionWithClientTransactionID(clientTransactionId, callback);
            }
        });
    }

    /**
     * Retrieves the stored transaction with the specified client transaction ID.
     *
     * @param clientTransactionId the client transaction ID associated with the stored transaction.
     * @param callback            the GetStoredTransactionCallback which specifies a method to call when the transaction is retrieved successfully,
     *                            or when the method encounters an error.
     * @throws IllegalArgumentException Thrown when the client transaction ID or callback is null.
     * @see GetStoredTransactionCallback
     */
    public void getStoredTransactionWithClientTransactionID(final String clientTransactionId, final GetStoredTransactionCallback callback)
            throws IllegalArgumentException {

        // Only null is rejected here; an empty or unknown client transaction ID is passed on to
        // the native layer.
        InputParameterValidation.requiresNonNull(clientTransactionId, "stored client transaction ID cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        Ingenico.getInstance().checkInitialized();

        // The lookup runs through the Runner, so the result reaches the caller only through the
        // callback.
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.getStoredTransactionWithClientTransactionID(clientTransactionId, callback);
            }
        });
    }

    /**
     * Retrieves the stored transactions.
     *
     * @param includeAll Whether to retrieve all stored transactions.
     * @param callback   The GetStoredTransactionsCallback which specifies a method to call when the transactions are retrieved successfully,
     *                   or when the method encounters an error.
     * @throws IllegalArgumentException Thrown when the callback is null.
     * @see GetStoredTransactionsCallback
     */
    public void getStoredTransactions(final boolean includeAll, final GetStoredTransactionsCallback callback)
            throws IllegalArgumentException {

        // includeAll is a primitive and needs no check; only the callback can be null.
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        Ingenico.getInstance().checkInitialized();

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                // This overload always passes false for includeMetadata, so it behaves like the
                // three-argument overload called with includeMetadata set to false.
                NativeHelper.getStoredTransactions(includeAll, false, callback);
            }
        });
    }

    /**
     * Returns the enabled status of store and forward transactions.
     *
     * @return true if store and forward is enabled, false otherwise.
     */
    public boolean isEnabled() {
        // Unlike the other methods, this neither validates nor checks initialization, and it
        // answers synchronously on the calling thread.
        return NativeHelper.isStoreAndForwardEnabled();
    }

    /**
     * Logs in a user offline.
     *
     * @param username The user name.
     * @param password The password.
     * @param callback The LoginOfflineCallback which specifies methods to call when login is successful,
     *                 or when there is an error.
     * @throws IllegalArgumentException Thrown when the user name, password, or callback is null.
     * @see LoginOfflineCallback
     */
    public void loginOffline(final String username, final String password, final LoginOfflineCallback callback)
            throws IllegalArgumentException {

        // The credentials are checked here, but only for null; empty strings reach the native
        // offline login unchanged.
        InputParameterValidation.requiresNonNull(username, "username cannot be null");
        InputParameterValidation.requiresNonNull(password, "password cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        Ingenico.getInstance().checkInitialized();

        // Offline login goes through the Runner in the same way as the online login in User, so
        // its result arrives only through the callback.
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.loginOffline(username, password, callback);
            }
        });
    }

    /**
     * Begins processing an EMV store and forward credit authorization transaction.
     *
     * @param transactionRequest The StoreAndForwardCreditAuthTransactionRequest with initial property values for the transaction.
     * @param callback           The TransactionCallback that defines which methods to call when the transaction is approved or declined.
     * @throws IllegalArgumentException Thrown when the transactionRequest or the callback is null.
     * @see TransactionCallback
     */
    public void processEmvStoreAndForwardCreditAuthTransactionWithCardReader(final StoreAndForwardCreditAuthTransactionRequest transactionRequest, final TransactionCallback callback)
            throws IllegalArgumentException {

        // The same request type is also taken by
        // processStoreAndForwardCreditAuthTransactionWithCardReader; the two forward to different
        // native entry points.
        InputParameterValidation.requiresNonNull(transactionRequest, "transaction request cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        Ingenico.getInstance().checkInitialized();

        // The request object is captured by the Runnable and read later on the Runner thread, so
        // changes made by the caller after this returns may be seen by the native call.
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processEmvStoreAndForwardCreditAuthTransactionWithCardReader(transactionRequest, callback);
            }
        });
    }

    /**
     * Begins processing an EMV store and forward credit sale transaction.
     *
     * @param transactionRequest The StoreAndForwardCreditSaleTransactionRequest with initial property values for the transaction.
     * @param callback           The TransactionCallback that defines which methods to call when the transaction is approved or declined.
     * @throws IllegalArgumentException Thrown when the transactionRequest or the callback is null.
     * @see TransactionCallback
     */
    public void processEmvStoreAndForwardCreditSaleTransactionWithCardReader(final StoreAndForwardCreditSaleTransactionRequest transactionRequest, final TransactionCallback callback)
            throws IllegalArgumentException {

        // The same request type is also taken by
        // processStoreAndForwardCreditSaleTransactionWithCardReader, which forwards to a different
        // native entry point.
        InputParameterValidation.requiresNonNull(transactionRequest, "transaction request cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        Ingenico.getInstance().checkInitialized();

        // Card reader processing is handed to the Runner, so approval or decline arrives only
        // through the callback.
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processEmvStoreAndForwardCreditSaleTransactionWithCardReader(transactionRequest, callback);
            }
        });
    }

    /**
     * Starts a store and forward token enrollment transaction.
     *
     * @param transactionRequest The store and forward enrollment transaction request.
     * @param callback           The Callback that defines what methods to call for success and failure response.
     * @throws IllegalArgumentException the exception is thrown if one of the parameters is null.
     */
    public void processEmvStoreAndForwardTokenEnrollmentWithCardReader(final StoreAndForwardTokenEnrollmentTransactionRequest transactionRequest, final TransactionCallback callback) throws IllegalArgumentException {

        // The checks run in order, so when both arguments are null the exception names the
        // transaction request.
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");

        Ingenico.getInstance().checkInitialized();

        // Enrollment runs through the Runner, so its success or failure is reported only through
        // the callback.
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processEmvStoreAndForwardTokenEnrollmentWithCardReader(transactionRequest, callback);
            }
        });
    }

    /**
     * Begins processing a store and forward credit card transaction with a keyed card.
     *
     * @param transactionRequest The StoreAndForwardKeyedCardSaleTransactionRequest with initial property values for the transaction.
     * @param callback           The TransactionCallback that defines which methods to call when the transaction is approved or declined.
     * @throws IllegalArgumentException Thrown when the transaction request or callback parameter is null.
     * @see TransactionCallback
     */
    public void processKeyedStoreAndForwardTransactionWithCardReader(final StoreAndForwardKeyedCardSaleTransactionRequest transactionRequest, final TransactionCallback callback)
            throws IllegalArgumentException {

        // Keyed sales take their own request type but report through the same TransactionCallback
        // as the reader-based sales.
        InputParameterValidation.requiresNonNull(transactionRequest, "transaction request cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        Ingenico.getInstance().checkInitialized();

        // The request is captured by the Runnable and read on the Runner thread.
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processKeyedStoreAndForwardTransactionWithCardReader(transactionRequest, callback);
            }
        });
    }

    /**
     * Processes the specified store and forward cash transaction.
     *
     * @param transactionRequest The StoreAndForwardCashSaleTransactionRequest with initial property values for the transaction.
     * @param callback           The TransactionCallback that defines which methods to call when the transaction is approved or declined.
     * @throws IllegalArgumentException Thrown when the transactionRequest or the callback is null.
     * @see TransactionCallback
     */
    public void processStoreAndForwardCashTransaction(final StoreAndForwardCashSaleTransactionRequest transactionRequest, final TransactionCallback callback)
            throws IllegalArgumentException {

        // Cash sales are validated and queued in the same way as card sales, so the result again
        // arrives only through the callback.
        InputParameterValidation.requiresNonNull(transactionRequest, "transaction request cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        Ingenico.getInstance().checkInitialized();

        // The request is read later on the Runner thread, so it should not be reused while the
        // call is in progress.
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processStoreAndForwardCashTransaction(transactionRequest, callback);
            }
        });
    }

    /**
     * Processes the specified store and forward credit authorization transaction using a card reader.
     *
     * @param transactionRequest The StoreAndForwardCreditAuthTransactionRequest with initial property values for the transaction.
     * @param callback           The TransactionCallback that defines which methods to call when the transaction is approved or declined.
     * @throws IllegalArgumentException Thrown when the transaction request or callback is null.
     * @see TransactionCallback
     */
    public void processStoreAndForwardCreditAuthTransactionWithCardReader(final StoreAndForwardCreditAuthTransactionRequest transactionRequest, final TransactionCallback callback)
            throws IllegalArgumentException {

        // The request type matches processEmvStoreAndForwardCreditAuthTransactionWithCardReader;
        // only the native method called differs.
        InputParameterValidation.requiresNonNull(transactionRequest, "transaction request cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        Ingenico.getInstance().checkInitialized();

        // Authorization runs through the Runner, so the result arrives only through the callback.
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processStoreAndForwardCreditAuthTransactionWithCardReader(transactionRequest, callback);
            }
        });
    }

    /**
     * Processes the specified store and forward credit card transaction using a card reader.
     *
     * @param transactionRequest The StoreAndForwardCreditSaleTransactionRequest with initial property values for the transaction.
     * @param callback           The TransactionCallback that defines which methods to call when the transaction is approved or declined.
     * @throws IllegalArgumentException Thrown when the transaction request or callback is null.
     * @see TransactionCallback
     */
    public void processStoreAndForwardCreditSaleTransactionWithCardReader(final StoreAndForwardCreditSaleTransactionRequest transactionRequest, final TransactionCallback callback)
            throws IllegalArgumentException {

        // The request type matches processEmvStoreAndForwardCreditSaleTransactionWithCardReader;
        // only the native method called differs.
        InputParameterValidation.requiresNonNull(transactionRequest, "transaction request cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        Ingenico.getInstance().checkInitialized();

        // Sale processing runs through the Runner, so the result arrives only through the
        // callback.
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processStoreAndForwardCreditSaleTransactionWithCardReader(transactionRequest, callback);
            }
        });
    }

    /**
     * Starts a store and forward token enrollment transaction with a keyed transaction request.
     *
     * @param transactionRequest The store and forward keyed enrollment transaction request.
     * @param callback           The Callback that defines what methods to call for success and failure response.
     * @throws IllegalArgumentException the exception is thrown if one of the parameters is null.
     */
    public void processStoreAndForwardKeyedTokenEnrollmentWithCardReader(final StoreAndForwardKeyedTokenEnrollmentTransactionRequest transactionRequest, final TransactionCallback callback) throws IllegalArgumentException {

        // A keyed enrollment takes a different request type from
        // processStoreAndForwardTokenEnrollmentWithCardReader but uses the same callback type.
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");

        Ingenico.getInstance().checkInitialized();

        // Enrollment runs through the Runner, so the result arrives only through the callback.
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processStoreAndForwardKeyedTokenEnrollmentWithCardReader(transactionRequest, callback);
            }
        });
    }

    /**
     * Starts a store and forward token enrollment transaction with a card reader.
     *
     * @param transactionRequest The store and forward token enrollment transaction request.
     * @param callback           the Callback that defines what methods to call for success and failure response.
     * @throws IllegalArgumentException the exception is thrown if one of the parameters is null.
     */
    public void processStoreAndForwardTokenEnrollmentWithCardReader(final StoreAndForwardTokenEnrollmentTransactionRequest transactionRequest, final TransactionCallback callback) throws IllegalArgumentException {

        // The request type matches processEmvStoreAndForwardTokenEnrollmentWithCardReader; only
        // the native method called differs.
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");

        Ingenico.getInstance().checkInitialized();

        // Enrollment runs through the Runner, so the result arrives only through the callback.
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processStoreAndForwardTokenEnrollmentWithCardReader(transactionRequest, callback);
            }
        });
    }

    /**
     * Processes a store and forward transaction that voids a stored transaction.
     *
     * @param transactionRequest The StoreAndForwardVoidTransactionRequest with initial property values for the transaction.
     * @param callback           The TransactionCallback that defines which methods to call when the transaction is approved or declined.
     * @throws IllegalArgumentException Thrown when the transaction request or callback is null.
     * @see TransactionCallback
     */
    public void processVoidStoredTransaction(final StoreAndForwardVoidTransactionRequest transactionRequest, final TransactionCallback callback)
            throws IllegalArgumentException {

        // A void is reported through the same TransactionCallback used by sales.
        InputParameterValidation.requiresNonNull(transactionRequest, "transaction request cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        Ingenico.getInstance().checkInitialized();

        // Voiding runs through the Runner, so the result arrives only through the callback.
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processVoidStoredTransaction(transactionRequest, callback);
            }
        });
    }

    /**
     * Stores an email receipt for the specified email address for the stored transaction with the specified client transaction ID.
     *
     * @param clientTransactionId The client transaction ID associated with the stored transaction.
     * @param emailAddress        The email address to which the email receipt is sent.
     * @param callback            The StoreReceiptForStoredTransactionCallback which specifies methods to call when the email receipt is stored successfully
     *                            or when there is an error.
     * @throws IllegalArgumentException Thrown when the client transaction ID, email address, or callback is null.
     * @see StoreReceiptForStoredTransactionCallback
     */
    public void storeReceiptForStoredTransaction(final String clientTransactionId, final String emailAddress, final StoreReceiptForStoredTransactionCallback callback)
            throws IllegalArgumentException {

        // All three arguments must be non-null; the email address is checked only for null.
        InputParameterValidation.requiresNonNull(clientTransactionId, "client transaction ID cannot be null");
        InputParameterValidation.requiresNonNull(emailAddress, "email address cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        Ingenico.getInstance().checkInitialized();

        // Storing the receipt runs through the Runner, so the result arrives only through the
        // callback.
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.storeReceiptForStoredTransaction(clientTransactionId, emailAddress, callback);
            }
        });
    }

    /**
     * Updates the stored transaction with the specified client transaction ID with the specified information.
     *
     * @param clientTransactionId the client transaction ID associated with the stored transaction.
     * @param cardholderInfo      the CardholderInfo which specifies cardholder information for the transaction.
     * @param referenceNumber     the reference number for the transaction.
     * @param includeSignature    if true, includes the signature with the transaction.
     * @param includeReceipt      if true, include the receipt with the transaction.
     * @param note                the note description for the transaction
     * @param callback            the UpdateTransactionCallback which specifies methods to call when the stored transaction is successfully updated,
     *                            or when there is an error.
     * @throws IllegalArgumentException Thrown when the client transaction ID or the callback is null.
     * @see UpdateTransactionCallback
     */
    public void updateStoredTransaction(final String clientTransactionId, final CardholderInfo cardholderInfo,
                                        final String referenceNumber, final boolean includeSignature, final boolean includeReceipt,
                                        final String note, final UpdateTransactionCallback callback)
            throws IllegalArgumentException {

        // Only the ID and callback are required; cardholderInfo, referenceNumber and note may be
        // null and are passed to the native layer as given.
        InputParameterValidation.requiresNonNull(clientTransactionId, "client transaction ID cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        Ingenico.getInstance().checkInitialized();

        // The update runs through the Runner, so the result arrives only through the callback.
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.updateStoredTransaction(clientTransactionId, cardholderInfo, referenceNumber, includeSignature, includeReceipt, note, callback);
            }
        });
    }

    /**
     * Uploads a specific stored transaction.
     *
     * @param clientTransactionId The client transaction ID associated with the stored transaction.
     * @param callback            The TransactionCallback which specifies methods to call when the transaction is uploaded.
     * @throws IllegalArgumentException Thrown when clientTransactionId or callback are null.
     * @see TransactionCallback
     */
    public void uploadStoredTransaction(final String clientTransactionId, final TransactionCallback callback)
            throws IllegalArgumentException {

        // An upload reports through TransactionCallback, the same callback type used when the
        // transaction was first processed.
        InputParameterValidation.requiresNonNull(clientTransactionId, "stored client transaction ID cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        Ingenico.getInstance().checkInitialized();

        // Uploading runs through the Runner, so the result arrives only through the callback.
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.uploadStoredTransaction(clientTransactionId, callback);
            }
        });
    }

    /**
     * Retrieves the stored transactions.
     *
     * @param includeAll      whether to retrieve all stored transactions.
     * @param includeMetadata whether to include metadata.
     * @param callback        the GetStoredTransactionsCallback which specifies a method to call when the transactions are retrieved successfully,
     *                        or when the method encounters an error.
     * @throws IllegalArgumentException the exception is thrown if the callback is null.
     * @see GetStoredTransactionsCallback
     */
    public void getStoredTransactions(final boolean includeAll, final boolean includeMetadata, final GetStoredTransactionsCallback callback)
            throws IllegalArgumentException {

        // Only the callback is checked; both flags are primitives and are passed on unchanged.
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        Ingenico.getInstance().checkInitialized();

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                // The three-argument overload of getStoredTransactions is this call with
                // includeMetadata set to false.
                NativeHelper.getStoredTransactions(includeAll, includeMetadata, callback);
            }
        });
    }
}

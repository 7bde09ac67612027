/*
 * STAND-IN for the payment SDK's native library and the payment service behind it, which can't be
 * had: the Java half. mposnative.c, the library the SDK loads (libmposnative.so, built for this
 * machine), hands each native method of NativeHelper here by name with its arguments; this answers
 * through ResponseDelegate, as the library does. It implements the natives of Ingenico's
 * initialisation, User, StoreAndForward, the secure-card-entry tasks and PaymentDevice's setup and
 * firmware update, and keeps what it is given: the logged-in user, receipt settings, security
 * questions, the transactions it approves and those stored to forward later. It knows one
 * application, API key "demo-key" with secret "demo-secret" (any other is refused with
 * InvalidAPIKey), and one merchant account, "merchant" / "Drive2026!" (other credentials are
 * refused). A call it does not implement throws UnsupportedOperationException.
 */
package mposnative;

import com.alnolix.mpos.sdk.callbacks.*;
import com.alnolix.mpos.sdk.constants.CardType;
import com.alnolix.mpos.sdk.constants.POSEntryMode;
import com.alnolix.mpos.sdk.constants.ResponseCode;
import com.alnolix.mpos.sdk.constants.TransactionResponseCode;
import com.alnolix.mpos.sdk.constants.TransactionStatus;
import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.constants.UCIFormat;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.CardholderInfo;
import com.alnolix.mpos.sdk.data.EmailReceiptInfo;
import com.alnolix.mpos.sdk.data.InvoiceHistorySummary;
import com.alnolix.mpos.sdk.data.ProcessorInfo;
import com.alnolix.mpos.sdk.data.SecurityQuestion;
import com.alnolix.mpos.sdk.data.Session;
import com.alnolix.mpos.sdk.data.StoredTransactionSummary;
import com.alnolix.mpos.sdk.data.TransactionHistoryDetail;
import com.alnolix.mpos.sdk.data.TransactionHistorySummary;
import com.alnolix.mpos.sdk.data.TransactionQuery;
import com.alnolix.mpos.sdk.data.TransactionsSummary;
import com.alnolix.mpos.sdk.data.UserInfo;
import com.alnolix.mpos.sdk.data.UserProfile;
import com.alnolix.mpos.sdk.request.BaseStoreAndForwardTransactionRequest;
import com.alnolix.mpos.sdk.request.StoreAndForwardVoidTransactionRequest;
import com.alnolix.mpos.sdk.request.TokenEnrollmentTransactionRequest;
import com.alnolix.mpos.sdk.response.TransactionResponse;
import com.alnolix.mpos.sdk.utils.NativeDelegate;
import com.alnolix.mpos.sdk.utils.ResponseDelegate;

import android.os.Handler;
import android.os.Looper;

import app.payment.tasks.base.request.AmountTransactionRequest;
import app.payment.tasks.base.request.TransactionRequest;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Backend
{
    private static final String APP_KEY = "demo-key", APP_SECRET = "demo-secret", USER = "merchant";
    private static String password = "Drive2026!", email = "merchant@example.org";

    /** A transaction the service approved, or one stored on the device to forward. */
    private static final class Txn
    {
        String id, clientId, invoiceId, date, signature, receiptEmail;
        TransactionType type;
        Amount amount;
        POSEntryMode entry;
        TransactionStatus status = TransactionStatus.Approved;
        CardholderInfo cardholder;
        boolean voided;
    }

    private static String apiKey, session;
    private static boolean offline, termsAccepted;
    private static NativeDelegate delegate;
    private static EmailReceiptInfo receiptInfo = new EmailReceiptInfo(null, null, null, null, null, null, null);
    private static List<SecurityQuestion> questions = new ArrayList<>();
    private static final Map<String, Txn> approved = new LinkedHashMap<>(), stored = new LinkedHashMap<>();
    private static int next = 1;

    /** A native call of NativeHelper, by its name. */
    public static synchronized Object dispatch(String name, Object[] a)
    {
        switch (name) {
            case "setNativeDelegate":
                delegate = (NativeDelegate) a[0];
                return null;
            case "initializeRoam":
                apiKey = APP_KEY.equals(a[0]) && APP_SECRET.equals(a[1]) ? APP_KEY : null;
                return null;
            case "isStoreAndForwardEnabled":
                return apiKey != null && (session != null || offline);
        }
        if (apiKey == null) {
            refuse(name, a[a.length - 1], ResponseCode.InvalidAPIKey);
            return null;
        }
        switch (name) {
            case "loginWithUserCredentials":
                if (USER.equals(a[0]) && password.equals(a[1])) {
                    session = "S" + delegate.getUUID();
                    offline = false;
                    ResponseDelegate.postLoginResponse((LoginCallback) a[2], ResponseCode.Success, profile());
                } else {
                    ResponseDelegate.postLoginResponse((LoginCallback) a[2], ResponseCode.InvalidCredentials, null);
                }
                return null;
            case "loginOffline":
                offline = USER.equals(a[0]) && password.equals(a[1]);
                ResponseDelegate.postLoginOfflineResponse((LoginOfflineCallback) a[2], offline ? ResponseCode.Success : ResponseCode.InvalidCredentials);
                return null;
            case "forgotPassword":
                ResponseDelegate.postForgotPasswordResponse((ForgotPasswordCallback) a[1], USER.equals(a[0]) ? ResponseCode.Success : ResponseCode.InvalidCredentials);
                return null;
        }
        // everything else needs the logged-in user (store and forward: or the offline login)
        boolean storeAndForward = name.contains("Stored") || name.contains("StoreAndForward") || name.startsWith("storeReceipt");
        if (session == null && !(offline && storeAndForward)) {
            refuse(name, a[a.length - 1], ResponseCode.InvalidSessionToken);
            return null;
        }
        if ((name.startsWith("process") && name.contains("StoreAndForward") || name.startsWith("processSecureCardEntry")) && !amountGiven((TransactionRequest) a[0])) {
            ResponseDelegate.postTransactionResponse((TransactionCallback) a[name.contains("StoreAndForward") ? 1 : 4], ResponseCode.InvalidAmount, null);
            return null;
        }
        if (name.startsWith("process") && name.contains("StoreAndForward")) {
            Txn t = transaction((TransactionRequest) a[0], stored, POSEntryMode.Keyed);
            ResponseDelegate.postTransactionResponse((TransactionCallback) a[1], ResponseCode.Success, response(t, TransactionResponseCode.Approved));
            return null;
        }
        if (name.startsWith("processSecureCardEntry")) {
            // the page's encrypted card: data file, key serial number and initial vector
            TransactionCallback callback = (TransactionCallback) a[4];
            if (a[1] == null || ((String) a[1]).isEmpty() || a[2] == null) {
                ResponseDelegate.postTransactionResponse(callback, ResponseCode.InvalidParameters, null);
                return null;
            }
            ResponseDelegate.postProgress(callback, 1402, null);
            Txn t = transaction((TransactionRequest) a[0], approved, POSEntryMode.SecureCardEntry);
            ResponseDelegate.postTransactionResponse(callback, ResponseCode.Success, response(t, TransactionResponseCode.Approved));
            return null;
        }
        switch (name) {
            case "logOff":
                session = null;
                ResponseDelegate.postLogoffResponse((LogoffCallback) a[0], ResponseCode.Success);
                return null;
            case "refreshUserSession":
                ResponseDelegate.postRefreshUserSessionResponse((RefreshUserSessionCallback) a[0], ResponseCode.Success, profile());
                return null;
            case "acceptTermsAndConditions":
                termsAccepted = true;
                ResponseDelegate.postAcceptTermsAndConditionsResponse((AcceptTermsAndConditionsCallback) a[0], ResponseCode.Success);
                return null;
            case "changePassword":
                boolean right = password.equals(a[0]) && ((String) a[1]).length() >= 8;
                if (right)
                    password = (String) a[1];
                ResponseDelegate.postChangePasswordResponse((ChangePasswordCallback) a[2], right ? ResponseCode.Success : ResponseCode.InvalidCredentials);
                return null;
            case "setUserEmail":
                email = (String) a[0];
                ResponseDelegate.postSetUserEmailResponse((SetUserEmailCallback) a[1], ResponseCode.Success);
                return null;
            case "getEmailReceiptInfo":
                ResponseDelegate.postGetEmailReceiptInfoResponse((GetEmailReceiptInfoCallback) a[0], ResponseCode.Success, receiptInfo);
                return null;
            case "setEmailReceiptInfo":
                receiptInfo = (EmailReceiptInfo) a[0];
                ResponseDelegate.postSetEmailReceiptInfoResponse((SetEmailReceiptInfoCallback) a[1], ResponseCode.Success);
                return null;
            case "getSecurityQuestions":
                ResponseDelegate.postGetSecurityQuestionsResponse((GetSecurityQuestionsCallback) a[0], ResponseCode.Success, questions);
                return null;
            case "setSecurityQuestions":
                questions = new ArrayList<>((List<SecurityQuestion>) a[0]);
                ResponseDelegate.postSetSecurityQuestionsResponse((SetSecurityQuestionsCallback) a[1], ResponseCode.Success);
                return null;
            case "getProcessorInfo":
                ResponseDelegate.postGetProcessorInfoResponse((GetProcessorInfoCallback) a[0], ResponseCode.Success, new ProcessorInfo("Stand-in Processor", "M-" + apiKey));
                return null;
            case "getTransactions": {
                TransactionQuery query = (TransactionQuery) a[0];
                List<TransactionHistorySummary> found = new ArrayList<>();
                for (Txn t : approved.values())
                    if (matches(query, t))
                        found.add(summary(t));
                // the page asked for, of the query's page size, counted from 1
                int size = query.pageSize == null ? found.size() : query.pageSize, from = query.pageNumber == null ? 0 : (query.pageNumber - 1) * size;
                List<TransactionHistorySummary> page = found.subList(Math.min(from, found.size()), Math.min(from + size, found.size()));
                ResponseDelegate.postTransactionsResponse((GetTransactionHistoryCallback) a[1], ResponseCode.Success, found.size(), new ArrayList<>(page));
                return null;
            }
            case "getInvoiceHistory": {
                Map<String, List<TransactionHistorySummary>> invoices = new LinkedHashMap<>();
                for (Txn t : approved.values())
                    if (t.invoiceId != null && matches((TransactionQuery) a[0], t))
                        invoices.computeIfAbsent(t.invoiceId, k -> new ArrayList<>()).add(summary(t));
                List<InvoiceHistorySummary> found = new ArrayList<>();
                invoices.forEach((invoice, list) -> found.add(new InvoiceHistorySummary(invoice, list)));
                ResponseDelegate.postInvoicesResponse((GetInvoiceHistoryCallback) a[1], ResponseCode.Success, found.size(), found);
                return null;
            }
            case "getTransactionDetails": {
                Txn t = approved.get(a[0]);
                ResponseDelegate.postGetTransactionDetailsResponse((GetTransactionDetailsCallback) a[1], t == null ? ResponseCode.InvalidParameters : ResponseCode.Success, t == null ? null : detail(t));
                return null;
            }
            case "getTransactionsSummary": {
                int count = 0, total = 0;
                // approved transactions with an amount: not a voided sale, nor a token enrolment
                for (Txn t : approved.values())
                    if (t.amount != null && t.status == TransactionStatus.Approved && t.date.compareTo((String) a[0]) >= 0 && t.date.compareTo((String) a[1]) <= 0) {
                        count++;
                        total += t.amount.getTotal();
                    }
                ResponseDelegate.postGetTransactionsSummaryResponse((GetTransactionsSummaryCallback) a[2], ResponseCode.Success, new TransactionsSummary((String) a[0], (String) a[1], count, total));
                return null;
            }
            case "sendEmailReceipt": {
                // User passes the address first, then the transaction
                Txn t = approved.get(a[1]);
                boolean sent = t != null && a[0] != null && ((String) a[0]).contains("@");
                if (sent)
                    t.receiptEmail = (String) a[0];
                ResponseDelegate.postEmailReceiptResponse((EmailReceiptCallback) a[2], sent ? ResponseCode.Success : ResponseCode.InvalidParameters);
                return null;
            }
            case "uploadSignature": {
                Txn t = approved.get(a[0]);
                if (t != null)
                    t.signature = (String) a[1];
                ResponseDelegate.postUploadSignatureResponse((UploadSignatureCallback) a[2], t == null ? ResponseCode.InvalidParameters : ResponseCode.Success);
                return null;
            }
            case "updateTransaction": {
                Txn t = approved.get(a[0]);
                if (t != null)
                    t.cardholder = (CardholderInfo) a[1];
                ResponseDelegate.postUpdateTransactionResponse((UpdateTransactionCallback) a[5], t == null ? ResponseCode.InvalidParameters : ResponseCode.Success);
                return null;
            }
            case "getStoredTransactions": {
                List<StoredTransactionSummary> list = new ArrayList<>();
                for (Txn t : stored.values())
                    list.add(stored(t));
                ResponseDelegate.postGetStoredTransactionsResponse((GetStoredTransactionsCallback) a[2], ResponseCode.Success, list.size(), list);
                return null;
            }
            case "getStoredTransactionWithClientTransactionID": {
                Txn t = stored.get(a[0]);
                ResponseDelegate.postGetStoredTransactionResponse((GetStoredTransactionCallback) a[1], t == null ? ResponseCode.InvalidParameters : ResponseCode.Success, t == null ? null : stored(t));
                return null;
            }
            case "deleteStoredTransactionWithClientTransactionID":
                ResponseDelegate.postDeleteStoredTransactionResponse((DeleteStoredTransactionCallback) a[1], stored.remove(a[0]) == null ? ResponseCode.InvalidParameters : ResponseCode.Success);
                return null;
            case "storeReceiptForStoredTransaction": {
                Txn t = stored.get(a[0]);
                if (t != null)
                    t.receiptEmail = (String) a[1];
                ResponseDelegate.postStoreReceiptForStoredTransactionResponse((StoreReceiptForStoredTransactionCallback) a[2], t == null ? ResponseCode.InvalidParameters : ResponseCode.Success);
                return null;
            }
            case "updateStoredTransaction": {
                Txn t = stored.get(a[0]);
                if (t != null)
                    t.cardholder = (CardholderInfo) a[1];
                ResponseDelegate.postUpdateTransactionResponse((UpdateTransactionCallback) a[6], t == null ? ResponseCode.InvalidParameters : ResponseCode.Success);
                return null;
            }
            case "processVoidStoredTransaction": {
                // the void is stored with the transaction it voids, and forwarded with it
                Txn t = stored.get(((StoreAndForwardVoidTransactionRequest) a[0]).getOriginalClientTransactionID());
                if (t != null)
                    t.voided = true;
                ResponseDelegate.postTransactionResponse((TransactionCallback) a[1], t == null ? ResponseCode.InvalidParameters : ResponseCode.Success,
                        t == null ? null : response(t, TransactionResponseCode.Approved));
                return null;
            }
            case "uploadStoredTransaction": {
                // forwarded to the service: approved there, and no longer stored here
                Txn t = stored.remove(a[0]);
                if (t == null || session == null) {
                    if (t != null)
                        stored.put(t.clientId, t);
                    ResponseDelegate.postTransactionResponse((TransactionCallback) a[1], t == null ? ResponseCode.InvalidParameters : ResponseCode.InvalidSessionToken, null);
                    return null;
                }
                t.id = "T" + next++;
                if (t.voided)
                    t.status = TransactionStatus.Voided;
                approved.put(t.id, t);
                ResponseDelegate.postTransactionResponse((TransactionCallback) a[1], ResponseCode.Success, response(t, TransactionResponseCode.Approved));
                return null;
            }
            case "setupDevice":
                ResponseDelegate.postDeviceSetupResponse((DeviceSetupCallback) a[0], ResponseCode.Success);
                return null;
            case "setupDeviceWithProgress":
                for (int step = 1; step <= 3; step++)
                    ResponseDelegate.postDeviceSetupProgressResponse((DeviceSetupWithProgressCallback) a[0], step, step * 100 / 3);
                ((DeviceSetupWithProgressCallback) a[0]).done(ResponseCode.Success);
                return null;
            case "doFirmwareUpdate": {
                UpdateFirmwareCallback callback = (UpdateFirmwareCallback) a[0];
                for (long sent = 4096; sent <= 16384; sent += 4096)
                    ResponseDelegate.postDoFirmwareUpdateDownloadProgressResponse(callback, sent, 16384L);
                for (int step = 50; step <= 100; step += 50)
                    ResponseDelegate.postDoFirmwareUpdateUpdateProgressResponse(callback, ResponseCode.Success, step);
                ResponseDelegate.postDoFirmwareUpdateResponse(callback, ResponseCode.Success);
                return null;
            }
            default:
                throw new UnsupportedOperationException("the stand-in native library has no " + name);
        }
    }

    /** Answers a call made before login: its callback's done, on the main thread, with the code. */
    private static void refuse(String name, Object callback, int code)
    {
        for (Class<?> type : callback.getClass().getInterfaces())
            for (Method done : type.getMethods())
                if (done.getName().equals("done") && done.getParameterCount() > 0 && done.getParameterTypes()[0] == Integer.class) {
                    Object[] args = new Object[done.getParameterCount()];
                    args[0] = code;
                    new Handler(Looper.getMainLooper()).post(() -> {
                        try {
                            done.invoke(callback, args);
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException(name, e);
                        }
                    });
                    return;
                }
        throw new IllegalStateException(name + " before login has no callback to answer");
    }

    /** The day so many days back, as yyyyMMdd. */
    private static String today(int daysBack)
    {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(System.currentTimeMillis() - daysBack * 86400000L));
    }

    /** A sale needs an amount above 0; a request of another kind has none. */
    private static boolean amountGiven(TransactionRequest request)
    {
        if (!(request instanceof AmountTransactionRequest))
            return true;
        Amount amount = ((AmountTransactionRequest) request).getAmount();
        return amount != null && amount.getTotal() != null && amount.getTotal() > 0;
    }

    /**
     * The invoice at its place among the request's values: after a stored sale's amount, products,
     * merchant, terminal and operator; last in a token enrolment; a secure card entry request's
     * reference number, after its amount.
     */
    private static String invoice(TransactionRequest request)
    {
        List<Object> values = request.getValues();
        return (String) values.get(request instanceof BaseStoreAndForwardTransactionRequest ? 5 : request instanceof TokenEnrollmentTransactionRequest ? values.size() - 1 : 1);
    }

    private static Txn transaction(TransactionRequest request, Map<String, Txn> into, POSEntryMode entry)
    {
        Txn t = new Txn();
        t.type = request.transactionType;
        t.amount = request instanceof AmountTransactionRequest ? ((AmountTransactionRequest) request).getAmount() : null;
        t.clientId = "C" + next;
        t.id = into == approved ? "T" + next : null;
        next++;
        t.entry = entry;
        t.date = today(0);
        t.invoiceId = invoice(request);
        into.put(into == approved ? t.id : t.clientId, t);
        return t;
    }

    private static boolean matches(TransactionQuery query, Txn t)
    {
        return (query.getTransactionTypes() == null || query.getTransactionTypes().isEmpty() || query.getTransactionTypes().contains(t.type))
                && (query.getInvoiceId() == null || query.getInvoiceId().equals(t.invoiceId))
                && (query.startDate == null || t.date.compareTo(query.startDate) >= 0) && (query.endDate == null || t.date.compareTo(query.endDate) <= 0)
                && (query.pastDays == null || t.date.compareTo(today(query.pastDays)) >= 0);
    }

    private static UserProfile profile()
    {
        UserInfo user = new UserInfo(null, null, "Mia", "Merchant", "en_US", null, null, email, questions, null, null, USER);
        return new UserProfile("CHAIN-1", null, new Session(session, "20991231"), "STORE-1", "TERM-1", user, null, null);
    }

    private static TransactionResponse response(Txn t, TransactionResponseCode code)
    {
        TransactionResponse response = new TransactionResponse(t.amount == null ? null : t.amount.getTotal(), "A" + (100000 + next), t.id, t.invoiceId,
                null, t.clientId, null, null, t.entry, null, "************0010", "1229", null, t.amount, null, null, code, CardType.Visa,
                null, null, UCIFormat.Unknown, null, null, null, null, t.type, t.date, "UTC", t.date, "UTC", t.date, "UTC", null, "en_US", "00", null);
        response.setResponseCode(ResponseCode.Success);
        return response;
    }

    private static TransactionHistorySummary summary(Txn t)
    {
        return new TransactionHistorySummary(t.type, t.entry, TransactionResponseCode.Approved, t.status, CardType.Visa, t.amount,
                t.amount == null ? null : t.amount.getTotal(), USER, t.invoiceId, null, t.id, t.clientId, null, null, "************0010", null,
                t.date, "UTC", t.date, "UTC", t.date, "UTC", null, null, null);
    }

    private static TransactionHistoryDetail detail(Txn t)
    {
        return new TransactionHistoryDetail(t.type, t.entry, TransactionResponseCode.Approved, t.status, null, "A" + t.id, t.id, null, t.clientId,
                null, t.date, "UTC", t.date, "UTC", t.date, "UTC", t.amount, t.amount == null ? null : t.amount.getTotal(), USER, CardType.Visa,
                "************0010", "1229", t.amount == null ? null : t.amount.getTotal(), null, t.invoiceId, t.signature == null ? null : "signed",
                null, t.cardholder, t.receiptEmail, t.cardholder == null ? null : t.cardholder.firstName + " " + t.cardholder.lastName, null, null,
                null, null, null, null, null, null, null, null, null, null, null);
    }

    private static StoredTransactionSummary stored(Txn t)
    {
        return new StoredTransactionSummary(t.clientId, USER, t.type, null, null, null, null, t.invoiceId, null, null, null, t.amount, null, t.entry,
                t.date, null, "UTC", null, null, t.cardholder, null, 0, Boolean.FALSE, UCIFormat.Unknown, t.receiptEmail, t.voided, null,
                "************0010", USER);
    }
}

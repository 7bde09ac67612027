/*
 * Drives the payment SDK under Robolectric with one shared Answers object that every callback
 * feeds. Each test resets the Ingenico singleton, then initialises and logs in where it needs to,
 * and calls User, StoreAndForward, task and fragment APIs. It reads each reply back with
 * answers.next(): element 0 is the response code and element 1, where present, is the payload cast
 * to the expected type. throughParcel round-trips requests and responses through a Parcel. Between
 * them the tests cover login rules, secure card entry, offline storing with later upload, reader
 * progress callbacks, the card entry page and input validation.
 */
package com.alnolix.mpos.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.alnolix.mpos.sdk.callbacks.DeviceSetupWithProgressCallback;
import com.alnolix.mpos.sdk.callbacks.UpdateFirmwareCallback;
import com.alnolix.mpos.sdk.constants.ResponseCode;
import com.alnolix.mpos.sdk.constants.TransactionStatus;
import com.alnolix.mpos.sdk.constants.UCIFormat;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.EmailReceiptInfo;
import com.alnolix.mpos.sdk.data.StoredTransactionSummary;
import com.alnolix.mpos.sdk.data.TokenRequestParameters;
import com.alnolix.mpos.sdk.data.TransactionHistoryDetail;
import com.alnolix.mpos.sdk.data.TransactionQuery;
import com.alnolix.mpos.sdk.request.AVSOnlyTransactionRequest;
import com.alnolix.mpos.sdk.request.SCECreditAuthTransactionRequest;
import com.alnolix.mpos.sdk.request.SCECreditRefundTransactionRequest;
import com.alnolix.mpos.sdk.request.StoreAndForwardCashSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.StoreAndForwardCreditAuthTransactionRequest;
import com.alnolix.mpos.sdk.request.StoreAndForwardCreditSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.StoreAndForwardKeyedCardSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.StoreAndForwardKeyedTokenEnrollmentTransactionRequest;
import com.alnolix.mpos.sdk.request.StoreAndForwardTokenEnrollmentTransactionRequest;
import com.alnolix.mpos.sdk.request.StoreAndForwardVoidTransactionRequest;
import com.alnolix.mpos.sdk.response.TransactionResponse;
import com.alnolix.mpos.sdk.utils.InputParameterValidation;
import com.alnolix.mpos.sdk.utils.ResponseDelegate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.payment.tasks.SecureCreditAuthTask;
import app.payment.tasks.SecureCreditRefundTask;
import app.payment.tasks.SecureWebViewClient;

@RunWith(RobolectricTestRunner.class)
public class PaymentSdkTest {
    /**
     * Tests call next() once for every callback they trigger, even when the reply is ignored, so
     * each later next() lines up with the call it checks.
     */
    private final Answers answers = new Answers();
    /**
     * JUnit builds a new test object for each test method, so these helpers are fresh per test
     * while the SDK singleton is reset separately in uninitialised().
     */
    private final User user = new User();
    private final StoreAndForward storeAndForward = new StoreAndForward();

    /** What an Intent carrying the object gives back: its class's CREATOR rebuilds it from a parcel. */
    private static <T extends Parcelable> T throughParcel(Parcelable sent) {
        // The writeParcelable and readParcelable pair stores the class name ahead of the fields,
        // so the read side finds the right CREATOR without being told the type.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(sent, 0);
        // Rewinds to the start of the written data; without it the read would begin at the end of
        // the parcel and find nothing to read.
        parcel.setDataPosition(0);
        // The test class's loader is passed so the SDK classes named in the parcel can be
        // resolved.
        return parcel.readParcelable(PaymentSdkTest.class.getClassLoader());
    }

    private static Amount amount(int cents) {
        // Puts the same cent count in the second and third arguments and zero or null in the rest;
        // amount(1500) is later read back as a total of 1500 from the stored summary.
        return new Amount("USD", cents, cents, 0, 0, null, 0, 0);
    }

    /** Each test starts with the SDK as the app leaves it before its first initialisation. */
    @Before
    public void uninitialised() throws Exception {
        // The static field is cleared by reflection, and set(null, null) needs no target object
        // because the field is static. Without this, a singleton initialised by an earlier test
        // would survive, and the IllegalStateException expected before initialisation would not be
        // thrown.
        Field instance = Ingenico.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private void initializeAndLogIn() throws Exception {
        // Every test that needs a session goes through here first, so its first next() is always
        // the login reply.
        Ingenico.getInstance().initialize(RuntimeEnvironment.getApplication(), "demo-key", "demo-secret", "ncs", null);
        user.login("merchant", "Drive2026!", answers::put);
        // The login reply is consumed here, so callers start with no pending answer.
        assertEquals(ResponseCode.Success, answers.next()[0]);
    }

    @Test
    public void nothingRunsBeforeInitialisationAndArgumentsAreCheckedFirst() {
        // With the singleton cleared, a login with a valid callback must throw
        // IllegalStateException rather than answer through the callback.
        try {
            user.login("merchant", "Drive2026!", answers::put);
            fail();
        } catch (IllegalStateException expected) {
        }
        // This call is also made uninitialised, so its IllegalArgumentException shows that the
        // null-callback check runs before the initialisation check.
        try {
            user.login("merchant", "Drive2026!", null);
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("callback cannot be null", expected.getMessage());
        }
    }

    @Test
    public void aLoginWithUnknownCredentialsIsRefusedAndTheAccountKeepsItsSettings() throws Exception {
        // Empty key and secret are accepted by initialize itself and only rejected when the login
        // is answered with InvalidAPIKey.
        Ingenico.getInstance().initialize(RuntimeEnvironment.getApplication(), "", "", "ncs", null);
        user.login("merchant", "Drive2026!", answers::put);
        assertEquals(ResponseCode.InvalidAPIKey, answers.next()[0]);
        Ingenico.getInstance().initialize(RuntimeEnvironment.getApplication(), "demo-key", "demo-secret", "ncs", null);
        // The log-off reply is taken off the queue but not checked; it only clears any earlier
        // state before the bad password is tried.
        user.logOff(answers::put);
        answers.next();
        user.login("merchant", "guess", answers::put);
        assertEquals(ResponseCode.InvalidCredentials, answers.next()[0]);
        // A refused login leaves no session, so a call that needs one is answered with
        // InvalidSessionToken.
        user.getProcessorInfo(answers::put);
        assertEquals(ResponseCode.InvalidSessionToken, answers.next()[0]);
        initializeAndLogIn();
        // Setting the receipt info and then reading it back checks that the address given with set
        // is the one later returned.
        user.setEmailReceiptInfo(new EmailReceiptInfo("rides@example.org", "Thanks", null, null, null, null, null), answers::put);
        answers.next();
        user.getEmailReceiptInfo(answers::put);
        assertEquals("rides@example.org", ((EmailReceiptInfo) answers.next()[1]).getEmailAddress());
    }

    @Test
    public void aSecureCardEntryAuthIsInTheHistoryAndItsReceiptGoesToAnAddressOnly() throws Exception {
        initializeAndLogIn();
        // run() is called directly on the test thread, and the Payment wraps answers, so the auth
        // reply is waiting by the time next() is called.
        new SecureCreditAuthTask(new Payment(answers), new SCECreditAuthTransactionRequest(amount(4200), "INV-77"), "card", "FFFF01", "00").run();
        TransactionResponse auth = (TransactionResponse) answers.next()[1];
        // The authorized amount equals the 4200 cents passed in through amount(4200).
        assertEquals(Integer.valueOf(4200), auth.authorizedAmount);
        // the answer, with no AVS, CVV or verification result, goes into a parcel and back
        TransactionResponse authBack = throughParcel(auth);
        assertEquals(auth.transactionId, authBack.transactionId);
        // The null AVS response must stay null across the parcel rather than come back as some
        // default.
        assertNull(authBack.avsResponse);
        user.getTransactionDetails(auth.transactionId, answers::put);
        // The history detail keeps the invoice id "INV-77" given in the request.
        assertEquals("INV-77", ((TransactionHistoryDetail) answers.next()[1]).invoiceId);
        // "no address" is not an email address, so the receipt is refused with InvalidParameters
        // before anything is sent.
        user.sendEmailReceipt("no address", auth.transactionId, answers::put);
        assertEquals(ResponseCode.InvalidParameters, answers.next()[0]);

        // Same request shape as the auth, but with an empty string where the auth had "card"; that
        // alone turns the refund into InvalidParameters.
        new SecureCreditRefundTask(new Payment(answers), new SCECreditRefundTransactionRequest(amount(4200), "INV-77"), "", "FFFF01", "00").run();
        assertEquals(ResponseCode.InvalidParameters, answers.next()[0]);
    }

    @Test
    public void storedSalesAreKeptOfflineAndForwardedOnceLoggedIn() throws Exception {
        initializeAndLogIn();
        // Logging off after an online login is what the offline login below follows; the same
        // credentials are then accepted without a session.
        user.logOff(answers::put);
        answers.next();
        storeAndForward.loginOffline("merchant", "Drive2026!", answers::put);
        assertEquals(ResponseCode.Success, answers.next()[0]);
        storeAndForward.processStoreAndForwardCreditSaleTransactionWithCardReader(new StoreAndForwardCreditSaleTransactionRequest(amount(1500), null, "INV-9", "ride"), answers);
        // A stored sale has no gateway id yet, so its clientTransactionId is the key for every
        // later store lookup, void, upload and delete.
        String kept = ((TransactionResponse) answers.next()[1]).clientTransactionId;
        storeAndForward.getStoredTransactionWithClientTransactionID(kept, answers::put);
        assertEquals(Integer.valueOf(1500), ((StoredTransactionSummary) answers.next()[1]).getAmount().getTotal());
        // Voiding a stored sale keeps the record and marks it: the summary read next still exists
        // and has hasStoredVoid set.
        storeAndForward.processVoidStoredTransaction(new StoreAndForwardVoidTransactionRequest(kept), answers);
        answers.next();
        storeAndForward.getStoredTransactionWithClientTransactionID(kept, answers::put);
        assertTrue(((StoredTransactionSummary) answers.next()[1]).hasStoredVoid);
        // While only logged in offline the upload is refused with InvalidSessionToken, and the
        // stored record stays for the retry below.
        storeAndForward.uploadStoredTransaction(kept, answers);
        assertEquals(ResponseCode.InvalidSessionToken, answers.next()[0]);

        user.login("merchant", "Drive2026!", answers::put);
        answers.next();
        // After the online login the same client id uploads and the reply carries the gateway's
        // transactionId.
        storeAndForward.uploadStoredTransaction(kept, answers);
        String uploaded = ((TransactionResponse) answers.next()[1]).transactionId;
        user.getTransactionDetails(uploaded, answers::put);
        // The stored void goes up with the sale, so the uploaded transaction shows as Voided in
        // the history.
        assertEquals(TransactionStatus.Voided, ((TransactionHistoryDetail) answers.next()[1]).transactionStatus);
        // Deleting by the same client id after the upload is answered with InvalidParameters.
        storeAndForward.deleteStoredTransactionWithClientTransactionID(kept, answers::put);
        assertEquals(ResponseCode.InvalidParameters, answers.next()[0]);
    }

    @Test
    public void aStoredSaleNeedsAnAmountAndTheSummaryCountsOnlyWhatHasOne() throws Exception {
        initializeAndLogIn();
        // A cash sale with a null amount is refused with InvalidAmount, and amount(0) on the next
        // request is refused the same way.
        storeAndForward.processStoreAndForwardCashTransaction(new StoreAndForwardCashSaleTransactionRequest(null, null, "2041", "INVOICED to the hotel"), answers);
        assertEquals(ResponseCode.InvalidAmount, answers.next()[0]);
        storeAndForward.processStoreAndForwardCreditAuthTransactionWithCardReader(new StoreAndForwardCreditAuthTransactionRequest(amount(0), null, "2041", "ride"), answers);
        assertEquals(ResponseCode.InvalidAmount, answers.next()[0]);
        // The EMV auth of 800 cents is stored, and its client id is kept for the upload.
        storeAndForward.processEmvStoreAndForwardCreditAuthTransactionWithCardReader(new StoreAndForwardCreditAuthTransactionRequest(amount(800), null, "2041", "INVOICED to the hotel"), answers);
        String auth = ((TransactionResponse) answers.next()[1]).clientTransactionId;
        // A token enrollment carries no amount, yet it is stored and gets a client id, so the
        // amount rule does not apply to it.
        storeAndForward.processStoreAndForwardTokenEnrollmentWithCardReader(new StoreAndForwardTokenEnrollmentTransactionRequest(new TokenRequestParameters("R-1"), null, null, null), answers);
        String token = ((TransactionResponse) answers.next()[1]).clientTransactionId;
        storeAndForward.uploadStoredTransaction(auth, answers);
        String uploaded = ((TransactionResponse) answers.next()[1]).transactionId;
        // The enrollment's upload reply is consumed but not checked; it adds an entry without an
        // amount to the history that the summary below reads.
        storeAndForward.uploadStoredTransaction(token, answers);
        answers.next();
        user.getTransactionDetails(uploaded, answers::put);
        assertEquals("2041", ((TransactionHistoryDetail) answers.next()[1]).invoiceId);
        // The range 20000101 to 20991231 covers both uploads, including the enrollment with no
        // amount, and the summary must still answer Success.
        user.getTransactionsSummary("20000101", "20991231", answers::put);
        assertEquals(ResponseCode.Success, answers.next()[0]);
    }

    @Test
    public void theReadersSetupAndFirmwareUpdateBlockUntilTheirCallbacksAnswer() throws Exception {
        initializeAndLogIn();
        // Collects every progress callback in the order it arrives, so the final assertion checks
        // both the values and their order.
        List<String> progress = new ArrayList<>();
        new PaymentDevice.c(new DeviceSetupWithProgressCallback() {
            @Override
            public void done(Integer result) {
                answers.put(result);
            }

            @Override
            public void setupProgress(int progressCode, int step) {
                progress.add("setup " + step);
            }
        }).execute();
        // The setup's done result is read before the firmware update is started, so every setup
        // entry is logged before any update entry.
        assertEquals(ResponseCode.Success, answers.next()[0]);
        new PaymentDevice.d(new UpdateFirmwareCallback() {
            @Override
            public void done(Integer result) {
                answers.put(result);
            }

            @Override
            public void updateProgress(Integer progressCode, Integer step) {
                progress.add("update " + step);
            }

            @Override
            public void downloadProgress(Long downloaded, Long total) {
                progress.add("download " + downloaded + "/" + total);
            }
        }).execute();
        assertEquals(ResponseCode.Success, answers.next()[0]);
        // ResponseDelegate posts the download progress to the main thread and hands on the update progress at once
        assertEquals(List.of("setup 33", "setup 66", "setup 100", "update 50", "update 100", "download 4096/16384", "download 8192/16384",
                "download 12288/16384", "download 16384/16384"), progress);
    }

    @Test
    public void theSecureCardEntryPageShowsWhenLoadedAndAFailedLoadEndsTheTransaction() throws Exception {
        // setup() takes the activity through create, start and resume, so the fragment below can
        // be added to a live screen.
        FragmentActivity screen = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SCEFragment page = new SCEFragment();
        // answers is assigned before the fragment is attached, so the page's later failure reply
        // lands in the shared queue.
        page.d = answers;
        // commitNow() adds the fragment at once rather than at the next looper pass, so its views
        // exist for the client calls that follow.
        screen.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        SecureWebViewClient client = new SecureWebViewClient(page);
        client.onPageStarted(page.b, "http://127.0.0.1/sce", null);
        // Starting a page load puts the loading text in the page's text view straight away.
        assertEquals("Loading the secure card entry page…", ((TextView) page.a).getText().toString());
        client.onPageFinished(page.b, "http://127.0.0.1/sce");
        // Runs work posted to the main looper, so the result of onPageFinished is in place before
        // the checks below.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertFalse(page.m);
        assertEquals(View.VISIBLE, page.b.getVisibility());
        // The error is for the main frame (isForMainFrame returns true) with a description of
        // "host unreachable", and it must end the transaction with ConnectionError.
        client.onReceivedError(page.b, new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse("http://127.0.0.1/sce");
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public java.util.Map<String, String> getRequestHeaders() {
                return java.util.Map.of();
            }
        }, new WebResourceError() {
            public int getErrorCode() {
                return -2;
            }

            public CharSequence getDescription() {
                return "host unreachable";
            }
        });
        assertEquals(ResponseCode.ConnectionError, answers.next()[0]);
    }

    @Test
    public void requestsComeBackWholeFromAParcel() {
        // The last argument and the four booleans around UCIFormat are checked after the round
        // trip, so each field has to be written and read in the same order.
        StoreAndForwardKeyedCardSaleTransactionRequest sale = new StoreAndForwardKeyedCardSaleTransactionRequest(amount(990), null, "M1", "T1", "O1", "INV-1",
                "X1", "ride", true, "R1", false, true, false, UCIFormat.Ingenico, true, "notes");
        StoreAndForwardKeyedCardSaleTransactionRequest back = throughParcel(sale);
        assertEquals(Integer.valueOf(990), back.getAmount().getTotal());
        // subList(2, 12) compares the ten elements at indexes 2 through 11; the end index is
        // exclusive.
        assertEquals(sale.getValues().subList(2, 12), back.getValues().subList(2, 12));
        assertEquals(UCIFormat.Ingenico, back.getUCIFormat());
        assertTrue(back.isCardAVSRequested());
        assertFalse(back.isCardCVVRequested());

        AVSOnlyTransactionRequest check = new AVSOnlyTransactionRequest("T1", "S1", "O1", "62701", "12 Oak St");
        AVSOnlyTransactionRequest checkBack = throughParcel(check);
        assertEquals("62701", checkBack.getAvsZipCode());
        assertEquals("12 Oak St", checkBack.getAvsAddress());

        // The enrollment is built with a null amount, and its three flags must still come back in
        // the same positions.
        StoreAndForwardKeyedTokenEnrollmentTransactionRequest enrollment = new StoreAndForwardKeyedTokenEnrollmentTransactionRequest(null, "M1", "T1", "O1",
                UCIFormat.Ingenico, "INV-2", true, false, true);
        StoreAndForwardKeyedTokenEnrollmentTransactionRequest enrollmentBack = throughParcel(enrollment);
        assertTrue(enrollmentBack.isCardAVSRequested());
        assertFalse(enrollmentBack.isCardCVVRequested());
        assertTrue(enrollmentBack.isCardPresent());

        // a query of the basic filters leaves the others null
        TransactionQuery query = new TransactionQuery(null, null, 10, 1, "20261201", "20261218", null, "INV-1", null, null);
        // The two queries are compared through toString(), so any field that toString() prints
        // counts, including the filters that stay null.
        assertEquals(query.toString(), throughParcel(query).toString());
    }

    @Test
    public void validationRulesAndNullCallbacks() throws Exception {
        // The bound is inclusive: 5 against 5 passes, and only 6 throws, with the given message.
        InputParameterValidation.requiresLessThanOrEqualTo(5, 5, "too many");
        try {
            InputParameterValidation.requiresLessThanOrEqualTo(6, 5, "too many");
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("too many", expected.getMessage());
        }
        try {
            // An empty list fails requiresNonEmpty with the message passed in.
            InputParameterValidation.requiresNonEmpty(new ArrayList<>(), "empty");
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("empty", expected.getMessage());
        }
        // A null callback must neither throw nor deliver anything, even after the main looper is
        // run.
        ResponseDelegate.postLoginResponse(null, ResponseCode.Success, null);
        ResponseDelegate.postTransactionResponse(null, ResponseCode.Success, null);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // No answer may have arrived; answersAfterIdle turns next() failing into null.
        assertNull(answersAfterIdle());
    }

    /**
     * Treats an AssertionError or an InterruptedException from next() as "no answer" and returns
     * null, so the test can assert absence instead of failing inside next().
     */
    private Object[] answersAfterIdle() {
        try {
            return answers.next();
        } catch (AssertionError | InterruptedException none) {
            return null;
        }
    }
}

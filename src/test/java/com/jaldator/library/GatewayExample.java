/*
 * Runs the gateway client's calls one after another against a local GatewayServer bound to a free
 * port, printing each reply through GatewayCalls.show. The create-session reply supplies the id
 * that the check, send, fields, cancel and destroy calls reuse, so those must come after it. The
 * report and image calls instead name fixed transaction ids that the server loads from its
 * transactions file. Each call is started and awaited before the next begins, and the finally
 * block stops the server whether or not a call fails.
 */
package com.jaldator.library;

import com.jaldator.library.images.async.SendReceiptAsync;
import com.jaldator.library.images.async.UploadCheckAsync;
import com.jaldator.library.images.async.UploadReceiptAsync;
import com.jaldator.library.images.async.UploadSignatureAsync;
import com.jaldator.library.images.sendreceipt.SendReceiptRequest;
import com.jaldator.library.images.uploadcheck.UploadCheckRequest;
import com.jaldator.library.images.uploadreceipt.UploadReceiptRequest;
import com.jaldator.library.images.uploadsignature.UploadSignatureRequest;
import com.jaldator.library.reports.async.GetOpenAuthsAsync;
import com.jaldator.library.reports.async.GetOpenBatchAsync;
import com.jaldator.library.reports.async.GetTransactionDetailsAsync;
import com.jaldator.library.reports.async.SearchTransactionsAsync;
import com.jaldator.library.reports.getopenauths.GetOpenAuthsRequest;
import com.jaldator.library.reports.getopenbatch.GetOpenBatchRequest;
import com.jaldator.library.reports.gettransactiondetails.GetTransactionDetailsRequest;
import com.jaldator.library.reports.searchtransactions.SearchTransactionsRequest;
import com.jaldator.library.session.async.CancelSessionAsync;
import com.jaldator.library.session.async.CheckSessionAsync;
import com.jaldator.library.session.async.CreateSessionAsync;
import com.jaldator.library.session.async.DestroySessionAsync;
import com.jaldator.library.session.async.GetSessionFieldsAsync;
import com.jaldator.library.session.async.SearchSessionsAsync;
import com.jaldator.library.session.async.SendSessionAsync;
import com.jaldator.library.session.cancelsession.CancelSessionRequest;
import com.jaldator.library.session.checksession.CheckSessionRequest;
import com.jaldator.library.session.createsession.CreateSessionReply;
import com.jaldator.library.session.createsession.CreateSessionRequest;
import com.jaldator.library.session.destroysession.DestroySessionRequest;
import com.jaldator.library.session.getsessionfields.GetSessionFieldsRequest;
import com.jaldator.library.session.searchsessions.SearchSessionsRequest;
import com.jaldator.library.session.sendsession.SendSessionRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;

import gateway.GatewayServer;

/**
 * The gateway client's example (README): the fifteen calls against the stand-in gateway, each reply
 * printed. mvn -q test -Dtest=GatewayExample
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayExample {
    /**
     * Passed to every async call's constructor; GatewayCalls.run waits separately, for up to
     * fifteen seconds, for the callback to answer.
     */
    private static final int TIMEOUT = 5000;

    @Test
    public void example() throws Exception {
        // Port 0 makes the server pick a free port, read back through port(). "demo-key" matches
        // the key that GatewayCalls.key stamps on each request. The path is relative to the
        // working directory, so the test has to run from the project root.
        GatewayServer server = new GatewayServer(0, "demo-key", Paths.get("stubs/servers/gateway/transactions.txt"));
        server.start();
        String gateway = "http://127.0.0.1:" + server.port();
        // One GatewayCalls serves every call; run resets its answered flag each time, so the calls
        // must not overlap.
        GatewayCalls calls = new GatewayCalls();
        try {
            CreateSessionRequest create = calls.key(new CreateSessionRequest());
            create.setAmount("24.90");
            create.setDescription("Ride 1003");
            // The reply to the create call is the only one used afterwards: its session id drives
            // the six session calls below.
            CreateSessionReply session = calls.show("create session", new CreateSessionAsync(create, gateway, calls::done, TIMEOUT), gateway + "/session/create");
            String id = session.getSessionId();

            CheckSessionRequest check = calls.key(new CheckSessionRequest());
            check.setSessionId(id);
            calls.show("check session", new CheckSessionAsync(check, gateway, calls::done, TIMEOUT), gateway + "/session/check");
            SendSessionRequest send = calls.key(new SendSessionRequest());
            send.setSessionId(id);
            send.setEmail("rider@example.org");
            calls.show("send session", new SendSessionAsync(send, gateway, calls::done, TIMEOUT), gateway + "/session/send");
            GetSessionFieldsRequest fields = calls.key(new GetSessionFieldsRequest());
            fields.setSessionId(id);
            calls.show("get session fields", new GetSessionFieldsAsync(fields, gateway, calls::done, TIMEOUT), gateway + "/session/fields");
            SearchSessionsRequest search = calls.key(new SearchSessionsRequest());
            // Searching for "sent" follows the send call above, which is what gives the session
            // that status.
            search.setStatus("sent");
            calls.show("search sessions", new SearchSessionsAsync(search, gateway, calls::done, TIMEOUT), gateway + "/session/search");
            CancelSessionRequest cancel = calls.key(new CancelSessionRequest());
            cancel.setSessionId(id);
            // The cancel comes before the destroy, so the id still names a session when it is
            // cancelled.
            calls.show("cancel session", new CancelSessionAsync(cancel, gateway, calls::done, TIMEOUT), gateway + "/session/cancel");
            DestroySessionRequest destroy = calls.key(new DestroySessionRequest());
            destroy.setSessionId(id);
            calls.show("destroy session", new DestroySessionAsync(destroy, gateway, calls::done, TIMEOUT), gateway + "/session/destroy");

            // Reports need nothing but the key, so their requests are built inline.
            calls.show("open auths", new GetOpenAuthsAsync(calls.key(new GetOpenAuthsRequest()), gateway, calls::done, TIMEOUT), gateway + "/reports/openauths");
            calls.show("open batch", new GetOpenBatchAsync(calls.key(new GetOpenBatchRequest()), gateway, calls::done, TIMEOUT), gateway + "/reports/openbatch");
            SearchTransactionsRequest between = calls.key(new SearchTransactionsRequest());
            // Dates are given as yyyyMMdd strings, from 20261215 to 20261218.
            between.setFromDate("20261215");
            between.setToDate("20261218");
            calls.show("search transactions", new SearchTransactionsAsync(between, gateway, calls::done, TIMEOUT), gateway + "/reports/search");

            // The same base64 image string is sent in all three uploads below.
            String png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
            UploadSignatureRequest signature = calls.key(new UploadSignatureRequest());
            signature.setTransactionId("T-1002");
            signature.setImage(png);
            calls.show("upload signature", new UploadSignatureAsync(signature, gateway, calls::done, TIMEOUT), gateway + "/images/signature");
            UploadReceiptRequest receipt = calls.key(new UploadReceiptRequest());
            receipt.setTransactionId("T-1002");
            receipt.setImage(png);
            calls.show("upload receipt", new UploadReceiptAsync(receipt, gateway, calls::done, TIMEOUT), gateway + "/images/receipt");
            UploadCheckRequest checkImage = calls.key(new UploadCheckRequest());
            // The check image goes to T-1003, while the signature and receipt go to T-1002.
            checkImage.setTransactionId("T-1003");
            checkImage.setImage(png);
            calls.show("upload check", new UploadCheckAsync(checkImage, gateway, calls::done, TIMEOUT), gateway + "/images/check");
            // Mailing the receipt comes after the receipt upload because the gateway refuses to
            // send for a transaction with no kept receipt image, as GatewayTest shows.
            SendReceiptRequest mail = calls.key(new SendReceiptRequest());
            mail.setTransactionId("T-1002");
            mail.setEmail("rider@example.org");
            calls.show("send receipt", new SendReceiptAsync(mail, gateway, calls::done, TIMEOUT), gateway + "/images/sendreceipt");
            // Read last, so the details of T-1002 include the images uploaded above.
            GetTransactionDetailsRequest details = calls.key(new GetTransactionDetailsRequest());
            details.setTransactionId("T-1002");
            calls.show("transaction details", new GetTransactionDetailsAsync(details, gateway, calls::done, TIMEOUT), gateway + "/reports/transaction");
        } finally {
            // Stopped in finally so a failing call does not leave the port bound.
            server.stop();
        }
    }
}

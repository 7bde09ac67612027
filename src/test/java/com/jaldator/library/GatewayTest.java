/*
 * Checks the gateway client against a GatewayServer started fresh on a free port before each test
 * and stopped after it, and against small HttpServer instances that return a fixed body after a
 * delay. Each call goes through GatewayCalls.run, which starts the async task and runs the main
 * looper until its callback answers. The tests cover the session flow and the open-batch report.
 * They also check that a receipt is mailed only after its image is uploaded, and that an
 * unauthorized reply, a plain-text body, JSON without a reply field, a read timeout and a refused
 * connection each reach the callback as an error reply that keeps the text.
 */
package com.jaldator.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jaldator.library.images.async.SendReceiptAsync;
import com.jaldator.library.images.async.UploadReceiptAsync;
import com.jaldator.library.images.sendreceipt.SendReceiptReply;
import com.jaldator.library.images.sendreceipt.SendReceiptRequest;
import com.jaldator.library.images.uploadreceipt.UploadReceiptRequest;
import com.jaldator.library.reports.async.GetOpenBatchAsync;
import com.jaldator.library.reports.async.GetTransactionDetailsAsync;
import com.jaldator.library.reports.getopenbatch.GetOpenBatchReply;
import com.jaldator.library.reports.getopenbatch.GetOpenBatchRequest;
import com.jaldator.library.reports.gettransactiondetails.GetTransactionDetailsReply;
import com.jaldator.library.reports.gettransactiondetails.GetTransactionDetailsRequest;
import com.jaldator.library.session.async.CheckSessionAsync;
import com.jaldator.library.session.async.CreateSessionAsync;
import com.jaldator.library.session.async.GetSessionFieldsAsync;
import com.jaldator.library.session.async.SendSessionAsync;
import com.jaldator.library.session.checksession.CheckSessionReply;
import com.jaldator.library.session.checksession.CheckSessionRequest;
import com.jaldator.library.session.createsession.CreateSessionReply;
import com.jaldator.library.session.createsession.CreateSessionRequest;
import com.jaldator.library.session.getsessionfields.GetSessionFieldsReply;
import com.jaldator.library.session.getsessionfields.GetSessionFieldsRequest;
import com.jaldator.library.session.sendsession.SendSessionRequest;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import gateway.GatewayServer;

@RunWith(RobolectricTestRunner.class)
public class GatewayTest {
    private GatewayServer server;
    private String gateway;
    /**
     * Shared by all calls in a test; its done method is the callback that each async task is
     * given.
     */
    private final GatewayCalls calls = new GatewayCalls();

    @Before
    public void startGateway() throws Exception {
        // A new server per test means session ids and kept images start over, which is why the
        // first session is expected to be S-1 and T-1002 starts with no receipt.
        server = new GatewayServer(0, "demo-key", Paths.get("stubs/servers/gateway/transactions.txt"));
        server.start();
        gateway = "http://127.0.0.1:" + server.port();
    }

    @After
    public void stopGateway() {
        server.stop();
        // debug is static, so it is switched off again here to keep one test's setting out of the
        // others.
        JaldaTor.debug = false;
    }

    @Test
    public void aSessionIsCreatedSentAndItsFieldsRead() throws Exception {
        CreateSessionRequest create = calls.key(new CreateSessionRequest());
        create.setAmount("24.90");
        // Switched on just before the create call, whose sent and received data are asserted
        // below.
        JaldaTor.debug = true;
        CreateSessionReply session = calls.run(new CreateSessionAsync(create, gateway, calls::done, 5000), gateway + "/session/create");
        assertEquals("S-1", session.getSessionId());
        // The sent data lists only the fields that were set, the key and the amount, in that
        // order.
        assertEquals("{apiKey=demo-key, amount=24.90}", session.getSentdata());
        assertTrue(session.getRecvdata().startsWith("{\"reply\":"));

        SendSessionRequest send = calls.key(new SendSessionRequest());
        send.setSessionId("S-1");
        send.setEmail("rider@example.org");
        // The send reply is not checked; its effect shows in the fields read next, where status
        // becomes "sent" and the email is stored.
        calls.run(new SendSessionAsync(send, gateway, calls::done, 5000), gateway + "/session/send");
        GetSessionFieldsRequest fields = calls.key(new GetSessionFieldsRequest());
        fields.setSessionId("S-1");
        GetSessionFieldsReply read = calls.run(new GetSessionFieldsAsync(fields, gateway, calls::done, 5000), gateway + "/session/fields");
        assertEquals("sent", read.getFields().get("status"));
        assertEquals("rider@example.org", read.getFields().get("email"));

        CheckSessionRequest check = calls.key(new CheckSessionRequest());
        check.setSessionId("S-9");
        // An unknown session does not throw: the reply carries result "error" and the server's
        // message.
        CheckSessionReply missing = calls.run(new CheckSessionAsync(check, gateway, calls::done, 5000), gateway + "/session/check");
        assertEquals("error", missing.getResult());
        assertEquals("no session S-9", missing.getMessage());
    }

    @Test
    public void theOpenBatchIsReported() throws Exception {
        GetOpenBatchReply batch = calls.run(new GetOpenBatchAsync(calls.key(new GetOpenBatchRequest()), gateway, calls::done, 5000), gateway + "/reports/openbatch");
        // The server reports two open transactions totalling "38.75", T-1002 and T-1003, as loaded
        // from its transactions file.
        assertEquals(2, batch.getCount());
        assertEquals("38.75", batch.getTotal());
        assertEquals("[T-1002, T-1003]", batch.getTransactionIds().toString());
    }

    @Test
    public void aReceiptIsSentOnceItsImageIsKept() throws Exception {
        SendReceiptRequest mail = calls.key(new SendReceiptRequest());
        mail.setTransactionId("T-1002");
        mail.setEmail("rider@example.org");
        // Before any receipt image is uploaded, the send is answered with a refusal message
        // instead of being mailed.
        SendReceiptReply refused = calls.run(new SendReceiptAsync(mail, gateway, calls::done, 5000), gateway + "/images/sendreceipt");
        assertEquals("no receipt image kept for T-1002", refused.getMessage());

        UploadReceiptRequest receipt = calls.key(new UploadReceiptRequest());
        receipt.setTransactionId("T-1002");
        receipt.setImage("iVBORw0KGgo=");
        calls.run(new UploadReceiptAsync(receipt, gateway, calls::done, 5000), gateway + "/images/receipt");
        // The same mail request is sent again; after the upload the reply status is "sent".
        assertEquals("sent", ((SendReceiptReply) calls.run(new SendReceiptAsync(mail, gateway, calls::done, 5000), gateway + "/images/sendreceipt")).getStatus());
        GetTransactionDetailsRequest details = calls.key(new GetTransactionDetailsRequest());
        details.setTransactionId("T-1002");
        GetTransactionDetailsReply transaction = calls.run(new GetTransactionDetailsAsync(details, gateway, calls::done, 5000), gateway + "/reports/transaction");
        // The transaction details now list the one image kind that was uploaded.
        assertEquals("[receipt]", transaction.getImages().toString());
    }

    /** A gateway that answers every call with that body, after that delay. */
    private static HttpServer answering(String body, long delay) throws Exception {
        // Port 0 on loopback picks a free port, read back through getAddress(), and a backlog of 0
        // leaves the system default.
        HttpServer fixed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fixed.createContext("/", exchange -> {
            try {
                // The delay runs on the server's handler thread, so the client sees no bytes until
                // it ends; an interrupt just cuts the delay short.
                Thread.sleep(delay);
            } catch (InterruptedException ignored) {
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length given is the UTF-8 byte count rather than the character count, so the
            // client reads exactly the body.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            // Closing the exchange finishes the response; without it the client would keep waiting
            // for the body to end.
            exchange.close();
        });
        fixed.start();
        return fixed;
    }

    /**
     * The key is set by hand rather than through GatewayCalls.key so a wrong key can be tried, and
     * the same URL serves both as the task's gateway and as the address startService is given.
     */
    private CheckSessionReply checkAt(String url, String apiKey, int timeout) throws Exception {
        CheckSessionRequest check = new CheckSessionRequest();
        check.setApiKey(apiKey);
        check.setSessionId("S-1");
        return calls.run(new CheckSessionAsync(check, url, calls::done, timeout), url);
    }

    @Test
    public void whatIsNoReplyBecomesAnErrorReplyThatKeepsTheText() throws Exception {
        // The server answers a wrong key with a JSON error body, and the reply keeps that whole
        // body as raw text.
        CheckSessionReply unauthorized = checkAt(gateway + "/session/check", "wrong-key", 5000);
        assertEquals("error", unauthorized.getResult());
        assertEquals("{\"reply\":null,\"error\":\"unauthorized\"}", unauthorized.getRawText());

        // Three fixed servers: a plain-text body, JSON without a reply field, and an empty object
        // sent after 3000 ms.
        HttpServer plain = answering("Service Unavailable", 0), noReply = answering("{\"status\":1}", 0), slow = answering("{}", 3000);
        try {
            assertEquals("Service Unavailable", checkAt("http://127.0.0.1:" + plain.getAddress().getPort(), "demo-key", 5000).getRawText());
            // JSON that parses but has no "reply" member becomes an error reply whose raw text is
            // the parser's message.
            CheckSessionReply withoutReply = checkAt("http://127.0.0.1:" + noReply.getAddress().getPort(), "demo-key", 5000);
            assertEquals("error", withoutReply.getResult());
            assertEquals("No value for reply", withoutReply.getRawText());
            // A 500 timeout against the 3000 ms delay makes the read give up, and the exception's
            // message becomes the raw text.
            assertEquals("Read timed out", checkAt("http://127.0.0.1:" + slow.getAddress().getPort(), "demo-key", 500).getRawText());
        } finally {
            plain.stop(0);
            noReply.stop(0);
            slow.stop(0);
        }
        // With the gateway stopped, nothing listens on its port, so the next call fails to connect
        // at all.
        server.stop();
        CheckSessionReply refused = checkAt(gateway, "demo-key", 5000);
        // A refused connection still reaches the callback as a reply; its raw text holds the
        // connection error and its status stays null.
        assertTrue(refused.getRawText(), refused.getRawText().contains("refused"));
        assertNull(refused.getStatus());
    }
}

/*
 * A Runnable that submits a secure card entry credit authorization to NativeHelper with the
 * session key, card token and data it was built with. Each run creates a new instance of Payment's
 * inner class o0, bound to this payment, as the last argument.
 */
package app.payment.tasks;

import com.alnolix.mpos.sdk.Payment;
import com.alnolix.mpos.sdk.jni.NativeHelper;
import com.alnolix.mpos.sdk.request.SCECreditAuthTransactionRequest;

public class SecureCreditAuthTask implements Runnable {

    public final Payment payment;
    public final SCECreditAuthTransactionRequest request;
    public final String sessionKey;
    public final String cardToken;
    public final String data;

    public SecureCreditAuthTask(Payment payment, SCECreditAuthTransactionRequest request, String sessionKey, String cardToken, String data) {
        this.payment = payment;
        this.request = request;
        this.sessionKey = sessionKey;
        this.cardToken = cardToken;
        this.data = data;
    }

    @Override
    public void run() {
        NativeHelper.processSecureCardEntryCreditAuthTransaction(request, sessionKey, cardToken, data, payment.new o0());
    }
}

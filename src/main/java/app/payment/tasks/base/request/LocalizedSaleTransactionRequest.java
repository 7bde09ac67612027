package app.payment.tasks.base.request;

import android.os.Parcel;

import com.alnolix.mpos.sdk.constants.TransactionType;

/**
 * A sale for an amount, with its products and the locale or country it is made in.
 */
public abstract class LocalizedSaleTransactionRequest extends AmountTransactionRequest {
    protected LocalizedSaleTransactionRequest(TransactionType transactionType, Object... values) {
        super(transactionType, values);
    }

    protected LocalizedSaleTransactionRequest(Parcel in) {
        super(in);
    }
}

package app.payment.tasks.base.request;

import android.os.Parcel;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;

/**
 * A transaction request for an amount.
 */
public abstract class AmountTransactionRequest extends TransactionRequest {
    protected AmountTransactionRequest(TransactionType transactionType, Object... values) {
        super(transactionType, values);
    }

    protected AmountTransactionRequest(Parcel in) {
        super(in);
    }

    /** The amount among the request's values; null when it was given none. */
    public Amount getAmount() {
        for (Object value : getValues())
            if (value instanceof Amount)
                return (Amount) value;
        return null;
    }
}

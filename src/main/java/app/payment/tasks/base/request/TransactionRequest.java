package app.payment.tasks.base.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnolix.mpos.sdk.constants.TransactionType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The base of every transaction request: its type and the values its constructor was given, in
 * order (the identifiers, references and flags each kind of request passes). Parcelled as the
 * type's name, then each value.
 */
public abstract class TransactionRequest implements Parcelable {
    public final TransactionType transactionType;
    private final List<Object> values;

    protected TransactionRequest(TransactionType transactionType, Object... values) {
        this.transactionType = transactionType;
        this.values = Collections.unmodifiableList(new ArrayList<>(Arrays.asList(values)));
    }

    protected TransactionRequest(Parcel in) {
        transactionType = TransactionType.valueOf(in.readString());
        List<Object> read = new ArrayList<>();
        for (int count = in.readInt(); count > 0; count--)
            read.add(in.readValue(TransactionRequest.class.getClassLoader()));
        values = Collections.unmodifiableList(read);
    }

    /** The values the request was made with, in the order its constructor took them. */
    public List<Object> getValues() {
        return values;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(transactionType.name());
        dest.writeInt(values.size());
        for (Object value : values)
            dest.writeValue(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}

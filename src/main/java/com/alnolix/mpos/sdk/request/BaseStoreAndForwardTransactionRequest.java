/*
 * Gives the offline-kept sale requests one shared parent on LocalizedSaleTransactionRequest,
 * adding no state of its own. One constructor passes the transaction type and thirteen sale values
 * straight through; the other rebuilds a request from a Parcel. A subclass only chooses the
 * transaction type and which values it fills. The cash, credit auth and credit sale subclasses
 * pass null for merchant, terminal, operator, transaction ID, reference, notes and token
 * parameters.
 */
package com.alnolix.mpos.sdk.request;

import app.payment.tasks.base.request.LocalizedSaleTransactionRequest;

import android.os.Parcel;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Product;
import com.alnolix.mpos.sdk.data.TokenRequestParameters;

import java.util.List;

/**
 * A sale kept on the device while offline and forwarded later: its amount, products, merchant,
 * terminal and operator, invoice, references, flags, notes and token parameters.
 */
public abstract class BaseStoreAndForwardTransactionRequest extends LocalizedSaleTransactionRequest {
    protected BaseStoreAndForwardTransactionRequest(TransactionType transactionType, Amount amount, List<Product> products, String merchantID,
                                                    String terminalID, String operatorID, String invoiceOrderNumber, String transactionID,
                                                    String transactionDescription, Boolean allowDuplicate, String referenceNumber,
                                                    Boolean allowPartialApproval, String notes, TokenRequestParameters tokenRequestParameters) {
        // The arguments must keep the parent's parameter order exactly. Many neighbouring
        // parameters are Strings, so swapping two of them would still compile but would put values
        // in the wrong fields.
        super(transactionType, amount, products, merchantID, terminalID, operatorID, invoiceOrderNumber, transactionID, transactionDescription,
                allowDuplicate, referenceNumber, allowPartialApproval, notes, tokenRequestParameters);
    }

    protected BaseStoreAndForwardTransactionRequest(Parcel in) {
        // This class writes nothing extra to a parcel, so reading is left entirely to the parent,
        // in the parent's order.
        super(in);
    }
}

package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.data.EmailReceiptInfo;

/**
 * Takes the answer to get email receipt info, on the main thread (ResponseDelegate).
 */
public interface GetEmailReceiptInfoCallback {
    void done(Integer result, EmailReceiptInfo emailReceiptInfo);
}

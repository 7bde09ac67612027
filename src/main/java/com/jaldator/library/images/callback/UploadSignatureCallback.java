package com.jaldator.library.images.callback;

import com.jaldator.library.images.uploadsignature.UploadSignatureReply;

/**
 * Takes the reply of UploadSignature on the UI thread; null when the call gave nothing to parse.
 */
public interface UploadSignatureCallback {
    void getUploadSignatureReply(UploadSignatureReply reply);
}

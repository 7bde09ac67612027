package com.jaldator.library.images.callback;

import com.jaldator.library.images.uploadcheck.UploadCheckReply;

/**
 * Takes the reply of UploadCheck on the UI thread; null when the call gave nothing to parse.
 */
public interface UploadCheckCallback {
    void getUploadCheckReply(UploadCheckReply reply);
}

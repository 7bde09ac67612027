package com.jaldator.library.images.uploadcheck;

import com.jaldator.library.images.ImageRequest;

/**
 * The request of UploadCheck: keeps a check image (base64 PNG) with a transaction.
 */
public class UploadCheckRequest extends ImageRequest {
}

package com.jaldator.library.images.uploadsignature;

import com.jaldator.library.images.ImageRequest;

/**
 * The request of UploadSignature: keeps the cardholder's signature (base64 PNG) with a transaction.
 */
public class UploadSignatureRequest extends ImageRequest {
}

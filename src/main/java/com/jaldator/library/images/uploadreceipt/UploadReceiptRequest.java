package com.jaldator.library.images.uploadreceipt;

import com.jaldator.library.images.ImageRequest;

/**
 * The request of UploadReceipt: keeps a receipt image (base64 PNG) with a transaction.
 */
public class UploadReceiptRequest extends ImageRequest {
}

package com.jaldator.library.reports.getopenbatch;

import com.jaldator.library.BaseRequest;

/**
 * The request of GetOpenBatch: lists the open batch: captured, not yet settled; it sends the credentials alone.
 */
public class GetOpenBatchRequest extends BaseRequest {
}

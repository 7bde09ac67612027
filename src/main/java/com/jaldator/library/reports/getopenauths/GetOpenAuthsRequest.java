package com.jaldator.library.reports.getopenauths;

import com.jaldator.library.BaseRequest;

/**
 * The request of GetOpenAuths: lists the authorizations not yet captured; it sends the credentials alone.
 */
public class GetOpenAuthsRequest extends BaseRequest {
}

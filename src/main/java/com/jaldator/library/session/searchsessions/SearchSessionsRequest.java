package com.jaldator.library.session.searchsessions;

import com.jaldator.library.BaseRequest;

/**
 * The request of SearchSessions: finds the sessions in a status (all when none is given).
 */
public class SearchSessionsRequest extends BaseRequest {
    private String status;

    public void setStatus(String status) {
        this.status = status;
    }
}

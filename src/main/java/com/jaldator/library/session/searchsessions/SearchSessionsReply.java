/*
 * Carries the session IDs SearchSessions found, each usable with the session requests'
 * setSessionId; the list is returned uncopied.
 */
package com.jaldator.library.session.searchsessions;

import com.jaldator.library.BaseReply;

import java.util.List;

/**
 * The gateway's reply to SearchSessions.
 */
public class SearchSessionsReply extends BaseReply {
    private List<String> sessionIds;

    public List<String> getSessionIds() {
        return sessionIds;
    }
}

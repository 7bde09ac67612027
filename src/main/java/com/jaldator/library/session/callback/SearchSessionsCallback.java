package com.jaldator.library.session.callback;

import com.jaldator.library.session.searchsessions.SearchSessionsReply;

/**
 * Takes the reply of SearchSessions on the UI thread; null when the call gave nothing to parse.
 */
public interface SearchSessionsCallback {
    void getSearchSessionsReply(SearchSessionsReply reply);
}

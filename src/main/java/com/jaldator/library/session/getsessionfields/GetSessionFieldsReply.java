/*
 * Carries GetSessionFields's result: the session's fields as a String-to-String map, returned
 * uncopied.
 */
package com.jaldator.library.session.getsessionfields;

import com.jaldator.library.BaseReply;

import java.util.Map;

/**
 * The gateway's reply to GetSessionFields.
 */
public class GetSessionFieldsReply extends BaseReply {
    private Map<String, String> fields;

    public Map<String, String> getFields() {
        return fields;
    }
}

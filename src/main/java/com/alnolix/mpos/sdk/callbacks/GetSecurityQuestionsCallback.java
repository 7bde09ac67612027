package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.data.SecurityQuestion;
import java.util.List;

/**
 * Takes the answer to get security questions, on the main thread (ResponseDelegate).
 */
public interface GetSecurityQuestionsCallback {
    void done(Integer result, List<SecurityQuestion> securityQuestions);
}

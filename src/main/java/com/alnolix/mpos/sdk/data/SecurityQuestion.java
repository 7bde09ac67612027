package com.alnolix.mpos.sdk.data;

/**
 * Contains information about a security question, including the question ID, question text,
 *  and answer values.
 *
 * This information includes the fields {@code questionId, question, answer}.
 */
public class SecurityQuestion {

    /*
     * Fields
     */

    public final Integer questionId;
    /**
     * The answer is final, but the question text is not and can be set later.
     */
    public final String answer;
    public String question;

    /*
     * Public
     */

    /**
     * Creates a security question object with the specified parameters.
     *
     * @param questionId id of the security question
     * @param question text of the security question
     * @param answer value of the question answer
     */
    public SecurityQuestion(Integer questionId, String question, String answer) {
        this.questionId = questionId;
        this.question = question;
        this.answer = answer;
    }

    /**
     * Creates a security question object with the specified parameters.
     *
     * @param questionId id of the security question
     * @param answer value of the question answer
     */
    public SecurityQuestion(Integer questionId, String answer) {
        // This constructor leaves question null, for cases that identify the question only by its
        // id.
        this.questionId = questionId;
        this.answer = answer;
    }


    /**
     * Returns the security question answer.
     *
     * @return the security question answer
     */
    public String getAnswer() {
        return answer;
    }

    /**
     * Returns the security question text.
     *
     * @return the security question text
     */
    public String getQuestion() {
        return question;
    }

    /**
     * Returns the security question id.
     *
     * @return the security question id
     */
    public int getQuestionId() {
        // The return type is primitive int, so a null questionId throws NullPointerException here.
        return questionId;
    }

    /**
     * Returns a string representation of the object.
     *
     * @return a string representation of the object
     */
    @Override
    public String toString() {
        // The answer appears as plain text in this output.
        return "SecurityQuestion{" +
                "questionId=" + questionId +
                ", question='" + question + '\'' +
                ", answer='" + answer + '\'' +
                '}';
    }
}

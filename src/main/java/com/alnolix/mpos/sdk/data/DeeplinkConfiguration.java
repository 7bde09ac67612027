/*
 * Groups callback settings for deeplink replies: an enabled flag, a callback URL and secret, a
 * reply strategy and a single kind of PII data. Every field is final and set once by the
 * constructor, which checks nothing and accepts null for every argument.
 */
package com.alnolix.mpos.sdk.data;

public final class DeeplinkConfiguration {

    /**
     * Each configuration holds exactly one of these values, in replyStrategy.
     */
    public enum ReplyStrategy {
        UNKNOWN,
        POSTCALLBACKURL,
        QUERYSTRINGCALLBACKURL,
        NATIVEAPP;
    }

    public enum PiiData {
        UNKNOWN,
        CARDHOLDERNAME,
        REDACTEDCARDNUMBER;
    }

    public final Boolean enabled;
    public final String callbackUrl;
    public final String callbackSecret;
    public final ReplyStrategy replyStrategy;
    /**
     * A single PiiData value, not a set, so at most one kind is named.
     */
    public final PiiData singularPiiDataToInclude;

    public DeeplinkConfiguration(Boolean enabled,
                                 String callbackUrl,
                                 String callbackSecret,
                                 ReplyStrategy replyStrategy,
                                 PiiData singularPiiDataToInclude) {
        this.enabled = enabled;
        this.callbackUrl = callbackUrl;
        this.callbackSecret = callbackSecret;
        this.replyStrategy = replyStrategy;
        this.singularPiiDataToInclude = singularPiiDataToInclude;
    }

    public String getCallbackSecret() {
        return this.callbackSecret;
    }

    public String getCallbackUrl() {
        return this.callbackUrl;
    }

    public ReplyStrategy getReplyStrategy() {
        return this.replyStrategy;
    }

    public PiiData getSingularPiiDataToInclude() {
        return this.singularPiiDataToInclude;
    }

    /**
     * Unboxes enabled; a null flag throws NullPointerException instead of reading as false.
     */
    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public String toString() {
        // callbackSecret is left out of this text, while callbackUrl is printed.
        return "DeeplinkConfiguration{" +
                "enabled=" + enabled +
                ", callbackUrl=" + callbackUrl +
                ", replyStrategy=" + replyStrategy +
                ", singularPiiDataToInclude=" + singularPiiDataToInclude +
                '}';
    }
}

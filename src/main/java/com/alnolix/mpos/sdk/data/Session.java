package com.alnolix.mpos.sdk.data;

/**
 * Contains information about session, including the session token and expiration time.
 *
 * This information includes the fields {@code sessionToken, expiresTime}.
 *
 */
public class Session {

    /*
     * Fields
     */

    public final String sessionToken;
    /**
     * The expiry time is kept as an unparsed string; nothing here compares it to the clock.
     */
    public final String expiresTime;

    /*
     * Public
     */

    /**
     * Creates a session object with the specified parameters.
     *
     * @param sessionToken of the session, parameter is sensitive!
     * @param expiresTime the expiration time of the session
     */
    public Session(String sessionToken,
                   String expiresTime) {
        // The token is stored as given; its own parameter doc marks it as sensitive.
        this.sessionToken = sessionToken;
        this.expiresTime = expiresTime;
    }


    /**
     * Returns the session expiration time.
     *
     * @return the session expiration time
     */
    public String getExpiresTime() {
        return this.expiresTime;
    }

    /**
     * Returns the session token.
     *
     * @return the session token
     */
    public String getSessionToken() {
        return this.sessionToken;
    }

    /**
     * Returns a string representation of the object.
     *
     * @return a string representation of the object
     */
    @Override
    public String toString() {
        // The full session token appears in this output, so any log of this string holds it. The
        // label shown is expirationDate even though the field is named expiresTime.
        return "Session{" +
                "sessionToken='" + sessionToken + '\'' +
                ", expirationDate='" + expiresTime + '\'' +
                '}';
    }
}

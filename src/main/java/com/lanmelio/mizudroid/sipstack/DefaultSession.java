/*
 * Concrete BaseSession with no behaviour of its own, built through BaseSession's no-argument
 * constructor.
 */
package com.lanmelio.mizudroid.sipstack;

public final class DefaultSession extends BaseSession {
    public DefaultSession() {
        super();
    }
}

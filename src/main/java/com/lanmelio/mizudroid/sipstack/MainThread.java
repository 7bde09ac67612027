/*
 * Thread that runs the engine's runMain under the name webphonemain. It sets
 * SipEngine.startupStage to 497 before naming, 498 before runMain and 499 after runMain returns.
 */
package com.lanmelio.mizudroid.sipstack;

public final class MainThread extends Thread {
    public final SipEngine app;

    public MainThread(SipEngine app) {
        this.app = app;
    }

    @Override
    public final void run() {
        SipEngine.startupStage = 497;
        setName("webphonemain");
        SipEngine.startupStage = 498;
        app.runMain();
        SipEngine.startupStage = 499;
    }
}

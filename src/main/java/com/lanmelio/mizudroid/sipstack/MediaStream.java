package com.lanmelio.mizudroid.sipstack;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stack's channel: a call leg (a SIP dialog on a line, its state, and its RTP socket and peer),
 * or an account's registration.
 */
public class MediaStream
{
    int line;
    String callId, localTag, remoteTag = "", from, to, remoteTarget, callerId, display = "", inviteBranch, inviteRequestUri;
    String discReason = "", direction = "sendrecv";
    boolean incoming, connected, ignored;
    volatile boolean muted, conference;
    int cseq = 1;
    long startTime = System.currentTimeMillis(), connectTime;
    SipEngine.Message invite;
    InetSocketAddress remoteRtp;
    DatagramSocket rtp;
    volatile boolean mediaRunning;
    /** What plays the audio this line receives. */
    volatile AudioOutput output;
    /** The last frame heard on this line, which a conference mixes into the others. */
    volatile short[] heard;
    final Map<String, String> parameters = new ConcurrentHashMap<>();

    /** The engine whose channel this is. */
    SipEngine owner;
    // what the echo canceller reports of this channel: 1 it runs, 2 it cancelled echo
    int aecLevel;
    String endpointName = "", status = "";

    // a registration: the account it registers and how that went
    String server, username, password, sipUsername, displayName, ha1 = "", domain;
    InetSocketAddress address;
    /** 0 connecting, 1 connected, 2 failed, 3 unregistered. */
    volatile int regState = 3;
    volatile boolean enabled = true, notMain;
    String regStatusText = "";
    Thread refresher;
    /** 9: the stack asks to register before it has fully started. */
    volatile int state;

    /** Registers this account again, with what its account now holds. */
    void reregister(String reason)
    {
        log(5, "EVENT,reregister: " + reason);
        owner.reregister(this);
    }

    public void setState(int state)
    {
        this.state = state;
    }

    /** The account was removed: its registration ends. */
    public void clearAccount()
    {
        owner.unregister(username, server, false);
    }

    void log(int level, String message)
    {
        owner.log(level, message + " (" + username + "@" + server + ")", false);
    }
}

package com.lanmelio.mizudroid.sipstack;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stack's call leg: a SIP dialog on a line, its state, and its RTP socket and peer.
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
    /** The last frame heard on this line, which a conference mixes into the others. */
    volatile short[] heard;
    final Map<String, String> parameters = new ConcurrentHashMap<>();
}

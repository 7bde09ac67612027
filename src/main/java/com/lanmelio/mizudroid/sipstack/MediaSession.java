package com.lanmelio.mizudroid.sipstack;

import java.io.BufferedReader;
import java.io.File;

/**
 * A call's video session as the stack's video tasks (AsyncTaskThread) drive it: ffmpeg records
 * the camera and sends it, ffplay plays what the far side sends, each as a process whose state
 * runs 0 idle, 1 starting, 2 running, 3 stopping, 6 stopped. Its format values come from the
 * engine's video settings.
 */
public class MediaSession
{
    private static final String[] STATES = {"idle", "starting", "running", "stopping", "stopping2", "stopping3", "stopped"};

    /** The ffmpeg process that records and sends. */
    public static class Recorder
    {
        public volatile int state;
        public volatile Process process;
        public volatile BufferedReader stdout, stderr;
        public volatile boolean started;
    }

    public final SipEngine engine;
    public final MediaStream owner;
    public final String sessionId;
    private final Recorder recorder = new Recorder();
    public volatile int playerState;
    public volatile Process playerProcess;
    public volatile BufferedReader playerOut, playerErr;
    public String recorderProcessName = "ffmpeg", playerProcessName = "ffplay", remoteName = "";
    public String fmtpProfile = "", fmtpPixelFormat = "", fmtpLevel = "", fmtpExtra = "";

    public MediaSession(SipEngine engine, MediaStream owner, int type)
    {
        this.engine = engine;
        this.owner = owner;
        sessionId = (owner != null ? owner.callId : "default") + "_" + type;
        if (owner != null)
            remoteName = owner.callerId == null ? "" : owner.callerId;
    }

    public static String stateName(int state)
    {
        return state >= 0 && state < STATES.length ? STATES[state] : Integer.toString(state);
    }

    public Recorder getRecorder()
    {
        return recorder;
    }

    public String mediaTypeName(int type)
    {
        return type == 1 ? "remote" : type == 2 ? "preview" : type == 3 ? "record" : "video";
    }

    public void log(int level, String message)
    {
        engine.log(level, message + " (video " + sessionId + ")", false);
    }

    public void onStateChanged()
    {
        engine.sendEvent(245, "VIDEO,STATE," + sessionId + "," + stateName(recorder.state) + "," + stateName(playerState), false);
    }

    public void setPreviewState(int line, int state)
    {
        engine.directPreviewState = state;
    }

    public String getFfmpegPath(boolean recorder)
    {
        return recorder ? recorderProcessName : playerProcessName;
    }

    private String sdpPath(String name)
    {
        return new File(engine.workDir, name + "_" + sessionId + ".sdp").getAbsolutePath();
    }

    public String getRecordSdpPath()
    {
        return sdpPath("mvideo_rec");
    }

    public String getPlaySdpPath()
    {
        return sdpPath("mvideo_play");
    }

    public String getPreviewSdpPath()
    {
        return sdpPath("mvideo_preview");
    }

    /** Writes the SDP ffplay reads: the far side's video (or, with no call, this side's) on the receive port. */
    public void createPlaySdp(MediaStream call, String name)
    {
        String sdp = "v=0\r\no=- 0 0 IN IP4 " + engine.localIp + "\r\ns=" + name + "\r\nc=IN IP4 " + engine.localIp + "\r\nt=0 0\r\nm=video "
                + getReceivePort() + " RTP/AVP " + engine.getVideoPayload("") + "\r\na=rtpmap:" + engine.getVideoPayload("") + " H264/90000\r\n";
        engine.saveFile(sdp, getPlaySdpPath(), false);
    }

    public int getSendPort()
    {
        return engine.getVideoPort();
    }

    public int getReceivePort()
    {
        return engine.getVideoPort() + 2;
    }

    /** 1 low to 3 high, from the videoquality setting. */
    public int getVideoQuality(MediaStream call)
    {
        return engine.getIntSetting(2, "videoquality");
    }

    public int getBandwidth(int payload, MediaStream call)
    {
        return engine.getIntSetting(512, "videobandwidth");
    }

    public int getFrameRate(int payload, MediaStream call)
    {
        return engine.getIntSetting(15, "videofps");
    }

    public String getPacketizationMode(int payload, MediaStream call)
    {
        return engine.getParameter("packetizationmode", "1", true);
    }

    /** The H.264 fmtp line the far side sent for the payload, from its SDP. */
    public String getFmtp(int payload, MediaStream call, boolean local)
    {
        return call == null ? "" : call.sdp.attribute("fmtp:" + payload);
    }

    public String getSpropParameters(int payload, MediaStream call)
    {
        return SipEngine.Message.param(getFmtp(payload, call, false), "sprop-parameter-sets");
    }

    /** Takes profile-level-id apart: profile, and level; returns whether one was there. */
    public boolean parseFmtp(String fmtp)
    {
        String id = SipEngine.Message.param(fmtp, "profile-level-id");
        if (id.length() != 6)
            return false;
        int profile = Integer.parseInt(id.substring(0, 2), 16), level = Integer.parseInt(id.substring(4), 16);
        fmtpProfile = profile == 66 ? "baseline" : profile == 77 ? "main" : "high";
        fmtpLevel = level / 10 + "." + level % 10;
        fmtpPixelFormat = "yuv420p";
        fmtpExtra = "";
        return true;
    }
}

package com.lanmelio.mizudroid.sipstack;

import android.media.audiofx.AudioEffect;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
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
    /** The last SIP message of this call that came in. */
    volatile String lastMessage = "";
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

    // the call's media, as its recorder and sender (AudioRecorderThread) and its AudioOutput use it;
    // state: 7 to 11 the call is set up, 12 it is answered, 13 and 14 it is connected, 15 and up it ended
    int id, endpointId, payloadType, ioStage, mediaMode, mediaState, holdLocal, holdRemote, recordCall, recordOption;
    int rtpSeq, rtpExtraHeaderCount, playPos, playLength, playCapacity, playFormat = 8000, playState, playbackPosition, playbackLength, playbackState;
    long rtpTimestamp, ssrc, rtpTimestampTime, lastActivityTime, lastSentTime, sentSamples;
    float micVolume = 1, volumeIn = 1;
    volatile boolean aecStopped, cpuWarning, recorderSlow, redirected, active = true;
    byte[] rtpExtraHeader, playBuffer, playbackData;
    volatile AEC aec, playAec, recordAec;
    AudioEffect audioEffect;
    RecordingFilter recordFilter;
    volatile AudioRecorderThread recorder;
    /** A secured media (SRTP) or signalling link; state 3 is established. Plain RTP over UDP has neither. */
    static class Link { int state; }
    Link security, transport;
    /** The WAV file the call is recorded to (Record, VoiceRecord), by default one in the recordings folder. */
    String recordFile;
    private RandomAccessFile recordOut;

    /** RTP that a stream transport carried: the line's AudioOutput plays it; false when none plays. */
    public boolean handlePacket(String address, int port, byte[] data, int length, int localPort, Object source, boolean secured)
    {
        AudioOutput o = output;
        if (o != null)
            o.decode(data, length, false, true, address, port, false, false);
        return o != null;
    }

    public boolean isMuted()
    {
        return muted;
    }

    public int getPayloadType()
    {
        return payloadType;
    }

    /** The other lines in this line's conference. */
    public int conferenceCount(boolean all)
    {
        int count = 0;
        for (MediaStream other : owner.streamRegistry.streams)
            if (conference && other != this && other.conference && other.state < 15)
                count++;
        return count;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    /**
     * Sends an RTP packet whose header the recorder built (offset bytes), or a PCM frame (offset 0),
     * to the far side. After an
     * audio packet the sequence number and timestamp advance; a DTMF event packet's were set by
     * the recorder.
     */
    public void sendMedia(long clock, int kind, byte[] packet, int length, int offset, InetSocketAddress to, boolean event)
    {
        if (offset == 0 && !event) {
            // a frame of 16-bit PCM (the recorder's conference path): the other lines are mixed in, and it is encoded here
            byte[] pcm = java.util.Arrays.copyOf(packet, length);
            owner.mix(this, pcm);
            packet = new byte[12 + length / 2];
            packet[0] = (byte) 0x80;
            packet[1] = (byte) payloadType;
            SipEngine.writeBytes(rtpSeq, packet, 2, 4);
            SipEngine.writeBytes((int) rtpTimestamp, packet, 4, 8);
            SipEngine.writeBytes((int) ssrc, packet, 8, 12);
            byte[] coded = new byte[length / 2];
            if (payloadType == 8)
                PcmUtil.encodeAlaw(pcm, coded.length, coded);
            else
                PcmUtil.encodeUlaw(pcm, coded.length, coded);
            System.arraycopy(coded, 0, packet, 12, coded.length);
            length = packet.length;
        }
        try {
            if (rtp != null && remoteRtp != null && !direction.equals("recvonly") && !direction.equals("inactive"))
                rtp.send(new DatagramPacket(packet, length, to != null ? to : remoteRtp));
            lastActivityTime = clock;
        } catch (Exception e) {
            owner.log(4, "EVENT,rtp send failed: " + e, false);
        }
        if (!event) {
            rtpSeq = (rtpSeq + 1) & 0xFFFF;
            AudioRecorderThread r = recorder;
            rtpTimestamp += r != null ? r.bitrateBits : 160;
        }
    }

    /**
     * Records a frame of the call: the microphone's 16-bit PCM with what this line last heard
     * mixed in, or with raw, the bytes as they are. The file is a WAV of 8 kHz mono.
     */
    public synchronized void record(boolean local, byte[] data, int length, boolean raw)
    {
        try {
            if (recordOut == null) {
                if (recordFile == null)
                    recordFile = new File(owner.recordingsDir(), "rec_" + line + "_" + callId.replaceAll("\\W", "_") + ".wav").getPath();
                recordOut = new RandomAccessFile(recordFile, "rw");
                recordOut.setLength(0);
                recordOut.write(new byte[44]);
            }
            byte[] frame = java.util.Arrays.copyOf(data, length);
            short[] heard = this.heard;
            if (!raw && heard != null)
                PcmUtil.add(heard, frame, length);
            recordOut.write(frame);
        } catch (Exception e) {
            owner.logException(3, "record " + recordFile, e);
        }
    }

    /** Ends the recording: the WAV header gets the length of what was recorded. */
    public synchronized void stopRecording()
    {
        recordCall = 0;
        if (recordOut == null)
            return;
        try {
            int data = (int) recordOut.length() - 44;
            java.nio.ByteBuffer h = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            h.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                    .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(data);
            recordOut.seek(0);
            recordOut.write(h.array());
            recordOut.close();
        } catch (Exception e) {
            owner.logException(3, "record " + recordFile, e);
        }
        recordOut = null;
    }

    // what the stack's media and video tasks (AsyncTaskThread) read of a call
    String caller = "", callee = "";
    /** The far side's SDP: its attributes and its user agent. */
    static class Sdp
    {
        String text = "", userAgent = "";

        /** The value of an a= line that starts with name, or "". */
        String attribute(String name)
        {
            for (String line : text.split("\r?\n"))
                if (line.startsWith("a=" + name))
                    return line.substring(2 + name.length()).trim();
            return "";
        }

        String getVideoAttributes(int payload)
        {
            return attribute("rtpmap:" + payload) + " " + attribute("fmtp:" + payload);
        }
    }
    final Sdp sdp = new Sdp();
    volatile MediaSession videoHandler;

    MediaSession getMediaSession(int type)
    {
        if (videoHandler == null)
            videoHandler = new MediaSession(owner, this, type);
        return videoHandler;
    }

    /** Where this side's video goes: the far side's address and its video port (from its SDP). */
    String getRecordTarget()
    {
        String m = sdp.text.replaceAll("(?s).*\nm=video (\\d+).*", "$1");
        return (remoteRtp != null ? remoteRtp.getAddress().getHostAddress() : "") + ":" + (m.matches("\\d+") ? m : "0");
    }

    /** Where the far side's video comes in: this side's address and its video receive port. */
    String getPlayTarget()
    {
        return owner.localIp + ":" + (owner.getVideoPort() + 2);
    }

    /** Starts the call's audio (the MATASK_STARTMEDIA task): the recorder and sender, and the receive side. */
    int startMedia(int line, String reason)
    {
        return owner.startMedia(this, reason);
    }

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

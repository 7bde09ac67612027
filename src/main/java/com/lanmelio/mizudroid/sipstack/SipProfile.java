package com.lanmelio.mizudroid.sipstack;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import com.lanmelio.jvoip.SIPNotification;
import com.lanmelio.jvoip.SIPNotificationListener;
import com.lanmelio.jvoip.SipStack;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The one API of the engine: SipStack's methods and BroadcastAPI's commands both land here. It
 * owns the engine and the notifications, which go to the listener when one is set, else wait for
 * poll(). Line -1 is the current line.
 */
public class SipProfile
{
    /** The names of the registration states below failed (3). */
    private static final String[] REGISTRATION_STATES = {"Unregistered", "Registering", "Registered"};

    /** Raised by Stop and Exit; 0 while the stack may run. */
    public static int stopLevel = 0;

    public final SipEngine engine;
    public final PacketListener packetListener;
    /** The SipStack this API serves, which the stop and exit tasks carry. */
    public SipStack stack;
    public volatile SIPNotificationListener listener;
    public String serverAddress = "";
    /** Where the signalling transport connects, and the server address it was resolved to. */
    public String transportAddress = "", resolvedAddress = "";
    public int transportPort, resolvedPort;
    public long startedAt;
    private final LinkedBlockingQueue<String> notifications = new LinkedBlockingQueue<>();
    private final NotificationsMainThreadHandler mainThread = new NotificationsMainThreadHandler(Looper.getMainLooper());

    public SipProfile(Context context)
    {
        engine = new SipEngine(context, this::notify);
        engine.profile = this;
        engine.callListener = engine.packetListener = packetListener = new PacketListener(engine);
        synchronized (SipProfile.class) {
            if (SipEngine.instance == null)
                SipEngine.instance = engine;
        }
    }

    /**
     * An engine that a newer one has replaced says nothing more. A listener hears on the main
     * thread, through NotificationsMainThreadHandler.
     */
    private void notify(String line)
    {
        if (SipEngine.instance != engine)
            return;
        if (listener == null) {
            notifications.add(line);
            return;
        }
        Message message = mainThread.obtainMessage();
        Bundle data = new Bundle();
        data.putString("sipnotification", line);
        message.setData(data);
        mainThread.sendMessage(message);
    }

    public void deliver(String line)
    {
        SIPNotificationListener current = listener;
        if (current != null)
            current.onAll(new SIPNotification(line));
        else
            notifications.add(line);
    }

    public void log(int level, String text)
    {
        engine.log(level, text, false);
    }

    // ---- the stack's life

    /** Starts the engine and registers: one engine a process, so the one before it stops. */
    public boolean start(boolean restart)
    {
        synchronized (SipProfile.class) {
            SipEngine old = SipEngine.instance;
            if (old != null && old != engine)
                old.stop();
            SipEngine.instance = engine;
        }
        stopLevel = 0;
        if (!engine.start())
            return false;
        startedAt = System.currentTimeMillis();
        return true;
    }

    public boolean startStack()
    {
        return start(false);
    }

    public boolean restart()
    {
        engine.stop(false);
        return start(true);
    }

    /** Stops (fast: without waiting for the server), as a task of its own (MATASK_API_Stop), so the caller does not wait. */
    public void stop(int fast)
    {
        new AsyncTaskThread(engine, 10, fast, 0, stack);
    }

    /** What the stop task does. */
    void stopNow(int fast)
    {
        engine.stop(fast > 0);
        startedAt = 0;
    }

    /** Stops, and leaves the API: commands find no stack until a new one starts (the task MATASK_API_Exit). */
    public void exit()
    {
        new AsyncTaskThread(engine, 12, stack);
    }

    /** What the exit task does. */
    void exitNow()
    {
        stopNow(0);
        synchronized (SipProfile.class) {
            if (SipEngine.instance == engine)
                SipEngine.instance = null;
        }
    }

    /** Exit without waiting for the server. */
    public void exitEx()
    {
        stop(1);
        exit();
    }

    /** True when no line is in use, so the stack can stop without ending a call. */
    public boolean mightStop()
    {
        return engine.calls().isEmpty();
    }

    // ---- settings and credentials

    public boolean setParameter(String name, String value)
    {
        if (name.trim().isEmpty())
            return false;
        engine.setParameter(name, value);
        return true;
    }

    /** name=value pairs, one a line (or separated by ;). */
    public boolean setParameters(String parameters)
    {
        boolean set = false;
        for (String pair : parameters.split("[\r\n;]+")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                set |= setParameter(pair.substring(0, eq), pair.substring(eq + 1).trim());
        }
        return set;
    }

    public boolean setCredentials(String server, String username, String password, String authname, String displayname)
    {
        if (server.isEmpty() || username.isEmpty())
            return false;
        engine.removeParameters("md5");
        setParameter("serveraddress", server);
        setParameter("username", username);
        setParameter("password", password);
        setParameter("sipusername", authname);
        setParameter("displayname", displayname);
        return true;
    }

    /** Credentials with the digest hash MD5(user:realm:password) in place of the password. */
    public boolean setCredentialsMd5(String server, String username, String md5, String realm)
    {
        if (!setCredentials(server, username, "", "", ""))
            return false;
        setParameter("md5", md5);
        setParameter("realm", realm);
        return true;
    }

    public boolean clearCredentials()
    {
        engine.removeParameters("serveraddress", "username", "password", "sipusername", "displayname", "md5", "realm");
        return true;
    }

    public void delSettings(int level)
    {
        engine.removeParameters();
    }

    /** A hash of all settings, which changes when any of them does. */
    public String getConfigHash()
    {
        try {
            return SipEngine.md5(engine.parametersText());
        } catch (Exception e) {
            return "";
        }
    }

    // ---- registration and accounts

    public boolean register(String server, String username, String password, String authname, String displayname)
    {
        return setCredentials(server, username, password, authname, displayname) && registerNoParam();
    }

    /** Registers the account of the settings: starts the stack, or registers it again. */
    public boolean registerNoParam()
    {
        return engine.isRunning() ? engine.reregister() : start(false);
    }

    /** Registers more accounts, in SipAccount's text form separated by ;, through AccountManager; "null" removes them. */
    public boolean registerEx(String accounts)
    {
        boolean loaded = AccountManager.loadFromPreference(accounts);
        engine.registerSecondary();
        return loaded;
    }

    public boolean unregister(int waitfor)
    {
        return engine.unregister("", "", waitfor > 0);
    }

    public boolean unregisterEx(int waitfor, String account, String server, int stopallsessions)
    {
        if (stopallsessions > 0)
            for (MediaStream c : engine.calls())
                engine.hangup(c.line, "");
        return engine.unregister(account, server, waitfor > 0);
    }

    /** Registers as another user of the same server, with the same password. */
    public boolean newUser(String user)
    {
        if (user.isEmpty())
            return false;
        setParameter("username", user);
        return registerNoParam();
    }

    /** The account these name: one of AccountManager's, or the main one of the settings; null for none. */
    private SipAccount account(String domain, String proxy, String username, String sipusername)
    {
        String user = username.isEmpty() ? sipusername : username;
        AccountManager manager = engine.accountManager;
        SipAccount found = manager.accounts == null ? null : manager.getBestAccount(-1, user, domain, proxy);
        SipAccount global = AccountManager.getGlobalAccount();
        return found == null && global != null && global.matches(0, user, domain, proxy) ? global : found;
    }

    /** The registration state of an account (0 connecting, 1 connected, 2 failed, 3 unregistered), -1 for none. */
    public int getAccountRegState(String domain, String proxy, String username, String sipusername, boolean pushnotify, boolean strict)
    {
        SipAccount account = account(domain, proxy, username, sipusername);
        MediaStream chan = account == null ? null : account.getChannel(-1);
        return account == null ? -1 : chan == null ? 3 : chan.regState;
    }

    public String getAccountRegStateString(String domain, String proxy, String username, String sipusername, boolean pushnotify, boolean strict)
    {
        SipAccount account = account(domain, proxy, username, sipusername);
        return account == null ? "No account" : engine.accountManager.getRegStateString(account);
    }

    // ---- lines and calls

    public boolean call(int line, String peer, int calltype, int audiodirection, int videodirection)
    {
        return !peer.isEmpty() && engine.call(line, peer);
    }

    public boolean accept(int line, int calltype, int strict, int audiodirection, int videodirection)
    {
        return engine.accept(line);
    }

    public boolean reject(int line)
    {
        return engine.reject(line, 486, "Busy Here");
    }

    public boolean rejectEx(int line, String reasontext)
    {
        return engine.reject(line, 603, reasontext.isEmpty() ? "Decline" : reasontext);
    }

    public boolean ignore(int line)
    {
        return engine.ignore(line);
    }

    public boolean hangup(int line, String reasontext)
    {
        return engine.hangup(line, reasontext);
    }

    public boolean forward(int line, String peer)
    {
        return engine.forward(line, peer);
    }

    public boolean hold(int line, boolean hold)
    {
        return engine.hold(line, hold ? "sendonly" : "sendrecv");
    }

    /** Hold with a direction: 0 inactive, 1 sendonly, 2 recvonly, 3 sendrecv (resume); -1 sendonly. */
    public boolean holdEx(int line, int direction, int sdpmedia)
    {
        String[] directions = {"inactive", "sendonly", "recvonly", "sendrecv"};
        return engine.hold(line, direction >= 0 && direction <= 3 ? directions[direction] : "sendonly");
    }

    public boolean holdChange(int line)
    {
        return hold(line, !engine.isOnHold(line));
    }

    public boolean isOnHold(int line, boolean strict)
    {
        return engine.isOnHold(line);
    }

    public boolean transfer(int line, int calltype, String peer)
    {
        return engine.transfer(line, peer);
    }

    /**
     * Joins a line to the conference (or takes it out). With a peer, the peer is called on a free
     * line that joins too; line -2 joins the current line with that call.
     */
    public boolean conference(int line, String peer, boolean add, int confline)
    {
        int joined = line == -2 ? engine.getLine() : line;
        if (!peer.isEmpty()) {
            if (!engine.call(confline, peer))
                return false;
            engine.conference(engine.getLine(), true);
        }
        return engine.conference(joined, add);
    }

    public boolean mute(int line, int direction, boolean mute)
    {
        return engine.mute(line, mute);
    }

    public boolean isMuted(int line, boolean strict)
    {
        return engine.isMuted(line);
    }

    public void setSpeakerMode(boolean on)
    {
        engine.speaker(on);
    }

    public boolean setLine(int line)
    {
        return engine.setLine(line);
    }

    /** A line by its number or by the call id of its call. */
    public boolean setLineEx(String line)
    {
        int number = SipEngine.strToInt(-1, line);
        return engine.setLine(number > 0 ? number : engine.callIdToLine(line));
    }

    public int getLine()
    {
        return engine.getLine();
    }

    public int getLineStatus(int line)
    {
        return engine.getLineStatus(line);
    }

    public String getLineStatusText(int line)
    {
        return engine.getLineStatusText(line);
    }

    public String lineToCallId(int line)
    {
        MediaStream c = engine.getCall(line);
        return c == null ? "" : c.callId;
    }

    public int callIdToLine(String callid)
    {
        return engine.callIdToLine(callid);
    }

    public String nextCallId(String callid)
    {
        return engine.nextCallId(callid);
    }

    public String getLineDetails(int line)
    {
        return engine.getLineDetails(line);
    }

    /** A setting of a line's call; a line without one of its own reads the stack's setting. */
    public String getLineParameter(int line, String param)
    {
        MediaStream c = engine.getCall(line);
        String own = c == null ? null : c.parameters.get(param.toLowerCase());
        return own != null ? own : engine.getParameter(param, "", true);
    }

    /** Sets a setting for a line's call; permanent sets it for the stack too. */
    public boolean setLineParameter(int line, String param, String value, int permanent)
    {
        MediaStream c = engine.getCall(line);
        if (permanent > 0)
            setParameter(param, value);
        if (c == null)
            return permanent > 0;
        c.parameters.put(param.toLowerCase(), value);
        return true;
    }

    public boolean isInCall()
    {
        return engine.isInCall();
    }

    public String getCallerId(int line, int format)
    {
        MediaStream c = engine.getCall(line);
        return c == null ? "" : c.callerId;
    }

    public String getIncomingDisplay(int line)
    {
        MediaStream c = engine.getCall(line);
        return c == null || !c.incoming ? "" : c.display;
    }

    public String getLastCallDetails()
    {
        return engine.getLastCallDetails();
    }

    public String getDiscReasonText(String line)
    {
        return engine.getDiscReason(SipEngine.strToInt(-1, line));
    }

    /** The media of the current call (1 audio), waiting up to timeout ms for it to connect. */
    public int getMedia(int timeout)
    {
        long end = System.currentTimeMillis() + timeout;
        do {
            MediaStream c = engine.getCall(-1);
            if (c != null && c.connected)
                return 1;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return 0;
            }
        } while (System.currentTimeMillis() < end);
        return 0;
    }

    // ---- status and notifications

    /** The oldest waiting notification, or "". */
    public String poll()
    {
        String next = notifications.poll();
        return next == null ? "" : next;
    }

    /** Whether a notification waits; with wait, for up to a second. */
    public boolean pollSync(boolean wait)
    {
        long end = System.currentTimeMillis() + (wait ? 1000 : 0);
        while (notifications.isEmpty() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        return !notifications.isEmpty();
    }

    private String registrationStatus()
    {
        int state = engine.getRegisteredState();
        return "STATUS,-1," + (state == 3 ? engine.getRegFailReason(false) : REGISTRATION_STATES[state]);
    }

    /** Sends the registration's and each line's status as notifications. */
    public void requestStatus()
    {
        notify(registrationStatus());
        for (MediaStream c : engine.calls())
            notify("STATUS," + c.line + "," + engine.getLineStatusText(c.line) + "," + c.callerId);
    }

    /** The status of a line, or with line -1 of the registration and the lines in use (strict: of every line). */
    public String getStatus(int line, int strict)
    {
        if (line >= 1)
            return "STATUS," + line + "," + engine.getLineStatusText(line);
        StringBuilder status = new StringBuilder(registrationStatus());
        for (int i = 1; i <= SipEngine.LINES; i++)
            if (strict > 0 || engine.getLineStatus(i) != 0)
                status.append("\r\n").append(getStatus(i, 0));
        return status.toString();
    }

    /** The registration, and how many lines are in use and connected. */
    public String getGlobalStatus()
    {
        return registrationStatus() + ",lines=" + engine.calls().size() + ",connected=" + packetListener.getConnectedCallCount();
    }

    public void checkConnection()
    {
        engine.checkConnection();
    }

    // ---- tests

    public String test()
    {
        return "OK: started " + (startedAt != 0) + ", registered " + engine.isRegistered() + ", lines in use " + engine.calls().size();
    }

    public String testEcho(String echo)
    {
        return echo;
    }

    public String testEx()
    {
        return test() + ", online " + engine.isOnline(false) + ", current line " + engine.getLine();
    }
    // ---- the commands of the media path, messages, presence, headers, HTTP and files, contacts,
    // logs, device facts, licence and video; the few that still answer false or nothing have
    // nothing in the engine to answer from

    public boolean hasLicenseLimit() { return true; }
    public boolean lcExpired() { return false; }
    /** A key goes to the licence server; true only when it takes it. */
    public boolean enterLicKey(String key) { engine.checkLicense(key); return engine.licenseStatus == 4; }
    public boolean canShowLicKeyUserInput() { return engine.licenseStatus != 4; }
    public boolean canShowLicKeyUserInputEx() { return canShowLicKeyUserInput(); }
    /** Sends DTMF keys on a line (-1 the current one) through its recorder: RFC 2833 events, or with dtmfmode 1 inband tones. */
    public boolean dtmf(int line, String dtmf)
    {
        MediaStream c = engine.getCall(line);
        AudioRecorderThread recorder = c == null ? null : c.recorder;
        if (recorder == null)
            return false;
        return engine.getIntSetting(0, "dtmfmode") == 1 ? recorder.appendText(dtmf) : recorder.appendEpText(c, dtmf);
    }

    /** Whether each side of a line speaks, as the VAD (vadmode setting) finds it: "local,remote", each true or false. */
    public String vad(int line)
    {
        MediaStream c = engine.getCall(line);
        if (c == null)
            return "";
        return (c.recordFilter != null && c.recordFilter.isSpeaking()) + "," + (c.output != null && c.output.vad.isSpeaking());
    }

    /** Records every call (1) to a WAV in the recordings folder, or stops (0). */
    public boolean record(int record)
    {
        engine.recordAll = record;
        if (record < 1)
            for (MediaStream c : engine.calls())
                c.stopRecording();
        return true;
    }

    /** Starts (startstop above 0) or stops (0) recording a line, to filename or to one in the recordings folder. */
    public boolean voiceRecord(int startstop, int now, String filename, int line)
    {
        MediaStream c = engine.getCall(line);
        if (c == null)
            return false;
        if (startstop == 0) {
            c.stopRecording();
            return true;
        }
        if (!filename.isEmpty())
            c.recordFile = engine.formatPath(filename);
        c.recordCall = 1;
        return true;
    }

    /** Uploads the recordings to uploadUrl, each on its own HttpFileUploader. */
    public boolean recFilesUpload()
    {
        return recFilesUploadEx("", "");
    }

    /** Uploads the recordings named in filelist (comma separated; all when empty) to ftp, or to uploadUrl. */
    public boolean recFilesUploadEx(String filelist, String ftp)
    {
        File[] files = engine.recordingsDir().listFiles();
        boolean any = false;
        for (File f : files == null ? new File[0] : files) {
            if (!filelist.isEmpty() && !("," + filelist + ",").contains("," + f.getName() + ","))
                continue;
            HttpFileUploader upload = new HttpFileUploader(f.getPath(), f.getName(), engine, 3, "", engine.getParameter("username", "", true), "", "");
            upload.urlOverride = ftp;
            upload.start();
            any = true;
        }
        return any && !(ftp.isEmpty() ? engine.uploadUrl : ftp).isEmpty();
    }

    /** Removes the recordings and forgets their pending uploads. */
    public boolean recFilesClear()
    {
        engine.pendingUploads = "";
        return recFilesDel();
    }

    /** Deletes the recordings. */
    public boolean recFilesDel()
    {
        File[] files = engine.recordingsDir().listFiles();
        for (File f : files == null ? new File[0] : files)
            f.delete();
        return files != null;
    }

    /** The audio devices in use, reported as the event AUDIODEVICE,recording,playback. */
    public boolean audioDevice()
    {
        engine.sendEvent(260, "AUDIODEVICE," + getAudioDevice(0) + "," + getAudioDevice(1), false);
        return true;
    }

    /** The recording device (dev 0) or the playback one (otherwise): speaker or earpiece. */
    public String getAudioDevice(int dev)
    {
        if (dev == 0)
            return engine.recordingDevice.isEmpty() ? "default" : engine.recordingDevice;
        return engine.audio().isSpeakerphoneOn() ? "speaker" : "earpiece";
    }

    /** Chooses the recording device (dev 0), which the recorder opens next, or the playback one: a name with speaker in it turns the speaker on. */
    public boolean setAudioDevice(int dev, int immediate, String devicename)
    {
        if (dev == 0) {
            engine.recordingDevice = devicename;
            engine.reopenRecorder = immediate > 0;
        } else
            setSpeakerMode(devicename.toLowerCase(java.util.Locale.US).contains("speaker"));
        return true;
    }

    /** Volume 0..100, 50 the normal: the microphone's gain (dev 0, on a line or for new calls), playback (1) or ringing (2). */
    public boolean setVolume(int dev, int volume, int line)
    {
        if (dev == 0) {
            MediaStream c = engine.getCall(line);
            if (c != null)
                c.micVolume = volume / 50f;
            else
                engine.micVolume = volume / 50f;
            return true;
        }
        int stream = dev == 2 ? android.media.AudioManager.STREAM_RING : android.media.AudioManager.STREAM_VOICE_CALL;
        engine.audio().setStreamVolume(stream, Math.round(volume / 100f * engine.audio().getStreamMaxVolume(stream)), 0);
        return true;
    }

    public int getVolume(int dev, int line)
    {
        if (dev == 0) {
            MediaStream c = engine.getCall(line);
            return Math.round((c != null ? c.micVolume : engine.micVolume) * 50);
        }
        int stream = dev == 2 ? android.media.AudioManager.STREAM_RING : android.media.AudioManager.STREAM_VOICE_CALL;
        return Math.round(100f * engine.audio().getStreamVolume(stream) / Math.max(1, engine.audio().getStreamMaxVolume(stream)));
    }

    /** The call the stack's test task starts: to the callto setting, on a free line. */
    public boolean startCall()
    {
        return engine.call(-1, engine.getParameter("callto", "", true));
    }

    public void hangupAll()
    {
        for (int line = 1; line <= SipEngine.LINES; line++)
            engine.hangup(line, "hangup all");
    }

    /** The desktop API server (commands over TCP); this stack takes its commands as Intents (BroadcastAPI), so it listens nowhere. */
    public final ApiServer apiServer = new ApiServer();

    public class ApiServer
    {
        public void start(int security)
        {
            engine.log(3, "EVENT,no tcp api server in this stack (" + security + ")", false);
        }

        public void startClient()
        {
            start(0);
        }

        public void startTcpUdp()
        {
            start(0);
        }

        public void handleClient(AsyncTaskThread task, int line, java.net.Socket socket)
        {
            try {
                socket.close();
            } catch (java.io.IOException ignored) {
            }
        }
    }

    /** An audio error the recorder reports (214: it cannot open the microphone) reaches the app as an event. */
    public void notifyError(int code)
    {
        engine.sendEvent(code, "ERROR,audio " + code, false);
    }

    /** Before the recorder tries again: the audio goes back to its call mode. */
    public void reset(int what)
    {
        engine.setAudioMode(engine.audio(), android.media.AudioManager.MODE_IN_COMMUNICATION, what);
    }

    public boolean httpKeepAlive() { return engine.httpKeepAlive(); }
    public boolean natKeepAlive(String server) { return engine.natKeepAlive(server); }
    public boolean setDidChange(String did1, String did2, String fromcode) { return false; }
    public void isNewBrowserConnection() { }
    public boolean checkVoicemail(int line) { return engine.subscribe(engine.mainAccount().username, "message-summary", 3600); }
    public boolean transferDialog() { return false; }
    /** Opens the video call screen (VideoCallActivity) on the web phone page for a destination. */
    public boolean videoCall(String peer)
    {
        engine.getContext().startActivity(new android.content.Intent(engine.getContext(), VideoCallActivity.class)
                .putExtra("destination", peer).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
        return true;
    }

    /** Closes the video call screen; false when none is open. */
    public boolean closeVideo()
    {
        VideoCallFragment video = VideoCallFragment.instance;
        if (video == null || video.getActivity() == null)
            return false;
        video.getActivity().finish();
        return true;
    }

    /** The screen share runs in the web phone page too. */
    public boolean screenShare(String peer) { return videoCall(peer); }
    public boolean screenShareAccept(String peer) { return videoCall(peer); }
    public boolean screenShareReject(String peer) { return closeVideo(); }
    public boolean videoAccept() { MediaStream c = engine.getCall(-1); return c != null && videoCall(c.callerId); }
    public boolean videoPreview(int line, int type) { return false; }
    public boolean addVideo(int line) { MediaStream c = engine.getCall(line); return c != null && videoCall(c.callerId); }
    public boolean stopVideo(int line, int direction) { return closeVideo(); }
    public boolean isIncomingVideo() { MediaStream c = engine.getCall(-1); return c != null && c.incoming && c.invite != null && c.invite.body.contains("m=video"); }
    public String getIncomingVideoEndpoint() { return ""; }
    public String getVideoEndpoint() { VideoCallFragment video = VideoCallFragment.instance; return video == null ? "" : video.webphoneUrl; }
    public String getVideoDeviceList() { return ""; }
    public String getVideoDevice() { return ""; }
    public boolean setVideoDevice() { return false; }
    public boolean chat(String peer) { return false; }
    public boolean info(int line, String msg) { return engine.sendRequest(line, "INFO", "", "text/plain", msg); }
    public boolean sendUssd(int line, String method, String ussd) { return engine.sendRequest(line, method.isEmpty() ? "INFO" : method.toUpperCase(java.util.Locale.US), "", "application/vnd.3gpp.ussd", ussd); }
    public boolean sendChat(int line, String peer, String group, String message, int msgid) { return engine.sendRequest(line, "MESSAGE", peer, "text/plain", message); }
    public boolean sendSms(int line, String peer, String group, String message, int msgid) { return sendChat(line, peer, group, message, msgid); }
    public boolean sendChatIsComposing(int line, String peer)
    {
        return engine.sendRequest(line, "MESSAGE", peer, "application/im-iscomposing+xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
                + "<isComposing xmlns=\"urn:ietf:params:xml:ns:im-iscomposing\"><state>active</state></isComposing>");
    }
    public boolean sendSipMessage(int line, String msg, String body, String account, String target) { return engine.sendRaw(msg, body, target); }
    public String getVersion() { return engine.versionText; }
    public void getExeVersion() { }
    public int getBuildNumber() { return 0; }
    public boolean numExists() { return false; }
    public boolean setSsid(String ssid) { engine.setParameter("ssid", ssid); return true; }
    public boolean setPresenceStatus(String status) { return engine.setPresenceStatus(status); }
    public boolean checkPresence(String userlist) { return engine.subscribe(userlist, "presence", 3600); }
    public boolean checkBlf(String userlist) { return engine.subscribe(userlist, "dialog", 3600); }
    public boolean disableBlf(String userlist) { return engine.subscribe(userlist, "dialog", 0); }
    public boolean unsubscribe() { return engine.unsubscribe(); }
    public boolean setContactName(String name, String param) { String line = engine.contactLine(name); return !line.isEmpty() && engine.putContact(name, param + line.substring(name.length())); }
    public boolean setContactSip(String name, String param) { return engine.setContactField(name, 1, param); }
    public boolean setContactPhone(String name, String param) { return engine.setContactField(name, 2, param); }
    public boolean setContactSpeedDial(String name, String param) { return engine.setContactField(name, 3, param); }
    public String getContactName(String name) { return engine.contactField(name, 0); }
    public String getContactSip(String name) { return engine.contactField(name, 1); }
    public String getContactPhone(String name) { return engine.contactField(name, 2); }
    public String getContactSpeedDial(String name) { return engine.contactField(name, 3); }
    public String getContactPresenceStr(String name) { String status = engine.contactPresence.getOrDefault(name, ""); return status.substring(status.indexOf(',') + 1); }
    public String getContactPresence(String name) { return engine.contactPresence.getOrDefault(name, "").split(",")[0]; }
    public boolean setContacts(String contacts) { engine.contacts = contacts.trim().isEmpty() ? "" : contacts.trim().replace("\r\n", "\n") + "\n"; return true; }
    public String getContacts() { return engine.contacts; }
    public boolean delContact(String name) { return engine.putContact(name, null); }
    public boolean addContact(String params) { return engine.contactLine(params.split(",")[0]).isEmpty() && engine.putContact(params.split(",")[0], params); }
    public boolean setContact(String name, String params) { return engine.putContact(name, params); }
    public String getContact(String name) { return engine.contactLine(name); }
    /** Asks the service's API (apiurl) which of the users exist: SERVERCONTACTS comes with its answer. */
    public boolean pushContactlist(String userlist) { engine.contactsQuery = userlist; new AsyncTaskThread(engine, 5, userlist); return true; }
    public boolean capabilityRequest(String server, String username) { return engine.sendRequest(-1, "OPTIONS", username + (server.isEmpty() ? "" : "@" + server), "", ""); }
    public boolean setUui(int line, int fortarget, String value) { return engine.setSipHeader("User-to-User: " + value); }
    public boolean setSipHeader(int line, String hdr) { return engine.setSipHeader(hdr); }
    public boolean setSdpField(int line, int type, String field) { engine.sdpFields += field.trim().isEmpty() ? "" : field.trim() + "\r\n"; return !field.trim().isEmpty(); }
    public String getSipHeader(int line, String hdr) { return new SipEngine.Message(engine.lastReceived(line)).header(hdr); }
    public String getSdpField(int line, String field) { return engine.getSdpField(line, field); }
    public String getSipMessage(int line, int dir, int type) { return dir == 1 ? engine.lastSent : engine.lastReceived(line); }
    public String getLastRecSipMessage(String line) { return engine.lastReceived(SipEngine.strToInt(-1, line)); }
    public boolean rtpHeaderExtension(int line, int profile, String extension) { return setSdpField(line, 0, "a=extmap:" + profile + " " + extension); }
    public boolean isEncrypted() { return false; }
    public String httpGet(String url) { return engine.httpRequest(url, ""); }
    public String httpPost(String url, String data) { return engine.httpRequest(url, data); }
    public String httpReq(String url, String data) { return engine.httpRequest(url, data); }
    /** The request as a task: its answer comes as ANSWER,RESULT:... (the custom one keeps it as the task's result). */
    public boolean httpReqAsync(String url, String data) { new AsyncTaskThread(4, engine, url, data); return true; }
    public boolean httpReqAsyncCustom(String url, String data) { new AsyncTaskThread(55, engine, url, data); return true; }
    public boolean ed137Ptt(int line, int ptt, int pttid, Object extra) { return false; }
    /** The hardware address of the network interface the stack's address is on; "" when it has none (loopback). */
    public String getMac()
    {
        try {
            java.net.NetworkInterface network = java.net.NetworkInterface.getByInetAddress(java.net.InetAddress.getByName(engine.localIp));
            byte[] mac = network == null ? null : network.getHardwareAddress();
            StringBuilder text = new StringBuilder();
            for (int i = 0; mac != null && i < mac.length; i++)
                text.append(i == 0 ? "" : ":").append(String.format("%02x", mac[i]));
            return text.toString();
        } catch (Exception e) {
            return "";
        }
    }
    public boolean needRatingRequest() { return false; }
    public void setChange(int code) { }
    public String getMySipUri(boolean all)
    {
        StringBuilder uris = new StringBuilder();
        for (MediaStream account : engine.accounts)
            if (all || uris.length() == 0)
                uris.append(uris.length() == 0 ? "" : ",").append("sip:").append(account.username).append('@').append(account.domain);
        return uris.toString();
    }
    public boolean showLog() { return false; }
    public boolean saveFileRemote(String filename, String content) { return engine.remoteFile(filename, content) != null; }
    /** Fetched as a task: the file comes as ANSWER,RESULT:... */
    public boolean loadFileRemote(String filename) { new AsyncTaskThread(4, engine, engine.uploadUrl.replace("FILENAME", filename), ""); return true; }
    public String loadFileRemoteSync(String filename) { String content = engine.remoteFile(filename, null); return content == null ? "" : content; }
    public boolean saveFile(String filename, String content) { return engine.writeTextFile(filename, content, false); }
    public String loadFile(String filename) { return engine.readTextFile(filename, true); }
    public String getLogPath() { return new File(engine.workDir, "sipstack.log").getPath(); }
    public boolean setBlacklist(String list) { engine.blacklist = list; return true; }
    public boolean addToBlacklist(String entry) { engine.blacklist += (engine.blacklist.isEmpty() ? "" : ",") + entry; return true; }
    public boolean setWhitelist(String list) { engine.whitelist = list; return true; }
    public boolean addToWhitelist(String entry) { engine.whitelist += (engine.whitelist.isEmpty() ? "" : ",") + entry; return true; }
    public boolean shouldReset() { return false; }
    public boolean shouldResetBeforeCall() { return false; }
    public void jsSendTest(int count) { }
}

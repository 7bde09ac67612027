package com.lanmelio.mizudroid.sipstack;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * A SIP user agent over UDP: registers its accounts with digest authentication and keeps them
 * registered, places and answers calls on up to four lines, holds (re-INVITE), transfers (REFER),
 * forwards (302), joins lines in a conference, hangs up, and carries G.711 mu-law audio over RTP
 * from AudioRecord, and to AudioTrack through AudioOutput. Events go to the notifier as "STATUS,line,state[,detail]"
 * lines. SipProfile is its API; BroadcastAPI reaches it through instance.
 */
public class SipEngine
{
    /** A parsed SIP message. */
    public static class Message
    {
        public final String text, firstLine, body;
        public final Map<String, List<String>> headers = new LinkedHashMap<>();
        public SocketAddress source;

        private static final Map<String, String> COMPACT = new java.util.HashMap<>();
        static {
            String[] pairs = {"v", "via", "f", "from", "t", "to", "i", "call-id", "m", "contact", "l", "content-length", "c", "content-type"};
            for (int i = 0; i < pairs.length; i += 2)
                COMPACT.put(pairs[i], pairs[i + 1]);
        }

        public Message(String text)
        {
            this.text = text;
            int end = text.indexOf("\r\n\r\n");
            String head = end < 0 ? text : text.substring(0, end);
            body = end < 0 ? "" : text.substring(end + 4);
            String[] lines = head.split("\r\n");
            firstLine = lines[0];
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon <= 0)
                    continue;
                String name = lines[i].substring(0, colon).trim().toLowerCase(Locale.US);
                headers.computeIfAbsent(COMPACT.getOrDefault(name, name), k -> new ArrayList<>()).add(lines[i].substring(colon + 1).trim());
            }
        }

        public String header(String name)
        {
            List<String> values = headers.get(name.toLowerCase(Locale.US));
            return values == null ? "" : values.get(0);
        }

        public boolean isResponse()
        {
            return firstLine.startsWith("SIP/2.0");
        }

        public int status()
        {
            return Integer.parseInt(firstLine.split(" ")[1]);
        }

        public String method()
        {
            return isResponse() ? header("cseq").split(" ")[1] : firstLine.split(" ")[0];
        }

        /** A parameter of a header value, such as tag or branch; "" when absent. */
        public static String param(String value, String name)
        {
            for (String part : value.split(";"))
                if (part.trim().startsWith(name + "="))
                    return part.trim().substring(name.length() + 1).replace("\"", "");
            return "";
        }

        /** The address inside &lt;...&gt;, or the value up to its parameters. */
        public static String uri(String value)
        {
            int lt = value.indexOf('<');
            return lt >= 0 ? value.substring(lt + 1, value.indexOf('>', lt)) : value.split(";")[0].trim();
        }

        /** The user part of a SIP address. */
        public static String user(String value)
        {
            String uri = uri(value);
            int at = uri.indexOf('@');
            return at < 0 ? "" : uri.substring(uri.indexOf(':') + 1, at);
        }
    }

    /** The lines a call can take. */
    public static final int LINES = 4;
    private static final String[] LINE_STATES = {"Idle", "Ringing", "Calling", "Speaking", "Hold"};

    /** The running engine, which BroadcastAPI commands reach. */
    public static SipEngine instance;
    /** Commands sent as Intents answer with an APIRESULT event while this is above 0. */
    public static int apiResults = 1;
    /** Stop and Exit only unregister when set. */
    public static boolean stopByUnregister = false;
    public static Locale locale = Locale.US;

    /** The platform's API level, which picks the audio focus strategy (AudioControl). */
    public static int sdkVersion = Build.VERSION.SDK_INT;
    /** The AudioAttributes usage of the call audio; -1 until AudioFocusHandler sets it. */
    public static int audioUsage = -1;
    public int audioMode = 0;
    /** Messages up to this level reach the Android log: 1 errors, 3 warnings, 5 events. */
    public int logLevel = 3;

    public SipProfile profile;
    public PacketListener callListener, packetListener;
    // the accounts (AccountManager), and the settings of the main one
    public AccountManager accountManager;
    /** The main account's registration. */
    public volatile MediaStream sipClient;
    public String extraRegisterAccounts = "", realm = "", lastAccountEvent = "";
    public static String proxyAddress = "";
    /** 0 UDP, 1 TCP, 2 TLS, 3 the HTTP tunnel, 4 and 5 the framed TLS streams (the second through the HTTP proxy). */
    public int transportType;
    public long registerInterval = 300;
    /** 0 not started, 2 started. */
    public volatile int startState;
    public int registerMode = 1, registerState, secondaryAccountState, loginState, connectState;
    public boolean registerEnabled = true, registerPending, globalAccountSet, reloadOnAccountChange, accountChanged, accountChangeNotify, pendingRelogin;
    public long lastSyncTime, loginTime, accountChangeTime, firstAccountChangeTime;
    /** Above 0 the main account may switch to a better one; ACCOUNT events go out unless accountEventMode is 0. */
    public static int autoSwitchLevel, accountEventMode = 1;
    public static boolean allowAnonymous;
    public int popupRequested;
    public volatile boolean apiActive;
    /** The text of the last INVITE sent, and of the last one received. */
    public volatile String lastInvite = "", lastRecInvite = "";
    /** The last SIP messages in and out; the headers (SetSIPHeader) of each INVITE, the lines (SetSDPField) of each offer. */
    public volatile String lastReceived = "", lastSent = "", sipHeaders = "", sdpFields = "";
    public String workDir, altWorkDir, whitelist = "", blacklist = "", presenceStatus = "";
    public volatile long lastReceiveTime;

    // the log writer and the network check
    public static int logQueueBoost = 0;
    public static volatile boolean loggerStopped;
    public volatile boolean stopping, terminated, wakeupRequested;
    public boolean randomizeDelays, connectionCheckEnabled = true;
    public volatile long lastRefreshTime;
    public int natTestState, fileLogLevel;
    public volatile boolean fileFlushed = true;
    public volatile long lastFileFlush;
    public Writer fileLogWriter;
    private LogThread logThread;

    // the echo canceller (AEC): its settings, and what its instances report
    public static boolean androidMediaench;
    public final Object aecInitLock = new Object();
    public volatile boolean aecFailed;
    public int aecFrameLength = 1920, aecPrebufferFactor = 3, aecInstanceCounter, aecPauseMode, aecType, aecPlayback = 1;
    public volatile int aecErrorCount;
    public volatile long aecInitTime, aecPausedUntil, lastRecordingTime;
    public String aecStatus = "";
    private int performanceIndex;

    // the G.729 codec (g9main): 0 the Java engine, 1 the native library, -1 none found, below -1 not read yet
    public static int g729Type = -2, g729Count;
    public int g729Status, g729Fails;

    // the recordings and their upload (HttpFileUploader, RecFiles_*): uploadUrl takes FILENAME, CALLID, USER, CALLER, CALLED, DATETIME
    public static volatile boolean appExiting;
    public static int uploadCounter;
    public String uploadUrl = "", secondaryUploadUrl = "", tlsVersion = "", pendingUploads = "", lastFilePath = "";
    public int eventLogLevel = 5, httpUploadMode, keepFilesMode, uploadRetryMode;
    public volatile long lastUploadTime;
    /** When what the engine keeps across restarts (the pending uploads) last changed. */
    public static class PersistentState { public volatile long lastChangeTime; }
    public final PersistentState persistentState = new PersistentState();

    // what the stack's tasks (AsyncTaskThread) read and write: lookups, startup, licence, video
    public static int buildLevel = 4, demoLevel, portKnockA, portKnockB, portKnockMode;
    public static volatile boolean serverAddressChanged;
    public SipLogic sipLogic;
    public SipProfile callManager;
    public PortKnocker portKnocker;
    public Mediaench mediaEncoder;
    public volatile AsyncTaskThread fileWriterTask;
    public final Object ffmpegCheckLock = new Object();
    public Socket asyncSocket;
    public Process trackedProcess, directPreviewProcess, streamPreviewProcess;
    public BufferedReader directPreviewOut, directPreviewErr, streamPreviewOut, streamPreviewErr;
    public int aLookupCount, aLookupDone, srvLookupCount, srvLookupDone, localAddressLookups, dnsResolverMode, connectionLevel, restartReason;
    /** 0 no licence check made; 1 none (unlicensed), 2 a key was refused; see the startup task's messages. */
    public int licenseStatus, licenseMessageEnabled, noAutoStart, platformMode, autoWindowPosition, wasVideoCall = -1;
    public int directPreviewState, streamPreviewState, ffmpegStopTimeout = 3000, ffplayStopTimeout = 3000;
    public int videoMode, videoWidth, videoHeight, videoGop = 30, videoWindowBorder = 1;
    public int previewWindowLeft = -1, previewWindowTop = -1, previewWindowWidth, previewWindowHeight, remoteWindowLeft = -1, remoteWindowTop = -1, remoteWindowWidth, remoteWindowHeight;
    public long serverChangeCount, lastServerChangeTime, lastRestartTime;
    public volatile boolean registering, wasRegistered, startupTasksDone, autoRestart = true, ringDisabled, contactCheckEnabled;
    public String aLookupHost = "", aLookupResult = "", srvLookupHost = "", srvLookupResult = "", asyncSocketAddress = "", bindAddress = "", serviceDomain = "";
    public String dnsLookupThreads = "", pendingFileWrites = "", pendingServerLookups = "", resolvedServers = "", localAddressFromGoogle = "";
    public String contactsQuery = "", contactsToCheck = "", existingContacts = "", missingContacts = "", versionText = "1.0", platformText = "android";
    public String directPreviewCommand = "", directPreviewTitle = "", directPreviewWindowTitle = "", streamPreviewCommand = "", streamPreviewTitle = "", streamPreviewWindowTitle = "";
    public String remoteVideoCommand = "", remoteVideoTitle = "", remoteVideoWindowTitle = "", videoDeviceName = "", videoInputFile = "", h264Level = "", h264Profile = "", h264PixelFormat = "";

    // the recorder and sender (AudioRecorderThread), its queues (AudioQueue) and their settings; each
    // setting is a field that SetParameter sets by its name
    public volatile AudioRecorderThread activeRecorder, secondaryRecorder;
    public final Object aecLock = new Object(), playLock = new Object(), playbackLock = new Object();
    public final AudioDevice audioDevice = new AudioDevice();
    public static int sdkInt = Build.VERSION.SDK_INT, speexComplexity = 3;
    public int voiceStreamMode = 2, recorderMode = 3, recorderChannelMode = 1, recorderPolicy, recorderCloseMode, recorderCount, recorderStatus, recorderFailCode;
    public int audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION, audioState, audioThreadMode, audioProfile, routeMode, bufferFrames = 1, instanceId = 1;
    public int forcedPayload = -1, preferredCodec, packetSizeMode, packetBytes, packetPayload, packetMillis, fixedPacketBytes, alawMode;
    public int gsmEnabled = 1, g729Enabled = 1, ilbcEnabled = 1, ilbcPayload = 97;
    public int speexNbEnabled = 1, speexWbEnabled = 1, speexUwbEnabled = 1, speexNbPayload = 104, speexWbPayload = 105, speexUwbPayload = 106;
    public int opusNbEnabled = 1, opusWbEnabled = 1, opusSwbEnabled = 1, opusFbEnabled = 1, opusNbPayload = 110, opusWbPayload = 111, opusFbPayload = 112, opusSwbPayload = 113;
    public int dtmfPayloadType = 101, dtmfPause = 500, dtmfPauseTime = 500, dtmfLogLevel;
    public int aecMode, agcMode, echoSuppress, noiseSuppress, silenceSuppress, aecForce, aecOption, echoOption, noiseOption, extraOption, extraKeep, extraMode, extraValue, aecOffLevel, doAecCalculated;
    public int echoCancel, noiseSuppression, autoGain, effectsMode, fastAecLevel, fastAecDivider = 1, tempMuteLevel, externalAudio;
    public int processingMode, processingLevel, processingDelay, processingFlags, processEmptyFrames, mediaLevel = 2, reopenLevel = 2;
    /** Above 2 while a call is connected. */
    public volatile int callState;
    public int vadMode, vadLevel, vadDetect, silenceMode, callPhase, earlyMediaMode, sendEarlyMedia = 3, emptyPacketMode, rtpDebugMode, rtpLogLevel, traceLevel, debugLevel;
    public int fixRtpSkew, skewResendLimit, fallbackMode, monitorFormat, recordAll, recordMode, recordType, recordOption, recordQueueMode, recQueueMode, recordChannelSetting;
    public int lastRecCount, lastRecFrameBytes, lastRecPayload, highCpuUsageLevel, highRecorderCpuUsage, highRecorderCpuUsageLevel, lastAudioError, virtualRecorderValue;
    public int playHeadsetMode, recHeadsetMode, volumeMode, volumeModeSetting, maxQueueSize = 30, rtpExtraHeaderCount, rtpExtraHeaderProfile;
    public int globalPlayState, globalPlayPos, globalPlayLength, globalPlayCapacity, globalPlayFormat, realtimePlayback;
    public int playbackState, playbackPosition, playbackLength, playbackStartLength, playbackEndpointId;
    public int[] queueProcessTimes;
    public byte[] globalPlayBuffer, playbackData, rtpExtraHeader;
    public String playbackFile = "", recordDevice = "", recordingDevice = "", audioRecorderDevice = "", recorderErrorText = "", recorderIntervalInfo = "";
    public float micVolume = 1, volumeIn = 1;
    public long aecDelayUntil, frameTimeout, keepAliveInterval, rtpKeepAliveInterval, lastActivityTime, loadCheckTime, recordStopTime, stopRequestTime, recordedFrames;
    public boolean useAudioDeviceRecord = true, vadWideband = true, alwaysSendRtp, sendOnHold, asyncAudioClose, recordDisabled, headsetForced, assumePlayAudio, assumeRecordAudio;
    public volatile boolean shuttingDown, globalShutdown, audioStopping, exiting, isStopping, isTerminating, terminating, reopenRecorder, migrationMode;
    public volatile boolean speaking, speakingChanged, headsetChecked, recordPaused, recorderFailed, recorderOpened, recorderRetried, opusEncoding, opusInUse, audioProcessing = true, aecOffForProcess;
    /** Where the benchmark leaves its sum, so that its loop is not optimised away. */
    private double benchmarkSum;
    private NetworkCheckThread networkCheck;

    // the transports (TlsTransport, TcpServer, TcpServerClient): their settings and what they report
    public static String certHost = "";
    public static int keyOffset, streamCipher;
    public static long priorityThreadId;
    public static volatile boolean networkNotPermitted;
    public int allowMultiple, blockIncoming, blockNetwork, certLocationBase, connectTimeout, contentLengthMode, networkQuality, proxyConnectLevel, proxyPort;
    public int reconnectMode, reconnectRegisterCount, registeredAccounts, pendingAccounts, sendFailState, sipPort, tcpNoDelay, tlsValidationLevel, trafficClass, tunnelPort;
    public int markerByte = '|', markerSecond = 'W', markerThird = 'P', markerFourth = 'S', markerFifth = 'E';
    public volatile int networkUnreachable, packetReceived, pendingConnects;
    public byte streamKey = 0x5A;
    public boolean alternateConnect, forceProxy, quickReconnect, quietSocketErrors, randomTrafficClass, reregisterOnReconnect = true, sharedConnection, networkStopped;
    public long engineThreadId, firstActivityTime, lastKeepAliveTime, lastRegisterTime, lastSendTime, lastSocketErrorTime;
    public String bindInterface = "", certStorePath = "", certStoreAltPath = "", keystoreTypeSetting = "", savedTlsVersion = "";
    public String clientCertPath = "", clientCertPassword = "", clientCertType = "", tlsCertPath = "", tlsCertFile = "", tlsCertPassword = "", tlsKeystoreType = "";
    public String proxyAuthHeader = "", proxyHost = "", proxyUsername = "", proxyPassword = "";
    public java.net.Proxy systemProxy;
    public javax.net.ssl.SSLContext trustedSslContext;

    private final Context context;
    private final Consumer<String> notifier;
    private final Random random = new Random();
    private final Map<String, BlockingQueue<Message>> transactions = new ConcurrentHashMap<>();
    private final Map<String, String> parameters = new ConcurrentHashMap<>();
    private final Map<Integer, MediaStream> lines = new ConcurrentHashMap<>();
    /** The call legs, as AudioRecorderThread reads them: the lines' calls. */
    public final StreamRegistry streamRegistry = new StreamRegistry(lines.values()), calls = streamRegistry;
    private final Map<Integer, String> lastReasons = new ConcurrentHashMap<>();
    final List<MediaStream> accounts = new CopyOnWriteArrayList<>();
    private volatile MediaStream lastCall;
    private DatagramSocket socket;
    private static final String[] TRANSPORTS = {"udp", "tcp", "tls"};
    private TcpServer tcpServer;
    private TlsTransport tlsTransport;
    String localIp;
    private volatile boolean running;
    private volatile int currentLine = 1;

    public SipEngine(Context context, Consumer<String> notifier)
    {
        this.context = context;
        this.notifier = notifier;
        workDir = context.getFilesDir().getAbsolutePath();
        altWorkDir = context.getCacheDir().getAbsolutePath();
        accountManager = new AccountManager(this);
    }

    public static SipEngine getInstance()
    {
        return instance;
    }

    public static int getSdkVersion()
    {
        return sdkVersion;
    }

    /** Queues a message for the log writer (LogThread), or writes it when that is not running. */
    public void log(int level, String message, boolean always)
    {
        if (level > logLevel && !always)
            return;
        LogThread writer = logThread;
        if (writer == null || writer.finished) {
            writeLog(level, message, always);
            return;
        }
        LogEntry entry = new LogEntry();
        entry.level = level;
        entry.message = message;
        entry.flag = always;
        writer.enqueue(entry);
    }

    /** Writes to the Android log, and to the log file when fileloglevel is set (98222 only flushes it). */
    public void writeLog(int level, String message, boolean always)
    {
        Writer file = fileLogWriter;
        try {
            if (level == 98222) {
                if (file != null)
                    file.flush();
                return;
            }
            writeLogStatic(level, message);
            if (file != null && (fileLogLevel > 1 || fileLogLevel > 0 && logLevel > 2)) {
                file.write(System.currentTimeMillis() + " " + level + " " + message + "\n");
                fileFlushed = false;
            }
        } catch (Exception e) {
            logDirect("ERROR,log file: " + e);
        }
    }

    public void log(int level, String message)
    {
        log(level, message, false);
    }

    public void logMessage(int level, String message, boolean always)
    {
        log(level, message, always);
    }

    public void putLog(int level, String message)
    {
        log(level, message, false);
    }

    public void handleException(int level, String message, Throwable e)
    {
        logException(level, message, e);
    }

    public static void fatalLog(String message)
    {
        logFatal(message);
    }

    public void threadStarted(String name)
    {
        markThreadStart(name);
    }

    public void threadCheckpoint(String name)
    {
        log(9, "EVENT,thread checkpoint: " + name, false);
    }

    public void onAecStarted()
    {
        log(5, "EVENT,aec started: " + aecStatus, false);
    }

    public static long getTickCount()
    {
        return SystemClock.elapsedRealtime();
    }

    public static String intStr(int value)
    {
        return Integer.toString(value);
    }

    public static String longStr(long value)
    {
        return Long.toString(value);
    }

    /**
     * How fast this device runs the stack's signal processing, measured once (again when not
     * cached): 1000 is the speed AEC's Java canceller needs to keep up with 8 kHz audio.
     */
    public int getPerformanceIndex(boolean cached)
    {
        if (performanceIndex == 0 || !cached) {
            double[] weights = new double[1920], history = new double[1920];
            Arrays.fill(history, 0.5);
            double sum = 0;
            long start = System.nanoTime();
            // 200 ms of 8 kHz audio through a 1920-tap filter and its update
            for (int sample = 0; sample < 1600; sample++)
                for (int t = 0; t < 1920; t++) {
                    sum += weights[t] * history[t];
                    weights[t] += history[t] * 1e-9;
                }
            performanceIndex = (int) Math.min(1000000, 200_000_000_000L / Math.max(1, System.nanoTime() - start));
            benchmarkSum = sum;
        }
        return performanceIndex;
    }

    public static void logDirect(String message)
    {
        writeLogStatic(1, message);
    }

    public static void logFatal(String message)
    {
        writeLogStatic(1, message);
    }

    public void logError(int level, String message, Throwable e)
    {
        logException(level, message, e);
    }

    /** Names the current thread after its job. */
    public static void registerThread(String name)
    {
        Thread.currentThread().setName("SipEngine-" + name);
    }

    public void markThreadStart(String name)
    {
        log(5, "EVENT,thread started: " + name, false);
    }

    /** Sleeps; false when interrupted. */
    public static boolean sleepMs(long millis)
    {
        try {
            Thread.sleep(millis);
            return true;
        } catch (InterruptedException interrupted) {
            return false;
        }
    }

    public int randomBetween(int low, int high)
    {
        return low + random.nextInt(high - low + 1);
    }

    /** A notification that NotificationsMainThreadHandler brings to the main thread. */
    public void handleNotification(String notification)
    {
        if (profile != null)
            profile.deliver(notification);
    }

    public static void writeLogStatic(int level, String message)
    {
        Log.println(level <= 1 ? Log.ERROR : level <= 3 ? Log.WARN : Log.INFO, "SipEngine", message);
    }

    public void logException(int level, String message, Throwable e)
    {
        log(level, "ERROR," + message + ": " + e, false);
    }

    public void logThrowable(int level, String message, Throwable e)
    {
        logException(level, message, e);
    }

    public void reportException(int level, String message, Throwable e)
    {
        logException(level, message, e);
    }

    public void logMessage(int level, String message)
    {
        log(level, message, false);
    }

    /** The text before the first separator (all of it without one). */
    public String firstToken(int mode, String text, boolean trim, String separator)
    {
        int at = text.indexOf(separator);
        return at < 0 ? text : text.substring(0, at);
    }

    /** The text after the first separator ("" without one). */
    public String removeFirstToken(int mode, String text, boolean trim, String separator)
    {
        int at = text.indexOf(separator);
        return at < 0 ? "" : text.substring(at + separator.length());
    }

    /** A server given as host or host:port, with or without sip:. */
    public static boolean isValidServer(String server)
    {
        return server != null && server.matches("(?i)(sips?:)?[\\w.-]+(:\\d+)?");
    }

    /** The host of a SIP address or server, lower case, without scheme, user, port or parameters. */
    public String normalizeHost(int mode, String host)
    {
        host = host.replaceFirst("(?i)^.*?sips?:", "").replaceAll("[<>\\s]", "");
        host = host.substring(host.indexOf('@') + 1).split("[:;]")[0];
        return host.toLowerCase(Locale.US);
    }

    /** The domain of a SIP address, or def when it names none. */
    public String extractDomain(String uri, String def)
    {
        return uri.contains("@") ? normalizeHost(0, uri) : def;
    }

    /** The last two labels of a host name; an IP address stays whole. */
    public String getBaseDomain(String host)
    {
        if (host.matches("[\\d.]+"))
            return host;
        String[] labels = host.split("\\.");
        return labels.length < 2 ? host : labels[labels.length - 2] + "." + labels[labels.length - 1];
    }

    public static void logError(String message, Throwable e)
    {
        Log.e("SipEngine", message, e);
    }

    /** An event for the app: it reaches SipStack's listener, or waits for Poll. */
    public void sendEvent(int code, String text, boolean always)
    {
        log(5, "EVENT," + code + "," + text, always);
        notifier.accept(text);
    }

    public static String intToStr(int value)
    {
        return Integer.toString(value);
    }

    public static String intToString(int value)
    {
        return Integer.toString(value);
    }

    public static int strToInt(int def, String text)
    {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return def;
        }
    }

    public static boolean isBoolString(String text)
    {
        return text != null && text.trim().toLowerCase(Locale.US).matches("true|false|yes|no|on|off|1|0");
    }

    public static boolean strToBool(String text, boolean def)
    {
        if (!isBoolString(text))
            return def;
        return text.trim().toLowerCase(Locale.US).matches("true|yes|on|1");
    }

    /** A directory with its trailing separator; "" names the stack's native library directory. */
    public static String formatPath(String path)
    {
        if (path.isEmpty() && instance != null)
            path = instance.context.getApplicationInfo().nativeLibraryDir;
        return path == null || path.isEmpty() || path.endsWith("/") ? path == null ? "" : path : path + "/";
    }

    /** The text after a round trip through UTF-8, as the stack sends and receives it. */
    public static String encodingTest(String text)
    {
        return new String(text.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
    }

    /** The media of a call: bit 1 audio, bit 2 video. */
    public static String mediaToString(int media)
    {
        return media == 0 ? "none" : (media & 1) != 0 ? (media & 2) != 0 ? "audio,video" : "audio" : "video";
    }

    private String newId()
    {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    // ---- settings

    /** A setting; one that is a field of the engine (SetParameter's, the NAT check's) reads back its field. */
    public String getParameter(String name, String def, boolean any)
    {
        java.lang.reflect.Field f = field(name.trim());
        try {
            Object value = f == null ? null : f.get(this);
            if (value != null)
                return String.valueOf(value);
        } catch (IllegalAccessException ignored) {
        }
        return parameters.getOrDefault(name.trim().toLowerCase(Locale.US), def);
    }

    public void setParameter(String name, String value)
    {
        String key = name.trim().toLowerCase(Locale.US);
        parameters.put(key, value);
        if (key.equals("apiresults"))
            apiResults = strToInt(apiResults, value);
        else if (key.equals("loglevel"))
            logLevel = strToInt(logLevel, value);
        else if (key.equals("stopbyunregister"))
            stopByUnregister = strToBool(value, stopByUnregister);
        else if (key.equals("fileloglevel"))
            fileLogLevel = strToInt(fileLogLevel, value);
        else if (key.equals("proxyaddress"))
            proxyAddress = value;
        else if (key.equals("realm"))
            realm = value;
        else if (key.equals("transport"))
            transportType = strToInt(transportType, value);
        else if (key.equals("registerinterval"))
            registerInterval = strToInt((int) registerInterval, value);
        else
            setField(key, value);
    }

    /** The field of the engine (a number, a flag or a text) that a setting names, in any case; null for none. */
    private static java.lang.reflect.Field field(String key)
    {
        for (java.lang.reflect.Field f : SipEngine.class.getFields())
            if (f.getName().equalsIgnoreCase(key) && !java.lang.reflect.Modifier.isFinal(f.getModifiers())
                    && (f.getType().isPrimitive() || f.getType() == String.class))
                return f;
        return null;
    }

    /** A setting that is a field of the engine takes effect in it. */
    private void setField(String key, String value)
    {
        java.lang.reflect.Field f = field(key);
        if (f != null) {
            try {
                Class<?> t = f.getType();
                Object target = java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : this;
                if (t == int.class)
                    f.setInt(target, strToInt(f.getInt(target), value));
                else if (t == long.class)
                    f.setLong(target, strToInt((int) f.getLong(target), value));
                else if (t == float.class)
                    f.setFloat(target, Float.parseFloat(value.trim()));
                else if (t == boolean.class)
                    f.setBoolean(target, strToBool(value, f.getBoolean(target)));
                else if (t == String.class)
                    f.set(target, value);
            } catch (Exception e) {
                logException(4, "setting " + key, e);
            }
        }
    }

    /** A setting from the stack's own code (source 888 is the account manager); save and apply are the default. */
    public void setParameter(int source, String name, String value, boolean save, boolean apply)
    {
        setParameter(name, value);
    }

    /** Nothing to do: settings take effect as they are set, and a registration reads them when it starts. */
    public void applyParameters()
    {
    }

    public String readSetting(String name, String def, boolean any)
    {
        return getParameter(name, def, any);
    }

    public void saveSetting(String name, String value)
    {
        setParameter(name, value);
    }

    /** A number among the settings, or def. */
    public int getIntSetting(int def, String name)
    {
        return strToInt(def, getParameter(name, "", true));
    }

    public void putSetting(String name, String value)
    {
        setParameter(name, value);
    }

    public String getPreference(String name)
    {
        return getParameter(name, "", true);
    }

    public String getPassword()
    {
        return getParameter("password", "", true);
    }

    /** A setting by its number: 9366 and 5343 are the server address. */
    public String getConfigString(int id)
    {
        return id == 9366 || id == 5343 ? getParameter("serveraddress", "", true) : "";
    }

    public void removeParameters(String... names)
    {
        if (names.length == 0)
            parameters.clear();
        for (String name : names)
            parameters.remove(name);
    }

    /** The settings in name order, to hash. */
    public String parametersText()
    {
        return new TreeMap<>(parameters).toString();
    }

    public boolean isPresenceEnabled()
    {
        return strToBool(getParameter("presence", "", true), false);
    }

    /** The device's Android id, or an id the stack made and keeps in its settings. */
    public String getDeviceId(int format)
    {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null || id.isEmpty()) {
            id = getParameter("deviceid", "", true);
            if (id.isEmpty())
                setParameter("deviceid", id = newId());
        }
        return id;
    }

    // ---- life and registration

    public boolean isRunning()
    {
        return running;
    }

    /** Heard from the server lately while registered. */
    public boolean isConnectionOk()
    {
        return isRegistered() && lastReceiveTime != 0 && SystemClock.elapsedRealtime() - lastReceiveTime < 60000;
    }

    /** Asks the server with an OPTIONS: 2 it answered, 1 it did not, 0 there is no network. */
    public int checkNetwork(boolean force, boolean invalidated)
    {
        MediaStream main = mainAccount();
        if (socket == null || socket.isClosed() || main == null || main.address == null)
            return 0;
        try {
            String headers = outsideCallHeaders(main, "sip:" + main.domain, newId(), 1, "OPTIONS");
            return transact("OPTIONS", "sip:" + main.domain, "z9hG4bK" + newId(), headers, "", main.address, null) != null ? 2 : 1;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Registers again at once when the registration failed; true when it did. */
    public boolean refreshConnection(boolean first)
    {
        MediaStream main = mainAccount();
        if (main == null || main.regState != 2 || main.refresher == null)
            return false;
        lastRefreshTime = SystemClock.elapsedRealtime();
        main.refresher.interrupt();
        keepRegistered(main);
        return true;
    }

    /** CheckConnection: the network check (and the NAT check, with a NAT server set) runs now. */
    public void checkConnection()
    {
        wakeupRequested = true;
        NetworkCheckThread check = networkCheck;
        if (check != null)
            new Thread(() -> {
                if (!natServer.isEmpty())
                    natKeepAlive("");
                check.state = checkNetwork(true, false);
            }, "SipEngine-check").start();
    }

    /** Opens the SIP port and registers the account of the settings; false without one. */
    public synchronized boolean start()
    {
        if (running)
            return true;
        String server = getParameter("serveraddress", "", true), user = getParameter("username", "", true);
        if (server.isEmpty() || user.isEmpty()) {
            notifier.accept("ERROR,serveraddress and username must be set");
            return false;
        }
        MediaStream main = settingsAccount(server, user);
        accounts.clear();
        accounts.add(sipClient = main);
        running = true;
        stopping = terminated = false;
        try {
            if (fileLogLevel > 0 && fileLogWriter == null)
                fileLogWriter = new FileWriter(new File(workDir, "sipstack.log"), true);
        } catch (Exception e) {
            logDirect("ERROR,log file: " + e);
        }
        logThread = new LogThread(this);
        logThread.start();
        new MainThread(this).start();
        return true;
    }

    /** How far the main run got: MainThread sets 497 to 499 around runMain. */
    public static volatile int startupStage;

    /** The engine's main run, on its MainThread: the SIP port and transports, then the registrations and the startup tasks. */
    public void runMain()
    {
        MediaStream main = sipClient;
        String server = getParameter("serveraddress", "", true);
        DatagramSocket previousSocket = socket;
        TcpServer previousTcp = tcpServer;
        try {
            main.address = address(server);
            socket = new DatagramSocket();
            socket.connect(main.address);
            localIp = socket.getLocalAddress().getHostAddress();
            socket.disconnect();
            // TCP and TLS: the server's requests come to a TcpServer on the SIP port; this side's go out over
            // a TCP connection (a TcpServerClient of that server) or the TlsTransport, which alone carries
            // the tunnel and the framed streams both ways
            if (transportType == 1 || transportType == 2) {
                tcpServer = new TcpServer(0, transportType, this);
                if (tcpServer.startListening(socket.getLocalPort()) < 1)
                    throw new java.io.IOException("no " + (transportType == 1 ? "TCP" : "TLS") + " port");
            }
            if (transportType == 1) {
                TcpServerClient out = new TcpServerClient(tcpServer, new Socket(main.address.getAddress(), main.address.getPort()));
                tcpServer.clients.add(out);
                out.start();
                for (int i = 0; i < 100 && !out.isConnected(); i++)
                    sleepMs(10);
            } else if (transportType >= 2) {
                tlsTransport = new TlsTransport(packetListener);
            }
        } catch (Exception e) {
            if (tcpServer != previousTcp)
                tcpServer.close();
            if (socket != previousSocket)
                socket.close();
            notifier.accept("STATUS,-1,Server address unreachable");
            running = false;
            return;
        }
        Thread receiver = new Thread(this::receive, "SipEngine-receiver");
        receiver.setDaemon(true);
        receiver.start();
        if (packetListener != null)
            packetListener.worker = receiver;
        for (MediaStream account : accounts)
            keepRegistered(account);
        networkCheck = new NetworkCheckThread(this);
        networkCheck.start();
        startState = 2;
        registerSecondary();
        // the startup tasks: the licence check (no licence server here: the stack runs unlicensed), the delayed ones
        new AsyncTaskThread(this, 2, getParameter("licensekey", "", true));
        new AsyncTaskThread(this, 46);
        // the server's lookup: its address is kept, and a later change registers the accounts again
        new AsyncTaskThread(45, this, getHostPart(getParameter("serveraddress", "", true)), "");
    }

    private MediaStream account(String server, String user, String password, String authName, String displayName)
    {
        MediaStream account = new MediaStream();
        account.owner = this;
        account.callId = newId();
        account.server = server;
        account.domain = server.split(":")[0];
        account.username = user;
        account.password = password;
        account.sipUsername = authName.isEmpty() ? user : authName;
        account.displayName = displayName;
        return account;
    }

    /** The main account, with the credentials of the settings. */
    private MediaStream settingsAccount(String server, String user)
    {
        MediaStream main = account(server, user, getParameter("password", "", true), getParameter("sipusername", "", true),
                getParameter("displayname", "", true));
        main.ha1 = getParameter("md5", "", true);
        return main;
    }

    private static InetSocketAddress address(String server) throws Exception
    {
        String[] hostPort = server.split(":");
        return new InetSocketAddress(InetAddress.getByName(hostPort[0]), hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : 5060);
    }

    /** Registers the account and refreshes its registration while it is enabled. */
    private void keepRegistered(MediaStream account)
    {
        account.refresher = new Thread(() -> {
            while (running && account.enabled && account.refresher == Thread.currentThread()) {
                int expires = register(account);
                try {
                    Thread.sleep(expires > 0 ? expires * 500L : 30000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "SipEngine-register");
        account.refresher.start();
    }

    /** Registers the main account again, with the credentials of the settings. */
    public boolean reregister()
    {
        if (!running)
            return start();
        MediaStream old = mainAccount();
        unregister(old, false);
        MediaStream main = settingsAccount(getParameter("serveraddress", old.server, true), getParameter("username", old.username, true));
        try {
            main.address = address(main.server);
        } catch (Exception e) {
            notifier.accept("STATUS,-1,Server address unreachable");
            return false;
        }
        accounts.set(accounts.indexOf(old), sipClient = main);
        keepRegistered(main);
        return true;
    }

    /** Registers each enabled secondary account of the AccountManager that has no registration yet. */
    public void registerSecondary()
    {
        AccountManager manager = accountManager;
        if (startState != 2 || manager == null || manager.accounts == null)
            return;
        secondaryAccountState = 1;
        for (Object item : manager.accounts.toArray()) {
            SipAccount acc = (SipAccount) item;
            if (acc.mainLevel >= 1 || !acc.canRegister(-1) || acc.getChannel(-1) != null)
                continue;
            MediaStream chan = account(acc.server, "", "", "", "");
            acc.applyToChannel(-1, chan);
            chan.notMain = true;
            accounts.add(chan);
            reregister(chan);
        }
    }

    /** Registers a channel again, with the account it now holds. */
    public void reregister(MediaStream account)
    {
        if (!running || !accounts.contains(account))
            return;
        if (account.refresher != null)
            account.refresher.interrupt();
        try {
            account.address = address(account.server);
        } catch (Exception e) {
            failRegistration(account, "Server address unreachable");
            return;
        }
        account.enabled = true;
        keepRegistered(account);
    }

    /** The registrations: the main account's first. */
    public List<MediaStream> registrations()
    {
        return accounts;
    }

    public MediaStream mainAccount()
    {
        return sipClient;
    }

    /** 0 not registered, 1 registering, 2 registered, 3 failed; of the main account. */
    public int getRegisteredState()
    {
        MediaStream main = mainAccount();
        return main == null ? 0 : (main.regState + 1) % 4;
    }

    public boolean isRegistered()
    {
        return getRegisteredState() == 2;
    }

    /** Running, and the server answered: registered, or heard from in the last minute. */
    public boolean isOnline(boolean strict)
    {
        return running && (isRegistered() || lastReceiveTime != 0 && SystemClock.elapsedRealtime() - lastReceiveTime < 60000);
    }

    public String getRegFailReason(boolean extended)
    {
        MediaStream main = mainAccount();
        if (main == null)
            return "No account";
        return extended && !main.regStatusText.isEmpty() ? main.regStatusText + " (" + main.username + "@" + main.server + ")" : main.regStatusText;
    }

    /** Hangs up, unregisters and closes the SIP port; fast does not wait for the server's answers. */
    public void stop()
    {
        stop(true);
    }

    public void stop(boolean fast)
    {
        if (!running)
            return;
        stopping = true;
        for (MediaStream c : lines.values())
            hangup(c.line, "");
        running = false;
        startState = 0;
        terminated = true;
        if (networkCheck != null)
            networkCheck.stopRequested = true;
        if (logThread != null)
            logThread.stopRequested = true;
        DatagramSocket closing = socket;
        if (closing == null)
            return;
        // this start's transports: a Start soon after may already hold new ones
        TcpServer tcp = tcpServer;
        TlsTransport tls = tlsTransport;
        Thread stopping = new Thread(() -> {
            for (MediaStream account : accounts)
                unregister(account, !fast);
            try {
                Thread.sleep(200);
            } catch (InterruptedException ignored) {
            }
            closing.close();
            if (tcp != null)
                tcp.close();
            if (tls != null)
                tls.stopRequested = true;
        }, "SipEngine-stop");
        stopping.start();
        try {
            if (!fast)
                stopping.join(2000);
        } catch (InterruptedException ignored) {
        }
    }

    /** Ends the registrations: one account, or all of them; waits for the server when asked. */
    public boolean unregister(String user, String server, boolean wait)
    {
        boolean sent = false;
        for (MediaStream account : accounts)
            if (user.isEmpty() || account.username.equals(user) && (server.isEmpty() || account.server.equals(server)))
                sent |= unregister(account, wait);
        return sent;
    }

    private boolean unregister(MediaStream account, boolean wait)
    {
        account.enabled = false;
        account.regState = 3;
        if (account.refresher != null)
            account.refresher.interrupt();
        if (socket == null || account.address == null)
            return false;
        Runnable unregister = () -> {
            try {
                String headers = registerHeaders(account, 0);
                Message response = transact("REGISTER", "sip:" + account.domain, "z9hG4bK" + newId(), headers, "", account.address, null);
                if (response != null && (response.status() == 401 || response.status() == 407))
                    transact("REGISTER", "sip:" + account.domain, "z9hG4bK" + newId(),
                            registerHeaders(account, 0) + authorization(account, response, "REGISTER", "sip:" + account.domain),
                            "", account.address, null);
            } catch (Exception ignored) {
            }
        };
        if (wait)
            unregister.run();
        else
            new Thread(unregister, "SipEngine-unregister").start();
        if (account == mainAccount())
            notifier.accept("STATUS,-1,Unregistered");
        return true;
    }

    private String via(String branch)
    {
        return "SIP/2.0/" + TRANSPORTS[Math.min(transportType, 2)].toUpperCase(Locale.US) + " " + localIp + ":" + socket.getLocalPort() + ";rport;branch=" + branch;
    }

    private String contact(String user)
    {
        return "<sip:" + user + "@" + localIp + ":" + socket.getLocalPort() + (transportType == 1 || transportType == 2 ? ";transport=" + TRANSPORTS[transportType] : "") + ">";
    }

    private String contact()
    {
        return contact(mainAccount().username);
    }

    /** The text of a request: request line, Via, Max-Forwards, the given headers, the body. */
    private String request(String method, String requestUri, String branch, String headers, String body)
    {
        return method + " " + requestUri + " SIP/2.0\r\nVia: " + via(branch) + "\r\nMax-Forwards: 70\r\n" + headers
                + (method.equals("INVITE") ? sipHeaders : "")
                + "User-Agent: jvoip\r\n" + (body.isEmpty() || headers.contains("Content-Type:") ? "" : "Content-Type: application/sdp\r\n")
                + "Content-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body;
    }

    /** From (the account, its tag from the Call-ID), To, Call-ID and CSeq of a request outside a call. */
    private static String outsideCallHeaders(MediaStream from, String toUri, String callId, int cseq, String method)
    {
        return "From: <sip:" + from.username + "@" + from.domain + ">;tag=" + callId.substring(0, 8) + "\r\nTo: <" + toUri + ">\r\nCall-ID: " + callId
                + "\r\nCSeq: " + cseq + " " + method + "\r\n";
    }

    /** From, To, Call-ID and CSeq of a call's request. */
    private static String dialogHeaders(MediaStream c, String toHeader, String method)
    {
        return "From: " + c.from + "\r\nTo: " + toHeader + "\r\nCall-ID: " + c.callId + "\r\nCSeq: " + c.cseq + " " + method + "\r\n";
    }

    /** The headers of the next REGISTER of this binding. */
    private String registerHeaders(MediaStream account, int expires)
    {
        String aor = "<sip:" + account.username + "@" + account.domain + ">";
        String from = (account.displayName.isEmpty() ? "" : "\"" + account.displayName + "\" ") + aor;
        return "From: " + from + ";tag=" + account.callId.substring(0, 8) + "\r\nTo: " + aor + "\r\nCall-ID: " + account.callId
                + "\r\nCSeq: " + account.cseq++ + " REGISTER\r\nContact: " + contact(account.username) + "\r\nExpires: " + expires + "\r\n";
    }

    /** Sends a request and waits for its final response, resending it while none comes. */
    private Message transact(String method, String requestUri, String branch, String headers, String body,
                             SocketAddress to, Consumer<Message> provisional) throws Exception
    {
        String text = request(method, requestUri, branch, headers, body);
        if (method.equals("INVITE"))
            lastInvite = text;
        BlockingQueue<Message> responses = new LinkedBlockingQueue<>();
        transactions.put(branch, responses);
        try {
            boolean answered = false;
            for (int attempt = 0; attempt < 7; ) {
                if (!answered)
                    send(text, to);
                Message response = responses.poll(answered ? 32000 : 500 << Math.min(attempt, 3), TimeUnit.MILLISECONDS);
                if (response == null) {
                    // a request whose provisional answers are followed (an INVITE) keeps waiting while it rings
                    if (answered && (provisional == null || !running))
                        break;
                    if (!answered)
                        attempt++;
                } else if (response.status() < 200) {
                    answered = true;
                    if (provisional != null)
                        provisional.accept(response);
                } else {
                    return response;
                }
            }
            return null;
        } finally {
            transactions.remove(branch);
        }
    }

    private void send(String text, SocketAddress to) throws java.io.IOException
    {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        lastSent = text;
        // over TCP and TLS every message goes through the server's connection
        InetSocketAddress target = transportType >= 2 ? mainAccount().address : (InetSocketAddress) to;
        if (transportType == 1) {
            if (!tcpServer.sendBytes(data.length, data))
                throw new java.io.IOException("no TCP connection");
        } else if (transportType >= 2) {
            // the first packet starts the transport's thread, which connects and sends it
            if (tlsTransport.getState() == Thread.State.NEW)
                tlsTransport.startAndSend(target.getHostString(), target.getPort(), data, data.length, null, false, 0, "");
            else
                tlsTransport.sendPacket(target.getHostString(), target.getPort(), data, data.length, null, false);
        } else {
            socket.send(new DatagramPacket(data, data.length, to));
        }
    }

    /** Whether the main account's last registration failed. */
    private volatile boolean mainRegistrationFailed;

    /** One REGISTER, with credentials when challenged; returns the granted expiry or 0. */
    private synchronized int register(MediaStream account)
    {
        String authorization = "";
        boolean main = account == mainAccount();
        // a registration after a failed one (of any account object: Register, ReStart and NewUser make new ones) starts
        // from the unregistered state, in which calls may come again
        if (main && mainRegistrationFailed)
            notifier.accept("STATUS,-1,Registering,Unregistered");
        if (account.regState != 1)
            account.regState = 0;
        try {
            for (int round = 0; round < 2; round++) {
                String headers = registerHeaders(account, (int) registerInterval) + authorization;
                Message response = transact("REGISTER", "sip:" + account.domain, "z9hG4bK" + newId(), headers, "", account.address, null);
                if (!account.enabled)
                    return 0;
                if (response == null)
                    return failRegistration(account, "No response from server");
                if (response.status() == 200) {
                    int expires = grantedExpires(account, response);
                    if (main)
                        mainRegistrationFailed = false;
                    if (account.regState != 1) {
                        account.regState = 1;
                        account.regStatusText = "";
                        if (main)
                            notifier.accept("STATUS,-1,Registered");
                    }
                    return expires;
                }
                if ((response.status() == 401 || response.status() == 407) && round == 0) {
                    authorization = authorization(account, response, "REGISTER", "sip:" + account.domain);
                    continue;
                }
                return failRegistration(account, response.status() == 401 || response.status() == 407 ? "Authentication failed"
                        : "Register rejected Forbidden," + response.status());
            }
        } catch (Exception e) {
            if (e instanceof InterruptedException)
                return 0;
            return failRegistration(account, "No network");
        }
        return 0;
    }

    /** The expiry the registrar granted to this contact, among all the bindings it lists. */
    private int grantedExpires(MediaStream account, Message ok)
    {
        for (String value : ok.headers.getOrDefault("contact", java.util.Collections.emptyList()))
            for (String binding : value.split(","))
                if (binding.contains(contact(account.username)) && !Message.param(binding, "expires").isEmpty())
                    return Integer.parseInt(Message.param(binding, "expires"));
        return ok.header("expires").isEmpty() ? 300 : Integer.parseInt(ok.header("expires"));
    }

    private int failRegistration(MediaStream account, String reason)
    {
        account.regState = 2;
        account.regStatusText = reason;
        if (account == mainAccount()) {
            mainRegistrationFailed = true;
            notifier.accept("STATUS,-1," + reason);
        }
        return 0;
    }

    /** The Authorization (or Proxy-Authorization) header answering a digest challenge. */
    private String authorization(MediaStream account, Message challenge, String method, String uri) throws Exception
    {
        boolean proxy = challenge.status() == 407;
        String header = challenge.header(proxy ? "proxy-authenticate" : "www-authenticate").replaceFirst("(?i)digest\\s+", "").replace(",", ";");
        String realm = Message.param(header, "realm"), nonce = Message.param(header, "nonce");
        String opaque = Message.param(header, "opaque"), qop = Message.param(header, "qop");
        String cnonce = newId(), nc = "00000001";
        boolean auth = qop.contains("auth");
        // a hash given in place of the password (SetCredentialsMD5) is HA1 itself
        String ha1 = account.ha1.isEmpty() ? md5(account.sipUsername + ":" + realm + ":" + account.password) : account.ha1;
        String response = md5(ha1 + ":" + nonce + ":" + (auth ? nc + ":" + cnonce + ":auth:" : "") + md5(method + ":" + uri));
        return (proxy ? "Proxy-Authorization" : "Authorization") + ": Digest username=\"" + account.sipUsername + "\", realm=\"" + realm
                + "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\", response=\"" + response + "\", algorithm=MD5"
                + (auth ? ", qop=auth, nc=" + nc + ", cnonce=\"" + cnonce + "\"" : "")
                + (opaque.isEmpty() ? "" : ", opaque=\"" + opaque + "\"") + "\r\n";
    }

    public static String md5(String text) throws Exception
    {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private void receive()
    {
        byte[] buffer = new byte[8192];
        DatagramSocket open = socket;
        while (running) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                open.receive(packet);
                packetListener.handlePacket(packet.getAddress().getHostAddress(), packet.getPort(), packet.getData(), packet.getLength(), socket.getLocalPort(), 0, null, null, null, null);
            } catch (Exception e) {
                if (!running || open.isClosed())
                    return;
            }
        }
    }

    /** A SIP message from any transport; false when it is none. */
    boolean onPacket(String text, SocketAddress source) throws Exception
    {
        lastReceiveTime = SystemClock.elapsedRealtime();
        if (text.trim().isEmpty())
            return false;
        Message message = new Message(text);
        message.source = source;
        lastReceived = text;
        MediaStream call = byCallId(message.header("call-id"));
        if (call != null)
            call.lastMessage = text;
        if (message.isResponse()) {
            BlockingQueue<Message> waiting = transactions.get(Message.param(message.header("via"), "branch"));
            // a CANCEL shares its INVITE's branch; its answer is not the INVITE's
            if (waiting != null && !message.method().equals("CANCEL"))
                waiting.add(message);
        } else {
            onRequest(message);
        }
        return true;
    }

    private void respond(Message request, int status, String reason, String extraHeaders, String body) throws java.io.IOException
    {
        StringBuilder text = new StringBuilder("SIP/2.0 " + status + " " + reason + "\r\n");
        for (String via : request.headers.getOrDefault("via", java.util.Collections.emptyList()))
            text.append("Via: ").append(via).append("\r\n");
        String to = request.header("to");
        MediaStream c = byCallId(request.header("call-id"));
        if (Message.param(to, "tag").isEmpty() && status > 100 && c != null)
            to += ";tag=" + c.localTag;
        text.append("From: ").append(request.header("from")).append("\r\nTo: ").append(to)
            .append("\r\nCall-ID: ").append(request.header("call-id")).append("\r\nCSeq: ").append(request.header("cseq"))
            .append("\r\n").append(extraHeaders)
            .append(body.isEmpty() ? "" : "Content-Type: application/sdp\r\n")
            .append("Content-Length: ").append(body.getBytes(StandardCharsets.UTF_8).length).append("\r\n\r\n").append(body);
        send(text.toString(), request.source);
    }

    private MediaStream byCallId(String callId)
    {
        for (MediaStream c : lines.values())
            if (c.callId.equals(callId))
                return c;
        return null;
    }

    /** The line to use: the one asked for (1 to LINES), else the current line. */
    private int lineOf(int line)
    {
        return line >= 1 && line <= LINES ? line : currentLine;
    }

    /** A free line: the one asked for if it is free, else the current one, else the first free one; -1 when all are in use. */
    private int freeLine(int line)
    {
        if (line >= 1 && line <= LINES)
            return lines.containsKey(line) ? -1 : line;
        if (!lines.containsKey(currentLine))
            return currentLine;
        for (int i = 1; i <= LINES; i++)
            if (!lines.containsKey(i))
                return i;
        return -1;
    }

    private void onRequest(Message request) throws Exception
    {
        String method = request.method();
        MediaStream current = byCallId(request.header("call-id"));
        boolean sameCall = current != null;
        switch (method) {
            case "INVITE":
                lastRecInvite = request.text;
                if (sameCall) {
                    // a re-INVITE: the other side holds or resumes; its new address takes effect
                    if (current.connected && !request.body.isEmpty()) {
                        remoteMedia(current, request);
                        current.holdRemote = request.body.contains("a=sendonly") || request.body.contains("a=inactive") ? 3 : 0;
                    }
                    respond(request, current.connected ? 200 : 180, current.connected ? "OK" : "Ringing",
                            current.connected ? "Contact: " + contact() + "\r\n" : "", current.connected ? sdp(current) : "");
                    return;
                }
                int line = freeLine(-1);
                String caller = Message.user(request.header("from"));
                if (line < 0 || listed(blacklist, caller)) {
                    respond(request, line < 0 ? 486 : 603, line < 0 ? "Busy Here" : "Decline", "", "");
                    return;
                }
                MediaStream incoming = new MediaStream();
                incoming.owner = this;
                incoming.line = line;
                incoming.incoming = true;
                incoming.invite = request;
                incoming.callId = request.header("call-id");
                incoming.localTag = newId().substring(0, 8);
                incoming.remoteTag = Message.param(request.header("from"), "tag");
                incoming.from = request.header("to") + ";tag=" + incoming.localTag;
                incoming.to = request.header("from");
                incoming.remoteTarget = Message.uri(request.header("contact"));
                incoming.callerId = caller;
                String from = request.header("from");
                incoming.display = from.startsWith("\"") ? from.substring(1, from.indexOf('"', 1)) : "";
                remoteMedia(incoming, request);
                lines.put(line, incoming);
                newLeg(incoming);
                respond(request, 100, "Trying", "", "");
                respond(request, 180, "Ringing", "Contact: " + contact() + "\r\n", "");
                notifier.accept("STATUS," + line + ",Ringing," + incoming.callerId);
                return;
            case "ACK":
                return;
            case "CANCEL":
                respond(request, 200, "OK", "", "");
                if (sameCall && !current.connected) {
                    respond(current.invite, 487, "Request Terminated", "", "");
                    endCall(current, "Cancelled");
                    notifier.accept("STATUS," + current.line + ",CallDisconnect");
                }
                return;
            case "BYE":
                respond(request, sameCall ? 200 : 481, sameCall ? "OK" : "Call/Transaction Does Not Exist", "", "");
                if (sameCall) {
                    endCall(current, "Remote hangup");
                    notifier.accept("STATUS," + current.line + ",CallDisconnect");
                }
                return;
            case "NOTIFY":
                // the progress of a transfer, or what a subscription watches
                respond(request, 200, "OK", "", "");
                if (sameCall && request.body.startsWith("SIP/2.0"))
                    notifier.accept("STATUS," + current.line + ",Transfer," + request.body.trim().split("\r?\n")[0].substring(8));
                else if (!sameCall)
                    onNotify(request);
                return;
            case "SUBSCRIBE":
                // a watcher of this user's presence: it gets the status now, and at each change
                if (!request.header("event").startsWith("presence")) {
                    respond(request, 489, "Bad Event", "", "");
                    return;
                }
                int expires = strToInt(3600, request.header("expires"));
                respond(request, 200, "OK", "Expires: " + expires + "\r\nContact: " + contact() + "\r\n", "");
                if (expires > 0)
                    watchers.put(request.header("call-id"), request);
                else
                    watchers.remove(request.header("call-id"));
                notifyWatcher(request);
                return;
            case "OPTIONS":
                respond(request, 200, "OK", "Allow: INVITE, ACK, CANCEL, BYE, OPTIONS, REFER, NOTIFY, MESSAGE, INFO\r\n", "");
                return;
            case "MESSAGE":
                // a chat message (not the composing notices): CHAT,sender,text
                respond(request, 200, "OK", "", "");
                if (!request.header("content-type").contains("iscomposing"))
                    notifier.accept("CHAT," + Message.user(request.header("from")) + "," + request.body);
                return;
            case "INFO":
                respond(request, sameCall ? 200 : 481, sameCall ? "OK" : "Call/Transaction Does Not Exist", "", "");
                return;
            default:
                respond(request, 405, "Method Not Allowed", "", "");
        }
    }

    /** Whether a user is on a comma separated list. */
    static boolean listed(String list, String user)
    {
        for (String entry : list.split(","))
            if (!entry.trim().isEmpty() && entry.trim().equals(user))
                return true;
        return false;
    }

    // ---- calls

    /** Places a call to number@domain (or a full sip: address) on a free line; false when none is free. */
    public boolean call(int line, String number)
    {
        int free = freeLine(line);
        MediaStream main = mainAccount();
        if (!running || main == null) {
            notifier.accept("ERROR,SipStack not started");
            return false;
        }
        if (free < 0) {
            notifier.accept("STATUS," + lineOf(line) + ",CallDisconnect,a call is already in progress");
            return false;
        }
        MediaStream outgoing = new MediaStream();
        outgoing.owner = this;
        outgoing.line = free;
        outgoing.callId = newId();
        outgoing.localTag = newId().substring(0, 8);
        outgoing.callerId = number;
        outgoing.inviteRequestUri = number.startsWith("sip:") ? number : "sip:" + number + "@" + main.domain;
        outgoing.from = (main.displayName.isEmpty() ? "" : "\"" + main.displayName + "\" ") + "<sip:" + main.username + "@" + main.domain
                + ">;tag=" + outgoing.localTag;
        outgoing.to = "<" + outgoing.inviteRequestUri + ">";
        lines.put(free, outgoing);
        newLeg(outgoing);
        currentLine = free;
        new Thread(() -> invite(outgoing), "SipEngine-call").start();
        return true;
    }

    private void invite(MediaStream outgoing)
    {
        MediaStream main = mainAccount();
        try {
            outgoing.rtp = new DatagramSocket();
            String authorization = "";
            for (int round = 0; round < 2; round++) {
                outgoing.inviteBranch = "z9hG4bK" + newId();
                String headers = dialogHeaders(outgoing, outgoing.to, "INVITE") + "Contact: " + contact() + "\r\n" + authorization;
                Message response = transact("INVITE", outgoing.inviteRequestUri, outgoing.inviteBranch, headers, sdp(outgoing), main.address,
                        provisional -> {
                            if (provisional.status() == 180 || provisional.status() == 183)
                                notifier.accept("STATUS," + outgoing.line + ",Ringing," + outgoing.callerId);
                        });
                if (response != null && response.status() >= 300)
                    send(ack(outgoing, outgoing.inviteRequestUri, outgoing.inviteBranch, response.header("to")), main.address);
                if (lines.get(outgoing.line) != outgoing)
                    return;
                if (response == null) {
                    endCall(outgoing, "No response");
                    notifier.accept("STATUS," + outgoing.line + ",CallDisconnect,No response");
                    return;
                }
                String toHeader = response.header("to");
                if ((response.status() == 401 || response.status() == 407) && round == 0) {
                    authorization = authorization(main, response, "INVITE", outgoing.inviteRequestUri);
                    outgoing.cseq++;
                    continue;
                }
                if (response.status() >= 300) {
                    endCall(outgoing, response.firstLine.substring(8));
                    notifier.accept("STATUS," + outgoing.line + ",CallDisconnect," + response.status());
                    return;
                }
                outgoing.to = toHeader;
                outgoing.remoteTag = Message.param(toHeader, "tag");
                outgoing.remoteTarget = Message.uri(response.header("contact"));
                remoteMedia(outgoing, response);
                send(ack(outgoing, outgoing.remoteTarget, "z9hG4bK" + newId(), toHeader), target(outgoing.remoteTarget));
                connect(outgoing);
                return;
            }
        } catch (Exception e) {
            endCall(outgoing, String.valueOf(e.getMessage()));
            notifier.accept("STATUS," + outgoing.line + ",CallDisconnect," + e.getMessage());
        }
    }

    private String ack(MediaStream c, String requestUri, String branch, String toHeader)
    {
        return request("ACK", requestUri, branch, dialogHeaders(c, toHeader, "ACK"), "");
    }

    /** Where a dialog's requests go: the host and port of the remote target. */
    private static InetSocketAddress target(String sipUri) throws Exception
    {
        String hostPort = sipUri.substring(sipUri.indexOf('@') < 0 ? sipUri.indexOf(':') + 1 : sipUri.indexOf('@') + 1).split(";")[0];
        String[] parts = hostPort.split(":");
        return new InetSocketAddress(InetAddress.getByName(parts[0]), parts.length > 1 ? Integer.parseInt(parts[1]) : 5060);
    }

    /** The ringing incoming call of a line, or of the first ringing line. */
    public MediaStream ringing(int line)
    {
        MediaStream c = lines.get(lineOf(line));
        if (c != null && c.incoming && !c.connected)
            return c;
        if (line >= 1)
            return null;
        for (MediaStream other : lines.values())
            if (other.incoming && !other.connected)
                return other;
        return null;
    }

    /** Answers a ringing incoming call. */
    public boolean accept(int line)
    {
        MediaStream incoming = ringing(line);
        if (incoming == null)
            return false;
        incoming.connected = true;
        currentLine = incoming.line;
        new Thread(() -> {
            try {
                incoming.rtp = new DatagramSocket();
                respond(incoming.invite, 200, "OK", "Contact: " + contact() + "\r\n", sdp(incoming));
                connect(incoming);
            } catch (Exception e) {
                endCall(incoming, String.valueOf(e.getMessage()));
                notifier.accept("STATUS," + incoming.line + ",CallDisconnect," + e.getMessage());
            }
        }, "SipEngine-accept").start();
        return true;
    }

    /** Refuses a ringing incoming call with the status and reason given. */
    public boolean reject(int line, int status, String reason)
    {
        MediaStream incoming = ringing(line);
        if (incoming == null)
            return false;
        endCall(incoming, reason);
        new Thread(() -> {
            try {
                respond(incoming.invite, status, reason, "", "");
            } catch (Exception ignored) {
            }
        }, "SipEngine-reject").start();
        notifier.accept("STATUS," + incoming.line + ",CallDisconnect," + reason);
        return true;
    }

    /** Stops alerting a ringing call and leaves it unanswered, until the caller gives up. */
    public boolean ignore(int line)
    {
        MediaStream incoming = ringing(line);
        if (incoming == null)
            return false;
        incoming.ignored = true;
        notifier.accept("STATUS," + incoming.line + ",Ignored," + incoming.callerId);
        return true;
    }

    /** Redirects a ringing incoming call to another number with a 302. */
    public boolean forward(int line, String number)
    {
        MediaStream incoming = ringing(line);
        if (incoming == null || number.isEmpty())
            return false;
        String target = number.startsWith("sip:") ? number : "sip:" + number + "@" + mainAccount().domain;
        endCall(incoming, "Forwarded");
        new Thread(() -> {
            try {
                respond(incoming.invite, 302, "Moved Temporarily", "Contact: <" + target + ">\r\n", "");
            } catch (Exception ignored) {
            }
        }, "SipEngine-forward").start();
        notifier.accept("STATUS," + incoming.line + ",CallDisconnect,Forwarded " + number);
        return true;
    }

    /** Ends a line's call: BYE when connected, CANCEL while calling out, 603 to a ringing call. */
    public boolean hangup(int line, String reason)
    {
        MediaStream current = lines.get(lineOf(line));
        if (current == null)
            return false;
        endCall(current, reason.isEmpty() ? "Local hangup" : reason);
        // a call still ringing out ends here: its INVITE's thread no longer reports it
        if (!current.connected && !current.incoming)
            notifier.accept("STATUS," + current.line + ",CallDisconnect");
        new Thread(() -> {
            try {
                if (current.connected) {
                    current.cseq++;
                    transact("BYE", current.remoteTarget, "z9hG4bK" + newId(), dialogHeaders(current, current.to, "BYE")
                            + (reason.isEmpty() ? "" : "Reason: SIP;cause=200;text=\"" + reason + "\"\r\n"), "",
                            target(current.remoteTarget), null);
                } else if (current.incoming) {
                    respond(current.invite, 603, "Decline", "", "");
                } else if (current.inviteBranch != null) {
                    send(request("CANCEL", current.inviteRequestUri, current.inviteBranch, dialogHeaders(current, current.to, "CANCEL"), ""),
                            mainAccount().address);
                }
            } catch (Exception ignored) {
            }
        }, "SipEngine-hangup").start();
        return true;
    }

    /** Sends an in-dialog request and waits for its final response. */
    private Message inDialog(MediaStream c, String method, String headers, String body) throws Exception
    {
        c.cseq++;
        Message response = transact(method, c.remoteTarget, "z9hG4bK" + newId(), dialogHeaders(c, c.to, method) + headers, body,
                target(c.remoteTarget), null);
        if (response != null && method.equals("INVITE"))
            send(ack(c, c.remoteTarget, "z9hG4bK" + newId(), c.to), target(c.remoteTarget));
        return response;
    }

    /** Holds (sendonly) or resumes (sendrecv) a connected call with a re-INVITE. */
    public boolean hold(int line, String direction)
    {
        MediaStream c = lines.get(lineOf(line));
        if (c == null || !c.connected)
            return false;
        c.direction = direction;
        c.holdLocal = direction.equals("sendrecv") ? 0 : 3;
        try {
            Message response = inDialog(c, "INVITE", "Contact: " + contact() + "\r\n", sdp(c));
            boolean done = response != null && response.status() == 200;
            if (done)
                notifier.accept("STATUS," + c.line + "," + (isOnHold(c.line) ? "Hold" : "Speaking"));
            return done;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isOnHold(int line)
    {
        MediaStream c = lines.get(lineOf(line));
        return c != null && !c.direction.equals("sendrecv");
    }

    /** Transfers a connected call to another number with a REFER, and leaves it when accepted. */
    public boolean transfer(int line, String number)
    {
        MediaStream c = lines.get(lineOf(line));
        if (c == null || !c.connected || number.isEmpty())
            return false;
        MediaStream main = mainAccount();
        String target = number.startsWith("sip:") ? number : "sip:" + number + "@" + main.domain;
        try {
            Message response = inDialog(c, "REFER", "Refer-To: <" + target + ">\r\nReferred-By: <sip:" + main.username + "@" + main.domain
                    + ">\r\nContact: " + contact() + "\r\n", "");
            if (response == null || response.status() >= 300)
                return false;
            notifier.accept("STATUS," + c.line + ",Transfer," + number);
            return hangup(c.line, "Transferred");
        } catch (Exception e) {
            return false;
        }
    }

    /** Joins a line to the conference, or takes it out: the lines in it hear each other. */
    public boolean conference(int line, boolean join)
    {
        MediaStream c = lines.get(lineOf(line));
        if (c == null)
            return false;
        c.conference = join;
        notifier.accept("STATUS," + c.line + "," + (join ? "Conference" : "Speaking"));
        return true;
    }

    public boolean mute(int line, boolean mute)
    {
        MediaStream c = lines.get(lineOf(line));
        if (c == null) {
            for (MediaStream other : lines.values())
                other.muted = mute;
            return !lines.isEmpty();
        }
        c.muted = mute;
        return true;
    }

    public boolean isMuted(int line)
    {
        MediaStream c = lines.get(lineOf(line));
        return c != null && c.muted;
    }

    public void speaker(boolean on)
    {
        AudioManager audio = audio();
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audio.setSpeakerphoneOn(on);
    }

    // ---- lines

    public boolean setLine(int line)
    {
        if (line < 1 || line > LINES)
            return false;
        currentLine = line;
        return true;
    }

    public int getLine()
    {
        return currentLine;
    }

    /** 0 idle, 1 ringing, 2 calling, 3 speaking, 4 on hold. */
    public int getLineStatus(int line)
    {
        MediaStream c = lines.get(lineOf(line));
        if (c == null)
            return 0;
        if (!c.connected)
            return c.incoming ? 1 : 2;
        return c.direction.equals("sendrecv") ? 3 : 4;
    }

    public String getLineStatusText(int line)
    {
        return LINE_STATES[getLineStatus(line)];
    }

    public MediaStream getCall(int line)
    {
        return lines.get(lineOf(line));
    }

    public Collection<MediaStream> calls()
    {
        return lines.values();
    }

    public int callIdToLine(String callId)
    {
        MediaStream c = byCallId(callId);
        return c == null ? -1 : c.line;
    }

    /** The call id of the next line in use after the one of this call id (the first, for none). */
    public String nextCallId(String callId)
    {
        int after = callId.isEmpty() ? 0 : Math.max(callIdToLine(callId), 0);
        for (int i = 1; i <= LINES; i++) {
            MediaStream c = lines.get((after + i - 1) % LINES + 1);
            if (c != null && !c.callId.equals(callId))
                return c.callId;
        }
        return "";
    }

    /** "line,callid,in|out,peer,display,status,seconds connected" of a line in use; "" for a free one. */
    public static String details(MediaStream c, String status)
    {
        return c.line + "," + c.callId + "," + (c.incoming ? "in" : "out") + "," + c.callerId + "," + c.display + "," + status + ","
                + (c.connectTime == 0 ? 0 : (System.currentTimeMillis() - c.connectTime) / 1000);
    }

    public String getLineDetails(int line)
    {
        MediaStream c = lines.get(lineOf(line));
        return c == null ? "" : details(c, getLineStatusText(c.line));
    }

    public String getLastCallDetails()
    {
        MediaStream c = lastCall;
        return c == null ? "" : details(c, c.discReason);
    }

    /** Why the last call of a line ended. */
    public String getDiscReason(int line)
    {
        return lastReasons.getOrDefault(lineOf(line), "");
    }

    public boolean isInCall()
    {
        for (MediaStream c : lines.values())
            if (c.connected)
                return true;
        return false;
    }

    /** Whether the microphone hears speech during a call, as the recorder's VAD (vadmode) finds it. */
    public boolean isSpeaking()
    {
        return isInCall() && speaking;
    }

    private String sdp(MediaStream c)
    {
        String session = Long.toString(System.currentTimeMillis() / 1000);
        return "v=0\r\no=- " + session + " " + session + " IN IP4 " + localIp + "\r\ns=-\r\nc=IN IP4 " + localIp + "\r\nt=0 0\r\n"
                + "m=audio " + c.rtp.getLocalPort() + " RTP/AVP 0 8 " + dtmfPayloadType + "\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:8 PCMA/8000\r\na=rtpmap:"
                + dtmfPayloadType + " telephone-event/8000\r\na=fmtp:" + dtmfPayloadType + " 0-15\r\na=ptime:20\r\na=" + c.direction + "\r\n" + sdpFields;
    }

    /** The remote RTP address of an SDP body: its c= host and m=audio port. */
    public static InetSocketAddress parseSdp(String sdp) throws Exception
    {
        String host = null;
        int port = 0;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("c=IN IP4 "))
                host = line.substring(9).trim();
            else if (line.startsWith("m=audio "))
                port = Integer.parseInt(line.split(" ")[1]);
        }
        return host == null || port == 0 ? null : new InetSocketAddress(InetAddress.getByName(host), port);
    }

    private void connect(MediaStream c)
    {
        c.connected = true;
        c.connectTime = System.currentTimeMillis();
        AudioControl focus = AudioControl.getInstance();
        focus.setAudioManager(this, audio());
        focus.enableSolo(AudioManager.STREAM_VOICE_CALL);
        notifier.accept("STATUS," + c.line + ",CallConnect," + c.callerId);
        c.state = 13;
        callState = callPhase = 3;
        if (c.remoteRtp != null)
            new AsyncTaskThread(this, 17, c, c.line);
    }

    /** A new call leg: it is set up (state 7), with its RTP sequence, timestamp and SSRC. */
    private void newLeg(MediaStream c)
    {
        c.state = 7;
        c.id = c.endpointId = c.line;
        c.endpointName = "line " + c.line;
        c.rtpSeq = random.nextInt(0x10000);
        c.rtpTimestamp = random.nextInt() & 0xFFFFFFFFL;
        c.ssrc = random.nextInt() & 0xFFFFFFFFL;
    }

    /** The far side's SDP: its address, its user agent, and the first of its audio payloads this side sends (G.711). */
    private void remoteMedia(MediaStream c, Message m) throws Exception
    {
        c.remoteRtp = parseSdp(m.body);
        c.sdp.text = m.body;
        c.sdp.userAgent = m.header("user-agent");
        for (String line : m.body.split("\r?\n"))
            if (line.startsWith("m=audio "))
                for (String pt : line.trim().split(" "))
                    if (pt.equals("0") || pt.equals("8")) {
                        c.payloadType = Integer.parseInt(pt);
                        return;
                    }
    }

    /**
     * Starts a connected call's audio (the media task): AudioOutput plays what comes in, and
     * AudioRecorderThread records, encodes and sends. Returns 1 when the recorder opened.
     */
    int startMedia(MediaStream c, String reason)
    {
        c.mediaRunning = true;
        c.mediaState = 3;
        new Thread(() -> receiveAudio(c), "SipEngine-rtp-receive").start();
        AudioRecorderThread recorder = new AudioRecorderThread(c);
        recorder.start();
        return recorder.openInnerEx(4009, 0, 7, c) ? 1 : 0;
    }

    private void endCall(MediaStream c, String reason)
    {
        lines.remove(c.line, c);
        c.discReason = reason;
        lastReasons.put(c.line, reason);
        lastCall = c;
        if (c.connected && !isInCall())
            AudioControl.getInstance().disableSolo();
        c.mediaRunning = false;
        c.state = 15;
        if (!isInCall())
            callState = callPhase = 0;
        if (c.recorder != null)
            c.recorder.terminate(c);
        c.stopRecording();
        if (c.rtp != null)
            c.rtp.close();
    }

    // ---- the media path's codecs and helpers (AudioRecorderThread, AudioQueue)

    /** The stack's codec numbers: G.711 mu-law and A-law, GSM, Speex WB and UWB, G.729, iLBC, Speex NB, Opus NB, WB, SWB and FB. */
    static final int PCMU = -101, PCMA = -102, GSM = -103, SPEEX_WB = -104, SPEEX_UWB = -105, G729 = -106, ILBC = -107, SPEEX_NB = -108,
            OPUS_NB = -109, OPUS_WB = -1011, OPUS_SWB = -1012, OPUS_FB = -1013;

    /** The codec number of an RTP payload type; -101 (G.711 mu-law) for one the stack has no codec for. */
    public int codecForPayload(int payload, boolean log)
    {
        if (payload == 8) return PCMA;
        if (payload == 3) return GSM;
        if (payload == 18) return G729;
        if (payload == ilbcPayload) return ILBC;
        if (payload == speexNbPayload) return SPEEX_NB;
        if (payload == speexWbPayload) return SPEEX_WB;
        if (payload == speexUwbPayload) return SPEEX_UWB;
        if (payload == opusNbPayload) return OPUS_NB;
        if (payload == opusWbPayload) return OPUS_WB;
        if (payload == opusSwbPayload) return OPUS_SWB;
        if (payload == opusFbPayload) return OPUS_FB;
        return PCMU;
    }

    public boolean isPayloadSupported(int payload)
    {
        return payload == 0 || codecForPayload(payload, false) != PCMU;
    }

    /** The payload a recorder starts with before a call negotiates one: G.711 mu-law. */
    public int getDefaultPayload()
    {
        return 0;
    }

    public boolean canChangePayload(int payload)
    {
        return isPayloadSupported(payload);
    }

    /** A codec's sample rate. */
    private static int rateOf(int codec)
    {
        switch (codec) {
            case SPEEX_WB: case OPUS_WB: return 16000;
            case SPEEX_UWB: return 32000;
            case OPUS_SWB: return 24000;
            case OPUS_FB: return 48000;
            default: return 8000;
        }
    }

    /** The sample rate of a payload's codec. */
    public float getSampleRate(int payload, boolean log)
    {
        return rateOf(codecForPayload(payload, log));
    }

    public float recordSampleRate(int payload, boolean log)
    {
        return getSampleRate(payload, log);
    }

    /** A codec frame in milliseconds: 30 for iLBC, else 20. */
    public int frameMillis(int codec)
    {
        return codec == ILBC ? 30 : 20;
    }

    /** The 16-bit PCM bytes of one codec frame. */
    public int pcmFrameSize(int codec)
    {
        return rateOf(codec) / 1000 * frameMillis(codec) * 2;
    }

    public int framesPerPacket(int codec)
    {
        return 1;
    }

    /** The fewest PCM bytes the recorder encodes at once: one frame. */
    public int minFrames(int codec)
    {
        return pcmFrameSize(codec);
    }

    private static final String[] CODEC_NAMES = {"PCMU", "PCMA", "GSM", "SPEEX-WB", "SPEEX-UWB", "G729", "ILBC", "SPEEX", "OPUS", "", "OPUS-WB", "OPUS-SWB", "OPUS-FB"};

    /** A codec number's name. */
    public String modeToString(int codec, int format)
    {
        int index = codec <= -1010 ? -codec - 1001 : -codec - 101;
        return index >= 0 && index < CODEC_NAMES.length ? CODEC_NAMES[index] : intToStr(codec);
    }

    public String getCodecName(int payload)
    {
        return modeToString(codecForPayload(payload, false), 0);
    }

    /** The RFC 2833 event of a DTMF key: 0-9, * 10, # 11, A-D 12-15, flash (F) 16. */
    public static byte dtmfEvent(String key)
    {
        int at = "0123456789*#ABCDF".indexOf(key.toUpperCase(Locale.US));
        return (byte) Math.max(at, 0);
    }

    /** The milliseconds that length bytes of 16-bit PCM last at rate. */
    public static int durationMs(float rate, int length)
    {
        return Math.round(length / 2 * 1000f / rate);
    }

    public static boolean sameRate(float a, float b)
    {
        return Math.abs(a - b) < 2;
    }

    public static String rateToString(int rate)
    {
        return rate + " Hz";
    }

    /** The source bytes of 16-bit PCM at rate from that give length bytes at rate to. */
    public static int sourceLength(int length, int to, int from)
    {
        return (int) ((long) length / 2 * from / to) * 2;
    }

    /** Resamples length bytes of 16-bit PCM at offset from rate from to rate to, by linear interpolation; returns the bytes written. */
    public static int resample(byte[] in, int offset, int length, byte[] out, int from, int to)
    {
        int samples = length / 2, count = (int) ((long) samples * to / from);
        for (int i = 0; i < count; i++) {
            double at = (double) i * from / to;
            int a = (int) at, b = Math.min(a + 1, samples - 1);
            double frac = at - a;
            int sample = (int) Math.round(PcmUtil.readSample(offset + 2 * a, in) * (1 - frac) + PcmUtil.readSample(offset + 2 * b, in) * frac);
            PcmUtil.writeSample(sample, out, 2 * i);
        }
        return 2 * count;
    }

    /** Writes value big-endian into bytes from..to-1 of data. */
    public static void writeBytes(int value, byte[] data, int from, int to)
    {
        for (int i = to - 1; i >= from; i--, value >>= 8)
            data[i] = (byte) value;
    }

    public static void writeInt(int value, byte[] data)
    {
        writeBytes(value, data, 0, 4);
    }

    public static byte[] stringToBytes(String text)
    {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    public static String floatStr(float value)
    {
        return Float.toString(value);
    }

    public static String boolToString(boolean value)
    {
        return value ? "true" : "false";
    }

    public static String getTimeText()
    {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new java.util.Date());
    }

    /** An AudioManager mode's name. */
    public static String modeName(int mode)
    {
        return mode == AudioManager.MODE_IN_COMMUNICATION ? "communication" : mode == AudioManager.MODE_IN_CALL ? "call"
                : mode == AudioManager.MODE_RINGTONE ? "ringtone" : mode == AudioManager.MODE_NORMAL ? "normal" : intToStr(mode);
    }

    public static int defaultAudioSource()
    {
        return MediaRecorder.AudioSource.VOICE_COMMUNICATION;
    }

    public static String defaultAudioSourceName()
    {
        return "VOICE_COMMUNICATION";
    }

    public String describeObject(Object o)
    {
        return o.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(o)) + " " + Thread.currentThread().getName();
    }

    /** A level of 0 to 10 from the performance index, which is 1000 where AEC just keeps up. */
    public int getPerformanceLevel()
    {
        return Math.min(10, getPerformanceIndex(true) / 1000);
    }

    public long getMediaClock()
    {
        return SystemClock.elapsedRealtime();
    }

    public Object getService(String name)
    {
        return context.getSystemService(name);
    }

    public AudioManager audio()
    {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void setAudioMode(AudioManager audio, int mode, int from)
    {
        log(5, "EVENT,set audio mode " + modeName(mode) + " (" + from + ")", false);
        audio.setMode(mode);
    }

    public boolean isSamsung()
    {
        return Build.MANUFACTURER.equalsIgnoreCase("samsung");
    }

    /** 1 when a wired headset is on, 0 when not. */
    public int firstHeadsetState()
    {
        return audio().isWiredHeadsetOn() ? 1 : 0;
    }

    /** The voice call volume, in the 0..32767 scale of a sample. */
    public int measureLevel()
    {
        AudioManager audio = audio();
        return 32767 * audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL) / Math.max(1, audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL));
    }

    /** The recording device a setting names, or "". */
    public String getRecordingDevice(int index)
    {
        return getParameter("recordingdevice", "", true);
    }

    public boolean isMediaActive(MediaStream c)
    {
        return c != null && c.mediaRunning;
    }

    /** A call sends while it is not muted and not held by this side; a recorder records while the device is free. */
    public boolean canSend(MediaStream c)
    {
        return !c.isMuted() && (c.holdLocal < 3 || isSendOnHold(c));
    }

    public boolean canRecord(MediaStream c)
    {
        return useAudioDeviceRecord && !audioDevice.isBusy();
    }

    public boolean usesRecorderDevice(MediaStream c)
    {
        return useAudioDeviceRecord;
    }

    public boolean canFixSkew(MediaStream c)
    {
        return c != null && c.state < 15;
    }

    /** Whether a held call still sends (its sendonhold line parameter). */
    public boolean isSendOnHold(MediaStream c)
    {
        return c != null && strToBool(c.parameters.getOrDefault("sendonhold", ""), false);
    }

    public boolean isVadEnabled()
    {
        return vadMode > 0;
    }

    /** Whether sent RTP packets are recorded (recordMode 1 whole packets, 4 payloads). */
    public boolean isRecording(int direction, boolean any)
    {
        return recordMode == 1 || recordMode == 4;
    }

    public void recordPacket(int direction, MediaStream c, boolean received, byte[] data, int length, int from)
    {
        if (c.recordCall > 0)
            c.record(true, data, length, true);
    }

    /** No monitor listens to the stack's audio here. */
    public boolean hasMonitor(int direction, boolean any)
    {
        return false;
    }

    public void sendMonitor(int direction, MediaStream c, boolean received, byte[] data, int length, int from)
    {
    }

    /** A voice file to play to the far side: 16-bit PCM at 8 kHz, after its WAV header. */
    public byte[] loadPlaybackFile(String path)
    {
        try {
            byte[] data = java.nio.file.Files.readAllBytes(new File(formatPath(path)).toPath());
            int header = path.toLowerCase(Locale.US).endsWith(".wav") ? 44 : 0;
            playbackLength = data.length - header;
            return Arrays.copyOfRange(data, header, data.length);
        } catch (Exception e) {
            logException(3, "loadplaybackfile " + path, e);
            playbackLength = 0;
            return null;
        }
    }

    /** The check that audio flows on a call; an upgrade depends on a licence, and this stack has none. */
    public void upgradeCheck(String from)
    {
        log(5, "EVENT,upgrade check from " + from + ": no licence", false);
    }

    public void queueUpgradeCheck(AudioQueue queue, String from)
    {
        upgradeCheck(from);
    }

    public void reportAudioIssue(String what)
    {
        log(3, "WARNING,audio issue " + what, false);
    }

    /** The device's audio: busy while the phone's own call holds it. */
    public class AudioDevice
    {
        public boolean isBusy()
        {
            return audio().getMode() == AudioManager.MODE_IN_CALL;
        }

        /** Whether a mute on hold is skipped: never here. */
        public boolean bypassMute()
        {
            return false;
        }
    }

    /** The call legs (MediaStream) the engine has. */
    public static class StreamRegistry
    {
        public final Collection<MediaStream> streams;

        StreamRegistry(Collection<MediaStream> streams)
        {
            this.streams = streams;
        }

        /** The calls that have not ended. */
        public int getCount()
        {
            int count = 0;
            for (MediaStream c : streams)
                if (c.state < 15)
                    count++;
            return count;
        }
    }

    // ---- what the stack's tasks (AsyncTaskThread) call: files, processes, lookups, HTTP, licence

    public Context getContext()
    {
        return context;
    }

    public String getAppTitle()
    {
        return context.getPackageName();
    }

    /** The running call, or null. */
    public MediaStream getActiveCall()
    {
        MediaStream c = getCall(currentLine);
        return c != null ? c : lines.values().stream().findFirst().orElse(null);
    }

    /** The video session of no call in particular. */
    public MediaSession getDefaultSession(int type)
    {
        if (defaultSession == null)
            defaultSession = new MediaSession(this, null, type);
        return defaultSession;
    }
    private MediaSession defaultSession;

    public int getVideoPayload(String name)
    {
        return getIntSetting(96, "videopayload");
    }

    /** The video codec number: -1020 H.264. */
    public int getVideoCodec(String name)
    {
        return -1020;
    }

    public int getVideoPort()
    {
        return getIntSetting(5004, "videoport");
    }

    /** The camera names: none here. */
    public String listVideoDevices()
    {
        return "";
    }

    /** Whether ffmpeg can be run; on Android it is not there. */
    public boolean checkFfmpegBinary(boolean force, boolean log)
    {
        return isProcessRunning("ffmpeg");
    }

    private File file(String name)
    {
        File f = new File(name);
        return f.isAbsolute() ? f : new File(workDir, name);
    }

    public boolean fileExists(String name)
    {
        return file(name).exists();
    }

    public boolean deleteFile(String name)
    {
        return file(name).delete();
    }

    public static String getFileName(String path)
    {
        return new File(path).getName();
    }

    public String readTextFile(String name, boolean log)
    {
        try {
            return new String(java.nio.file.Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            if (log)
                logException(3, "read " + name, e);
            return "";
        }
    }

    /** Writes (or with append, adds) text to a file under the work folder. */
    public boolean writeTextFile(String name, String text, boolean append)
    {
        try (FileWriter out = new FileWriter(file(name), append)) {
            out.write(text);
            return true;
        } catch (Exception e) {
            logException(3, "write " + name, e);
            return false;
        }
    }

    public boolean saveFile(String text, String name, boolean append)
    {
        return writeTextFile(name, text, append);
    }

    public boolean writeBinaryFile(int line, String name, byte[] data)
    {
        try {
            java.nio.file.Files.write(file(name).toPath(), data);
            return true;
        } catch (Exception e) {
            logException(3, "write " + name, e);
            return false;
        }
    }

    public boolean isProcessAlive(Process p)
    {
        return p != null && p.isAlive();
    }

    public void destroyProcess(Process p, boolean force)
    {
        if (p == null)
            return;
        if (force)
            p.destroyForcibly();
        else
            p.destroy();
    }

    /** The ids of the processes of that name on this machine, read from /proc. */
    private static List<Integer> processesNamed(String name)
    {
        List<Integer> pids = new ArrayList<>();
        File[] dirs = new File("/proc").listFiles((dir, pid) -> pid.matches("\\d+"));
        for (File dir : dirs == null ? new File[0] : dirs) {
            try {
                if (getFileName(readText(new java.io.FileInputStream(new File(dir, "cmdline"))).split("\0")[0]).equals(name))
                    pids.add(Integer.parseInt(dir.getName()));
            } catch (Exception ignored) {
            }
        }
        return pids;
    }

    public boolean isProcessRunning(String name)
    {
        return !processesNamed(name).isEmpty();
    }

    /** Asks a process to end, waits up to timeout ms, then ends it by force. */
    public void stopProcess(Process p, int timeout, String name)
    {
        if (p == null)
            return;
        p.destroy();
        try {
            if (!p.waitFor(timeout, TimeUnit.MILLISECONDS))
                p.destroyForcibly();
        } catch (InterruptedException e) {
            p.destroyForcibly();
        }
    }

    public void killProcess(String name)
    {
        for (int pid : processesNamed(name))
            android.os.Process.killProcess(pid);
    }

    /** A command line split at blanks outside double quotes. */
    public static String[] splitCommandLine(String line)
    {
        List<String> parts = new ArrayList<>();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
        while (m.find())
            parts.add(m.group(1) != null ? m.group(1) : m.group(2));
        return parts.toArray(new String[0]);
    }

    public String replaceText(String text, String what, String with)
    {
        return text.replace(what, with);
    }

    /** Replaces what stands between the first start and the end that follows it. */
    public String replaceBetween(String text, String start, String end, String with)
    {
        int a = text.indexOf(start);
        int b = a < 0 ? -1 : text.indexOf(end, a + start.length());
        return b < 0 ? text : text.substring(0, a + start.length()) + with + text.substring(b);
    }

    public String formatAddress(int port, String ip)
    {
        return ip + ":" + port;
    }

    /** The host of host:port (or of a sip: URI). */
    public String getHostPart(String target)
    {
        return normalizeHost(0, target);
    }

    public int parsePort(int def, String target)
    {
        int colon = target.lastIndexOf(':');
        return colon < 0 ? def : strToInt(def, target.substring(colon + 1).split(";")[0]);
    }

    public boolean isValidIp(String ip)
    {
        return ip != null && ip.matches("\\d{1,3}(\\.\\d{1,3}){3}");
    }

    /** The accounts whose SIP server is host. */
    private java.util.stream.Stream<MediaStream> accountsAt(String host)
    {
        return accounts.stream().filter(a -> a.server != null && getHostPart(a.server).equalsIgnoreCase(host));
    }

    /** Whether host is the SIP server of an account. */
    public boolean isServerHost(String host, boolean any)
    {
        return accountsAt(host).findAny().isPresent();
    }

    public InetAddress ipToInet(int from, String ip)
    {
        try {
            return InetAddress.getByName(ip);
        } catch (Exception e) {
            logException(3, "IpToInet", e);
            return null;
        }
    }

    public InetAddress getLocalInetAddress()
    {
        return ipToInet(0, localIp != null ? localIp : "127.0.0.1");
    }

    /** This machine's address toward the internet, as the socket to a public resolver picks it (no packet is sent). */
    public String getLocalAddressFromGoogle()
    {
        try (java.net.DatagramSocket s = new java.net.DatagramSocket()) {
            s.connect(InetAddress.getByName(getParameter("localaddresshost", "8.8.8.8", true)), 53);
            return s.getLocalAddress().getHostAddress();
        } catch (Exception e) {
            return "";
        }
    }

    private final Map<String, String> addressCache = new ConcurrentHashMap<>();

    public String getCachedAddress(String host)
    {
        return addressCache.getOrDefault(host, "");
    }

    /** The A record of host, or "". */
    public String resolveHost(int from, String host)
    {
        try {
            String ip = InetAddress.getByName(host).getHostAddress();
            addressCache.put(host, ip);
            return ip;
        } catch (Exception e) {
            return "";
        }
    }

    public String dnsLookupA(int line, String host, boolean forced)
    {
        return resolveHost(line, host);
    }

    public String dnsLookupAlt(int line, String host, boolean forced)
    {
        return resolveHost(line, host);
    }

    /** SRV records are not looked up (Android's resolver gives A records only): "". */
    public String dnsLookupSrv(int line, String host, boolean forced)
    {
        return "";
    }

    /** 0 an A lookup, 1 SRV first. */
    public static int parseLookupMode(String mode)
    {
        return mode.equalsIgnoreCase("srv") ? 1 : 0;
    }

    public String dnsLookupServer(int line, String host, int mode, boolean forced)
    {
        String found = mode == 1 ? dnsLookupSrv(line, host, forced) : "";
        return found.isEmpty() ? resolveHost(line, host) : found;
    }

    /** A server's address changed: the accounts of that server register to it again. */
    public void updateServerAddress(int line, String host, String address, String extra, int port)
    {
        addressCache.put(host, address);
        accountsAt(host).forEach(a -> a.reregister("server address changed"));
    }

    public void resetConnections()
    {
        log(4, "EVENT,reset connections", false);
    }

    /** GET (or with data, POST) to url; the answer's body, or "" on failure. */
    public String httpRequest(String url, String data)
    {
        String answer = http(url, data == null || data.isEmpty() ? null : data);
        return answer == null ? "" : answer;
    }

    /** A stream read to its end as UTF-8 text; closes it. */
    private static String readText(java.io.InputStream in) throws java.io.IOException
    {
        try (java.io.InputStream stream = in) {
            java.io.ByteArrayOutputStream text = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; )
                text.write(buffer, 0, n);
            return text.toString("UTF-8");
        }
    }

    /** GET (data null) or POST to url; the answer's body, null on failure. */
    public String http(String url, String data)
    {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(20000);
            if (data != null) {
                c.setDoOutput(true);
                c.getOutputStream().write(data.getBytes(StandardCharsets.UTF_8));
            }
            return readText(c.getInputStream());
        } catch (Exception e) {
            logException(3, "http " + url, e);
            return null;
        }
    }

    /** A query to the service's API (apiurl setting), such as which contacts exist. */
    public String apiRequest(String query)
    {
        String url = getParameter("apiurl", "", true);
        return url.isEmpty() ? "" : httpRequest(url + query, "");
    }

    /** The server's TLS certificate is not downloaded: TLS checks the system's trust store. */
    public boolean downloadTlsCertificate(boolean force)
    {
        return false;
    }

    /** The geographic check: none in this stack. */
    public void checkGeo(boolean force)
    {
        log(5, "EVENT,geo check skipped", false);
    }

    /** The startup tasks: the network check, then the accounts register. */
    public void runStartupTasks(int stage, boolean force)
    {
        checkConnection();
    }

    public void commonInit2()
    {
        applyParameters();
    }

    public void showMessage(String text)
    {
        sendEvent(250, "MESSAGE," + text, false);
    }

    /** The stack's Stop run as a task: fast above 0. */
    public void apiStop(com.lanmelio.jvoip.SipStack stack, int fast, int type)
    {
        profile.stopNow(fast);
    }

    public void apiExit(com.lanmelio.jvoip.SipStack stack)
    {
        profile.exitNow();
    }

    /** Asks the licence server about key (or no key): the answer sets licenseStatus, 1 unlicensed. */
    public void checkLicense(String key)
    {
        licenseStatus = com.lanmelio.mizudroid.licence.LicenceServer.check(key) ? 4 : key == null || key.isEmpty() ? 1 : 2;
        log(2, "EVENT,licence check: " + licenseStatus, false);
    }

    public void handleLicenseKeyInput(String key)
    {
        checkLicense(key);
        displayLicenseError();
    }

    public void displayLicenseError()
    {
        if (licenseStatus == 1 || licenseStatus == 2)
            showMessage(licenseStatus == 1 ? "License required" : "Key rejected");
    }

    /** Encrypted settings (encrypted__5__...) stay hidden: nothing is decoded. */
    public String decrypt(String value)
    {
        return value.startsWith("encrypted__") ? "" : value;
    }

    /** Where the stack keeps its call recordings (RecFiles_*). */
    public File recordingsDir()
    {
        File dir = new File(workDir, "recordings");
        dir.mkdirs();
        return dir;
    }

    // ---- what HttpFileUploader calls

    /** The text before token (with cut, the token and all after it go). */
    public String cutAtToken(String text, String token, boolean cut)
    {
        int at = text.indexOf(token);
        return at < 0 ? text : text.substring(0, at);
    }

    /** A value made safe for a comma separated event. */
    public String escapeValue(String value)
    {
        return value == null ? "" : value.replace(',', ';').replace("\r", " ").replace("\n", " ");
    }

    public String getDateTime()
    {
        return new java.text.SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new java.util.Date());
    }

    public long getFileSize(String path)
    {
        return file(path).length();
    }

    public String replaceExtension(String path, String extension)
    {
        int dot = path.lastIndexOf('.');
        return (dot > path.lastIndexOf('/') ? path.substring(0, dot) : path) + "." + extension;
    }

    /** HTTPS uses the system's trust store: nothing to prepare. */
    public void prepareHttps()
    {
    }

    /** Sets a system property; true when it took a new value. */
    public static boolean setSystemProperty(String name, String value)
    {
        return !value.equals(System.setProperty(name, value));
    }

    /** Waits up to timeout ms for a file to exist and stop growing. */
    public void waitForFile(String path, int timeout)
    {
        File f = file(path);
        long size = -1;
        for (long end = System.currentTimeMillis() + timeout; System.currentTimeMillis() < end && (!f.exists() || f.length() != size); ) {
            size = f.length();
            sleepMs(100);
        }
    }

    /** The mean absolute sample of a 16-bit little-endian frame. */
    static int level(byte[] pcm)
    {
        long sum = 0;
        for (int i = 0; i + 1 < pcm.length; i += 2)
            sum += Math.abs(PcmUtil.readSample(i, pcm));
        return (int) (sum / (pcm.length / 2));
    }

    /** Adds what the other conference lines last heard to a frame, clipped to 16 bits. */
    void mix(MediaStream c, byte[] pcm)
    {
        for (MediaStream other : lines.values()) {
            short[] heard = other.heard;
            if (other == c || !other.conference || heard == null)
                continue;
            PcmUtil.add(heard, pcm, pcm.length);
        }
    }

    /** RTP from the other side, handed to the call's AudioOutput, which plays it. */
    private void receiveAudio(MediaStream c)
    {
        AudioOutput output = c.output = new AudioOutput(this, c);
        byte[] buffer = new byte[2048];
        try {
            while (c.mediaRunning) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                c.rtp.receive(packet);
                output.decode(buffer, packet.getLength(), false, true, packet.getAddress().getHostAddress(), packet.getPort(), false, false);
            }
        } catch (Exception ignored) {
            // the call ended
        } finally {
            output.close();
        }
    }

    // ---- the transports' helpers

    /** The first len bytes as text. */
    public static String bytesToString(int len, byte[] data)
    {
        return rangeToString(0, data, len);
    }

    public static String rangeToString(int start, byte[] data, int len)
    {
        return new String(data, start, len, StandardCharsets.UTF_8);
    }

    /** Copies a tunnel payload (carried as it is) behind the offset bytes of to; the new length. */
    public int decode(int offset, int len, byte[] to, byte[] from)
    {
        System.arraycopy(from, 0, to, offset, len);
        return offset + len;
    }

    /** 1 an IPv4 address, 2 IPv6, as found before or from the host. */
    public int detectAddressType(int found, String host)
    {
        return found != 0 ? found : host.contains(":") ? 2 : 1;
    }

    /** A framed stream's greeting: its key byte, then HANDSHAKE (3 when the key is to be offset); 0 when data is none. */
    public int detectHandshake(int len, byte[] data)
    {
        String text = len > HANDSHAKE.length() ? rangeToString(1, data, HANDSHAKE.length()) : "";
        return text.equals(HANDSHAKE) ? 1 : text.equals(HANDSHAKE.replace('1', '3')) ? 3 : 0;
    }

    private static final String HANDSHAKE = "WPSTREAM1\r\n";

    /** Writes this side's greeting with its key into data; its length. */
    public int buildHandshake(byte[] data, byte key, boolean offset, boolean reply)
    {
        data[0] = key;
        byte[] text = stringToBytes(offset ? HANDSHAKE.replace('1', '3') : HANDSHAKE);
        System.arraycopy(text, 0, data, 1, text.length);
        return text.length + 1;
    }

    /** The host of host:port, or def when there is none. */
    public String extractHost(String def, String hostPort)
    {
        return hostPort.isEmpty() ? def : getHostPart(hostPort);
    }

    /** The sockets' buffer size: 0 leaves the system's. */
    public int socketBufferSize(int kind, int channel, boolean send)
    {
        return 0;
    }

    /** TcpServer's security when it is given none: 2 TLS with the TLS transport, else 1 plain TCP. */
    public int getDefaultSecurityMode()
    {
        return transportType == 2 ? 2 : 1;
    }

    public String getLocalIp()
    {
        return localIp != null ? localIp : getLocalInetAddress().getHostAddress();
    }

    /** 1 Wi-Fi, 2 mobile, 0 none or another. */
    public int getNetworkType()
    {
        android.net.NetworkInfo n = ((android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return n == null ? 0 : n.getType() == android.net.ConnectivityManager.TYPE_WIFI ? 1 : n.getType() == android.net.ConnectivityManager.TYPE_MOBILE ? 2 : 0;
    }

    public String getServerDomain(int port)
    {
        MediaStream main = mainAccount();
        return main != null ? main.domain : "";
    }

    public String hostOf(InetSocketAddress address)
    {
        return address.getHostString();
    }

    /** The stack's HTTPS requests trust what its TLS transport trusts. */
    public void initSsl()
    {
        if (trustedSslContext != null)
            javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(trustedSslContext.getSocketFactory());
    }

    public boolean isDomainName(String host)
    {
        return !host.isEmpty() && !isValidIp(host) && !host.contains(":");
    }

    /** Traffic with an address that is no SIP server (a NAT server) does not count as the connection's activity. */
    public boolean isExcludedAddress(String host)
    {
        return accounts.stream().noneMatch(a -> a.address != null && (a.address.getHostString().equalsIgnoreCase(host) || a.address.getAddress().getHostAddress().equals(host)));
    }

    public boolean isInBackground()
    {
        android.app.ActivityManager.RunningAppProcessInfo info = new android.app.ActivityManager.RunningAppProcessInfo();
        android.app.ActivityManager.getMyMemoryState(info);
        return info.importance > android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    /** A tunnel in place of UDP: when UDP sends fail and a tunnel port is set. */
    public boolean isTunnelForced()
    {
        return sendFailState == 2 && tunnelPort > 0;
    }

    public boolean isUnstableNetwork()
    {
        return networkQuality < 0;
    }

    /** Loads a JKS key store from the work folder (inWorkDir) or from the path as given; false when it is not there. */
    public boolean loadKeyStore(java.security.KeyStore store, String name, boolean inWorkDir)
    {
        if (name.isEmpty())
            return false;
        try (java.io.InputStream in = new java.io.FileInputStream(inWorkDir ? new File(workDir, name) : new File(name))) {
            store.load(in, null);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** A host that could not be reached is looked up again next time. */
    public void markAddressFailed(String host)
    {
        addressCache.remove(host);
    }

    public void onTransportBusy(String reason)
    {
        log(5, "EVENT,transport busy " + reason, false);
    }

    public void onTransportIdle(String reason)
    {
        log(5, "EVENT,transport idle " + reason, false);
    }

    public void onTransportRefresh(String reason)
    {
        log(5, "EVENT,transport refresh " + reason, false);
    }

    private static final String[] RECONNECT_REASONS = {"none", "read eof", "read timeout", "read error", "", "send error", "no socket"};

    public static String reasonToStr(int reason)
    {
        return reason >= 0 && reason < RECONNECT_REASONS.length ? RECONNECT_REASONS[reason] : intToStr(reason);
    }

    /** The network check runs now. */
    public void refreshNetwork()
    {
        wakeupRequested = true;
    }

    /** A send or read failed: the network check runs now. */
    public void reportNetworkFailure(boolean fatal)
    {
        lastSocketErrorTime = SystemClock.elapsedRealtime();
        refreshNetwork();
    }

    /** The address of a host name, or "" for an address. */
    public String resolveDirectIp(String host)
    {
        return isValidIp(host) ? "" : resolveHost(0, host);
    }

    /** The HTTP proxy's Basic credentials. */
    public String basicAuth(String challenge, String user, String password)
    {
        return "Proxy-Authorization: Basic " + android.util.Base64.encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8), android.util.Base64.NO_WRAP);
    }

    /** The HTTP proxy's Digest answer to its challenge. */
    public String digestAuth(String challenge, String user, String password)
    {
        String header = challenge.replaceFirst("(?is).*?digest\\s+", "").replace(",", ";");
        String realm = Message.param(header, "realm"), nonce = Message.param(header, "nonce");
        try {
            return "Proxy-Authorization: Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"/\", response=\""
                    + md5(md5(user + ":" + realm + ":" + password) + ":" + nonce + ":" + md5("CONNECT:/")) + "\", algorithm=MD5";
        } catch (Exception e) {
            return "";
        }
    }

    public String substringBetween(String text, String start, String end)
    {
        int a = text.indexOf(start), b = a < 0 ? -1 : text.indexOf(end, a + start.length());
        return b < 0 ? text : text.substring(a + start.length(), b);
    }

    // ---- NAT discovery (NatChecker): its settings and what it finds

    /** The NAT servers (host or host:port) and their ports; how the answers are judged; UPnP (native, not here). */
    public static String natServer = "", natServer2 = "";
    public static int natServerPort = 3478, natServer2Port = 3478, natDetectMode, natCompatMode, upnpMode;
    public static boolean forceWidePortRange;
    public String stunServer = "", publicAddress = "", externalAddress = "", stunAddress = "";
    public int rtpPort, mediaPort, natLocalPort, detectedLocalPort, publicPort, externalPort, stunPort, localPort, natBindPort = -12, natType = -1;
    public int mediaenchWaitTime, packetTimeoutCount, serverYear, serverMonth;
    public volatile int natCheckState;
    public boolean useRandomPort, widePortRange, accessDenied;
    public volatile long natCheckStart, lastPacketTime, serverDateValidUntil;
    public Mediaench mediaench;
    public volatile NatChecker natChecker;
    public final java.util.Set<String> publicAddresses = ConcurrentHashMap.newKeySet();

    // ---- messages, SIP headers and SDP fields

    /**
     * A request with a body: in the line's call when no peer is given (INFO), else outside a call to
     * the peer (user or SIP URI) through the server; true when it was taken (2xx).
     */
    public boolean sendRequest(int line, String method, String peer, String contentType, String body)
    {
        MediaStream call = lines.get(lineOf(line));
        MediaStream main = mainAccount();
        try {
            String uri, headers;
            SocketAddress to;
            if (peer.isEmpty()) {
                if (call == null || !call.connected)
                    return false;
                call.cseq++;
                uri = call.remoteTarget;
                headers = dialogHeaders(call, call.to, method);
                to = target(call.remoteTarget);
            } else {
                if (main == null || main.address == null)
                    return false;
                uri = peer.startsWith("sip:") ? peer : "sip:" + peer + (peer.contains("@") ? "" : "@" + main.domain);
                headers = outsideCallHeaders(main, uri, newId(), 1, method);
                to = main.address;
            }
            Message response = transact(method, uri, "z9hG4bK" + newId(), headers + (body.isEmpty() ? "" : "Content-Type: " + contentType + "\r\n"),
                    body, to, null);
            return response != null && response.status() < 300;
        } catch (Exception e) {
            logException(4, method, e);
            return false;
        }
    }

    /** SendSIPMessage: a whole SIP message as it is given (its body after it), to target (host:port) or the server. */
    public boolean sendRaw(String message, String body, String target)
    {
        MediaStream main = mainAccount();
        try {
            String head = message.trim().replace("\r\n", "\n").replace("\n", "\r\n");
            String text = head.contains("\r\n\r\n") ? head : head + "\r\nContent-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body;
            send(text, target.isEmpty() ? main.address : address(target));
            return true;
        } catch (Exception e) {
            logException(4, "send SIP message", e);
            return false;
        }
    }

    /** SetSIPHeader: "Name: value" goes into each INVITE, in place of one of that name; "Name:" alone takes it out. */
    public boolean setSipHeader(String header)
    {
        int colon = header.indexOf(':');
        if (colon < 1)
            return false;
        String name = header.substring(0, colon).trim();
        sipHeaders = sipHeaders.replaceAll("(?im)^" + java.util.regex.Pattern.quote(name) + "\\s*:.*\r\n", "")
                + (header.substring(colon + 1).trim().isEmpty() ? "" : name + ": " + header.substring(colon + 1).trim() + "\r\n");
        return true;
    }

    /** The last message that came in on a line's call, else the last of all. */
    public String lastReceived(int line)
    {
        MediaStream call = lines.get(lineOf(line));
        return call != null && !call.lastMessage.isEmpty() ? call.lastMessage : lastReceived;
    }

    /** A field of the remote SDP of the line's call (the text after "field", such as "m=audio " or "a=rtpmap:0"); "" when absent. */
    public String getSdpField(int line, String field)
    {
        MediaStream call = lines.get(lineOf(line));
        String body = call == null ? "" : call.invite != null && call.incoming ? call.invite.body : new Message(call.lastMessage).body;
        for (String sdpLine : body.split("\r?\n"))
            if (!field.isEmpty() && sdpLine.startsWith(field))
                return sdpLine.substring(field.length()).trim();
        return "";
    }

    // ---- contacts (one a line: name,sip,phone,speeddial) and files on the upload server

    public String contacts = "";

    /** A contact's line, "" when there is none. */
    public String contactLine(String name)
    {
        for (String line : contacts.split("\n"))
            if (!name.isEmpty() && line.split(",", -1)[0].equals(name))
                return line;
        return "";
    }

    /** Puts a contact's line (its name first) in place of the one of that name, or adds it; null takes it out. */
    public boolean putContact(String name, String line)
    {
        String old = contactLine(name);
        if (name.isEmpty() || line == null && old.isEmpty())
            return false;
        StringBuilder list = new StringBuilder();
        for (String entry : contacts.split("\n"))
            if (!entry.isEmpty() && !entry.equals(old))
                list.append(entry).append('\n');
        if (line != null)
            list.append(line).append('\n');
        contacts = list.toString();
        return true;
    }

    /** A field of a contact: 0 name, 1 SIP, 2 phone, 3 speed dial; "" when absent. */
    public String contactField(String name, int field)
    {
        String[] fields = contactLine(name).split(",", -1);
        return field < fields.length ? fields[field] : "";
    }

    /** Sets one field of a contact, which is made when new. */
    public boolean setContactField(String name, int field, String value)
    {
        String[] fields = java.util.Arrays.copyOf(contactLine(name).split(",", -1), 4);
        fields[0] = name;
        fields[field] = value;
        for (int i = 1; i < 4; i++)
            fields[i] = fields[i] == null ? "" : fields[i];
        return putContact(name, String.join(",", fields));
    }

    /** A file on the upload server (uploadurl with FILENAME its name): sent when content is given, else fetched; null when it failed. */
    public String remoteFile(String name, String content)
    {
        return http(uploadUrl.replace("FILENAME", name), content);
    }

    // ---- presence, BLF and voicemail: SUBSCRIBE and NOTIFY from one user to another through the server

    /** What the subscriptions heard: user to "open" or "closed", then the note if any (user/dialog for BLF, the own user/voicemail). */
    public final Map<String, String> contactPresence = new ConcurrentHashMap<>();
    private final Map<String, String> subscriptions = new ConcurrentHashMap<>();
    /** The 200 that began each subscription's dialog: its To tag and the notifier's contact. */
    private final Map<String, Message> subscribed = new ConcurrentHashMap<>();
    private final Map<String, Message> watchers = new ConcurrentHashMap<>();
    private int subscribeCseq = 1;

    /** Subscribes to (expires 0: ends) an event (presence, dialog, message-summary) of each user of a comma separated list; true when each took it. */
    public boolean subscribe(String users, String event, int expires)
    {
        MediaStream main = mainAccount();
        if (main == null || main.address == null || !isRegistered())
            return false;
        boolean taken = true;
        for (String user : users.split(",")) {
            if (user.trim().isEmpty())
                continue;
            String key = user.trim() + "/" + event;
            String callId = subscriptions.computeIfAbsent(key, k -> newId());
            // one being ended is ended at once: the NOTIFY that closes it is not passed on
            if (expires == 0)
                subscriptions.remove(key);
            String uri = "sip:" + user.trim() + "@" + main.domain;
            String headers = outsideCallHeaders(main, uri, callId, subscribeCseq++, "SUBSCRIBE") + "Contact: " + contact() + "\r\nEvent: " + event
                    + "\r\nExpires: " + expires + "\r\n";
            // a subscription already made is refreshed or ended in its dialog
            Message dialog = subscribed.get(key);
            if (dialog != null)
                headers = headers.replace("To: <" + uri + ">", "To: " + dialog.header("to"));
            boolean ok = false;
            try {
                Message response = transact("SUBSCRIBE", dialog == null ? uri : Message.uri(dialog.header("contact")), "z9hG4bK" + newId(), headers, "", main.address, null);
                ok = response != null && response.status() < 300;
                if (ok && dialog == null)
                    subscribed.put(key, response);
            } catch (Exception e) {
                logException(4, "subscribe", e);
            }
            // a refused one is no subscription
            if (expires == 0 || !ok) {
                subscriptions.remove(key);
                subscribed.remove(key);
            }
            taken &= ok;
        }
        return taken;
    }

    /** Ends every subscription. */
    public boolean unsubscribe()
    {
        boolean taken = true;
        for (String key : subscriptions.keySet())
            taken &= subscribe(key.substring(0, key.indexOf('/')), key.substring(key.indexOf('/') + 1), 0);
        return taken;
    }

    /** A NOTIFY of a subscription: PRESENCE,user,status (BLF,user,state; VOICEMAIL,user,yes or no). */
    private void onNotify(Message request)
    {
        // one for a subscription that has ended, or was never made, is not passed on
        if (!subscriptions.containsValue(request.header("call-id")))
            return;
        String user = Message.user(request.header("from"));
        String event = request.header("event");
        String body = request.body;
        if (event.startsWith("presence")) {
            String note = between(body, "<note", "</note>");
            String status = between(body, "<basic>", "</basic>") + (note.isEmpty() ? "" : "," + note.substring(note.indexOf('>') + 1));
            contactPresence.put(user, status);
            notifier.accept("PRESENCE," + user + "," + status);
        } else if (event.startsWith("dialog")) {
            String state = between(body, "<state>", "</state>");
            contactPresence.put(user + "/dialog", state);
            notifier.accept("BLF," + user + "," + state);
        } else if (event.startsWith("message-summary")) {
            String waiting = body.toLowerCase(Locale.US).contains("messages-waiting: yes") ? "yes" : "no";
            contactPresence.put(user + "/voicemail", waiting);
            notifier.accept("VOICEMAIL," + user + "," + waiting);
        }
    }

    private static String between(String text, String from, String to)
    {
        int start = text.indexOf(from);
        int end = start < 0 ? -1 : text.indexOf(to, start + from.length());
        return end < 0 ? "" : text.substring(start + from.length(), end).trim();
    }

    /** SetPresenceStatus: the status (offline or closed for closed, else open with it as the note) goes to each watcher. */
    public boolean setPresenceStatus(String status)
    {
        presenceStatus = status;
        for (Message watcher : watchers.values())
            notifyWatcher(watcher);
        return true;
    }

    /** A NOTIFY with this user's presence (PIDF) to a watcher's SUBSCRIBE. */
    private void notifyWatcher(Message subscribe)
    {
        MediaStream main = mainAccount();
        boolean closed = presenceStatus.isEmpty() || presenceStatus.equalsIgnoreCase("offline") || presenceStatus.equalsIgnoreCase("closed");
        String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\"sip:" + main.username
                + "@" + main.domain + "\"><tuple id=\"t1\"><status><basic>" + (closed ? "closed" : "open") + "</basic></status>"
                + (closed ? "" : "<note>" + presenceStatus + "</note>") + "</tuple></presence>\r\n";
        String headers = "From: " + subscribe.header("to") + ";tag=" + subscribe.header("call-id").hashCode() + "\r\nTo: " + subscribe.header("from")
                + "\r\nCall-ID: " + subscribe.header("call-id") + "\r\nCSeq: " + subscribeCseq++ + " NOTIFY\r\nContact: " + contact()
                + "\r\nEvent: presence\r\nSubscription-State: " + (watchers.containsKey(subscribe.header("call-id")) ? "active;expires=3600" : "terminated")
                + "\r\nContent-Type: application/pidf+xml\r\n";
        new Thread(() -> {
            try {
                String target = Message.uri(subscribe.header("contact"));
                transact("NOTIFY", target, "z9hG4bK" + newId(), headers, body, target(target), null);
            } catch (Exception e) {
                logException(4, "notify", e);
            }
        }, "SipEngine-notify").start();
    }

    // ---- the video call screen (VideoCallFragment): the web phone page at the setting webphoneurl

    /** The web phone page's URL for a destination; "" when the setting webphoneurl is not set. */
    public String buildWebphoneUrl(String destination)
    {
        String url = getParameter("webphoneurl", "", true);
        try {
            return url.isEmpty() ? "" : url + (url.contains("?") ? "&" : "?") + "destination=" + java.net.URLEncoder.encode(destination, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return url;
        }
    }

    /** The page's code version (the setting webviewcodeversion): a newer one than the last makes the screen clear its cache. */
    public int getWebviewCodeVersion()
    {
        return getIntSetting(0, "webviewcodeversion");
    }

    /** HTTPKeepAlive: an empty line pair (SIP's keep-alive on a stream) through the tunnel; false with no tunnel up. */
    public boolean httpKeepAlive()
    {
        TlsTransport tls = tlsTransport;
        return transportType >= 3 && tls != null && tls.isReady() && tls.sendString(mainAccount().address.getPort(), mainAccount().address.getHostString(), "\r\n\r\n");
    }

    /** NATKeepAlive: a NAT check against server (else the natserver setting) now; true when a NAT server answered. */
    public boolean natKeepAlive(String server)
    {
        if (server != null && !server.isEmpty())
            natServer = server;
        lastPacketTime = 0;
        natTestState = 1;
        (natChecker = new NatChecker(this)).run();
        natTestState = 2;
        return natCheckState == 2 && lastPacketTime != 0;
    }

    public void addPublicAddress(String address)
    {
        publicAddresses.add(address);
    }

    /** 10/8, 172.16/12, 192.168/16 and the carriers' 100.64/10. */
    public boolean isPrivateAddress(String ip)
    {
        return ip.matches("(10|192\\.168|172\\.(1[6-9]|2\\d|3[01])|100\\.(6[4-9]|[7-9]\\d|1[01]\\d|12[0-7]))\\..*");
    }

    /** This host, link-local, unspecified, multicast and above. */
    public boolean isReservedAddress(String ip)
    {
        return ip.matches("(0|127|169\\.254|22[4-9]|2[3-5]\\d)\\..*");
    }

    /** UPnP goes through the native library, on a local network (not mobile data). */
    public boolean isUpnpAllowed()
    {
        return getNetworkType() != 2;
    }

    /** A NAT server's k1 block (its date): its scheme is the vendor's and not here, so nothing is read from it. */
    public String decode(String text)
    {
        return "";
    }
}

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

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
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
        public final String firstLine, body;
        public final Map<String, List<String>> headers = new LinkedHashMap<>();
        public SocketAddress source;

        private static final Map<String, String> COMPACT = Map.of("v", "via", "f", "from", "t", "to", "i", "call-id",
                "m", "contact", "l", "content-length", "c", "content-type");

        public Message(String text)
        {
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
    public int transport;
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
    public volatile String lastInvite = "";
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
    /** Where the benchmark leaves its sum, so that its loop is not optimised away. */
    private double benchmarkSum;
    private NetworkCheckThread networkCheck;

    private final Context context;
    private final Consumer<String> notifier;
    private final Random random = new Random();
    private final Map<String, BlockingQueue<Message>> transactions = new ConcurrentHashMap<>();
    private final Map<String, String> parameters = new ConcurrentHashMap<>();
    private final Map<Integer, MediaStream> lines = new ConcurrentHashMap<>();
    private final Map<Integer, String> lastReasons = new ConcurrentHashMap<>();
    private final List<MediaStream> accounts = new CopyOnWriteArrayList<>();
    private volatile MediaStream lastCall;
    private DatagramSocket socket;
    private String localIp;
    private volatile boolean running;
    private volatile int currentLine = 1, micLevel;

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

    public static void sleepMs(int millis)
    {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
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

    public String getParameter(String name, String def, boolean any)
    {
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
            transport = strToInt(transport, value);
        else if (key.equals("registerinterval"))
            registerInterval = strToInt((int) registerInterval, value);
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

    /** A setting by its number: 9366 is the server address. */
    public String getConfigString(int id)
    {
        return id == 9366 ? getParameter("serveraddress", "", true) : "";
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
            String headers = "From: <sip:" + main.username + "@" + main.domain + ">;tag=" + newId().substring(0, 8) + "\r\nTo: <sip:"
                    + main.domain + ">\r\nCall-ID: " + newId() + "\r\nCSeq: 1 OPTIONS\r\n";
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

    /** CheckConnection: the network check runs now. */
    public void checkConnection()
    {
        wakeupRequested = true;
        NetworkCheckThread check = networkCheck;
        if (check != null)
            new Thread(() -> check.state = checkNetwork(true, false), "SipEngine-check").start();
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
        new Thread(() -> {
            try {
                main.address = address(server);
                socket = new DatagramSocket();
                socket.connect(main.address);
                localIp = socket.getLocalAddress().getHostAddress();
                socket.disconnect();
            } catch (Exception e) {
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
        }, "SipEngine-start").start();
        return true;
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
        Thread stopping = new Thread(() -> {
            for (MediaStream account : accounts)
                unregister(account, !fast);
            try {
                Thread.sleep(200);
            } catch (InterruptedException ignored) {
            }
            closing.close();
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
        return "SIP/2.0/UDP " + localIp + ":" + socket.getLocalPort() + ";rport;branch=" + branch;
    }

    private String contact(String user)
    {
        return "<sip:" + user + "@" + localIp + ":" + socket.getLocalPort() + ">";
    }

    private String contact()
    {
        return contact(mainAccount().username);
    }

    /** The text of a request: request line, Via, Max-Forwards, the given headers, the body. */
    private String request(String method, String requestUri, String branch, String headers, String body)
    {
        return method + " " + requestUri + " SIP/2.0\r\nVia: " + via(branch) + "\r\nMax-Forwards: 70\r\n" + headers
                + "User-Agent: jvoip\r\n" + (body.isEmpty() ? "" : "Content-Type: application/sdp\r\n")
                + "Content-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body;
    }

    /** From, To, MediaStream-ID and CSeq of a call's request. */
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
                    if (answered)
                        break;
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
        socket.send(new DatagramPacket(data, data.length, to));
    }

    /** One REGISTER, with credentials when challenged; returns the granted expiry or 0. */
    private synchronized int register(MediaStream account)
    {
        String authorization = "";
        boolean main = account == mainAccount();
        // a retry after a failure starts from the unregistered state, in which calls may come again
        if (account.regState == 2 && main)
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
            return failRegistration(account, "No network");
        }
        return 0;
    }

    /** The expiry the registrar granted to this contact, among all the bindings it lists. */
    private int grantedExpires(MediaStream account, Message ok)
    {
        for (String value : ok.headers.getOrDefault("contact", List.of()))
            for (String binding : value.split(","))
                if (binding.contains(contact(account.username)) && !Message.param(binding, "expires").isEmpty())
                    return Integer.parseInt(Message.param(binding, "expires"));
        return ok.header("expires").isEmpty() ? 300 : Integer.parseInt(ok.header("expires"));
    }

    private int failRegistration(MediaStream account, String reason)
    {
        account.regState = 2;
        account.regStatusText = reason;
        if (account == mainAccount())
            notifier.accept("STATUS,-1," + reason);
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
                lastReceiveTime = SystemClock.elapsedRealtime();
                String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                if (text.trim().isEmpty())
                    continue;
                Message message = new Message(text);
                message.source = packet.getSocketAddress();
                if (message.isResponse()) {
                    BlockingQueue<Message> waiting = transactions.get(Message.param(message.header("via"), "branch"));
                    // a CANCEL shares its INVITE's branch; its answer is not the INVITE's
                    if (waiting != null && !message.method().equals("CANCEL"))
                        waiting.add(message);
                } else {
                    onRequest(message);
                }
            } catch (Exception e) {
                if (!running || open.isClosed())
                    return;
            }
        }
    }

    private void respond(Message request, int status, String reason, String extraHeaders, String body) throws java.io.IOException
    {
        StringBuilder text = new StringBuilder("SIP/2.0 " + status + " " + reason + "\r\n");
        for (String via : request.headers.getOrDefault("via", List.of()))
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
                lastInvite = request.firstLine + "\r\n" + request.headers + "\r\n" + request.body;
                if (sameCall) {
                    // a re-INVITE: the other side holds or resumes; its new address takes effect
                    if (current.connected && !request.body.isEmpty())
                        current.remoteRtp = parseSdp(request.body);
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
                incoming.remoteRtp = parseSdp(request.body);
                lines.put(line, incoming);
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
                respond(request, sameCall ? 200 : 481, sameCall ? "OK" : "MediaStream Does Not Exist", "", "");
                if (sameCall) {
                    endCall(current, "Remote hangup");
                    notifier.accept("STATUS," + current.line + ",CallDisconnect");
                }
                return;
            case "NOTIFY":
                // the progress of a transfer
                respond(request, 200, "OK", "", "");
                if (sameCall && request.body.startsWith("SIP/2.0"))
                    notifier.accept("STATUS," + current.line + ",Transfer," + request.body.trim().split("\r?\n")[0].substring(8));
                return;
            case "OPTIONS":
                respond(request, 200, "OK", "Allow: INVITE, ACK, CANCEL, BYE, OPTIONS, REFER, NOTIFY\r\n", "");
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
                outgoing.remoteRtp = parseSdp(response.body);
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
        String hostPort = sipUri.substring(sipUri.indexOf('@') + 1).split(";")[0];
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
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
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

    /** Whether the microphone hears speech during a call. */
    public boolean isSpeaking()
    {
        return isInCall() && micLevel > 500;
    }

    private String sdp(MediaStream c)
    {
        String session = Long.toString(System.currentTimeMillis() / 1000);
        return "v=0\r\no=- " + session + " " + session + " IN IP4 " + localIp + "\r\ns=-\r\nc=IN IP4 " + localIp + "\r\nt=0 0\r\n"
                + "m=audio " + c.rtp.getLocalPort() + " RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\na=ptime:20\r\na=" + c.direction + "\r\n";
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
        focus.setAudioManager(this, (AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        focus.enableSolo(AudioManager.STREAM_VOICE_CALL);
        notifier.accept("STATUS," + c.line + ",CallConnect," + c.callerId);
        if (c.remoteRtp == null)
            return;
        c.mediaRunning = true;
        new Thread(() -> sendAudio(c), "SipEngine-rtp-send").start();
        new Thread(() -> receiveAudio(c), "SipEngine-rtp-receive").start();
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
        if (c.rtp != null)
            c.rtp.close();
    }

    /** 20 ms frames from the microphone, with the other conference lines mixed in, mu-law encoded, as RTP payload type 0. */
    @SuppressWarnings("MissingPermission")
    private void sendAudio(MediaStream c)
    {
        int minimum = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord microphone = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 8000,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minimum, 3200));
        byte[] pcm = new byte[320], payload = new byte[160], packet = new byte[12 + 160];
        int sequence = random.nextInt(0xFFFF), timestamp = random.nextInt(), ssrc = random.nextInt();
        try {
            microphone.startRecording();
            long next = System.currentTimeMillis();
            while (c.mediaRunning) {
                int read = microphone.read(pcm, 0, pcm.length);
                if (c.muted || read < pcm.length)
                    Arrays.fill(pcm, c.muted ? 0 : Math.max(read, 0), pcm.length, (byte) 0);
                micLevel = level(pcm);
                if (c.conference)
                    mix(c, pcm);
                packet[0] = (byte) 0x80;
                packet[1] = 0;
                packet[2] = (byte) (sequence >> 8);
                packet[3] = (byte) sequence++;
                for (int i = 0; i < 4; i++) {
                    packet[4 + i] = (byte) (timestamp >> (24 - 8 * i));
                    packet[8 + i] = (byte) (ssrc >> (24 - 8 * i));
                }
                timestamp += 160;
                PcmUtil.encodeUlaw(pcm, 160, payload);
                System.arraycopy(payload, 0, packet, 12, 160);
                // a held call sends nothing
                if (!c.direction.equals("sendonly") && !c.direction.equals("inactive"))
                    c.rtp.send(new DatagramPacket(packet, packet.length, c.remoteRtp));
                next += 20;
                long wait = next - System.currentTimeMillis();
                if (wait > 0)
                    Thread.sleep(wait);
            }
        } catch (Exception ignored) {
            // the call ended
        } finally {
            microphone.release();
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
            for (int i = 0; i < pcm.length / 2 && i < heard.length; i++) {
                int sample = PcmUtil.readSample(2 * i, pcm) + heard[i];
                PcmUtil.writeSample(Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample)), pcm, 2 * i);
            }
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
}

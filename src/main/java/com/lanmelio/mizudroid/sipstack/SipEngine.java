package com.lanmelio.mizudroid.sipstack;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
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
 * A SIP user agent over UDP: registers with digest authentication and keeps the registration,
 * places and answers one call at a time, hangs up, and carries G.711 mu-law audio over RTP between
 * AudioRecord and AudioTrack. Events go to the notifier as "STATUS,line,state[,detail]" lines.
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

    /** The one call line. */
    static class Call
    {
        String callId, localTag, remoteTag = "", from, to, remoteTarget, callerId, inviteBranch, inviteRequestUri;
        boolean incoming, connected;
        int cseq = 1;
        Message invite;
        InetSocketAddress remoteRtp;
        DatagramSocket rtp;
        volatile boolean mediaRunning;
    }

    /** The platform's API level, which picks the audio focus strategy (AudioControl). */
    public static int sdkVersion = Build.VERSION.SDK_INT;
    /** The AudioAttributes usage of the call audio; -1 until AudioFocusHandler sets it. */
    public static int audioUsage = -1;
    public int audioMode = 0;
    /** Messages up to this level reach the Android log: 1 errors, 3 warnings, 5 events. */
    public int logLevel = 3;

    private final Context context;
    private final Consumer<String> notifier;
    private final Random random = new Random();
    private final Map<String, BlockingQueue<Message>> transactions = new ConcurrentHashMap<>();
    private DatagramSocket socket;
    private InetSocketAddress server;
    private String localIp, user, password, domain;
    private volatile boolean running, registered, failed;
    private volatile Call call;
    private volatile boolean muted;
    private final String registerCallId = newId();
    private int registerCseq = 1;

    public SipEngine(Context context, Consumer<String> notifier)
    {
        this.context = context;
        this.notifier = notifier;
    }

    public static int getSdkVersion()
    {
        return sdkVersion;
    }

    public void log(int level, String message, boolean always)
    {
        if (level <= logLevel || always)
            Log.println(level <= 1 ? Log.ERROR : level <= 3 ? Log.WARN : Log.INFO, "SipEngine", message);
    }

    private String newId()
    {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    /** Opens the SIP port and registers; the registration is refreshed until stop(). */
    public void start(String serverAddress, String user, String password)
    {
        this.user = user;
        this.password = password;
        running = true;
        new Thread(() -> {
            try {
                String[] hostPort = serverAddress.split(":");
                domain = hostPort[0];
                server = new InetSocketAddress(InetAddress.getByName(hostPort[0]), hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : 5060);
                socket = new DatagramSocket();
                socket.connect(server);
                localIp = socket.getLocalAddress().getHostAddress();
                socket.disconnect();
            } catch (Exception e) {
                notifier.accept("STATUS,-1,Server address unreachable");
                return;
            }
            Thread receiver = new Thread(this::receive, "SipEngine-receiver");
            receiver.setDaemon(true);
            receiver.start();
            while (running) {
                int expires = register();
                try {
                    Thread.sleep(expires > 0 ? expires * 500L : 30000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "SipEngine-register").start();
    }

    /** Hangs up, unregisters and closes the SIP port. */
    public void stop()
    {
        running = false;
        hangup();
        if (socket == null)
            return;
        new Thread(() -> {
            try {
                send(request("REGISTER", "sip:" + domain, "z9hG4bK" + newId(), registerHeaders(0), ""), server);
                Thread.sleep(200);
            } catch (Exception ignored) {
            }
            socket.close();
        }, "SipEngine-stop").start();
    }

    private String via(String branch)
    {
        return "SIP/2.0/UDP " + localIp + ":" + socket.getLocalPort() + ";rport;branch=" + branch;
    }

    private String contact()
    {
        return "<sip:" + user + "@" + localIp + ":" + socket.getLocalPort() + ">";
    }

    /** The text of a request: request line, Via, Max-Forwards, the given headers, the body. */
    private String request(String method, String requestUri, String branch, String headers, String body)
    {
        return method + " " + requestUri + " SIP/2.0\r\nVia: " + via(branch) + "\r\nMax-Forwards: 70\r\n" + headers
                + "User-Agent: jvoip\r\n" + (body.isEmpty() ? "" : "Content-Type: application/sdp\r\n")
                + "Content-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body;
    }

    /** From, To, Call-ID and CSeq of a call's request. */
    private static String dialogHeaders(Call c, String toHeader, String method)
    {
        return "From: " + c.from + "\r\nTo: " + toHeader + "\r\nCall-ID: " + c.callId + "\r\nCSeq: " + c.cseq + " " + method + "\r\n";
    }

    /** The headers of the next REGISTER of this binding. */
    private String registerHeaders(int expires)
    {
        String aor = "<sip:" + user + "@" + domain + ">";
        return "From: " + aor + ";tag=" + registerCallId.substring(0, 8) + "\r\nTo: " + aor + "\r\nCall-ID: " + registerCallId
                + "\r\nCSeq: " + registerCseq++ + " REGISTER\r\nContact: " + contact() + "\r\nExpires: " + expires + "\r\n";
    }

    /** Sends a request and waits for its final response, resending it while none comes. */
    private Message transact(String method, String requestUri, String branch, String headers, String body,
                             SocketAddress to, Consumer<Message> provisional) throws Exception
    {
        String text = request(method, requestUri, branch, headers, body);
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
    private synchronized int register()
    {
        String authorization = "";
        // a retry after a failure starts from the unregistered state, in which calls may come again
        if (failed)
            notifier.accept("STATUS,-1,Registering,Unregistered");
        try {
            for (int round = 0; round < 2; round++) {
                String headers = registerHeaders(300) + authorization;
                Message response = transact("REGISTER", "sip:" + domain, "z9hG4bK" + newId(), headers, "", server, null);
                if (response == null)
                    return failRegistration("No response from server");
                if (response.status() == 200) {
                    int expires = grantedExpires(response);
                    if (!registered) {
                        registered = true;
                        failed = false;
                        notifier.accept("STATUS,-1,Registered");
                    }
                    return expires;
                }
                if ((response.status() == 401 || response.status() == 407) && round == 0) {
                    authorization = authorization(response, "REGISTER", "sip:" + domain);
                    continue;
                }
                return failRegistration(response.status() == 401 || response.status() == 407 ? "Authentication failed"
                        : "Register rejected Forbidden," + response.status());
            }
        } catch (Exception e) {
            return failRegistration("No network");
        }
        return 0;
    }

    /** The expiry the registrar granted to this contact, among all the bindings it lists. */
    private int grantedExpires(Message ok)
    {
        for (String value : ok.headers.getOrDefault("contact", List.of()))
            for (String binding : value.split(","))
                if (binding.contains(contact()) && !Message.param(binding, "expires").isEmpty())
                    return Integer.parseInt(Message.param(binding, "expires"));
        return ok.header("expires").isEmpty() ? 300 : Integer.parseInt(ok.header("expires"));
    }

    private int failRegistration(String reason)
    {
        registered = false;
        failed = true;
        notifier.accept("STATUS,-1," + reason);
        return 0;
    }

    /** The Authorization (or Proxy-Authorization) header answering a digest challenge. */
    public String authorization(Message challenge, String method, String uri) throws Exception
    {
        boolean proxy = challenge.status() == 407;
        String header = challenge.header(proxy ? "proxy-authenticate" : "www-authenticate").replaceFirst("(?i)digest\\s+", "").replace(",", ";");
        String realm = Message.param(header, "realm"), nonce = Message.param(header, "nonce");
        String opaque = Message.param(header, "opaque"), qop = Message.param(header, "qop");
        String cnonce = newId(), nc = "00000001";
        boolean auth = qop.contains("auth");
        String response = digest(user, realm, password, method, uri, nonce, auth ? nc : null, cnonce);
        return (proxy ? "Proxy-Authorization" : "Authorization") + ": Digest username=\"" + user + "\", realm=\"" + realm
                + "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\", response=\"" + response + "\", algorithm=MD5"
                + (auth ? ", qop=auth, nc=" + nc + ", cnonce=\"" + cnonce + "\"" : "")
                + (opaque.isEmpty() ? "" : ", opaque=\"" + opaque + "\"") + "\r\n";
    }

    /** The digest response (RFC 2617), with qop=auth when nc is given. */
    public static String digest(String user, String realm, String password, String method, String uri, String nonce,
                                String nc, String cnonce) throws Exception
    {
        String ha1 = md5(user + ":" + realm + ":" + password), ha2 = md5(method + ":" + uri);
        return md5(ha1 + ":" + nonce + ":" + (nc == null ? "" : nc + ":" + cnonce + ":auth:") + ha2);
    }

    private static String md5(String text) throws Exception
    {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private void receive()
    {
        byte[] buffer = new byte[8192];
        while (running) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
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
                if (!running)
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
        if (Message.param(to, "tag").isEmpty() && status > 100 && call != null && request.header("call-id").equals(call.callId))
            to += ";tag=" + call.localTag;
        text.append("From: ").append(request.header("from")).append("\r\nTo: ").append(to)
            .append("\r\nCall-ID: ").append(request.header("call-id")).append("\r\nCSeq: ").append(request.header("cseq"))
            .append("\r\n").append(extraHeaders)
            .append(body.isEmpty() ? "" : "Content-Type: application/sdp\r\n")
            .append("Content-Length: ").append(body.getBytes(StandardCharsets.UTF_8).length).append("\r\n\r\n").append(body);
        send(text.toString(), request.source);
    }

    private void onRequest(Message request) throws Exception
    {
        String method = request.method();
        Call current = call;
        boolean sameCall = current != null && request.header("call-id").equals(current.callId);
        switch (method) {
            case "INVITE":
                if (sameCall) {
                    respond(request, current.connected ? 200 : 180, current.connected ? "OK" : "Ringing",
                            current.connected ? "Contact: " + contact() + "\r\n" : "", current.connected ? sdp(current) : "");
                    return;
                }
                if (current != null) {
                    respond(request, 486, "Busy Here", "", "");
                    return;
                }
                Call incoming = new Call();
                incoming.incoming = true;
                incoming.invite = request;
                incoming.callId = request.header("call-id");
                incoming.localTag = newId().substring(0, 8);
                incoming.remoteTag = Message.param(request.header("from"), "tag");
                incoming.from = request.header("to") + ";tag=" + incoming.localTag;
                incoming.to = request.header("from");
                incoming.remoteTarget = Message.uri(request.header("contact"));
                incoming.callerId = Message.user(request.header("from"));
                incoming.remoteRtp = parseSdp(request.body);
                call = incoming;
                respond(request, 100, "Trying", "", "");
                respond(request, 180, "Ringing", "Contact: " + contact() + "\r\n", "");
                notifier.accept("STATUS,1,Ringing," + incoming.callerId);
                return;
            case "ACK":
                return;
            case "CANCEL":
                respond(request, 200, "OK", "", "");
                if (sameCall && !current.connected) {
                    respond(current.invite, 487, "Request Terminated", "", "");
                    endCall(current);
                    notifier.accept("STATUS,1,CallDisconnect");
                }
                return;
            case "BYE":
                respond(request, sameCall ? 200 : 481, sameCall ? "OK" : "Call Does Not Exist", "", "");
                if (sameCall) {
                    endCall(current);
                    notifier.accept("STATUS,1,CallDisconnect");
                }
                return;
            case "OPTIONS":
                respond(request, 200, "OK", "Allow: INVITE, ACK, CANCEL, BYE, OPTIONS\r\n", "");
                return;
            default:
                respond(request, 405, "Method Not Allowed", "", "");
        }
    }

    /** Places a call to number@domain (or a full sip: address). */
    public void call(String number)
    {
        if (call != null) {
            notifier.accept("STATUS,1,CallDisconnect,a call is already in progress");
            return;
        }
        Call outgoing = new Call();
        outgoing.callId = newId();
        outgoing.localTag = newId().substring(0, 8);
        outgoing.callerId = number;
        outgoing.inviteRequestUri = number.startsWith("sip:") ? number : "sip:" + number + "@" + domain;
        outgoing.from = "<sip:" + user + "@" + domain + ">;tag=" + outgoing.localTag;
        outgoing.to = "<" + outgoing.inviteRequestUri + ">";
        call = outgoing;
        new Thread(() -> invite(outgoing), "SipEngine-call").start();
    }

    private void invite(Call outgoing)
    {
        try {
            outgoing.rtp = new DatagramSocket();
            String authorization = "";
            for (int round = 0; round < 2; round++) {
                outgoing.inviteBranch = "z9hG4bK" + newId();
                String headers = dialogHeaders(outgoing, outgoing.to, "INVITE") + "Contact: " + contact() + "\r\n" + authorization;
                Message response = transact("INVITE", outgoing.inviteRequestUri, outgoing.inviteBranch, headers, sdp(outgoing), server,
                        provisional -> {
                            if (provisional.status() == 180 || provisional.status() == 183)
                                notifier.accept("STATUS,1,Ringing," + outgoing.callerId);
                        });
                if (response != null && response.status() >= 300)
                    send(ack(outgoing, outgoing.inviteRequestUri, outgoing.inviteBranch, response.header("to")), server);
                if (call != outgoing)
                    return;
                if (response == null) {
                    endCall(outgoing);
                    notifier.accept("STATUS,1,CallDisconnect,No response");
                    return;
                }
                String toHeader = response.header("to");
                if ((response.status() == 401 || response.status() == 407) && round == 0) {
                    authorization = authorization(response, "INVITE", outgoing.inviteRequestUri);
                    outgoing.cseq++;
                    continue;
                }
                if (response.status() >= 300) {
                    endCall(outgoing);
                    notifier.accept("STATUS,1,CallDisconnect," + response.status());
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
            endCall(outgoing);
            notifier.accept("STATUS,1,CallDisconnect," + e.getMessage());
        }
    }

    private String ack(Call c, String requestUri, String branch, String toHeader)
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

    /** Answers the ringing incoming call. */
    public void accept()
    {
        Call incoming = call;
        if (incoming == null || !incoming.incoming || incoming.connected)
            return;
        new Thread(() -> {
            try {
                incoming.rtp = new DatagramSocket();
                incoming.connected = true;
                respond(incoming.invite, 200, "OK", "Contact: " + contact() + "\r\n", sdp(incoming));
                connect(incoming);
            } catch (Exception e) {
                endCall(incoming);
                notifier.accept("STATUS,1,CallDisconnect," + e.getMessage());
            }
        }, "SipEngine-accept").start();
    }

    /** Ends the call: BYE when connected, CANCEL while calling out, 603 to a ringing call. */
    public boolean hangup()
    {
        Call current = call;
        if (current == null)
            return false;
        call = null;
        new Thread(() -> {
            try {
                if (current.connected) {
                    current.cseq++;
                    transact("BYE", current.remoteTarget, "z9hG4bK" + newId(), dialogHeaders(current, current.to, "BYE"), "",
                            target(current.remoteTarget), null);
                } else if (current.incoming) {
                    respond(current.invite, 603, "Decline", "", "");
                } else if (current.inviteBranch != null) {
                    send(request("CANCEL", current.inviteRequestUri, current.inviteBranch, dialogHeaders(current, current.to, "CANCEL"), ""), server);
                }
            } catch (Exception ignored) {
            }
            endCall(current);
        }, "SipEngine-hangup").start();
        return true;
    }

    public String callerId()
    {
        Call current = call;
        return current == null ? "" : current.callerId;
    }

    public void mute(boolean mute)
    {
        muted = mute;
    }

    public void speaker(boolean on)
    {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audio.setSpeakerphoneOn(on);
    }

    private String sdp(Call c)
    {
        String session = Long.toString(System.currentTimeMillis() / 1000);
        return "v=0\r\no=- " + session + " " + session + " IN IP4 " + localIp + "\r\ns=-\r\nc=IN IP4 " + localIp + "\r\nt=0 0\r\n"
                + "m=audio " + c.rtp.getLocalPort() + " RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\na=ptime:20\r\na=sendrecv\r\n";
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

    private void connect(Call c)
    {
        c.connected = true;
        AudioControl focus = AudioControl.getInstance();
        focus.setAudioManager(this, (AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        focus.enableSolo(AudioManager.STREAM_VOICE_CALL);
        notifier.accept("STATUS,1,CallConnect," + c.callerId);
        if (c.remoteRtp == null)
            return;
        c.mediaRunning = true;
        new Thread(() -> sendAudio(c), "SipEngine-rtp-send").start();
        new Thread(() -> receiveAudio(c), "SipEngine-rtp-receive").start();
    }

    private void endCall(Call c)
    {
        if (call == c)
            call = null;
        if (c.connected)
            AudioControl.getInstance().disableSolo();
        c.mediaRunning = false;
        if (c.rtp != null)
            c.rtp.close();
    }

    /** 20 ms frames from the microphone, mu-law encoded, as RTP payload type 0. */
    @SuppressWarnings("MissingPermission")
    private void sendAudio(Call c)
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
                if (muted || read < pcm.length)
                    Arrays.fill(pcm, muted ? 0 : Math.max(read, 0), pcm.length, (byte) 0);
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

    /** RTP from the other side, decoded to the call's audio stream. */
    private void receiveAudio(Call c)
    {
        AudioTrack speaker = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, 3200, AudioTrack.MODE_STREAM);
        byte[] buffer = new byte[2048], pcm = new byte[4096];
        try {
            speaker.play();
            while (c.mediaRunning) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                c.rtp.receive(packet);
                int header = 12 + 4 * (buffer[0] & 0x0F);
                int samples = packet.getLength() - header;
                if (samples <= 0 || (buffer[1] & 0x7F) != 0)
                    continue;
                PcmUtil.decodeUlaw(buffer, header, samples, pcm);
                speaker.write(pcm, 0, 2 * samples);
            }
        } catch (Exception ignored) {
            // the call ended
        } finally {
            speaker.release();
        }
    }
}

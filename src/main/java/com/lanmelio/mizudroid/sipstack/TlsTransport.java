/*
 * Runs one TLS connection for SIP and media traffic as its own thread. The run loop connects
 * through connectWithRetries and initSocket, then reads from the socket and answers handshake and
 * keepalive frames. For transport types below 3 it passes data to receiveData and parseInbound,
 * which frame packets by headers plus Content-Length; other types go to processPacket and
 * dispatchRtp, which split marker-separated segments that core.decode unpacks. Outgoing data goes
 * through sendPacket; when the socket is not ready or the target differs, it only records
 * pendingAddress/pendingPort so the run loop reconnects. Socket, streams, buffers, keys and
 * timestamps are fields shared by the reader thread and sending callers.
 */
package com.lanmelio.mizudroid.sipstack;

import android.os.SystemClock;

import com.lanmelio.jvoip.ErrorLog;
import com.lanmelio.jvoip.TextFormat;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

// TCP and TLS transport
public final class TlsTransport extends Thread {

    /**
     * Static, so one flag serves every instance. The first successful connect sets it. After that,
     * a reconnect that follows a failure may trigger a re-register in connectWithRetries.
     */
    public static boolean sessionStarted;
    public int localPort = 0;
    public SSLSocket socket = null;
    public SSLSocketFactory socketFactory = null;
    /**
     * Cached result of core.detectAddressType for the current or last target. resolvePort returns
     * it directly only when it is 1 or 2; for any other value it derives a fresh result from the
     * address fields.
     */
    public int resolveState = 0;
    /**
     * listener is replaced by every new source. rtpListener only changes when it is unset, or when
     * the new stream's state is in the range 7..14; it receives segments flagged with a leading
     * 'g'.
     */
    public MediaStream listener = null;
    public MediaStream rtpListener = null;
    public PacketListener mediaHandler = null;
    public SipProfile config = null;
    public boolean connected = false;
    /**
     * The run loop, the connect retry loop and the request read loop all poll this flag. Once it
     * is set, run leaves its loop and calls destroySocket.
     */
    public volatile boolean stopRequested = false;
    public SipEngine core = null;
    public InputStream inputStream = null;
    /**
     * sendPacket copies this into a local before writing. It can then tell whether a failure hit
     * the current stream or one that a reconnect has already replaced.
     */
    public volatile OutputStream outputStream = null;
    /**
     * Single-byte XOR keys for transport types 4 and 5, where 0 means not negotiated yet.
     * connectWithRetries resets both on every connect attempt and again after a successful one.
     */
    public byte sendKey = 0;
    public byte recvKey = 0;
    /**
     * While true, the next cipher-mode send first writes a handshake frame built from
     * core.streamKey. Each successful connect sets it back to true.
     */
    public boolean firstPacket = true;
    /**
     * Set after any successful write or read. While it is still false, connect retries may swap
     * the host for a resolved direct IP, and socket errors mark the address as failed.
     */
    public boolean wroteData = false;
    public String address = "";
    /**
     * Port values below 7 are treated as unknown elsewhere and replaced by 5061, so this initial 1
     * means "no port yet".
     */
    public int port = 1;
    public String lastAddress = "";
    /**
     * Captured only while lastPort is below 9, which in practice means on the first connect.
     * lastAddress/lastPort therefore keep the first real target and are the last fallback in
     * connectWithRetries.
     */
    public int lastPort = 1;
    /**
     * Upper bound for one read, one framed packet and one send. The buffers below add 350 bytes so
     * that the zero terminator written at recvLength always fits.
     */
    public final int maxPacketSize = 10000;
    public long lastReadTime = 0;
    public long lastWriteTime = 0;
    /**
     * A nonzero pendingPort that differs from port, or an address that differs from address, makes
     * the run loop reconnect to this target.
     */
    public String pendingAddress = ""; // address which needs new transport
    public int pendingPort = 0;
    /**
     * Strategy codes: 0 is initSocket with Proxy.NO_PROXY, 1 is connectDefault, 2 is connectHost.
     * connectStrategy holds the method of the current attempt. After a success, successStrategy
     * keeps using that method for every later retry.
     */
    public int connectStrategy = -1;
    public int successStrategy = -1;
    public String tlsVersion = "";
    /**
     * Set from tlsVersion after a successful connect. Once it is set, the retry loop stops
     * toggling between "TLS" and "TLSv1.2".
     */
    public String preferredTlsVersion = "";
    public String sniHost = "";
    /**
     * A failure warning is logged at most once per 5 seconds. failCount grows only when that
     * throttle lets a warning through, and it limits target-switch requests in sendPacket to five.
     */
    public long lastFailTime = 0;
    public int failCount = 0;
    /**
     * The pending* fields hold a first target and payload stored by startAndSend.
     * checkThreadedInit consumes them once, when the thread starts.
     */
    public String pendingHost = ""; //pending packet
    public String pendingSniHost = "";
    public int pendingHostPort = 0;
    public byte[] pendingData = null;
    public int pendingLength = 0;
    public MediaStream pendingListener = null;
    public boolean pendingFlag = false;
    public int pendingFlags = 0;
    /**
     * Set when a packet is handed to mediaHandler or a send succeeds. The run loop uses it to
     * decide when to report busy, idle or refresh transitions.
     */
    public boolean rtpActive = false;

    /**
     * Any value above 0 makes the run loop reconnect. connectWithRetries reads it first as a
     * "previous connection failed" flag, then clears it.
     */
    public int reconnectReason = -1; // 0=none required, 1=read eof, 2=read timeout, 3=read error, 5=send error, 6=no socket
    /**
     * Counts consecutive read timeouts. initSocket sets a 60 s read timeout, so the sixth timeout
     * in a row (about six minutes without data) triggers reconnect reason 2. Any successful read
     * resets it.
     */
    public int readTimeoutCount = 0;

    // tcp reading
    public final byte[] recvBuffer = new byte[maxPacketSize + 350];
    /**
     * Number of buffered bytes in recvBuffer that are not yet consumed by parseInbound or
     * processPacket.
     */
    public int recvLength = 0;

    // tcp parsing
    public final byte[] packetBuffer = new byte[maxPacketSize + 350];
    /**
     * Length of the packet that parseInbound extracted into packetBuffer; 0 means none was found.
     */
    public int packetLength = 0;
    public final byte[] tmpBuffer = new byte[3200]; // tmp buffer for one parsed segment, passed to dispatchRtp
    /**
     * Elapsed-realtime stamp of the last received chunk. A gap of more than 8 s discards any
     * partial data still in recvBuffer.
     */
    public long lastRecvTime = 0;
    /**
     * Output area for core.decode. Its result is copied back into the buffer it came from.
     */
    public final byte[] scratchBuffer = new byte[maxPacketSize + 350];

    /**
     * Creates a transport tied to one media stream. mediaHandler, core and config all come from
     * listener.owner, so listener must not be null.
     */
    public TlsTransport(MediaStream listener) {
        setName("TTLSep");
        localPort = 0;
        if (listener != null) {
            // update rtp listener only if we have none or the new one is an rtp listener
            if (this.listener != listener) this.listener = listener;
            // On a fresh object rtpListener is null, so this always takes the given listener. The
            // same rule is repeated in sendPacket for later sources.
            if (this.rtpListener == null || (this.rtpListener != listener && listener.state >= 7 && listener.state < 15)) {
                this.rtpListener = listener;
            }
        }

        this.mediaHandler = listener.owner.packetListener;
        this.connected = false;
        stopRequested = false;

        core = listener.owner;
        config = core.profile;
        // Runs the profile address comparison once at construction. Any exception is logged at
        // level 3 instead of being thrown.
        checkConfig();
    }

    /**
     * initSocket treats a null proxy the same as Proxy.NO_PROXY. With an empty host it uses
     * address/port for the server name.
     */
    public final boolean connectDefault(int attempt) {
        return initSocket(null, "", 0, attempt);
    }

    /**
     * Writes one request on the open socket, or opens one to reqAddr and port first, then gathers
     * the reply text. It returns an empty string when nothing arrives or anything fails.
     * establishProxyTunnel uses it for HTTP CONNECT exchanges.
     */
    public final String sendTlsRequest(int reqPort, String reqAddr, String req) {
        String ret = "";

        try {
            byte[] data = SipEngine.stringToBytes(req);
            boolean mustclose = false;
            try {
                if (core.debugLevel > 3) core.log(4, "EVENT, tls tls req " + Integer.toString(req.length()) + " bytes", false);

                byte[] ibuff = new byte[9000];

                if (!isSocketOpen()) {
                    int port = reqPort;
                    // Ports below 7 count as unset, so 5061 is used instead.
                    if (port < 7) port = 5061;

                    // With NO_PROXY and a validation level below 4, initSocket returns an
                    // unconnected socket, which the connect call below connects. At level 4 or
                    // above it returns a socket that is already connected to address/port, and the
                    // isConnected check skips the second connect.
                    initSocket(Proxy.NO_PROXY, "", 0, 0);

                    // Each blocking read in the loop below then waits at most 7 s. A failure to
                    // set the timeout is ignored.
                    try { socket.setSoTimeout(7000); } catch (Throwable e) { }

                    if (core.debugLevel >= 5) core.log(5, "EVENT,tls connecting to " + core.formatAddress(port, reqAddr) + " " + sniHost + " (allowmultiple: " + Integer.toString(core.allowMultiple) + ")", false);

                    if (socket.isConnected() == false) {
                        socket.connect(new InetSocketAddress(reqAddr, port), 7000);
                    }
                    inputStream = socket.getInputStream();
                    outputStream = socket.getOutputStream();

                    if (core.debugLevel >= 5) core.log(5, "EVENT,tls connected", false);

                    if (core.transportType >= 3) {
                        // When randomTrafficClass is on, calls where randomBetween returns 15 or
                        // less leave the traffic class unchanged. For types below 3, setting 1
                        // maps to 0x04 and larger values are used as given.
                        if (core.randomTrafficClass == false || core.randomBetween(0, 100) > 15) socket.setTrafficClass(0x10);
                    } else {
                        if (core.trafficClass == 1) socket.setTrafficClass(0x04);
                        else if (core.trafficClass > 1) socket.setTrafficClass(core.trafficClass);
                    }

                    // Arguments are connection time, latency and bandwidth, so latency gets the
                    // highest weight.
                    socket.setPerformancePreferences(1, 5, 1);

                    if (core.tcpNoDelay != 0) socket.setTcpNoDelay(true);

                    // A positive buffer size from core.socketBufferSize replaces the defaults. The
                    // receive size is asked with false and the send size with true.
                    if (core.socketBufferSize(1, 1, false) > 0) {
                        socket.setReceiveBufferSize(core.socketBufferSize(1, 1, false));
                        socket.setSendBufferSize(core.socketBufferSize(1, 1, true));
                    }
                }

                // A failed or skipped connect leaves the streams null. The failure is reported and
                // an empty reply returned.
                if (inputStream == null || outputStream == null) {
                    core.log(4, "WARNING, tls tls no input/output", false);
                    core.reportNetworkFailure(false);
                    closeStreams();  //also sets inputstream and outputstream to null
                    return "";
                }

                outputStream.write(data, 0, data.length);
                wroteData = true;

                // resolveState is computed only once, on the first request.
                if (resolveState == 0) resolveState = core.detectAddressType(resolveState, reqAddr);
                lastWriteTime = SystemClock.elapsedRealtime();

                // Excluded addresses update this transport's write time but not the engine-wide
                // lastSendTime.
                if (!core.isExcludedAddress(reqAddr)) {
                    core.lastSendTime = SystemClock.elapsedRealtime();
                }

                long t = SystemClock.elapsedRealtime();
                mustclose = false;
                // Read loop of at most 100 reads. It stops on EOF, one read after "Connection:
                // close" is seen, when nothing is available after a 100 ms pause, after 7 s, or
                // when a stop is requested. Example: a proxy answers "HTTP/1.0 200" in one
                // segment; the first read appends it, the pause passes, available() is 0, and the
                // loop ends.
                for (int c = 0; c < 100 && !stopRequested; c++) {
                    // Three bytes are held back so the zero terminator written after the data
                    // always fits.
                    int r = inputStream.read(ibuff, 0, ibuff.length - 3);
                    if (r == -1) {
                        core.log(4, "EVENT, tls tcp read eof j", false);
                        break;
                    }
                    if (r <= 0) {
                        if (ret.length() < 1) core.log(4, "EVENT, tls tls read eof", false);
                        break;
                    }
                    ibuff[r] = 0; //terminate

                    lastReadTime = SystemClock.elapsedRealtime();
                    core.lastReceiveTime = lastReadTime;
                    core.networkUnreachable = 0;
                    ret += SipEngine.bytesToString(r, ibuff);

                    if (mustclose) {
                        core.log(4, "EVENT, tls tls close request2", false);
                        break;
                    }
                    // The header must start after position 0. Once seen, the loop permits one more
                    // read and then breaks, and the streams are closed after the loop.
                    if (ret.indexOf("Connection: close") > 0) {
                        mustclose = true;
                    }
                    SipEngine.sleepMs(100L);
                    if (inputStream.available() < 1) {
                        core.log(4, "EVENT, tls tls close request1", false);
                        break;
                    }
                    if (SystemClock.elapsedRealtime() - t > 7000) {   //wait maximally 7 sec
                        if (ret.length() < 1)
                            core.log(4, "EVENT, tls tls read timeout", false);
                        break;
                    }
                }
            } catch (Throwable e) {
                core.logException(4, "TTLSTLSRequest1", e);
            }

            // An empty reply counts as a network failure even when no exception occurred.
            if (ret.length() < 1) {
                core.reportNetworkFailure(false);
            }

            // Closing nulls the socket and streams, so the next request finds isSocketOpen false
            // and reconnects.
            if (mustclose) closeStreams();  //also sets inputstream and outputstream to null

            if (core.debugLevel > 3) {
                if (ret.length() < 1) {
                    core.log(4, "EVENT, tls tls nothing received", false);
                } else {
                    core.log(4, "EVENT, tls tls rec " + Integer.toString(ret.length()) + " bytes\r\n" + ret, false);
                }
            }
        } catch (Throwable e) {
            core.logException(3, "TLSTLSRequest2", e);
        }

        return ret;
    }

    /**
     * Closes streams and socket like closeStreams, but also zeroes localPort and clears connected.
     * That makes isReady false and forces the run loop into its reconnect branch.
     */
    public final void destroySocket() {
        try {
            localPort = 0;

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Throwable ignored) {
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Throwable ignored) {
                }
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (Throwable ignored) {
                }
            }

            socket = null;
            socketFactory = null;

            inputStream = null;
            outputStream = null;

            connected = false;
        } catch (Throwable e) {
            core.logError(3, "tls destroy", e);
        }
    }

    /**
     * Compares the profile's transport and resolved address and port when all three addresses are
     * set. Any exception is only logged.
     */
    public final void checkConfig() {
        try {
            if (config.serverAddress.length() > 0 && config.transportAddress.length() > 0 && config.resolvedAddress.length() > 0) {
                if (config.transportAddress.equalsIgnoreCase(config.resolvedAddress) && config.transportPort == config.resolvedPort) {
                    return;
                }
            }
        } catch (Throwable e) {
            core.logError(3, "tls Init0", e);
        }
    }

    /**
     * True only when the socket exists, is connected, is not closed, and both streams are set; any
     * null field gives false.
     */
    public final boolean isSocketOpen() {
        if (socket == null || inputStream == null || outputStream == null || socket.isConnected() == false || socket.isClosed() == true)
            return false;
        else
            return true;
    }

    /**
     * Extracts one header-framed packet from recvBuffer and hands it on. Returns 0 when data was
     * discarded, 1 when more data is needed or input is blocked, 2 for a packet that was taken but
     * not handled, and 3 when a listener handled it. receiveData keeps calling while the result is
     * 2 or more; ret also serves as a progress code in error reports.
     */
    public final int parseInbound() {
        int ret = 0;
        try {
            packetLength = 0;

            ret = 1;
            // Transport types 4 and 5, and type 0 when the tunnel is forced, are switched to type
            // 3 on the shared engine, which changes framing for all later packets.
            if (core.transportType == 0 && core.isTunnelForced() || core.transportType == 4 || core.transportType == 5) {
                core.log(3, "EVENT,tls transport set to http from " + Integer.toString(core.transportType), false);
                core.transportType = 3;
            }

            // blockNetwork values of 1 and above 2 drop incoming data. The buffer is left
            // untouched and 1 stops the caller's loop.
            if (core.blockNetwork > 0 && core.blockNetwork != 2) {
                if (core.debugLevel >= 5) core.log(5, "EVENT,dropp incoming TLS packet (blockincoming / test)", false);
                return 1;
            }

            // find the Content-Length (or compact "l:") header and read its value
            int packetLen = -1;
            int cutLen = -1;
            // Looks for the compact "l:" header right after a newline, or "Content-Length:" in any
            // letter case with at least 17 bytes left. Only the first match is used, because the
            // loop breaks after handling it.
            for (int i = 1; ; i++) {
                ret = 3;
                if (i >= recvLength - 4) break;
                if (!(recvBuffer[i] == 'l' && recvBuffer[i - 1] == '\n' && recvBuffer[i + 1] == ':' ||
                    (i < recvLength - 17 && (recvBuffer[i] == 'c' || recvBuffer[i] == 'C') &&
                        (recvBuffer[i + 1] == 'o' || recvBuffer[i + 1] == 'O') &&
                        (recvBuffer[i + 2] == 'n' || recvBuffer[i + 2] == 'N') &&
                        (recvBuffer[i + 3] == 't' || recvBuffer[i + 3] == 'T') &&
                        (recvBuffer[i + 4] == 'e' || recvBuffer[i + 4] == 'E') &&
                        (recvBuffer[i + 5] == 'n' || recvBuffer[i + 5] == 'N') &&
                        (recvBuffer[i + 6] == 't' || recvBuffer[i + 6] == 'T') && recvBuffer[i + 7] == '-' &&
                        (recvBuffer[i + 8] == 'l' || recvBuffer[i + 8] == 'L') &&
                        (recvBuffer[i + 9] == 'e' || recvBuffer[i + 9] == 'E') &&
                        (recvBuffer[i + 10] == 'n' || recvBuffer[i + 10] == 'N') &&
                        (recvBuffer[i + 11] == 'g' || recvBuffer[i + 11] == 'G') &&
                        (recvBuffer[i + 12] == 't' || recvBuffer[i + 12] == 'T') &&
                        (recvBuffer[i + 13] == 'h' || recvBuffer[i + 13] == 'H') &&
                        recvBuffer[i + 14] == ':'))) {
                    continue;
                }
                // The value starts right after the colon: 2 bytes past 'l', or 15 past the 'C' of
                // the long form.
                int start = i + (recvBuffer[i] == 'l' ? 2 : 15);
                int k = 0;
                ret = 4;
                // Reads until CR or LF, or at most 6 characters. Example: "Content-Length:
                // 123\r\n" gives start at the space; CR is met after 4 bytes, " 123" trims to
                // "123", so packetLen is 123.
                for (int pos = start; pos < recvLength; pos++) {
                    k++;
                    if (recvBuffer[pos] == 13 || recvBuffer[pos] == 10 || k > 6) {
                        ret = 5;
                        String lenStr = SipEngine.rangeToString(start, recvBuffer, pos - start);
                        lenStr = lenStr.trim();
                        if (lenStr.length() > 0) {
                            packetLen = SipEngine.strToInt(-1, lenStr);
                        }
                        // A missing, negative or oversized length clears the whole buffer.
                        // packetLen -1 then sends the method into the "no valid packet" branch.
                        if (packetLen < 0 || packetLen >= maxPacketSize) {
                            recvLength = 0;
                            packetLen = -1;
                        }
                        cutLen = pos;
                        break;
                    }
                }
                break;
            }

            // A zero-length body is accepted only for transport types below 3. If no length header
            // was found, cutLen stays -1 and the search starts at 0.
            if (packetLen > 0 || (packetLen == 0 && core.transportType < 3)) {
                if (cutLen < 0) cutLen = 0;

                //find end of headers
                ret = 6;
                // Searches for the blank line that ends the headers, scanning at most
                // maxPacketSize/2 = 5000 bytes from the length header.
                for (int i = cutLen, k = 0; i < recvLength - 3 && ++k <= maxPacketSize / 2; i++) {
                    if (recvBuffer[i] == '\r' && recvBuffer[i + 1] == '\n' &&
                        recvBuffer[i + 2] == '\r' && recvBuffer[i + 3] == '\n') {
                        ret = 7;
                        cutLen = i + 4;

                        // The packet is complete once the whole body is buffered. Type 3 keeps
                        // only the body, which is decoded below; other types keep headers plus
                        // body. Example: headers end at 200, body 123, buffered 400 gives a packet
                        // of 323 bytes, and the remaining 77 bytes move to the front.
                        if (recvLength - cutLen >= packetLen) {
                            //packet found
                            if (core.transportType == 3) {
                                System.arraycopy(recvBuffer, cutLen, packetBuffer, 0, packetLen);
                                packetLength = packetLen;
                            } else {
                                System.arraycopy(recvBuffer, 0, packetBuffer, 0, cutLen + packetLen);
                                packetLength = cutLen + packetLen;
                            }

                            int len = recvLength - (cutLen + packetLen);
                            if (len < 0) {
                                core.log(3, "ERROR, tls minus remainings (" + Integer.toString(len) + ")", false);
                                len = 0;
                            }

                            if (len > 0) {
                                System.arraycopy(recvBuffer, cutLen + packetLen, recvBuffer, 0, len);
                            }
                            recvLength = len;
                        }

                        break;
                    }
                }
            }

            // No packet came out of this pass. The method waits while at most 5000 bytes are
            // buffered and those are either at most 1000 bytes or contain "SIP/2.0". Anything else
            // is treated as garbage and cleared.
            if (packetLength < 1) {
                if (recvLength <= maxPacketSize / 2) {
                    if (recvLength <= 1000 || SipEngine.bytesToString(recvLength, recvBuffer).contains("SIP/2.0")) {
                        if (core.debugLevel >= 9) {
                            core.log(9, "EVENT,tls wait for more data (" + Integer.toString(recvLength) + " " + Integer.toString(packetLength) + " " + Integer.toString(packetLen) + " " + Integer.toString(core.transportType) + ")", false);
                        }
                        return 1;
                    }
                }
                if (core.debugLevel >= 11)
                    core.log(11, "ERROR, tls no valid packet found (" + Integer.toString(recvLength) + " " + Integer.toString(packetLength) + " " + Integer.toString(packetLen) + " " + Integer.toString(core.transportType) + ") " + SipEngine.bytesToString(recvLength, recvBuffer), false);
                else if (core.debugLevel >= 3)
                    core.log(3, "ERROR, tls no valid packet found (" + Integer.toString(recvLength) + " " + Integer.toString(packetLength) + " " + Integer.toString(packetLen) + " " + Integer.toString(core.transportType) + ")", false);
                recvLength = 0;
                return 0;
            }

            // For type 3 the body goes through core.decode into scratchBuffer and is copied back.
            // An empty result returns 2, so receiveData keeps parsing the rest of the buffer.
            if (core.transportType == 3) {
                ret = 9;
                packetLength = core.decode(0, packetLength, scratchBuffer, packetBuffer);
                System.arraycopy(scratchBuffer, 0, packetBuffer, 0, packetLength);

                if (packetLength < 1) {
                    return 2;
                }
            }

            ret = 11;
            if (packetLength < 1) {
                recvLength = 0;
                core.log(3, "ERROR, tls no currbufflen", false);
                return 0;
            }

            boolean mustDec = false;
            // A leading 'g' on a decoded type 3 body marks stream data. The byte is stripped and
            // the rest goes to rtpListener; all other packets go to mediaHandler with this
            // transport as source.
            if (core.transportType == 3 && packetBuffer[0] == 'g') {
                ret = 12;
                System.arraycopy(packetBuffer, 1, packetBuffer, 0, packetLength - 1);
                packetLength = packetLength - 1;
                mustDec = true;
            }

            boolean handledByRTP = false;
            ret = 13;
            if (mustDec) {
                if (rtpListener != null) {
                    handledByRTP = rtpListener.handlePacket(address, port, packetBuffer, packetLength, -1, null, false);
                }
            } else if (mediaHandler != null) {
                // Any nonzero value here stops connectWithRetries from stamping the current tick
                // into firstActivityTime.
                core.firstActivityTime = 1L;
                handledByRTP = mediaHandler.handlePacket(address, port, packetBuffer, packetLength, localPort, 2, null, null, this, null);
                rtpActive = true;
            }

            if (handledByRTP) {
                return 3;
            } else {
                return 2;
            }
        } catch (Throwable e) {
            ErrorLog.report(ret, new StringBuilder("tls parse received inner"), core, 2, e);
        }

        return 0;
    }

    //proxy connect
    public final boolean establishProxyTunnel() {
        try {
            String domport = core.formatAddress(core.tunnelPort, address);

            String domname = core.extractHost("", domport);
            int connectPort = core.parsePort(0, domport);

            // A port below 1 or a host shorter than 2 characters means no usable tunnel target, so
            // no request is sent.
            if (connectPort < 1 || domname.length() < 2) {
                core.log(5, "EVENT,tls proxyconnect no proxy address found", false);
                return false;
            }

            String request = "CONNECT " + domport + " HTTP/1.0\r\n";
            // A header saved from an earlier successful auth is sent right away, which can avoid a
            // challenge round trip.
            if (core.proxyAuthHeader.length() > 0) request += core.proxyAuthHeader + "\r\n";

            request += "User-agent: httpswebphone" + "\r\n";
            request += "\r\n";

            String response = sendTlsRequest(connectPort, domname, request);

            // Success needs a 200 or 202 status line, HTTP/1.0 or 1.1, starting within the first
            // six characters of the reply, so a status inside the body does not count.
            int pos = response.indexOf("HTTP/1.0 200");
            if (pos < 0 || pos > 5) {
                pos = response.indexOf("HTTP/1.1 200");
            }
            if (pos < 0 || pos > 5) {
                pos = response.indexOf("HTTP/1.0 202");
            }
            if (pos < 0 || pos > 5) {
                pos = response.indexOf("HTTP/1.1 202");
            }
            if (pos < 0 || pos > 5) {
                pos = response.indexOf("HTTP/1.0 200");
            }
            boolean proxyOk = false;
            if (pos >= 0 && pos <= 5) {
                // Caps the engine's proxyConnectLevel at 10 once CONNECT works.
                if (core.proxyConnectLevel > 10) core.proxyConnectLevel = 10;

                core.log(3, "WARNING,tls proxyconnect connect capability succeeed without auth", false);
                proxyOk = true;
            }

            if (!proxyOk) {
                // Each round looks for a Proxy-Authenticate or WWW-Authenticate header that
                // follows a newline, in any letter case. Without a challenge, or without both
                // username and password, the rounds stop at once.
                for (int i2 = 0; i2 < 3 && stopRequested == false; i2++) {
                    pos = response.toLowerCase(SipEngine.locale).indexOf("\nproxy-authenticate:");
                    if (pos < 1) {
                        pos = response.toLowerCase(SipEngine.locale).indexOf("\nwww-authenticate:");
                    }
                    if (pos < 1) {
                        core.log(3, "WARNING,tls proxyconnect no ok and no auth request", false);
                        break;
                    }
                    core.log(3, "WARNING,tls proxyconnect auth try", false);

                    if (core.proxyPassword.length() < 1 || core.proxyUsername.length() < 1) {
                        core.log(3, "WARNING,tls proxyconnect auth done but no result", false);
                        break;
                    }

                    //create the proxy auth response
                    String proxyAuth = response.substring(pos + 1, response.indexOf(13, pos + 10)).trim();
                    // A challenge that contains "digest" anywhere gets a Digest answer; all others
                    // get Basic.
                    String authorization = proxyAuth.toLowerCase(SipEngine.locale).indexOf("digest") >= 0 ?
                        core.digestAuth(proxyAuth, core.proxyUsername, core.proxyPassword) :
                        core.basicAuth(proxyAuth, core.proxyUsername, core.proxyPassword);

                    if (authorization.length() <= 0) {
                        core.log(3, "WARNING,tls proxyconnect auth alg ret null", false);
                        break;
                    }

                    //resend proxy connect with proxyauth
                    request = "CONNECT " + domport + " HTTP/1.0\r\n";
                    request += authorization + "\r\n";
                    request += "User-agent: httpswebphone" + "\r\n";
                    request += "\r\n";

                    // The old connection is closed first, so sendTlsRequest opens a fresh socket
                    // for the authenticated CONNECT.
                    closeStreams();

                    response = sendTlsRequest(connectPort, domname, request);

                    pos = response.indexOf("HTTP/1.0 200");
                    if (pos < 0 || pos > 5) {
                        pos = response.indexOf("HTTP/1.1 200");
                    }
                    if (pos < 0 || pos > 5) {
                        pos = response.indexOf("HTTP/1.0 202");
                    }
                    if (pos < 0 || pos > 5) {
                        pos = response.indexOf("HTTP/1.1 202");
                    }
                    if (pos < 0 || pos > 5) {
                        pos = response.indexOf("HTTP/1.0 200");
                    }

                    if (pos >= 0 && pos <= 5) {
                        // save successfull proxyauth data for later reuse
                        core.proxyAuthHeader = authorization;
                        if (core.proxyConnectLevel > 10) core.proxyConnectLevel = 10;

                        core.log(3, "WARNING,tls proxyconnect connect capability succeeed with auth", false);
                        proxyOk = true;
                        break;
                    }

                    core.log(3, "WARNING,tls proxyconnect auth failed " + Integer.toString(i2), false);
                }
            }

            if (!proxyOk) {
                closeStreams();  //also sets inputstream and outputstream to null
                core.log(3, "WARNING,tls proxyconnect connect not connected", false);
                return false;
            }

            core.log(3, "EVENT,tls proxyconnect connect succeed", false);

            return true;
        } catch (Throwable e) {
            core.logException(3, "TCPProxyConnectDetect", e);
            closeStreams();  //also sets inputstream and outputstream to null
        }

        return false;
    }

    /**
     * Closes and nulls the streams, socket and factory. Unlike destroySocket it leaves connected
     * and localPort unchanged.
     */
    public final void closeStreams() {
        try {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Throwable ignored) {
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Throwable ignored) {
                }
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (Throwable ignored) {
                }
            }
            inputStream = null;
            outputStream = null;
            socket = null;
            socketFactory = null;
        } catch (Throwable ignored) {
        }
    }

    @Override
    public final void run() {
        try {
            if (stopRequested) return;

            core.registerThread("TTLS");

            // Last transport-state callback sent: 1 after onTransportBusy during a call, 2 after
            // onTransportIdle once the call ended, 3 after onTransportRefresh for a registered
            // shared connection of types 3 to 5.
            int myregst = 0;
            byte[] data = new byte[maxPacketSize + 350];

            // Reports the idle state once at start, before the first connect.
            core.onTransportIdle("tcp333");

            // Handles a target and payload stored by startAndSend before the loop starts.
            checkThreadedInit();

            int nclosed = 0;

            while (stopRequested == false) {
                try {
                    // Reconnects when never connected, when a reason is set, when a pending target
                    // differs from the current one, or when the socket is unusable.
                    if (connected == false || reconnectReason > 0 || (pendingPort > 0 && (pendingPort != port || pendingAddress.equals(address) == false)) || isSocketOpen() == false) {
                        String reason;
                        if (connected == false) reason = "not initialized";
                        else if (reconnectReason > 0) reason = "reconnect required " + SipEngine.reasonToStr(reconnectReason);
                        else if (pendingPort > 0 && (pendingPort != port || pendingAddress.equals(address) == false))
                            reason = "reconnect requested";
                        else if (isSocketOpen() == false) {
                            reason = "no socket";
                            reconnectReason = 6;
                        } else reason = "unknown reason";
                        core.log(4, "WARNING, tls need (re)reconnect to " + core.formatAddress(pendingPort, pendingAddress) + " from " + core.formatAddress(port, address) + " (" + SipEngine.intToStr(nclosed) + ") because " + reason);

                        // Retry pacing: the second consecutive reconnect waits 200 ms, and each
                        // further one waits 100 ms more, up to 5 s at 50. A quick-reconnect
                        // request resets the counter, so the next attempt runs without waiting.
                        if (core.quickReconnect == true) {
                            core.quickReconnect = false;
                            nclosed = 0; //try quick reconnect
                        }

                        nclosed++;
                        if (nclosed > 1) {
                            if (nclosed > 50) nclosed = 50;
                            Thread.sleep(nclosed * 100);
                        }

                        if (stopRequested) break;

                        // If no pending target was recorded, connectWithRetries falls back to
                        // address/port and then to lastAddress/lastPort.
                        String transportaddress = pendingAddress;
                        int transportport = pendingPort;

                        // A domain-name target becomes the server name for the handshake unless
                        // one is already set.
                        if (sniHost.length() < 1 && core.isDomainName(transportaddress)) sniHost = transportaddress;

                        // A failed connect returns -1, so the loop pauses 100 ms and then checks
                        // the conditions again.
                        if (connectWithRetries(transportport, transportaddress) < 1) Thread.sleep(100);
                        continue;
                    }

                    if (myregst != 1 && core.isInCall()) {
                        myregst = 1;
                        core.onTransportBusy("tcp1");
                        rtpActive = false;
                    } else if (myregst != 3 && core.isRegistered() && rtpActive && core.sharedConnection && (core.transportType == 3 || core.transportType == 4 || core.transportType == 5)) {
                        myregst = 3;
                        core.onTransportRefresh("tcp2");
                    } else if (myregst == 1 && rtpActive && core.isInCall() == false) {
                        myregst = 2;
                        core.onTransportIdle("tcp3");
                    }

                    // Blocks up to the socket read timeout; a timeout arrives as
                    // SocketTimeoutException below.
                    int len = inputStream.read(data, 0, maxPacketSize);
                    // EOF only sets reason 1. The next pass sees it and reconnects.
                    if (len == -1) {
                        reconnectReason = 1;
                        core.log(4, "EVENT, tls tcp read eof c");
                        continue;
                    }

                    if (len < 1) {
                        Thread.sleep(0, 1);
                        continue;
                    }

                    wroteData = true;
                    lastReadTime = SipEngine.getTickCount();
                    core.lastReceiveTime = lastReadTime;
                    core.networkUnreachable = 0;

                    if (len > maxPacketSize && len < maxPacketSize + 400) {
                        len = maxPacketSize - 20;
                    }
                    if (len > maxPacketSize) {
                        Thread.sleep(0, 1);
                        continue;
                    }

                    readTimeoutCount = 0;

                    // A handshake frame that arrives before a receive key exists sets up the keys.
                    // For types 4 and 5 the key comes from the first byte: detectHandshake result
                    // 3 adds keyOffset, or 7 when keyOffset is at most 1; other results use the
                    // byte as is. Example: first byte 0x20 with keyOffset 0 gives 0x27. The frame
                    // is answered with this side's handshake.
                    if (len > 6 && recvKey < 1 && core.detectHandshake(len, data) > 0) {
                        if (core.transportType == 4 || core.transportType == 5) {
                            if (core.detectHandshake(len, data) == 3) {
                                int offset = SipEngine.keyOffset;
                                if (offset <= 1) {
                                    recvKey = (byte) (data[0] + 7);
                                } else {
                                    recvKey = (byte) (data[0] + offset);
                                }
                            } else {
                                recvKey = data[0];
                            }
                            core.log(5, "EVENT,reckk = " + SipEngine.intToStr(recvKey));
                        }

                        // The send key is taken from the engine the first time only, so later
                        // handshakes keep the same key.
                        if (sendKey < 1) {
                            sendKey = core.streamKey;
                            core.log(5, "EVENT,sendk2 " + SipEngine.intToStr(sendKey));
                        }

                        int ret = core.buildHandshake(data, core.streamKey, false, true);
                        outputStream.write(data, 0, ret);

                        lastWriteTime = SipEngine.getTickCount();
                        if (core.isExcludedAddress(address) == false) {
                            core.lastSendTime = SipEngine.getTickCount();
                        }
                        continue;
                    }

                    // For types 4 and 5, every byte is XORed with the receive key in place before
                    // any further checks.
                    if (recvKey > 0 && (core.transportType == 4 || core.transportType == 5)) {
                        for (int i = 0; i < len; i++) {
                            data[i] = (byte) (recvKey ^ data[i]);
                        }
                    }

                    // A frame that starts with three zero bytes is dropped without reply.
                    if (data[0] == 0 && data[1] == 0 && data[2] == 0) {
                        // zero prefixed data is ignored
                    } else if (len > 6 && recvKey < 1 && core.detectHandshake(len, data) > 0) {
                        if (core.transportType == 4 || core.transportType == 5) {
                            if (core.detectHandshake(len, data) == 3) {
                                int offset = SipEngine.keyOffset;
                                if (offset <= 1) {
                                    recvKey = (byte) (data[0] + 7);
                                } else {
                                    recvKey = (byte) (data[0] + offset);
                                }
                            } else {
                                recvKey = data[0];
                            }
                            core.log(5, "EVENT,reckk2 = " + SipEngine.intToStr(recvKey));
                        }

                        if (sendKey < 1) {
                            sendKey = core.streamKey;
                            core.log(5, "EVENT,sendk3 " + SipEngine.intToStr(sendKey));
                        }

                        int ret = core.buildHandshake(data, core.streamKey, false, true);
                        outputStream.write(data, 0, ret);

                        lastWriteTime = SipEngine.getTickCount();
                        if (core.isExcludedAddress(address) == false) {
                            core.lastSendTime = SipEngine.getTickCount();
                        }
                    } else if (len == 11 && data[4] == ' ' && data[5] == '\r' && data[6] == '\n' &&
                        data[0] == 'D' && data[1] == 'a' && data[2] == '6' && data[3] == 'A' &&
                        data[7] == 'D' && data[8] == 'a' && data[9] == '6' && data[10] == 'A') {
                        // An 11-byte frame made of the four-byte marker "Da6A", a space, CRLF and
                        // the marker again is answered with "  \r\n" and not parsed.
                        byte[] keepalive = SipEngine.stringToBytes("  \r\n");
                        outputStream.write(keepalive, 0, keepalive.length);
                        lastWriteTime = SipEngine.getTickCount();
                        if (core.isExcludedAddress(address) == false) {
                            core.lastSendTime = SipEngine.getTickCount();
                        }
                    } else if (len == 3 && (core.transportType == 4 || core.transportType == 5) && data[0] == ' ' && data[1] == '\r' && data[2] == '\n') {
                        // In types 4 and 5, a bare " \r\n" frame gets the same "  \r\n" reply.
                        byte[] keepalive = SipEngine.stringToBytes("  \r\n");
                        outputStream.write(keepalive, 0, keepalive.length);
                        lastWriteTime = SipEngine.getTickCount();
                        if (core.isExcludedAddress(address) == false) {
                            core.lastSendTime = SipEngine.getTickCount();
                        }
                    } else if (len == 4 && (core.transportType == 4 || core.transportType == 5) && data[0] == '\r' && data[1] == '\n' && data[2] == '\r' && data[3] == '\n') {
                        // A CRLFCRLF ping is answered with a single CRLF.
                        byte[] keepalive = SipEngine.stringToBytes("\r\n");
                        outputStream.write(keepalive, 0, keepalive.length);
                        lastWriteTime = SipEngine.getTickCount();
                        if (core.isExcludedAddress(address) == false) {
                            core.lastSendTime = SipEngine.getTickCount();
                        }
                    } else if (len > 0) {
                        // Types below 3 use header and Content-Length framing; all others use
                        // marker-separated segments.
                        if (core.transportType < 3) {
                            receiveData(len, data);
                        } else {
                            processPacket(len, data);
                        }
                    }

                    // Any pass without an exception resets the retry pacing counter.
                    nclosed = 0; //success

                } catch (SocketTimeoutException e) {
                    // A single timeout is normal on a quiet link. Only the sixth in a row asks for
                    // a reconnect.
                    readTimeoutCount++;
                    if (readTimeoutCount > 5) {
                        core.log(5, "WARNING, tls read timeout");
                        reconnectReason = 2;
                        readTimeoutCount = 0;
                        core.lastSocketErrorTime = SipEngine.getTickCount();
                    }
                } catch (Throwable e) {
                    // Any other error asks for reconnect reason 3. "etwork is unreachable" matches
                    // either letter case of the first word. Other errors mark the address as
                    // failed, but only if nothing was ever exchanged.
                    reconnectReason = 3;
                    core.lastSocketErrorTime = SipEngine.getTickCount();

                    if (!core.quietSocketErrors) {
                        core.logException(5, "tls rec ", e);
                    }

                    if (e.getMessage() != null && e.getMessage().indexOf("etwork is unreachable") > 0) {
                        if (core.networkUnreachable < 1) core.networkUnreachable = 1;
                    } else if (wroteData == false) {
                        core.markAddressFailed(address);
                    }
                }

                try {
                    if (stopRequested == false) Thread.sleep(0, 1);
                } catch (Throwable e) {
                    core.logError(2, "tls sleep", e);
                }
            }

            //stopping
            stopRequested = true;
            destroySocket();
        } catch (Throwable e) {
            SipEngine.logFatal("FATALCATCH: jredffdsd");
        }
        try { if (core != null) core.log(3, "EVENT, tls terminated"); } catch (Throwable ignored) { }
    }

    /**
     * Builds a socket through the given proxy, with the server name and port taken from
     * address/port.
     */
    public final boolean connectWithProxy(Proxy proxy, int attempt) {
        return initSocket(proxy, "", 0, attempt);
    }

    /**
     * Builds a socket for an explicit host and port; initSocket falls back to address/port when
     * host is empty or the port is below 1.
     */
    public final boolean connectHost(int reqPort, int attempt, String host) {
        return initSocket(null, host, reqPort, attempt);
    }

    /**
     * Builds a new SSLSocket in stages: a client-certificate key manager, then a socket factory
     * from the first SSLContext that works, then the socket itself. With validation level 4 or
     * above, or a real proxy, the socket is created over a plain socket that is already connected.
     * It then applies hostname checks and socket options. lockid records the last step reached for
     * error logs. Returns false on any exception.
     */
    public final boolean initSocket(Proxy proxy, String host, int reqPort, int attempt) {
        int lockid = 1;
        try {
            if (socket != null) {
                //clean the old
                try {
                    // Any earlier socket is closed first, so each call starts from a clean state.
                    socket.close();
                } catch (Throwable ignored) {
                }
            }
            socket = null;
            socketFactory = null;

            lockid = 2;
            String snihost2 = host == null ? "" : host;
            // A bracketed IPv6 literal such as "[::1]" is reduced to "::1".
            if (snihost2.length() > 1 && snihost2.charAt(0) == '[') snihost2 = core.substringBetween(snihost2, "[", "]");
            int port2 = reqPort;
            // An empty host or a port below 1 means the stored address and port are used.
            if (snihost2.length() < 1 || port2 < 1) {
                lockid = 3;
                snihost2 = address;
                port2 = port;
            }

            KeyManager[] keys = null;

            boolean verifyPeerCert = false;

            SSLContext context;

            if (core.debugLevel >= 5)
                core.log(5, "EVENT, TLS connect to " + core.formatAddress(port2, snihost2) + " " + sniHost);

            lockid = 5;
            // A client certificate keystore is loaded when a path is set, with the platform
            // default type or "pkcs12". A failure is only logged, and the connection continues
            // without client keys.
            if (core.clientCertPath.length() > 0) {
                //use client certificate if provided
                try {
                    lockid = 411;

                    if (core.clientCertType.length() < 1) {
                        lockid = 4111;
                        core.clientCertType = KeyStore.getDefaultType();
                        if (core.clientCertType.length() < 1) core.clientCertType = "pkcs12";
                    }
                    lockid = 4112;
                    KeyStore clKS = KeyStore.getInstance(core.clientCertType);

                    lockid = 412;
                    FileInputStream certStream = new FileInputStream(core.clientCertPath);
                    try {
                        clKS.load(certStream, core.clientCertPassword.toCharArray());
                    } finally {
                        certStream.close();
                    }

                    lockid = 413;
                    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

                    lockid = 414;
                    kmf.init(clKS, core.clientCertPassword.toCharArray());

                    lockid = 415;
                    keys = kmf.getKeyManagers();
                } catch (Throwable e) {
                    core.logException(5, "Cannot load specified TLS client certificate (" + SipEngine.intToStr(lockid) + ")", e);
                    socketFactory = null;
                }
            }

            lockid = 416;
            // A preconfigured context is used when present; below validation level 2, initSsl runs
            // first.
            if (core.trustedSslContext != null) {
                try {
                    if (core.tlsValidationLevel < 2) core.initSsl();

                    lockid = 417;
                    socketFactory = core.trustedSslContext.getSocketFactory();
                } catch (Throwable e) {
                    core.logException(5, "SSLInstallTrustedCert0", e);
                    socketFactory = null;
                }
            }

            // Otherwise a context is built for tlsVersion, chosen in this order:
            // preferredTlsVersion, core.tlsVersion, the saved "succtlsversion" setting, then
            // "TLS". The setting's "-" default has length 1, so it never counts as a saved
            // version.
            if (socketFactory == null && core.tlsValidationLevel < 3) {
                lockid = 419;
                try {
                    core.initSsl();

                    lockid = 420;
                    try {
                        if (core.savedTlsVersion.length() < 1)
                            core.savedTlsVersion = core.readSetting("succtlsversion", "-", true);

                        if (preferredTlsVersion.length() > 0) {
                            tlsVersion = preferredTlsVersion;
                        } else if (core.tlsVersion.length() > 0) {
                            tlsVersion = core.tlsVersion;
                        } else if (core.savedTlsVersion.length() > 1) {
                            tlsVersion = core.savedTlsVersion;
                        } else if (tlsVersion.length() < 1) {
                            tlsVersion = "TLS";
                        }
                        context = SSLContext.getInstance(tlsVersion);
                        // Null trust managers make the context use the platform's default trust
                        // managers.
                        context.init(keys, (TrustManager[]) null, new SecureRandom());
                        socketFactory = context.getSocketFactory();
                    } catch (Throwable e) {
                        core.logException(5, "SSLInstallTrustedCert1", e);
                        socketFactory = null;
                    }

                    // If the first version fails, the other one of "TLSv1.2" and "TLS" is tried.
                    if (socketFactory == null && (core.tlsValidationLevel < 3 || core.tlsVersion.length() < 1)) {
                        try {
                            if (tlsVersion.equalsIgnoreCase("TLSv1.2")) {
                                tlsVersion = "TLS";
                            } else {
                                tlsVersion = "TLSv1.2";
                            }
                            context = SSLContext.getInstance(tlsVersion);
                            context.init(keys, (TrustManager[]) null, null);
                            socketFactory = context.getSocketFactory();
                        } catch (Throwable e) {
                            core.logException(5, "SSLInstallTrustedCert1b", e);
                            socketFactory = null;
                        }
                    }
                } catch (Throwable e) {
                    core.logException(5, "SSLInstallTrustedCert2", e);
                }
            }

            lockid = 10;
            // Last chance before the default factory: this chain only runs when core.tlsVersion is
            // set and the level is below 3. It tries the chosen version, then the alternate
            // version, then "TLS" without client keys.
            if (socketFactory == null) {
                if (core.tlsVersion.length() > 0 && core.tlsValidationLevel < 3) {
                    try {
                        if (core.savedTlsVersion.length() < 1) core.savedTlsVersion = core.readSetting("succtlsversion", "-", true);

                        if (preferredTlsVersion.length() > 0) tlsVersion = preferredTlsVersion;
                        else if (core.tlsVersion.length() > 0) tlsVersion = core.tlsVersion;
                        else if (core.savedTlsVersion.length() > 1) tlsVersion = core.savedTlsVersion;
                        else if (tlsVersion.length() < 1) tlsVersion = "TLS";

                        context = SSLContext.getInstance(tlsVersion);
                        context.init(keys, (TrustManager[]) null, new SecureRandom());
                        socketFactory = context.getSocketFactory();
                    } catch (Throwable e) {
                        socketFactory = null;
                        core.logException(5, "SSLInstallTrustedCert2x1", e);
                    }
                    if (socketFactory == null) {
                        try {
                            if (tlsVersion.equalsIgnoreCase("TLSv1.2")) {
                                tlsVersion = "TLS";
                            } else {
                                tlsVersion = "TLSv1.2";
                            }
                            context = SSLContext.getInstance(tlsVersion);
                            context.init(keys, (TrustManager[]) null, null);
                            socketFactory = context.getSocketFactory();
                        } catch (Throwable e) {
                            socketFactory = null;
                            core.logException(5, "SSLInstallTrustedCert2x2", e);
                        }
                    }

                    if (socketFactory == null && keys != null && core.tlsValidationLevel < 3) {
                        try {
                            // retry without the client certificate
                            context = SSLContext.getInstance("TLS");
                            context.init(null, (TrustManager[]) null, null);
                            socketFactory = context.getSocketFactory();
                        } catch (Throwable e) {
                            socketFactory = null;
                            core.logException(5, "SSLInstallTrustedCert2x3", e);
                        }
                    }
                }
            }

            // If no context could be built, the platform default SSL socket factory is used.
            if (socketFactory == null) {
                socketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            }

            lockid = 11;

            Socket plain;

            // The socket is returned unconnected, and the caller connects it with its own timeout;
            // the handshake then begins on first use.
            if (core.tlsValidationLevel < 4 && (proxy == null || proxy == Proxy.NO_PROXY)) {
                lockid = 1111;
                socket = (SSLSocket) socketFactory.createSocket();
                plain = null;
            } else {
                lockid = 1112;
                String snihost3;
                int sniPort;
                if (proxy == null || proxy == Proxy.NO_PROXY) {
                    core.log(5, "EVENT, TLS using domain validation for " + core.formatAddress(port2, snihost2) + " (" + sniHost + ")");
                    plain = new Socket();

                    // For an IP target the handshake name prefers sniHost. If that is still an IP
                    // and not a known server host, core.getServerDomain(443) is tried, and the
                    // target itself is used when that also yields an IP.
                    snihost3 = snihost2;
                    if (core.isValidIp(snihost2)) {
                        // prefer a domain name for the handshake host
                        snihost3 = sniHost.length() > 0 ? sniHost : snihost2;
                        if (core.isValidIp(snihost3) && core.isServerHost(snihost3, false) == false) {
                            snihost3 = core.getServerDomain(443);
                            if (core.isValidIp(snihost3)) {
                                snihost3 = snihost2;
                            }
                        }
                    }
                    sniPort = port2;
                } else {
                    core.log(5, "EVENT, TLS using proxy for " + core.formatAddress(port2, snihost2));

                    lockid = 1113;
                    plain = new Socket(proxy);

                    lockid = 1114;
                    // the handshake names the destination server, not the proxy
                    snihost3 = snihost2;
                    sniPort = port2;
                }

                // A configured timeout of 100 ms or more is used as is. Otherwise: 12000 ms for
                // network quality 2, 8000 for negative quality, 6000 for 0 or 1, and 9000 above 2.
                // It is divided by 3 on the priority or engine thread, or by 2 for retries and
                // unstable networks. Example: quality 1 on a second attempt from another thread
                // gives 3000 ms.
                int conntime = core.connectTimeout;

                if (conntime < 100) {
                    int quality = core.networkQuality;
                    if (quality == 2) conntime = 12000;
                    else if (quality < 0) conntime = 8000;
                    else if (quality < 2) conntime = 6000;
                    else conntime = 9000;

                    if ((attempt > 1 && mediaHandler != null && mediaHandler.activeCalls > 0 &&
                            SipEngine.priorityThreadId == Thread.currentThread().getId() && SipEngine.priorityThreadId != 0L) ||
                        (core.engineThreadId == Thread.currentThread().getId() && core.engineThreadId != 0L)) {
                        conntime = conntime / 3; //fast
                    } else if (attempt > 0) {
                        conntime = conntime / 2;
                    } else if ((SipEngine.priorityThreadId == Thread.currentThread().getId() && SipEngine.priorityThreadId != 0L) ||
                        (core.engineThreadId == Thread.currentThread().getId() && core.engineThreadId != 0L)) {
                        conntime = conntime / 2;
                    } else if (core.isUnstableNetwork() && core.getCachedAddress(snihost2).isEmpty()) {
                        conntime = conntime / 2;
                    }
                }

                plain.connect(new InetSocketAddress(snihost2, port2), conntime);
                // Layers TLS over the connected plain socket with autoClose true, so closing the
                // TLS socket also closes the plain one.
                socket = (SSLSocket) socketFactory.createSocket(plain, snihost3, sniPort, true);
            }

            // Turns on HTTPS-style endpoint identification, so the certificate must match the
            // handshake host name. It is set through reflection; any error closes both sockets and
            // returns false.
            if (core.tlsValidationLevel >= 4) {
                lockid = 3427;
                try {
                    core.log(5, "EVENT, domain validation init");

                    Class<?> sslParametersCls = Class.forName("javax.net.ssl.SSLParameters");

                    Object sslParams = sslParametersCls.newInstance();

                    Method setEndpointIdentificationAlgorithmMethod = sslParametersCls.getDeclaredMethod("setEndpointIdentificationAlgorithm", new String().getClass());
                    setEndpointIdentificationAlgorithmMethod.invoke(sslParams, "HTTPS");

                    Method sslHSetSSLParametersMethod = Class.forName("javax.net.ssl.SSLSocket").getDeclaredMethod("setSSLParameters", sslParametersCls);
                    sslHSetSSLParametersMethod.invoke(socket, sslParams);

                    core.log(5, "EVENT, domain validation successfully set");
                } catch (Throwable e) {
                    core.logException(3, "tlssetdomainverify (" + SipEngine.intToStr(3427) + ")", e);
                    try {
                        socket.close();
                    } catch (Throwable ignored) {
                    }
                    if (plain != null) {
                        try {
                            plain.close();
                        } catch (Throwable ignored) {
                        }
                    }
                    return false;
                }
            }

            // Socket option failures are logged with the step reached but do not fail the connect.
            lockid = 51141;
            try {
                socket.setUseClientMode(true);

                lockid = 51142;
                socket.setNeedClientAuth(false);
                lockid = 51143;
                socket.setWantClientAuth(verifyPeerCert);
                lockid = 51144;
                socket.setEnableSessionCreation(true);
                lockid = 51145;
                if (core.transportType >= 3) {
                    lockid = 51146;
                    if (core.randomTrafficClass == false || core.randomBetween(0, 100) > 15) socket.setTrafficClass(0x10);
                } else {
                    if (core.trafficClass == 1) socket.setTrafficClass(0x04);
                    else if (core.trafficClass > 1) socket.setTrafficClass(core.trafficClass);
                }
                lockid = 51147;
                socket.setPerformancePreferences(1, 5, 1);
                lockid = 51148;
                if (core.tcpNoDelay != 0) {
                    lockid = 51149;
                    socket.setTcpNoDelay(true);
                }

                lockid = 51150;
                // A 60 s read timeout paces the run loop's timeout counting.
                socket.setSoTimeout(60000);

                lockid = 51151;
                if (core.socketBufferSize(1, 1, false) > 0) {
                    socket.setReceiveBufferSize(core.socketBufferSize(1, 1, false));
                    socket.setSendBufferSize(core.socketBufferSize(1, 1, true));
                }
            } catch (Throwable e) {
                core.logException(3, "tlssetparams (" + SipEngine.intToStr(lockid) + ")", e);
            }

            // Only a connected socket can handshake here; an unconnected one handshakes on its
            // first I/O after the caller connects it.
            lockid = 51190;
            if (socket.isConnected()) {
                lockid = 51191;
                socket.startHandshake();
            }

            lockid = 12;
            // Updates resolveState for the host this socket was built for.
            resolveState = core.detectAddressType(resolveState, snihost2);

        } catch (Throwable e) {
            core.logException(3, TextFormat.appendLast(lockid, new StringBuilder("InitTLSSocket ("), ")"), e);
            return false;
        }

        return true;
    }

    /**
     * On thread start, connects to the target stored by startAndSend and sends its payload.
     * core.pendingConnects goes down by 1 when there was nothing to send, down by 3 after a
     * successful send, and up by 1 on any failure. Returns at once when stopped or when no target
     * was stored.
     */
    public final void checkThreadedInit() {
        try {
            if (stopRequested) return;

            if (core.debugLevel > 5) core.log(5, "EVENT, tls init from thread", false);

            if (pendingHostPort <= 0 && pendingHost.length() <= 0) {
                return;
            }

            if (startConnect(pendingHostPort, pendingHost, pendingSniHost, pendingFlags) > 0) {
                if (stopRequested) return;

                if (pendingLength < 1) {
                    core.pendingConnects -= 1;
                    return;
                }

                if (sendPacket(pendingHost, pendingHostPort, pendingData, pendingLength, pendingListener, pendingFlag)) {
                    core.pendingConnects -= 3;
                } else {
                    core.pendingConnects += 1;
                }
            } else {
                core.pendingConnects += 1;
            }
        } catch (Throwable e) {
            core.logError(2, "tls CheckThreadedInit", e);
        }
    }

    /**
     * Appends a raw chunk to recvBuffer and extracts as many header-framed packets as parseInbound
     * finds. The buffer is cleared after an 8 s gap, on overflow, on a parse result of 0, or after
     * more than 50 extractions from one chunk.
     */
    public final void receiveData(int len, byte[] data) {
        int ret0 = 1;
        if (len < 1) {
            return;
        }
        try {
            if (len >= maxPacketSize) {
                return;
            }

            // Data older than 8 s cannot complete a current packet, so it is discarded before
            // appending.
            if (SystemClock.elapsedRealtime() - lastRecvTime > 8000) recvLength = 0;
            lastRecvTime = SystemClock.elapsedRealtime();

            // If the new chunk would overflow, the old partial data is dropped instead of this
            // chunk.
            if (recvLength + len >= maxPacketSize) recvLength = 0;

            System.arraycopy(data, 0, recvBuffer, recvLength, len);

            recvLength += len;
            // Writes a terminator after the data; the 350 bytes of slack keep this index inside
            // the array.
            recvBuffer[recvLength] = 0; //0 termination

            // Below 20 bytes no packet can be complete, so parsing waits for more data.
            if (recvLength < 20) return;

            long byteParsTime = 0;

            if (core.debugLevel > 4) byteParsTime = SystemClock.elapsedRealtime();

            int hcount = 0;
            int hcount2 = 0;
            ret0 = 6;

            for (int i = 0; i < 60; i++) {
                hcount++;
                if (hcount > 80) break; //prevent looping too many

                hcount2 = parseInbound();
                // Result 0 drops the buffer; results 0 and 1 end the loop, while 2 and 3 try the
                // next packet.
                if (hcount2 == 0) recvLength = 0;
                if (hcount2 < 2) break;
            }

            if (hcount > 50) {
                core.log(4, "WARNING, (tls) recv too many loops", false);
                recvLength = 0;
            }

            if (core.debugLevel > 4 && SystemClock.elapsedRealtime() - byteParsTime > 180) {
                core.log(4, "WARNING, (tls) parsing time was " + Long.toString(SystemClock.elapsedRealtime() - byteParsTime) + " msec for " + Integer.toString(len) + " bytes in " + Integer.toString(hcount) + " loops, ret: " + Integer.toString(hcount2), false);
            }
        } catch (Throwable e) {
            ErrorLog.report(ret0, new StringBuilder("tls parse received"), core, 2, e);
        }
    }

    /**
     * Sets the handshake server name, preferring an explicit one and otherwise a domain-name
     * target, then runs the retried connect.
     */
    public final int startConnect(int reqAPort, String reqAAddress, String sniHostToUse, int reqAFlags) {
        if (sniHostToUse.length() > 0) sniHost = sniHostToUse;
        else if (sniHost.length() < 1 && core.isDomainName(reqAAddress)) sniHost = reqAAddress;

        return connectWithRetries(reqAPort, reqAAddress);
    }

    /**
     * Connects to the requested target with up to 30 attempts and returns the local port, or -1.
     * Each attempt picks a socket-building method from the attempt number and the proxy settings,
     * connects, checks the TLS session and, for type 5, opens the CONNECT tunnel. Success resets
     * keys and framing state, saves the TLS version and method, and may re-register.
     */
    public final int connectWithRetries(int reqTPort, String reqTAddress) {
        destroySocket();

        int port = reqTPort;
        // For types 4 and 5 the tunnel port replaces the requested port whenever one is
        // configured.
        if (core.tunnelPort > 0) {
            if (core.transportType == 4 || core.transportType == 5) {
                //tls needs same port as udp
                port = core.tunnelPort;
            }
        }

        if (core.firstActivityTime == 0L) {
            core.firstActivityTime = SipEngine.getTickCount();
        }

        if (reqTAddress == null) reqTAddress = "";
        if (sniHost.length() < 1 && core.isDomainName(reqTAddress)) sniHost = reqTAddress;

        if (reqTAddress.length() > 1 && reqTAddress.charAt(0) == '[') {
            reqTAddress = core.substringBetween(reqTAddress, "[", "]");
        }

        // Missing values fall back first to the current address/port, then to the first target
        // ever used.
        if (port < 1) port = this.port;
        if (reqTAddress.length() < 1) reqTAddress = address;

        if (port < 1) port = lastPort;
        if (reqTAddress.length() < 1) reqTAddress = lastAddress;

        address = reqTAddress;
        this.port = port;

        String directIp = reqTAddress;
        // A link that connected before but never exchanged data is retried on a directly resolved
        // IP when one is known.
        if (wroteData == false && connected) {
            directIp = core.resolveDirectIp(reqTAddress);
            if (directIp.length() > 0) {
                core.log(3, "EVENT,change connect ip from " + reqTAddress + " to " + directIp);
            } else {
                directIp = reqTAddress;
            }
        }
        if (lastPort < 9) {
            lastAddress = directIp;
            lastPort = port;
        }

        pendingPort = 0;
        sendKey = 0;
        recvKey = 0;
        firstPacket = true;

        // A pending reconnect reason means this connect follows a failure; it enables the
        // re-register step after success.
        boolean failoverfailed = reconnectReason > 0;
        reconnectReason = 0;

        String tlshost = address;
        int tlsport = this.port;
        // Type 5 connects to the proxy host and port, falling back to the target when they cannot
        // be parsed.
        if (core.transportType == 5) {
            tlshost = core.extractHost(core.proxyHost, tlshost);
            tlsport = core.parsePort(core.proxyPort, address);
            if (tlsport < 1 || tlshost.length() < 1) {
                tlshost = address;
                tlsport = this.port;
            }
        }

        int nclosed = 0;
        int strategyCode = 0;
        // i01 steps by 2 up to 60, so at most 30 attempts, counted by nclosed.
        for (int i01 = 0; i01 < 60; i01 += 2) {
            nclosed++;
            int stage = 104;

            try {
                if (stopRequested) break;

                // From the second attempt on, even attempts swap in a resolved direct IP while
                // nothing has been exchanged yet.
                if (wroteData == false && nclosed > 1 && nclosed % 2 == 0) {
                    String addbuxkNew = core.resolveDirectIp(tlshost);
                    if (addbuxkNew.length() > 0) {
                        tlshost = addbuxkNew;
                    }
                }

                // Every third attempt toggles between "TLSv1.2" and "TLS" until a version has
                // worked once.
                if (preferredTlsVersion.length() < 1 && nclosed > 1) {
                    if ((nclosed % 3 == 0) && (core.tlsValidationLevel < 3 || core.tlsVersion.length() < 1)) {
                        if (tlsVersion.equalsIgnoreCase("TLSv1.2")) {
                            tlsVersion = "TLS";
                        } else {
                            tlsVersion = "TLSv1.2";
                        }
                    }
                }

                // On the third attempt, type 5 gives up on the proxy for good: the engine switches
                // to type 4 and the target becomes address/port.
                if (core.transportType == 5 && nclosed == 3) {
                    // retry direct tls instead of using proxy any more
                    stage = 105;
                    core.log(3, "EVENT,tls proxy switch to direct tls");
                    core.transportType = 4;
                    tlshost = address;
                    tlsport = this.port;
                }

                stage = 106;
                closeStreams();  //also sets inputstream and outputstream to null

                // in case of unknown port try 5061
                if (tlsport < 7) {
                    if (core.debugLevel >= 5) {
                        core.log(5, "EVENT,auto set tls port to 5061");
                    }
                    tlsport = 5061;
                }

                if (core.debugLevel >= 5) {
                    core.log(3, "EVENT,tls connecting to " + core.formatAddress(tlsport, tlshost) + " " + sniHost + " from " + SipEngine.intToStr(0) + " (retry: " + SipEngine.intToStr(nclosed) + ", allowmultiple: " + SipEngine.intToStr(core.allowMultiple) + ")");
                }

                stage = 107;
                connectStrategy = -1;

                boolean iconn;
                // A method that once succeeded is reused. Otherwise, with no proxy configured and
                // alternateConnect off, attempts go: 1 NO_PROXY, 2 default, 3 NO_PROXY, 4 default,
                // 5 to 10 explicit host, 11 and 12 default, 13 to 20 explicit host, then the
                // modulo rules, for example 21 default and 25 NO_PROXY.
                if (successStrategy == 0) {
                    strategyCode = 51;
                    iconn = connectWithProxy(Proxy.NO_PROXY, nclosed);
                } else if (successStrategy == 1) {
                    strategyCode = 52;
                    iconn = connectDefault(nclosed);
                } else if (successStrategy == 2) {
                    strategyCode = 53;
                    iconn = connectHost(tlsport, nclosed, tlshost);
                } else if (core.transportType == 5 && nclosed % 2 == 0) {
                    strategyCode = 1;
                    iconn = connectWithProxy(Proxy.NO_PROXY, nclosed);
                    connectStrategy = 0;
                } else if (!core.forceProxy && core.proxyAddress.length() < 1 && core.systemProxy == null) {
                    if (!core.alternateConnect && nclosed < 2) {
                        strategyCode = 14;
                        iconn = connectWithProxy(Proxy.NO_PROXY, nclosed);
                        connectStrategy = 0;
                    } else if (nclosed == 3) {
                        strategyCode = 15;
                        iconn = connectWithProxy(Proxy.NO_PROXY, nclosed);
                        connectStrategy = 0;
                    } else if ((nclosed < 5 || nclosed > 10) && nclosed < 13) {
                        strategyCode = 16;
                        iconn = connectDefault(nclosed);
                        connectStrategy = 1;
                    } else if (nclosed > 14 && nclosed < 17) {
                        strategyCode = 17;
                        iconn = connectHost(tlsport, nclosed, tlshost);
                        connectStrategy = 2;
                    } else if (nclosed > 30 && nclosed % 7 == 0) {
                        strategyCode = 41;
                        iconn = connectHost(tlsport, nclosed, tlshost);
                        connectStrategy = 2;
                    } else if (nclosed > 20 && nclosed % 5 == 0) {
                        strategyCode = 21;
                        iconn = connectWithProxy(Proxy.NO_PROXY, nclosed);
                        connectStrategy = 0;
                    } else if (nclosed > 20 && nclosed % 3 == 0) {
                        strategyCode = 20;
                        iconn = connectDefault(nclosed);
                        connectStrategy = 1;
                    } else {
                        strategyCode = 18;
                        iconn = connectHost(tlsport, nclosed, tlshost);
                        connectStrategy = 2;
                    }
                } else if (nclosed < 2) {
                    // With a proxy configured, the first attempt uses the system proxy when one
                    // exists. Code 9 makes no socket, so that attempt is skipped.
                    if (core.systemProxy != null) {
                        strategyCode = 7;
                        iconn = connectWithProxy(core.systemProxy, nclosed);
                    } else if (core.proxyAddress.length() > 0) {
                        strategyCode = 8;
                        iconn = connectDefault(nclosed);
                        connectStrategy = 1;
                    } else {
                        iconn = false;
                        strategyCode = 9;
                    }
                } else if (nclosed == 3) {
                    strategyCode = 10;
                    iconn = connectWithProxy(Proxy.NO_PROXY, nclosed);
                    connectStrategy = 0;
                } else if (nclosed >= 5 && nclosed <= 10 || nclosed >= 13) {
                    if (nclosed > 13 && nclosed < 16) {
                        strategyCode = 12;
                        iconn = connectHost(tlsport, nclosed, tlshost);
                        connectStrategy = 2;
                    } else if (nclosed > 25 && nclosed % 5 == 0) {
                        strategyCode = 30;
                        iconn = connectHost(tlsport, nclosed, tlshost);
                        connectStrategy = 2;
                    } else if (nclosed > 20 && nclosed % 5 == 0) {
                        strategyCode = 23;
                        iconn = connectWithProxy(Proxy.NO_PROXY, nclosed);
                        connectStrategy = 0;
                    } else if (nclosed > 20 && nclosed % 4 == 0) {
                        strategyCode = 24;
                        iconn = connectDefault(nclosed);
                        connectStrategy = 1;
                    } else {
                        strategyCode = 13;
                        iconn = connectHost(tlsport, nclosed, tlshost);
                        connectStrategy = 2;
                    }
                } else {
                    strategyCode = 11;
                    iconn = connectDefault(nclosed);
                    connectStrategy = 1;
                }

                // initSocket failed before creating a socket, so the next attempt follows at once,
                // with no pause.
                if (socket == null) continue;

                stage = 108;
                // At validation level 4 or above, a failed build or connect ends all retries with
                // -1 and marks the host as failed.
                if (iconn == false && core.tlsValidationLevel >= 4) {
                    core.log(1, "ERROR,tls failed to init with domain validation to " + core.formatAddress(tlsport, tlshost) + " (" + SipEngine.intToStr(successStrategy) + " " + SipEngine.intToStr(strategyCode) + ")");
                    localPort = -1;
                    core.markAddressFailed(tlshost);
                    return -1;
                }

                // Sockets returned unconnected are connected here with the same timeout rules as
                // initSocket, except that retries and busy threads only halve it.
                if (socket.isConnected() == false) {
                    if (core.tlsValidationLevel >= 4) {
                        core.log(1, "ERROR,tls failed to connect with domain validation to " + core.formatAddress(tlsport, tlshost) + " (" + SipEngine.intToStr(successStrategy) + " " + SipEngine.intToStr(strategyCode) + ")");
                        localPort = -1;
                        core.markAddressFailed(tlshost);
                        return -1;
                    }

                    stage = 109;
                    int conntime = core.connectTimeout;
                    if (conntime < 100) {
                        int quality = core.networkQuality;
                        if (quality == 2) conntime = 12000;
                        else if (quality < 0) conntime = 8000;
                        else if (quality < 2) conntime = 6000;
                        else conntime = 9000;

                        if (nclosed > 0) {
                            conntime = conntime / 2;
                        } else if (SipEngine.priorityThreadId == Thread.currentThread().getId() && SipEngine.priorityThreadId != 0L) {
                            conntime = conntime / 2;
                        } else if (core.engineThreadId == Thread.currentThread().getId() && core.engineThreadId != 0L) {
                            conntime = conntime / 2;
                        } else if (core.isUnstableNetwork() && core.getCachedAddress(tlshost).isEmpty()) {
                            conntime = conntime / 2;
                        }
                    }

                    core.log(4, "EVENT,tls socket connecting to " + core.formatAddress(tlsport, tlshost) + " " + SipEngine.boolToString(iconn) + " " + SipEngine.intToStr(conntime) + "...");
                    socket.connect(new InetSocketAddress(tlshost, tlsport), conntime);
                    stage = 110;

                    if (socket.isConnected() == false) {
                        core.log(5, "WARNING,tls failed to connect to " + core.formatAddress(tlsport, tlshost) + " (" + SipEngine.intToStr(successStrategy) + " " + SipEngine.intToStr(strategyCode) + ")");
                        core.refreshNetwork();
                        continue;
                    }
                } else if (iconn == false) {
                    core.log(4, "EVENT,tls socket connected with noinit to " + core.formatAddress(tlsport, tlshost) + " (" + SipEngine.intToStr(successStrategy) + ")");
                }

                stage = 104520;
                core.log(4, "EVENT,tls socket connected to " + core.formatAddress(tlsport, tlshost) + " (proxy: " + SipEngine.intToStr(strategyCode) + " " + SipEngine.intToStr(successStrategy) + " " + SipEngine.intToStr(connectStrategy) + " " + SipEngine.intToStr(core.transportType) + ")");

                //session establish check
                if (core.tlsValidationLevel > 1) {
                    stage = 104521;
                    SSLSession session = socket.getSession();
                    stage = 104522;

                    if (session.isValid()) {
                        core.log(4, "EVENT,tls session is secured");
                    } else if (core.tlsValidationLevel < 2) {
                        core.log(4, "WARNING,TLS session securing failed");
                    } else {
                        core.log(2, "ERROR,TLS session securing failed");
                        stage = 104523;
                        localPort = -1;
                        socket.close();
                        core.markAddressFailed(tlshost);
                        return -1;
                    }
                }

                stage = 111;
                inputStream = socket.getInputStream();
                stage = 1111;
                outputStream = socket.getOutputStream();
                stage = 112;

                if (core.transportType == 5) {
                    stage = 113;
                    // In type 5 the CONNECT exchange runs over the new TLS link. A refused tunnel,
                    // or a socket closed by it, moves on to the next attempt.
                    if (establishProxyTunnel() == false || socket == null) {
                        core.markAddressFailed(tlshost);
                        continue;
                    }
                }

                if (inputStream == null || outputStream == null) {
                    core.markAddressFailed(tlshost);
                    continue;
                }

                stage = 114;
                localPort = socket.getLocalPort();
                // Uses 8888 when the local port is unknown, so isReady and sendPacket still treat
                // the link as up.
                if (localPort < 1) localPort = 8888;

                resolveState = core.detectAddressType(resolveState, directIp);

                sendKey = 0;
                recvKey = 0;

                // The working TLS version is kept for this transport and saved as the
                // "succtlsversion" setting for later runs.
                if (tlsVersion.length() > 0) {
                    preferredTlsVersion = tlsVersion;
                    core.savedTlsVersion = tlsVersion;
                    core.saveSetting("succtlsversion", tlsVersion);
                }

                firstPacket = true;
                connected = true;
                pendingPort = 0;

                stage = 11435;
                if (connectStrategy >= 0) successStrategy = connectStrategy;

                stage = 11436;
                // After a failover, a re-register command (46) is sent through mediaHandler. This
                // happens only when the last register was more than 6 s ago, none is pending,
                // accounts exist, and fewer than 40 such re-registers were sent.
                if (failoverfailed && mediaHandler != null && sessionStarted && core.reregisterOnReconnect) {
                    long t = SipEngine.getTickCount();
                    if (t - core.lastRegisterTime > 6000L && !core.registerPending) {
                        int count = core.reconnectRegisterCount;
                        if (count < 40 && (core.registeredAccounts != 0 || core.pendingAccounts != 0)) {
                            count++;
                            stage = 11437;
                            core.reconnectRegisterCount = count;
                            mediaHandler.sendCommand(46, null, -1, "", "", "", "", true);
                        }
                    }
                }

                sessionStarted = true;

                stage = 115;
                if (core.debugLevel >= 5) core.log(5, "EVENT,tls connected and initialized ok");

                return localPort;
            } catch (Throwable e) {
                // Logs the strategy, transport and stage reached, then marks the host as failed.
                // Network refresh runs on the first attempt and every fifth. Attempts above 15
                // pause nclosed × 100 ms (for example 2 s at attempt 20); attempts 8 to 15 only
                // yield briefly.
                core.logException(3, TextFormat.appendLast(nclosed, LogUtil2.appendNumber(stage, LogUtil2.appendNumber(core.transportType, LogUtil2.appendNumber(connectStrategy, LogUtil2.appendNumber(successStrategy, LogUtil2.appendNumber(strategyCode, new StringBuilder("tls init (proxy: "), " "), " "), " "), " oop: "), " rtry: "), ")"), e);
                core.markAddressFailed(tlshost);

                try {
                    if (stopRequested) break;

                    if (nclosed < 2 || nclosed % 5 == 0) core.refreshNetwork();

                    if (nclosed > 30) {
                        Thread.sleep(12000L);
                    } else if (nclosed > 15) {
                        SipEngine.sleepMs((long) (nclosed * 100));
                    } else if (nclosed > 7) {
                        Thread.sleep(0L, 1);
                    }
                } catch (Throwable e2) {
                    core.logException(3, TextFormat.appendLast(116, new StringBuilder("tls init sleep ("), ")"), e2);
                }
            }
        }

        // All attempts failed or a stop was requested. The pending target is cleared so the run
        // loop does not immediately reuse it.
        core.log(1, "ERROR,TLS cannot connect to " + core.formatAddress(port, directIp));
        core.log(5, "ERROR,TLS cannot connect to " + core.formatAddress(port, directIp) + " from " + SipEngine.intToStr(0));

        pendingPort = 0;
        return -1;
    }

    /**
     * Sends a string as bytes through sendPacket. A failure moves core.sendFailState from 1 to 2;
     * a success marks rtpActive.
     */
    public final boolean sendString(int reqSPort, String reqSAddress, String buff) {
        try {
            int port = reqSPort;
            if (core.tunnelPort > 0) {
                if (core.transportType == 4 || core.transportType == 5) {
                    //tls needs same port as udp
                    port = core.tunnelPort;
                }
            }

            byte[] data = SipEngine.stringToBytes(buff);
            boolean ret = sendPacket(reqSAddress, port, data, data.length, null, false);

            if (ret == false) {
                if (core.debugLevel > 4) {
                    core.log(5, "WARNING,tls send failed", false);
                }
            }

            if (ret) {
                rtpActive = true;
            } else {
                if (core.sendFailState == 1) {
                    core.sendFailState = 2;
                }
            }

            return ret;
        } catch (Throwable e) {
            core.logError(3, "tls send string", e);
        }

        return false;
    }

    /**
     * Stores the first target and a copy of the payload, with 256 spare bytes, then starts the
     * thread; run sends them from checkThreadedInit. A second start on the same thread throws
     * IllegalThreadStateException, which is caught, logged and returns false.
     */
    public final boolean startAndSend(String host, int hostPort, byte[] data, int length, MediaStream source, boolean keepTarget, int flags, String sniHostToUse) {
        try {
            pendingHost = host;
            pendingHostPort = hostPort;
            pendingSniHost = sniHostToUse;
            if (length > 0) {
                pendingData = new byte[length + 256];

                System.arraycopy(data, 0, pendingData, 0, length);
                pendingLength = length;
            }
            pendingListener = source;
            pendingFlag = keepTarget;
            pendingFlags = flags;

            start();
            return true;
        } catch (Throwable e) {
            core.logError(2, "tls InitStartAndSend", e);
        }

        return false;
    }

    /**
     * Ready means a positive local port, a completed connect, and an open socket with both
     * streams.
     */
    public final boolean isReady() {
        return (localPort > 0) && connected && isSocketOpen();
    }

    /**
     * Writes one packet on the current connection and returns true, which also happens when
     * blockNetwork is 2 or above and the packet is silently dropped. When the link is not up or
     * the target differs, it records pendingAddress/pendingPort for the run loop and returns
     * false. A write error sets up a reconnect.
     */
    public final boolean sendPacket(String host, int hostPort, byte[] data, int length, MediaStream source, boolean keepTarget) {
        String targetHost = host;
        int targetPort = hostPort;
        int lockid = 1;
        OutputStream out = outputStream;

        try {
            if (core.tunnelPort > 0) {
                if (core.transportType == 4 || core.transportType == 5) {
                    //tls needs same port as udp
                    targetPort = core.tunnelPort;
                }
            }

            // Rejects an empty or oversized length, a null buffer, or a port below 1 before
            // touching the socket.
            if (length < 1 || length > maxPacketSize || data == null || targetPort < 1) {
                core.log(3, "WARNING,invalid tls packet on send", false);
                return false;
            }

            if (core.blockNetwork >= 2) {
                if (core.debugLevel >= 5) {
                    core.log(5, "EVENT,dropp outgoing packet because blocknetwork", false);
                }
                return true;
            }

            if (targetHost == null) targetHost = "";
            if (targetHost.length() > 1 && targetHost.charAt(0) == '[') {
                targetHost = core.substringBetween(targetHost, "[", "]");
            }

            // Not connected yet: the target is recorded and false is returned. Ports below 7
            // become 5061 unless keepTarget is set.
            if (localPort < 1 || connected == false || socket == null || out == null) {
                // not connected yet: remember the target for the transport thread
                lockid = 2888;
                if (core.networkStopped) {
                    return false;
                }
                if (lastFailTime == 0L || SystemClock.elapsedRealtime() - lastFailTime > 5000L) {
                    lastFailTime = SystemClock.elapsedRealtime();
                    core.log(3, "WARNING,tls need first connect from " + core.formatAddress(port, address) + " to " + core.formatAddress(targetPort, targetHost) + " because " + Integer.toString(localPort) + " " + (connected ? "true" : "false"), false);
                }
                if (targetPort < 7 && !keepTarget) {
                    targetPort = 5061;
                }
                if (targetPort > 0 && targetHost != null && targetHost.length() > 0) {
                    pendingAddress = targetHost;
                    pendingPort = targetPort;
                }
                return false;
            }

            // Type 5 never switches targets. Other types request a new connection when the host or
            // port differs: non-shared links switch at most five times, and type 3 switches on a
            // different host unless keepTarget.
            if (core.transportType != 5 && targetPort > 0 && targetHost != null && targetHost.length() > 0) {
                if (failCount < 5 && !core.sharedConnection && (targetPort != port || !targetHost.equals(address)) && core.transportType != 3
                        || !targetHost.equals(address) && core.transportType == 3 && !keepTarget) {
                    lockid = 2;
                    if (lastFailTime == 0L || SystemClock.elapsedRealtime() - lastFailTime > 5000L) {
                        failCount++;
                        lastFailTime = SystemClock.elapsedRealtime();
                        core.log(3, "WARNING,tls need to connect from " + core.formatAddress(port, address) + " to " + core.formatAddress(targetPort, targetHost) + " old addr: " + targetHost + ", old port: " + Integer.toString(targetPort), false);
                    }
                    pendingAddress = targetHost;
                    pendingPort = targetPort;
                    return false;
                }
                if (core.debugLevel >= 5 && core.transportType != 3 && !keepTarget && (targetPort != port || !targetHost.equals(address))) {
                    core.log(5, "EVENT,(warn) tls should connect from " + core.formatAddress(port, address) + " to " + core.formatAddress(targetPort, targetHost) + " old addr: " + targetHost + ", old port: " + Integer.toString(targetPort) + ", cc: " + Integer.toString(failCount) + " " + (core.sharedConnection ? "true" : "false"), false);
                }
            }

            lockid = 3;
            if (source != null) {
                if (this.listener != source) this.listener = source;
                if (this.rtpListener == null || (this.rtpListener != source && source.state >= 7 && source.state < 15)) {
                    this.rtpListener = source;
                }
            }

            // In cipher mode the first packet after a connect is preceded by a flushed handshake
            // frame. The caller's data array is then XORed in place, so it no longer holds the
            // plain bytes after return.
            if ((core.transportType == 4 || core.transportType == 5) && SipEngine.streamCipher >= 1) {
                // encrypt stream, decrypt in the recv part
                if (sendKey < 1) {
                    sendKey = core.streamKey;

                    core.log(5, "EVENT,sendk0 " + Integer.toString(sendKey), false);
                }

                if (firstPacket) {
                    firstPacket = false;

                    byte[] pkey = new byte[1024];
                    int ret = core.buildHandshake(pkey, core.streamKey, false, true);

                    core.log(5, "EVENT,tls send first packet " + Integer.toString(ret), false);
                    out.write(pkey, 0, ret);

                    wroteData = true;

                    out.flush();

                    lastWriteTime = SystemClock.elapsedRealtime();
                    if (core.isExcludedAddress(targetHost) == false) {
                        core.lastSendTime = SystemClock.elapsedRealtime();
                    }

                    SipEngine.sleepMs(0L);
                    SipEngine.sleepMs(1L);
                }

                for (int i = 0; i < length; i++) {
                    data[i] = (byte) (data[i] ^ sendKey);
                }
            }

            lockid = 14;
            out.write(data, 0, length);
            lockid = 15;

            wroteData = true;

            if (resolveState == 0) resolveState = core.detectAddressType(resolveState, targetHost);

            lastWriteTime = SystemClock.elapsedRealtime();
            if (core.isExcludedAddress(targetHost) == false) {
                core.lastSendTime = SystemClock.elapsedRealtime();
            }

            if (core.debugLevel > 7) core.log(8, "EVENT,tls write " + Integer.toString(length), false);
            return true;
        } catch (Throwable e) {
            ErrorLog.report(lockid, LogUtil2.appendNumber(length, new StringBuilder("tls send buff ("), ") to ").append(core.formatAddress(targetPort, targetHost)).append("  "), core, 2, e);
            // Only a failure on the stream that is still current asks for a reconnect; a stream
            // that a reconnect has already replaced is left alone.
            if (out == outputStream) reconnectReason = 5;
            core.lastSocketErrorTime = SystemClock.elapsedRealtime();

            if (wroteData == false && targetHost.equalsIgnoreCase(address)) {
                core.markAddressFailed(address);
            }

            if (core.sendFailState == 1) {
                core.sendFailState = 2;
            }

            String msg1 = "";
            if (e.getMessage() != null) msg1 = e.getMessage();
            // "Network unreachable" sets the engine's unreachable flag. On SDK 26 and above, a
            // "not permitted" error sets networkNotPermitted when the network type is not 2 and
            // the app is in the foreground.
            if (msg1.contains("etwork is unreachable") || msg1.contains("ENETUNREACH")) {
                if (core.networkUnreachable < 1) core.networkUnreachable = 1;
            } else if (!SipEngine.networkNotPermitted && SipEngine.sdkVersion >= 26 && (msg1.contains("peration not permitte") || msg1.contains("EPERM"))
                    && core.getNetworkType() != 2 && !core.isInBackground()) {
                SipEngine.networkNotPermitted = true;
            }

            try {
                if (core.networkStopped == false) {
                    core.log(4, "WARNING, tls need reconnect because cannot send", false);
                    core.reportNetworkFailure(false);

                    // Records the current endpoint as the target to reconnect to.
                    pendingAddress = address;
                    pendingPort = port;
                    int reconnectMode = core.reconnectMode;
                }
            } catch (Throwable e2) {
                core.logError(2, "tls reconnect", e2);
            }
        }

        return false;
    }

    /**
     * Creates a transport with no media stream; core and config come from mediaHandler.engine.
     */
    public TlsTransport(PacketListener mediaHandler) {
        setName("TTLSmain");
        localPort = 0;
        this.mediaHandler = mediaHandler;
        this.connected = false;
        stopRequested = false;

        core = mediaHandler.engine;
        config = core.profile;
        checkConfig();
    }

    /**
     * Handles segment-framed input for types 3 and above. Chunks are decoded into recvBuffer, each
     * segment between markers goes to dispatchRtp, and an unfinished tail is kept for the next
     * read.
     */
    public final void processPacket(int len, byte[] data) {
        try {
            // A single 'T' byte is dropped.
            if (len == 1 && data[0] == 'T') return;

            if (core.debugLevel > 5) {
                String packd = SipEngine.rangeToString(0, data, len);
                core.log(6, "EVENT, tls rec " + Integer.toString(len) + " (" + Integer.toString(recvLength) + ") bytes\r\n" + packd, false);
            }

            if (len < 1 || len >= maxPacketSize) {
                core.log(4, "WARNING, tls dropping 10 " + Integer.toString(len), false);
                return;
            }

            // The 8 s staleness reset only applies once a chunk has been received before.
            if (SystemClock.elapsedRealtime() - lastRecvTime > 8000 && lastRecvTime != 0) recvLength = 0;
            lastRecvTime = SystemClock.elapsedRealtime();

            if (recvLength + len >= maxPacketSize) {
                core.log(4, "WARNING, tls dropping 110 " + Integer.toString(len) + " " + Integer.toString(recvLength), false);
                recvLength = 0;
            }

            // core.decode appends the decoded chunk at offset recvLength, and its result becomes
            // the new buffered length.
            recvLength = core.decode(recvLength, len, recvBuffer, data);
            if (recvLength < 1) return;

            // segments are terminated by a marker; pass each segment on, and keep a cut one for the next read
            int start = 0;
            // Matches either the four-byte "Da6A" marker or a six-byte marker. The six-byte form
            // starts with '.' or core.markerByte, and bytes 2 to 5 equal byte 1 XORed with the
            // engine's marker values.
            for (int i00 = 0; i00 + 4 <= recvLength; i00++) {
                if ((recvBuffer[i00] == 'D' && recvBuffer[i00 + 1] == 'a' && recvBuffer[i00 + 2] == '6' && recvBuffer[i00 + 3] == 'A') ||
                    (i00 + 6 <= recvLength && (recvBuffer[i00] == '.' || recvBuffer[i00] == core.markerByte) && recvBuffer[i00 + 2] == (core.markerSecond ^ recvBuffer[i00 + 1]) && recvBuffer[i00 + 3] == (core.markerThird ^ recvBuffer[i00 + 1]) && recvBuffer[i00 + 4] == (core.markerFourth ^ recvBuffer[i00 + 1]) && recvBuffer[i00 + 5] == (recvBuffer[i00 + 1] ^ core.markerFifth))) {
                    boolean longMarker = recvBuffer[i00] != 'D';

                    int llen = i00 - start;
                    // Segments of 2 to 2999 bytes fit tmpBuffer and are dispatched. A leading 'g'
                    // is stripped and routes the segment to rtpListener.
                    if (llen < 3000 && llen > 1) {
                        if (recvBuffer[start] == 'g') {
                            start++;
                            llen--;
                            System.arraycopy(recvBuffer, start, tmpBuffer, 0, llen);

                            dispatchRtp(tmpBuffer, llen, true);
                        } else {
                            System.arraycopy(recvBuffer, start, tmpBuffer, 0, llen);

                            dispatchRtp(tmpBuffer, llen, false);
                        }
                    }

                    // The scan continues after the marker, and the next segment starts there.
                    if (longMarker) {
                        start = i00 + 6;
                        i00 = i00 + 5;
                    } else {
                        start = i00 + 4;
                        i00 = i00 + 3;
                    }
                }
            }

            // Shifts the tail behind the last marker to the front. Example: 50 bytes with a
            // four-byte marker at 30 dispatches bytes 0 to 29, moves the 16 bytes from 34 to the
            // front, and recvLength becomes 16.
            if (start > 0 && recvLength >= start) {
                System.arraycopy(recvBuffer, start, recvBuffer, 0, recvLength - start);

                recvLength = recvLength - start;
            } else if (start > 0) {
                recvLength = 0;
            }
        } catch (Throwable e) {
            ErrorLog.report(1, new StringBuilder("tls parse received "), core, 2, e);
        }
    }

    /**
     * Decodes one segment in place and delivers it. Segments for rtpListener skip a "CC:" prefix;
     * a "JU" prefix means the payload after the first comma is decoded a second time. All other
     * segments go to mediaHandler.
     */
    public final void dispatchRtp(byte[] buff1, int buff1Len, boolean toRtpListener) {
        int ret = 13;
        try {
            // Drops input while blockNetwork is 1 or above 2, as parseInbound does.
            if (core.blockNetwork > 0 && core.blockNetwork != 2) {
                if (core.debugLevel >= 5) core.log(5, "EVENT,dropp incoming TLS packet (blockincoming / test) " + Integer.toString(buff1Len), false);
                return;
            }

            int len = core.decode(0, buff1Len, scratchBuffer, buff1);
            // The decoded bytes overwrite the caller's buffer, tmpBuffer in practice, which has
            // room for up to 3200 bytes.
            System.arraycopy(scratchBuffer, 0, buff1, 0, len);

            if (len < 1) {
                return;
            }

            if (toRtpListener) {
                if (rtpListener != null) {
                    ret = 14;
                    byte b = buff1[0];
                    if (b == 'C' && buff1[1] == 'C' && buff1[2] == ':') {
                        return;
                    }

                    // With no comma after "JU" the segment is dropped. The inner decode reuses
                    // buff1 as output, so the first segment's bytes are overwritten.
                    if (b == 'J' && buff1[1] == 'U') {
                        for (int i = 2; i < len; i++) {
                            if (buff1[i] == ',') {
                                if (core.debugLevel > 5) core.log(6, "EVENT, tls rtp rec8 " + Integer.toString(len) + " bytes", false);
                                int payloadLen = len - i - 1;
                                System.arraycopy(buff1, i + 1, scratchBuffer, 0, payloadLen);
                                int decoded = core.decode(0, payloadLen, buff1, scratchBuffer);
                                if (buff1[0] == 'C' && buff1[1] == 'C' && buff1[2] == ':') {
                                    return;
                                }
                                rtpListener.handlePacket(address, port, buff1, decoded, -1, null, false);
                                return;
                            }
                        }
                        return;
                    }

                    ret = 15;
                    if (core.debugLevel > 5) core.log(6, "EVENT, tls rtp rec3 " + Integer.toString(len) + " bytes", false);
                    rtpListener.handlePacket(address, port, buff1, len, -1, null, false);
                    return;
                }

                ret = 16;
                if (core.debugLevel >= 4) core.log(4, "ERROR, no lastrtpep found5", false);
                return;
            }

            if (mediaHandler != null) {
                ret = 17;
                core.firstActivityTime = 1L;
                mediaHandler.handlePacket(address, port, buff1, len, localPort, 2, null, null, this, null);
                rtpActive = true;
            }
        } catch (Throwable e) {
            ErrorLog.report(ret, new StringBuilder("tls parse received innerseconf "), core, 2, e);
        }
    }

    /**
     * Address type for this transport. A cached 1 or 2 is returned directly. Otherwise the type is
     * derived from the pending target, then the current address, then, when notreported is false,
     * the first target ever used; it returns 0 when none is set.
     */
    public final int resolvePort(boolean notreported) {
        int ret1 = resolveState;
        if (ret1 == 1 || ret1 == 2) {
            return resolveState;
        } else if (pendingAddress.length() > 0) {
            return core.detectAddressType(0, pendingAddress);
        } else if (address.length() > 0) {
            return core.detectAddressType(0, address);
        } else if (notreported == false && lastAddress.length() > 0) {
            return core.detectAddressType(0, lastAddress);
        }

        return 0;
    }

}

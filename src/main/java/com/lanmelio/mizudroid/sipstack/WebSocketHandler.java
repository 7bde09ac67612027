/*
 * Server side of a WebSocket link for the SIP engine: ParseReceived takes raw socket bytes,
 * answers the HTTP upgrade GET with a 101 response, then unmasks incoming frames in place and
 * returns the payload length, while ParseSendData wraps outgoing bytes in place in an unmasked
 * frame header. Partial input is kept in a cache buffer capped at 20000 bytes and joined with the
 * next received chunk. Replies the handler produces itself (handshake, pong, close echo, text
 * pong) are left in outgoingData with responseReady set, and the caller has to pick them up after
 * each ParseReceived. Bad input raises errorCount, and once it passes 100 most error paths return
 * -2 instead of -1.
 */
package com.lanmelio.mizudroid.sipstack;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

public final class WebSocketHandler {

    public final SipEngine owner;
    public int state = 0;  //1=handshake done 3=closed 4/5=closing/closed by Close()
    public int handshakeState = -1; //states:  -1: no cmd yet , 0: error, 1: ok
    public int messageType = -1;  // 0=binary , 1=utf8
    /**
     * Number of valid bytes at the start of cacheBuffer that are still waiting to be parsed.
     */
    public int cachedLength = 0;
    public int errorCount = 0;
    /**
     * Set by readPayloadLength: 0 for a 7-bit length, 2 when a 16-bit extended length follows;
     * frame offsets add it to the fixed 2-byte header.
     */
    public int headerLength = 0;
    public byte[] cacheBuffer = null;
    /**
     * Usable size of the cache; the array itself is allocated 256 bytes larger.
     */
    public int cacheCapacity = 0;
    /**
     * Set when outgoingData holds a reply that the caller should send back on the socket.
     */
    public boolean responseReady = false;
    public String outgoingData = "";

    /**
     * Taken from a static counter incremented on each construction and appended to log lines to
     * tell handlers apart.
     */
    public final int instanceNumber;
    public static int instanceCount = 0;

    public WebSocketHandler(SipEngine owner)
    {
        this.owner=owner;
        instanceNumber = ++instanceCount;
    }

    /**
     * Appends length bytes of inPacket to the cache, growing the array as needed. Returns false
     * and leaves the cache unchanged when the input is empty or null, or when the total would pass
     * 20000 bytes.
     */
    public final boolean CacheData(int length, byte[] inPacket) {
        if (length < 1 || inPacket == null) {
            if (owner.traceLevel>=5)
                log(5,"WARNING, (websocket) cache no input");
            return false;
        }

        if (cachedLength + length > 20000) {
            if (owner.traceLevel>=5)
                log(5,"WARNING, (websocket) cache buff overflow1");
            return false;
        }
        else if (inPacket == cacheBuffer)  {
            // The caller passed the cache array itself, so the bytes already sit at offset 0; only
            // the count is reset to length instead of appending.
            cachedLength = length;
            return true;
        }

        // After construction or Close cacheCapacity is 0, so the first array gets a usable size of
        // 512 (768 allocated); larger first chunks are then handled by the growth step below.
        if (cacheBuffer==null) {
            int newSize = length + 128;
            if (cacheCapacity < 256) newSize = 512;
            if (newSize > 20000) newSize = 20000;
            cacheBuffer = new byte[newSize + 256];
            cacheCapacity = newSize;
        }
        // Grows when fewer than 64 spare bytes would remain: the new capacity is cached plus new
        // length plus 256, at least 1024 when under 512, at most 20000. For example 400 cached
        // plus 200 new in a 512 cache gives 856.
        if (cachedLength + length + 64 > cacheCapacity)
        {
            int newsize = cachedLength + length + 256;
            if (newsize < 512) newsize = 1024;
            if (newsize > 20000) newsize = 20000;

            // The cached bytes are saved before cacheBuffer is replaced, then copied back to the
            // front of the new array ahead of the new data.
            byte[] oldcache = new byte[cachedLength];
            if (cachedLength > 0) System.arraycopy(cacheBuffer,0,oldcache,0,cachedLength);
            byte[] oldbuf=null;
            if (inPacket == cacheBuffer) {
                oldbuf = new byte[length];
                if (length > 0) System.arraycopy(inPacket,0,oldbuf,0,length);
            }
            cacheBuffer = null;
            cacheBuffer = new byte[newsize + 256];
            cacheCapacity = newsize;

            if (cachedLength > 0) System.arraycopy(oldcache,0,cacheBuffer,0,cachedLength);
            if (oldbuf != null) {
                if (length > 0) System.arraycopy(oldbuf,0,cacheBuffer,cachedLength,length);
            }
            else {
                if (length > 0) System.arraycopy(inPacket,0,cacheBuffer,cachedLength,length);
            }
        }
        else
        {
            if (length > 0) System.arraycopy(inPacket,0,cacheBuffer,cachedLength,length);
        }

        // The count is advanced only after the copy, so the append offset above was the old end of
        // the data.
        cachedLength += length;

        return true;
    }


    /**
     * Builds the accept value for the handshake: the client key with the fixed GUID of the
     * WebSocket standard appended, hashed with SHA-1 and Base64-encoded from the 20-byte digest.
     * An empty key or any exception yields an empty string.
     */
    public final String computeAcceptKey(String webSocketKey) {

        try
        {
            if (webSocketKey.length()<1) return "";
            String tmp=webSocketKey + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.reset();
            sha1.update(SipEngine.toBytes(tmp,"UTF-8"));
            byte[] output = sha1.digest();
            if (output==null || output.length<1) return "";

            return Base64Encoder.encodeToString(output.length,output);
        }
        catch(Throwable ex){
            owner.logError(3,"websocket.ParseReceived (0)",ex);
        }

        return "";
    }

    /**
     * Reads the 7-bit length field of a frame and, for the 126 marker, the 16-bit big-endian
     * length after it. Returns 0 when the buffer is too short for the length form or the 64-bit
     * form is used, and -1 when that 64-bit length has its top bit set. The caller must ensure at
     * least 2 bytes.
     */
    public final int readPayloadLength(int length, byte[] inPacket)
    {
        int rval;
        byte prefixlen = inPacket[1];

        headerLength = 0;

        // Drops the mask bit so only the length field remains.
        prefixlen = (byte) (prefixlen & 0x7F);
        if ((prefixlen == 126 && length < 4) || (prefixlen == 127 && length < 10))
        {
            if (owner.traceLevel>=5)
                log(5, "WARNING, (websocket) payload error a "+prefixlen+" "+Integer.toString(length));
            return 0;
        }
        else if (prefixlen == 127 && (inPacket[3] & 0x80) != 0)
        {
            if (owner.traceLevel>=5)
                log(5, "WARNING, (websocket) payload error b "+prefixlen+" "+Integer.toString(length));
            return -1;
        }
        else if (prefixlen == 126)
        {
            // For example bytes 0x01 0x2C at offsets 2 and 3 give 300; masking with 0xFFFF keeps
            // lengths above 32767 positive.
            headerLength = 2;
            ByteBuffer bb = ByteBuffer.wrap(inPacket, 2, 2);
            rval = bb.getShort() & 0xFFFF;
        }
        else if (prefixlen == 127)
        {
            if (owner.traceLevel>=5)
                log(5, "WARNING, (websocket) no 64bit mode");
            return 0;
        }
        else {
            rval = (int)prefixlen;
        }

        return rval;
    }

    /**
     * Marks the handler closed and drops the cache and any pending reply. The state passes through
     * 4 to 5, so a second call returns at once and ParseReceived returns -2 from then on.
     */
    public final void Close()
    {
        try{
            if (state >= 5) return;

            state = 4;
            responseReady=false;
            cachedLength = 0;
            cacheCapacity = 0;
            outgoingData = "";

            if (owner.traceLevel>=6)
                log(6, "WARNING, (websocket) closing from dtor");

            state = 5;
            cacheBuffer = null;
        }
        catch(Throwable ex){
            owner.logError(3,"websocket.Close (0)",ex);
        }
    }

    /**
     * Consumes one received chunk. Returns the number of unmasked payload bytes now at the start
     * of inPacket, 0 when nothing is to be delivered (more data needed, handshake or ping
     * answered), -1 on a recoverable error and -2 when the connection should be dropped. The lock
     * keeps cache updates from interleaving between calls.
     */
    public final int ParseReceived(int length, byte[] inPacket) {
        synchronized(this) {
            try {
                if (owner.traceLevel>=9)
                    log(9,"EVENT, (websocket) processing recv "+SipEngine.formatNumber(length));

                if (state >= 4) return -2;

                // Cleared on each call past the closed check, so a set flag always refers to a
                // reply made for this chunk.
                responseReady = false;

                // State 3 follows a received close frame; any further data counts 20 toward the
                // drop threshold.
                if (state >= 3) {
                    if (owner.traceLevel>=5)
                        log(5,"WARNING, (websocket) recv on closed");

                    errorCount+=20;
                    if (handshakeState > 0) {
                        handshakeState = -1;
                    }
                    return -1;
                }
                else if (length < 1) {
                    if (owner.traceLevel>=5)
                        log(5,"WARNING, (websocket) no input");
                    return 0;
                }
                else if (length >= 20000) {
                    if (owner.traceLevel>=5)
                        log(5,"WARNING, (websocket) too big input");
                    errorCount += 10;
                    if (errorCount > 100) return -2; else return -1;
                }

                byte[] dataBuffer;
                int dataBufferLength;

                // Bytes left from an earlier call are joined with this chunk; if the total would
                // reach 20000 the cache is discarded and only the new chunk is parsed.
                if (cachedLength > 0  && cacheBuffer != null)  {
                    if (cachedLength + length >= 20000)
                    {
                        if (owner.traceLevel>=5)
                            log(5,"WARNING, (websocket) recv buffer overflow "+SipEngine.formatNumber(length)+" "+SipEngine.formatNumber(cachedLength) + " " + SipEngine.formatNumber(20000)+" ");
                        dataBuffer = inPacket;
                        dataBufferLength = length;
                        cachedLength = 0;
                    }
                    else {
                        if (owner.traceLevel>=6)
                            log(6,"EVENT, (websocket) load cache "+SipEngine.formatNumber(length)+" "+SipEngine.formatNumber(cachedLength));

                        if (!CacheData(length,inPacket)) {
                            cachedLength = 0;
                            return -1;
                        }

                        // From here the merged cache is the working buffer; zeroing cachedLength
                        // means a later CacheData call with this same array restarts the count at
                        // offset 0.
                        dataBufferLength = cachedLength;
                        dataBuffer = cacheBuffer;
                        cachedLength = 0;
                    }
                }
                else  {
                    dataBuffer = inPacket;
                    dataBufferLength = length;
                }

                int pos;
                int i;

                // Data starting like an HTTP status line is not parsed: one error is counted and
                // its full length is returned with the bytes left untouched.
                if (dataBufferLength > 9 && dataBuffer[0] == (byte)'H' && dataBuffer[1] == (byte)'T' && dataBuffer[2] == (byte)'T' && dataBuffer[3] == (byte)'P' && dataBuffer[4] == (byte)'/' && dataBuffer[8] == (byte)' ')
                {
                    ++errorCount;
                    if (errorCount > 100) return -2; else return dataBufferLength;
                }

                //handshake
                else if (state <= 1)
                {
                    // Fewer than 4 bytes cannot yet be checked for "GET ", so they are cached and
                    // 0 is returned to wait for more.
                    if (dataBufferLength < 4)
                    {
                        if (owner.traceLevel>=6)
                            log(6,"EVENT, (websocket) caching a "+SipEngine.formatNumber(dataBufferLength)+" "+SipEngine.formatNumber(cachedLength));

                        ++errorCount;
                        if (handshakeState > 0) {
                            handshakeState = -1;
                        }

                        if (!CacheData(dataBufferLength,dataBuffer)) {
                            cachedLength = 0;
                            handshakeState = 0;
                            errorCount += 10;
                            if (errorCount > 100) return -2; else return -1;
                        }
                        return 0;
                    }
                    else if (dataBuffer[0] != (byte)'G' || dataBuffer[1] != (byte)'E' || dataBuffer[2] != (byte)'T' || dataBuffer[3] != (byte)' ')
                    {
                        if (owner.traceLevel>=5)
                            log(5,"WARNING, (websocket) not http get");

                        handshakeState = 0;
                        errorCount += 10;
                        if (errorCount > 100) return -2; else return -1;
                    }

                    String request = SipEngine.bytesToString(dataBufferLength,dataBuffer);

                    // The request is handled only once the blank line ending the headers has
                    // arrived; until then the partial request is cached and 0 returned so a later
                    // chunk can complete it.
                    int pos2 = request.indexOf("\r\n\r\n");
                    if (pos2 < 0)
                    {
                        log(5,"WARNING, (websocket) no http header end");

                        ++errorCount;
                        if (errorCount > 100) return -2;

                        if (!CacheData(dataBufferLength,dataBuffer)) {
                            cachedLength = 0;
                            handshakeState = 0;
                            errorCount += 10;
                            if (errorCount > 100) return -2; else return -1;
                        }

                        return 0;  // (need more data)
                    }
                    else if (!owner.getHeaderValue(request,"pgrade:","\r",false).trim().toLowerCase(SipEngine.textLocale).equals("websocket") &&
                            !owner.getHeaderValue(request,"\nUpgrade:","\r",false).trim().toLowerCase(SipEngine.textLocale).equals("websocket"))
                    {
                        if (owner.traceLevel>=5)
                            log(5,"WARNING, (websocket) not websocket upgrade: \r\n "+request);

                        // Reached when neither lookup of the Upgrade header yields "websocket"
                        // after trimming and lowercasing; the request is refused without adding to
                        // errorCount.
                        return -1;
                    }

                    // A version other than 13 is only logged; the handshake goes on.
                    if (owner.traceLevel>=5) {
                        String ver = owner.getHeaderValue(request,"WebSocket-Version:","\r",false).trim();
                        if (!ver.equals("13"))
                        {
                            if (owner.traceLevel>=5)
                                log(5,"WARNING, (websocket) version mismatch "+ver);
                        }
                    }

                    String key = "";
                    String key1 = owner.getHeaderValue(request,"WebSocket-Key:","\r",false).trim();
                    // A missing key only counts an error; the handshake still completes, with an
                    // empty accept value.
                    if (key1.length()<1)
                    {
                        if (owner.traceLevel>=5)
                            log(5,"WARNING, (websocket) no key request");

                        errorCount++;
                        if (errorCount > 100) return -2;
                    }
                    else {
                        key = computeAcceptKey(key1);
                        if (key.length() < 1 && owner.traceLevel>=5)
                            log(5,"WARNING, (websocket) no key answer");
                    }

                    String secpr = "";
                    // The reply uses Sec- prefixed header names only when the request has a line
                    // starting with "Sec-".
                    int dd = request.indexOf("\nSec-");
                    if (dd >= 0) secpr = "Sec-";

                    String protocolRequest = owner.getHeaderValue(request,"WebSocket-Protocol:","\r",false).trim();

                    outgoingData = "";
                    outgoingData = outgoingData + "HTTP/1.1 101 Switching Protocols\r\n";
                    outgoingData = outgoingData + "Upgrade: websocket\r\n";
                    outgoingData = outgoingData + "Connection: Upgrade\r\n";
                    outgoingData = outgoingData + secpr;
                    outgoingData = outgoingData + "WebSocket-Accept: ";
                    outgoingData = outgoingData + key;
                    outgoingData = outgoingData + "\r\n";
                    if (protocolRequest.length() > 0 && protocolRequest.indexOf(',') < 1) //ha van protocolRequest de nem töbjelemű lista akkor echoz
                    {
                        outgoingData = outgoingData + secpr;
                        outgoingData = outgoingData + "WebSocket-Protocol: ";
                        outgoingData = outgoingData + protocolRequest;
                        outgoingData = outgoingData + "\r\n";
                    }
                    outgoingData = outgoingData + "Server: "+SipEngine.serverName+"\r\n";
                    outgoingData = outgoingData + "Access-Control-Allow-Origin: *\r\n";
                    outgoingData = outgoingData + "Access-Control-Allow-Credentials: true\r\n";
                    outgoingData = outgoingData + "Access-Control-Allow-Private-Network: true\r\n";
                    outgoingData = outgoingData + "Accept-Encoding: identity\r\n";
                    outgoingData = outgoingData + "Cache-Control: no-cache\r\n";
                    outgoingData = outgoingData + "Pragma: no-cache\r\n";
                    outgoingData = outgoingData + "Content-Length: 0\r\n";
                    outgoingData = outgoingData + "\r\n";

                    // The 101 response waits in outgoingData for the caller to send; state 1 makes
                    // later chunks parse as frames.
                    responseReady = true;
                    state = 1;
                    handshakeState = 1;

                    if (owner.traceLevel>=5)
                        log(5,"EVENT, (websocket) set up");

                    return 0;
                }

                // At least the two fixed header bytes are needed before any frame field can be
                // read.
                if (dataBufferLength < 2)
                {
                    if (owner.traceLevel>=6)
                        log(6,"EVENT, (websocket) caching b "+SipEngine.formatNumber(dataBufferLength)+" "+SipEngine.formatNumber(cachedLength));

                    ++errorCount;
                    if (errorCount > 100) return -2;

                    if (!CacheData(dataBufferLength,dataBuffer)) {
                        errorCount += 10;
                        if (errorCount > 100) return -2;
                        cachedLength = 0;
                        handshakeState = 0;
                        return -1;
                    }
                    return 0;
                }

                // Reserved bits, a missing FIN bit and an unmasked client frame are only logged;
                // parsing continues as for a normal frame.
                if ((dataBuffer[0] & (byte)0x70) != 0) {
                    if (owner.traceLevel>=5)
                        log(5,"EVENT, (websocket) proto extenstions are on " + SipEngine.formatNumber(dataBufferLength)+" "+SipEngine.formatNumber(cachedLength));
                }
                if ((dataBuffer[0] & (byte)0x80) != (byte)0x80) {
                    if (owner.traceLevel>=5)
                        log(5,"EVENT, (websocket) proto fin flag is not set " + SipEngine.formatNumber(dataBufferLength)+" "+SipEngine.formatNumber(cachedLength));
                }
                if ((dataBuffer[1] & (byte)0x80) != (byte)0x80) {
                    if (owner.traceLevel>=5)
                        log(5,"EVENT, (websocket) proto masking bit error " + SipEngine.formatNumber(dataBufferLength)+" "+SipEngine.formatNumber(cachedLength));
                }

                // The opcode is the low nibble of the first byte: 1 text, 2 binary, 8 close, 9
                // ping, 10 pong.
                int opcode = (byte) (dataBuffer[0] & (byte) 0x0F);
                if (!(opcode == 1 || opcode == 2 || opcode == 8 || opcode == 9 || opcode == 10)) {
                    if (owner.traceLevel>=5)
                        log(5,"WARNING, (websocket) unknown opcode " + SipEngine.formatNumber(opcode));
                } else {
                    // The first text or binary frame fixes messageType for this handler, which
                    // ParseSendData then uses for outgoing frames. The choice is also stored in
                    // the oldwebsockettype setting, which ParseSendData reads back when no type is
                    // known yet.
                    if (this.messageType < 0) {
                        if (opcode == 2) {
                            this.messageType = 0;
                            if (this.owner.webSocketType != 0) {
                                this.owner.webSocketType = 0;
                                this.owner.writeSetting(this.owner.webSocketType,"oldwebsockettype");
                            }
                        } else if (opcode == 1) {
                            this.messageType = 1;
                            if (this.owner.webSocketType != 1) {
                                this.owner.webSocketType = 1;
                                this.owner.writeSetting(this.owner.webSocketType,"oldwebsockettype");
                            }
                        }
                    }
                }

                // if close received
                if (opcode == 8) {
                    if (owner.traceLevel>=5)
                        log(5,"EVENT, (websocket) closing frame received");

                    if (!(state == 1 || state == 2)) // if server ready / close recv
                    {
                        // A close before the handshake only marks the link closed; states above 2
                        // are left as they are.
                        if (state <= 0)
                            state = 3; // if not accepted close this
                        return -2;
                    }

                    // A close in an accepted session is answered with a close frame of empty
                    // payload (0x88 0x00) and state 3; -2 tells the caller to end the connection
                    // after sending it.
                    state = 3;
                    outgoingData = SipEngine.bytesToText(0,new byte[]{(byte) 0x88, (byte) 0x00},1);
                    responseReady = true;

                    return -2;
                }

                // Read before the ping and pong handling so headerLength is set for the offsets
                // used below.
                int payloadLength = readPayloadLength(dataBufferLength, dataBuffer);
                if (opcode == 9) {
                    if (owner.traceLevel>=5)
                        log(5,"EVENT, (websocket) ping");
                    // A ping gets an empty pong (0x8A 0x00) without its payload; processing of the
                    // frame continues below.
                    outgoingData = SipEngine.bytesToText(0,new byte[]{(byte) 0x8A, (byte) 0x00},1);
                    responseReady = true;
                }
                else if (opcode == 10) {
                    if (owner.traceLevel>=6)
                        log(6,"EVENT, (websocket) pong");
                }

                // No usable length: empty pings and pongs return 0 quietly, other cases count an
                // error. A 126 marker with fewer than 4 bytes is excluded here and falls through
                // to be cached.
                if (payloadLength <= 0 && !((dataBuffer[1] & 0x7F) == 126 && dataBufferLength < 4)) {
                    if (opcode == 9 || opcode == 10) {
                        return 0;
                    }

                    errorCount++;
                    if (errorCount > 100) return -2;

                    if (owner.traceLevel>=5)
                        log(5,"EVENT, (websocket) no payload");
                    return 0;
                }
                else if (dataBufferLength >= payloadLength + 6 + headerLength)   //6 maskkulcs + fejléc
                {
                    // The payload is written back into inPacket from offset 0, so it must fit with
                    // one byte to spare for the terminating zero written below.
                    if (payloadLength >= inPacket.length) {
                        if (owner.traceLevel>=5)
                            log(5,"WARNING, (websocket) payload exceeds buffer "+SipEngine.formatNumber(payloadLength)+" "+SipEngine.formatNumber(inPacket.length));
                        cachedLength = 0;
                        errorCount += 10;
                        if (errorCount > 100) return -2; else return -1;
                    }

                    byte[] maskKey = new byte[4];
                    maskKey[0] = dataBuffer[headerLength + 2];
                    maskKey[1] = dataBuffer[headerLength + 3];
                    maskKey[2] = dataBuffer[headerLength + 4];
                    maskKey[3] = dataBuffer[headerLength + 5];
                    pos = headerLength + 6;

                    // Each byte is XORed with mask byte i mod 4, so payload byte 5 uses
                    // maskKey[1]. When dataBuffer is inPacket the write index stays at least 6
                    // behind the read index, so no source byte is overwritten before it is read.
                    for (i = 0; i < payloadLength; i++) {
                        inPacket[i] = (byte) (dataBuffer[pos] ^ maskKey[i % 4]);
                        pos++;
                    }

                    // Bytes after this frame belong to the next one; they are copied to a fresh
                    // array and cached for the next call.
                    if (dataBufferLength > payloadLength + 6 + headerLength) {
                        if (owner.traceLevel>=6)
                            log(6,"EVENT, (websocket) length is more then payload "+SipEngine.formatNumber(payloadLength)+" "+SipEngine.formatNumber(dataBufferLength)+" "+SipEngine.formatNumber(headerLength) + ". will cache.");
                        int remaining = dataBufferLength - (payloadLength + 6 + headerLength);
                        byte[] rest = new byte[remaining];
                        System.arraycopy(dataBuffer, payloadLength + 6 + headerLength, rest, 0, remaining);
                        CacheData(remaining, rest);
                    }

                    // A payload of exactly "mrtcping\r\n" is answered with "mrtcpong\r\n" through
                    // outgoingData and not delivered to the caller.
                    if (payloadLength == 10 && inPacket[0] == (byte) 'm' && inPacket[1] == (byte) 'r' && inPacket[2] == (byte) 't' && inPacket[3] == (byte) 'c' && inPacket[4] == (byte) 'p' && inPacket[5] == (byte) 'i' && inPacket[6] == (byte) 'n' && inPacket[7] == (byte) 'g' && inPacket[8] == (byte) '\r' && inPacket[9] == (byte) '\n')
                    {
                        outgoingData = "mrtcpong\r\n";
                        responseReady = true;
                        return 0;
                    }

                    // A zero terminator after the payload; the size check above keeps this index
                    // inside inPacket.
                    inPacket[payloadLength] = '\0';
                    // A complete frame resets the error count.
                    errorCount = 0;

                    return payloadLength;
                }
                else if (dataBufferLength < payloadLength + 6 + headerLength  &&  owner.traceLevel>=6) {
                    log(6,"EVENT, (websocket) caching c "+SipEngine.formatNumber(dataBufferLength)+" "+SipEngine.formatNumber(cachedLength) + " (need more data)");
                }

                // An incomplete frame: the whole working buffer is cached so the next chunk is
                // appended to it.
                if (!CacheData(dataBufferLength,dataBuffer)) {
                    cachedLength = 0;
                    handshakeState = 0;
                    ++errorCount;
                    if (errorCount > 100) return -2; else return -1;
                }

                return 0;  // (need more data)
            }
            catch(Throwable ex){
                owner.logError(3,"websocket.ParseReceived (0)",ex);
            }
            // Reached only after an exception, which is logged and reported as a recoverable
            // error.
            return -1;
        }
    }

    /**
     * Wraps length bytes at the start of inPacket in an unmasked frame with FIN set, shifting them
     * right in place by the header size, and returns the frame length, so inPacket needs 2 or 4
     * spare bytes after the data. While state is below 2, and for data that looks like HTTP, the
     * bytes pass through unframed.
     */
    public final int ParseSendData(int length, byte[] inPacket) {
        try {
            if (owner.traceLevel>=9)
                log(9,"EVENT, (websocket) processing send "+Integer.toString(length));

            if (state < 2) return length;

            if (length > 9 && inPacket != null)
            {
                if ( (inPacket[0] == 'H' && inPacket[1] == 'T' && inPacket[2] == 'T' && inPacket[3] == 'P' && inPacket[4] == '/' && inPacket[8] == ' ')   ||   (inPacket[0] == 'G' && inPacket[1] == 'E' && inPacket[2] == 'T' && inPacket[3] == ' '
                ))
                    return length;
            }

            if (state >= 4) {
                return 0;
            }
            else if (length > 0 && inPacket == null) {
                return 0;
            }

            int opcode;
            // The opcode follows the received messageType; with none yet, the engine's
            // webSocketType picks it, restored from the oldwebsockettype setting when it is -2 or
            // below, with 0 giving binary and anything else text.
            if (messageType == 0) {
                opcode = 2;
            } else if (messageType > 0) {
                opcode = 1;
            } else {
                if (owner.webSocketType <= -2) {
                    //restore type from config from earlier successful call.
                    owner.webSocketType = owner.readSetting(-1,"oldwebsockettype");
                    if (owner.webSocketType <= -2) {
                        owner.webSocketType = -1;
                    }
                }
                if (owner.webSocketType == 0) {
                    opcode = 2;
                } else {
                    opcode = 1;
                }
            }
            if (length <= 0) {
                if (inPacket!=null) {
                    // 0x80 sets FIN; opcode & 0xff is evaluated before the OR, giving 0x81 for
                    // text or 0x82 for binary.
                    inPacket[0] = (byte) (0x80 | opcode & 0xff);
                    inPacket[1] = (byte) 0x00; // empty payload: header only
                    return (2);
                }
                return 0;
            }
            else if (length <= 125) {
                // System.arraycopy handles the overlapping right shift correctly; for 100 bytes
                // the header is 0x81 0x64 and 102 is returned.
                System.arraycopy(inPacket,0,inPacket,2,length);
                inPacket[0] = (byte) (0x80 | opcode & 0xff);
                inPacket[1] = (byte) (length & 0xFF);
                return (length+2);
            }
            else if (length <= 65535) {
                // Lengths from 126 to 65535 use marker 126 plus a big-endian 16-bit length; 300
                // text bytes give 0x81 0x7E 0x01 0x2C and a result of 304.
                System.arraycopy(inPacket,0,inPacket,4,length);
                inPacket[0] = (byte) (0x80 | opcode & 0xff);
                inPacket[1] = 126;
                ByteBuffer l = ByteBuffer.wrap(new byte[2]).putShort((short) length);
                System.arraycopy(l.array(), 0, inPacket, 2, 2);
                return (length+4);
            }
            else
            {
                // Larger payloads would need the 64-bit length form, which is not built here, so 0
                // is returned.
                if (owner.traceLevel>=5)
                    log(5,"WARNING, (websocket) invalid send length "+Integer.toString(length));
                return 0;
            }
        }
        catch(Throwable ex){
            owner.logError(3,"websocket.ParseSendData (0)",ex);
        }

        return 0;
    }

    /**
     * Passes on only messages below level 2 or within the engine's logLevel; the instance tag is
     * added except for messages below level 2 when logLevel is 5 or less.
     */
    public final void log(int level, String message) {
        if (owner!=null && (level <= 1 || level <= owner.logLevel)) {
            if (level < 2 && owner.logLevel <= 5) {
                owner.logMessage(level, message, false);
            } else {
                StringBuilder msg = new StringBuilder().append(message).append(" [websock ").append(instanceNumber).append("]");
                owner.logMessage(level, msg.toString(), false);
            }
        }
    }
}

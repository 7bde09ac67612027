/*
 * Serves one accepted TCP connection of a TcpServer on its own thread. run() tunes the socket,
 * opens its streams and reads chunks of up to maxPacketSize bytes until end of stream, an error or
 * close. Keep-alive pings are answered in place, and other data is dispatched by protocolType,
 * which comes from the server. Signaling data goes through receiveData, which appends it to
 * recvBuffer, and parseReceived, which frames messages by Content-Length and hands each to
 * engine.packetListener. Test data gets an HTTP reply or an echo. close() marks the client closed,
 * removes it once from server.clients and releases the socket.
 */
package com.lanmelio.mizudroid.sipstack;

import android.os.SystemClock;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Iterator;
import java.util.List;

public final  class TcpServerClient extends Thread{  //a szerverhez csatlakozo remote kliens csatlakozas TCP kapcsolatot leiro osztaly. Threadje olvassa a bejovo uzeneteket.
	public TcpServer server = null;
	public SipEngine engine = null;
	public Socket socket = null;
	public InputStream input = null;
	public OutputStream output = null;

	public byte[] buffer = null;
	/**
	 * Set by close(); run() tests it before each read, and because close() also closes the socket,
	 * a read that is blocked ends with an exception.
	 */
	public volatile boolean closed = false;
	
	public String remoteAddress = ""; 
	public int remotePort = -1;            //distant  port used to connect. if we always listen this port number we are truly behind proxy
	
    /**
     * Caps each read; buffer, recvBuffer and parseBuffer are allocated 350 bytes larger, which
     * leaves room for the terminating zero receiveData writes.
     */
    public final int maxPacketSize = 10000; //byte

    /**
     * Copied from server.securityMode by the constructor and passed unchanged to
     * packetListener.handlePacket.
     */
    public int idleLimit = 1;    //lerihet majd az UdpServer-nek a megfelelo ertekre
    
    public int localPort = 0;
    /**
     * Selects how run() treats data: 0 signaling, 4 rtspvideo, 5 test, as named in LOG; the
     * constructor overwrites it with server.serverType.
     */
    public int protocolType = 16;
    
    /**
     * Makes close() remove this client from server.clients at most once.
     */
    public boolean removed = false;
	
    
	/**
	 * Only copies settings from the server; the streams stay null until run() opens them, so
	 * isConnected() is false before the thread starts.
	 */
	public TcpServerClient( TcpServer server, Socket socket) {
		this.server = server;
		this.socket = socket;
		this.protocolType = server.serverType;
		this.engine = server.app;
		this.localPort = server.listenPort;
		this.idleLimit = server.securityMode; //  lerihet majd az UdpServer-nek a megfelelo ertekre
	}

    /**
     * Logs only when engine.logLevel is at least loglevel, tagging the text with a readable name
     * for protocolType.
     */
    public void LOG(int loglevel,String msg){
    	if(engine.logLevel>=loglevel)engine.log(loglevel,msg+" (TCPServerClient "+(protocolType==0 ? "signaling" : protocolType==4 ? "rtspvideo" : protocolType==5 ? "test" : protocolType==15 ? "other" : protocolType==16 ? "unknown" : "unrecognized"+protocolType)+")",false);
    }

    public boolean isOpen(){
   		return isConnected();
    }
    
    /**
     * True only while not closed, the server is running with a positive listen port, both streams
     * exist and the socket is connected and not closed.
     */
    public boolean isConnected() {
    	if (closed)
    		return false;
        if (server == null || socket == null || input == null || output == null || server.stopped || server.listenPort < 1 )
            return false;
	    if (socket.isConnected() && !socket.isClosed())
	        return true;
	    return false;
    }


	@Override
	public void run(){  //bejovo kapcs start
		int step = 1;
		try{
			// A client closed before its thread starts still goes through close(true), so it
			// leaves the server's client list.
			if(closed || socket==null){
				close(true); 
				return;
			}
			int read;
			step = 2;
			engine.registerThread("TCPServerClient");
			step = 3;
    		// Tuning failures are logged and ignored, and the connection goes on with default
    		// socket options.
    		try{
	    		if(engine.trafficClass == 1){
	    			step = 18104;
	    			socket.setTrafficClass(0x04);
	    		}
	    		else if(engine.trafficClass > 1){
	    			step = 18105;
	    			socket.setTrafficClass(engine.trafficClass);
	    		}
	    		
	    		step = 18106;
	   			socket.setPerformancePreferences(1, 5, 1);
				engine.log(8,"EVENT,disable nagle 8", false);

	   			if(engine.tcpNoDelay != 0){
	    			socket.setTcpNoDelay(true);
	    		}
	    		
	    		// A non-positive size from socketBufferSize leaves the platform's default buffer
	    		// sizes.
	    		if(engine.socketBufferSize(1, 1, false) > 0){
	    			socket.setReceiveBufferSize( engine.socketBufferSize(1, 1, false) );  //fogado buffer merete
	    			socket.setSendBufferSize(       engine.socketBufferSize(1, 1, true)  );  //kuldo buffer merete
	    		}
			}
	    	catch(Throwable ignored){ 
	    		engine.logException(4,"(TCPServerClient) setparams",ignored);
	    	}

			step = 4;
			
			// The remote address and port are kept for logging and are passed to handlePacket with
			// each message.
			InetSocketAddress remaddr = (InetSocketAddress)socket.getRemoteSocketAddress();
			remotePort = remaddr.getPort();
			remoteAddress = remaddr.getAddress().getHostAddress();
			
			step = 5;
			input = socket.getInputStream();
			step = 6;
			output = socket.getOutputStream();
			step = 7;

			localPort = socket.getLocalPort();
			step = 70544;

			if(output==null || input==null){
				close(true); 
				return;
			}

			step = 8;
			buffer = new byte[maxPacketSize+350];
			LOG(5,"EVENT,TCPServerClient io started with "+engine.formatAddress(remotePort,remoteAddress));
			step = 8;

			while (!closed) {
				try{
					step = 9;
					// Reads into the start of buffer; one chunk may hold part of a message or
					// several messages.
					read = input.read(buffer, 0, maxPacketSize);
					step = 10;

					if( read == -1){  //eof
						LOG(4,"EVENT, TCPServerClient read eof");
						break;
					}

					// A zero-byte read pauses for the shortest sleep before reading again instead
					// of spinning.
					if( read < 1){
						Thread.sleep(0,  1  );
						step = 10;
						continue;
					}

					step = 11;

					// A chunk whose first three bytes are zero is discarded whole.
					if( (buffer[0]==0 && buffer[1]==0 && buffer[2]==0)){
						continue;
					}
					else if ( (read==11 && buffer[4]==' ' && buffer[5]=='\r' && buffer[6]=='\n') && (buffer[0]=='D' && buffer[1]=='a' && buffer[2]=='6' && buffer[3]=='A' && buffer[7]=='D' && buffer[8]=='a' && buffer[9]=='6' && buffer[10]=='A')){   //a rtpudptcote ping/pong packetek szurese, rtpudptcote pong
						byte[] pongData = SipEngine.stringToBytes( "  \r\n" );
						output.write( pongData, 0, pongData.length );
						
						if(!engine.isExcludedAddress(remoteAddress))
							engine.lastKeepAliveTime = SystemClock.elapsedRealtime();
						
						continue;
					}
					else{
						step = 12;
						if(protocolType==0){  //signaling
							step = 14;
							receiveData(read, buffer);
							// Records the time of the latest signaling read in
							// server.retryBackoff.
							server.retryBackoff =  SystemClock.elapsedRealtime();
							step = 14;
						}
						else if (protocolType==4) {  //rtspvideo
							step = 15;
							new String(buffer, 0, read );
							throw null;  // rtspvideo data is not handled; the read loop stops with an error
						}
						else if(protocolType==5) {  //test
							step = 16;
							String inData = new String(buffer, 0, read );
							LOG(5,"EVENT, test recv: "+inData);
							String outData;
							// Input containing " HTTP/" gets a fixed 200 response whose
							// Content-Length is body.length(); anything else is echoed back with
							// an "Echo: " prefix.
							if(inData.contains(" HTTP/")){
								String body = "The webphone built-in server is working correctly.";
								outData = "HTTP/1.1 200 OK\r\n";
								outData+="Server: Examplecorp\r\n";
								outData+="Access-Control-Allow-Origin: *\r\n";
								outData+="Content-Length: " + Integer.toString(body.length()) + "\r\n";
								outData+="\r\n";
								outData+=body;
					        	LOG(5,"EVENT, test send: "+outData);
					        	byte[] out = SipEngine.stringToBytes(outData);
					            send(out.length, out);
							}
							else{
								outData = "Echo: "+inData;
					        	LOG(5,"EVENT, test send: "+outData);
					        	byte[] out = SipEngine.stringToBytes(outData);
					            send(out.length,  out);
							}
							step = 16;
						}
					}
				}
				catch(Throwable ex){
					engine.logException(4,"(TCPServerClient) runInner ("+Integer.toString(step)+")",ex);
					break;
				}

			}  //while

		}
		catch(Throwable ex){
			try {
				engine.logException(4,"(TCPServerClient) runExtern ("+Integer.toString(step)+")",ex);
			}
			catch (Throwable e) {
				SipEngine.logDirect("FATALCATCH: TCPServerClient.runex");
				return;
			}	
		}
		
		// Each path out of the loop or the outer catch ends here, closing and unregistering the
		// client.
		try{
			close(true);
		}
		catch (Throwable e) {
			SipEngine.logDirect("FATALCATCH: TCPServerClient.runex");
		}
		
	}
	
    public int parsedLength = 0;

    /**
     * Writes msglen bytes only while isConnected() holds. A success stores the current time in
     * server.lastFailTime; an error is logged and gives false.
     */
    public boolean send( int msglen, byte[] msg ){
		
		try { 
	       	if(!isConnected()) 
	       		return false;
	       	
		    output.write(msg, 0, msglen);
		    server.lastFailTime = SystemClock.elapsedRealtime();
		    return true;
		} 
		catch (Throwable e) {  
	    	engine.logException(4,"(TCPServerClient) send",e);
		}

		return false;
	}

	/**
	 * May be called repeatedly. With reason false it only closes the socket and streams and leaves
	 * server.clients unchanged. Each stream is closed in its own try, so one failure does not skip
	 * the rest.
	 */
	public void close(boolean reason) {
			
		LOG(5,"EVENT,tcpserverclient close");

		closed = true;

		try { 
			if(reason && !removed  && server!=null){
				removed = true;
				List<TcpServerClient> clients = server.clients; 
				if(clients!=null){
					try{
				        // Compares by identity and stops at the first match, so only this client's
				        // entry is removed.
				        for (Iterator<TcpServerClient> iterator = clients.iterator(); iterator.hasNext(); ) {
			            	if( iterator.next() == this ){
			            		iterator.remove();
			            		break;
			            	}
				        }
					}
					catch(Throwable et){
			        	server.app.handleException(2,"TCPServer.RemoveFromClientList",et);
					}
				}
			}
		} catch (Throwable e) {  }

		try { 
			if(output!=null) try{ output.close(); } catch(Throwable th){};
			if(input!=null)  try{ input.close();  } catch(Throwable th){};
			if(socket!=null) socket.close();
			
		} catch (Throwable e) {  }
		
	    try{
	    	// Dropping the references makes isConnected() false from now on.
	    	output=null; input=null; socket=null; buffer=null; 
	    } catch (Throwable e) {  }
	    
	}
	
	


	/**
	 * Time of the last accepted read; a gap over 8000 ms discards any partial message held in
	 * recvBuffer.
	 */
	public long lastReceiveTime = 0;
	public final byte[] recvBuffer = new byte[maxPacketSize+350];   // elsodleges fogado bufer
	/**
	 * Bytes held in recvBuffer that parseReceived has not consumed yet.
	 */
	public int recvLength = 0;
	

	/**
	 * Adds one read to recvBuffer and parses as many complete messages as it can. Input is dropped
	 * when size < 1 or size > maxPacketSize.
	 */
	public void receiveData(int size, byte[] data){
		int step = 1;
		try{
		      
			if(size<1 || size>maxPacketSize) return;

			// Example: a read arriving 9 s after the previous one starts a new message, and
			// leftover partial bytes are discarded.
			if( (SystemClock.elapsedRealtime() - lastReceiveTime)>8000){
				recvLength = 0;  //ha régi, akkor elejérol kezdi
			}
			lastReceiveTime = SystemClock.elapsedRealtime();

			// Example: 9500 bytes held plus a 600-byte read gives 10100, which is at least 10000,
			// so the held bytes are dropped and the new read starts the buffer.
			if(recvLength+size>=maxPacketSize)recvLength = 0; //tulcsordulas

			System.arraycopy(data, 0, recvBuffer, recvLength, size);
			recvLength += size;
			// Fits because recvLength stays below maxPacketSize after the overflow check.
			recvBuffer[recvLength] = '\0';

			// Fewer than 20 bytes wait for the next read before any parsing.
			if(recvLength<20)return;

			int counter = 0;
			int round = 0;

			step = 6;
			long d = 0;  if(engine.debugLevel>4)  d=SystemClock.elapsedRealtime();
			// Repeats while parseReceived returns 2 or 3, meaning a message was handed off, so one
			// read holding several messages delivers them all, up to 60.
			while(counter<60){
				round++;
				if(round>80)break;
				
				int ret = parseReceived();
				if (ret == 0){
					recvLength = 0;
				}
				if(ret<2){
					break;
				}
					
				counter++;
			}

			// More than 50 rounds in one read clears whatever is still buffered.
			if(round>50){
				LOG(4,"WARNING, (tcp) recv too many loops");
				recvLength = 0;
			}  
			if(engine.debugLevel>4)if( (SystemClock.elapsedRealtime() - d)>180){
				LOG(4,"WARNING, (tcp) parsing time was "+Long.toString(SystemClock.elapsedRealtime() - d)+" msec");
			}

		} 
		catch (Throwable e) {
	    	engine.logException(2,"tcp parse received"+" ("+Integer.toString(step)+")",e);	
		}
	}


	public final byte[] parseBuffer = new byte[maxPacketSize+350];   //ebben eloszor az egesz uzenet, majd kesobb csak a body kerul

	/**
	 * Finds Content-Length in recvBuffer and waits until the header end plus that many body bytes
	 * are present. It then copies the whole message into parseBuffer, or only the body when
	 * engine.contentLengthMode is 3, and shifts leftovers to the front. Returns 0 when the buffer
	 * was dropped or on error, 1 when more data is needed or incoming packets are blocked, 2 when
	 * a message was framed but not accepted, and 3 when handlePacket returned true.
	 */
	public int parseReceived() {
		int step = 0;
		try {
			parsedLength = 0;
			step = 1;

			if (engine.blockIncoming>0 && engine.blockIncoming!=2){
				if(engine.debugLevel>=5)   LOG(5,"EVENT,dropp incoming TCP packet (blockincoming / test)");
				return 1;  // *** if blockincoming/test the stack drops every packet
			}

			// parsolni keki hogy csak a bodyt masolja, a hibasokra  megis az egesz kerul

			int clh =-1;
			int cll =-1;   // a Content-Length ertek vege, innen keresi a header veget

			step = 3;
			// Matches either the compact "l:" at the start of a line or "Content-Length:" in any
			// letter case; only the first match is used.
			for(int i=1; i<recvLength-4; i++){

				if ( (recvBuffer[i]=='l' && recvBuffer[i-1]=='\n' && recvBuffer[i+1]==':') ||
						 ((i<recvLength-17 && (recvBuffer[i]=='c' || recvBuffer[i]=='C') 
						   && (recvBuffer[i+1]=='o' || recvBuffer[i+1]=='O') 
						   && (recvBuffer[i+2]=='n' || recvBuffer[i+2]=='N') 
						   && (recvBuffer[i+3]=='t' || recvBuffer[i+3]=='T') 
						   && (recvBuffer[i+4]=='e' || recvBuffer[i+4]=='E') 
						   && (recvBuffer[i+5]=='n' || recvBuffer[i+5]=='N') 
						   && (recvBuffer[i+6]=='t' || recvBuffer[i+6]=='T') 
						   && recvBuffer[i+7]=='-' 
						   && (recvBuffer[i+8]=='l' || recvBuffer[i+8]=='L') 
						   && (recvBuffer[i+9]=='e' || recvBuffer[i+9]=='E') 
						   && (recvBuffer[i+10]=='n' || recvBuffer[i+10]=='N') 
						   && (recvBuffer[i+11]=='g' || recvBuffer[i+11]=='G') 
						   && (recvBuffer[i+12]=='t' || recvBuffer[i+12]=='T') 
						   && (recvBuffer[i+13]=='h' || recvBuffer[i+13]=='H') 
						   && recvBuffer[i+14]==':')) ){  

					step = 4;
					// The value starts 2 bytes after 'l' or 15 after 'C' and ends at CR or LF or
					// after 6 characters. Example: "Content-Length: 123\r\n" gives " 123", which
					// trims to 123.
					int hdrbegin=i+(recvBuffer[i]=='l' ? 2 : 15);
					String s = "";
					for(int j=hdrbegin; j<recvLength; j++){
						if(j-hdrbegin>5 || recvBuffer[j]=='\r' || recvBuffer[j]=='\n' ){
							step = 5;
							cll = j;
							s = SipEngine.rangeToString(hdrbegin, recvBuffer, j-hdrbegin).trim();
							if(s.length()>0) clh = SipEngine.strToInt(-1, s);
							// A length that is negative, not below maxPacketSize, or left at -1
							// because the value was empty drops everything buffered.
							if(clh<0 || clh>=maxPacketSize){
								clh = -1;
								recvLength = 0;
							}
							break;
						}
					}
					break;
				}
			}  //for

			// A zero Content-Length counts only when contentLengthMode is below 3.
			if(clh>0 || (clh==0 && engine.contentLengthMode<3)){  // if Content-Length was found

				step = 6;
				

				if(cll<0)cll=0;

				int loops = 0;
				// Searches for CRLF CRLF from the end of the length value, giving up after 1500
				// positions. Example: a blank line at i=200 with clh=50 needs recvLength of at
				// least 254; the message spans bytes 0 to 253, and later bytes move to the front.
				for(int i=cll; i<recvLength-3; i++){
					if( ++loops>1500) break;
					if( (recvBuffer[i]=='\r' && recvBuffer[i+1]=='\n' && recvBuffer[i+2]=='\r' && recvBuffer[i+3]=='\n') ){
						step = 7;
						if(recvLength-(i+4) >= clh){
							step = 7;

							if(engine.contentLengthMode==3){                    //ha sose jelezte, hogy jo a contlen hdr, akkor elveszunk minden szot a body-ig
								System.arraycopy(recvBuffer, i+4, parseBuffer, 0, clh);
								parsedLength = clh;
							}
							else{
								System.arraycopy(recvBuffer, 0, parseBuffer, 0, i+4 + clh); //body + headerek masolasa
								parsedLength = i+4 + clh;
							}

							int left = recvLength - (i+4+clh);
							if(left<0){
								LOG(3,"ERROR, tcp minus remainings ("+Integer.toString(left)+")");
								left = 0;
							}

							if(left>0) System.arraycopy(recvBuffer, (i+4+clh), recvBuffer, 0, left); //atmozgatja a maradekokat

							recvLength = left;
						}
						break;
					}
				}  //for

			}  //if

			if(parsedLength<1){

				// With no complete message yet, no usable Content-Length and more than 1500 bytes
				// held, everything is dropped so that unframed data cannot fill the buffer.
				if( recvLength >1500 && !(clh>0 || (clh==0 && engine.contentLengthMode<3))){  //ha nem mennek, nem zavarjuk a szalat vegenelkul
					if(engine.debugLevel>=3)LOG(3,"ERROR, tcp no valid packet found ("+Integer.toString(recvLength)+" "+Integer.toString(parsedLength)+" "+Integer.toString(clh)+" "+Integer.toString(engine.contentLengthMode)+")");
					recvLength = 0;
					return 0;
				}

				if(engine.debugLevel>=9)LOG(9,"EVENT,tcp wait for more data ("+Integer.toString(recvLength)+" "+Integer.toString(parsedLength)+" "+Integer.toString(clh)+" "+Integer.toString(engine.contentLengthMode)+")");
				return 1;
			}

			if(parsedLength<1){
				step = 11;
				recvLength = 0;
				LOG(3,"ERROR, tcp no currbufflen");
				return 0;  	
			}

			step = 13;
			// Set before the listener check, so it marks a framed message even when there is no
			// listener.
			engine.packetReceived = 1;
			if(engine.packetListener == null)
				return 2;
			
			if(engine.packetListener.handlePacket(remoteAddress, remotePort, parseBuffer, parsedLength, server.listenPort, idleLimit, null, null, null, this))  // parsed Packet created and CALL HANDLER
				return 3;
			else
				return 2;

			
		} catch (Throwable ex) {
	    	engine.logException(2,"tcp parse received inner"+" ("+Integer.toString(step)+")",ex);	
		}
		return 0;
	}
	
}

package com.lanmelio.mizudroid.sipstack;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Holds one accepted socket connection: its owner thread, its streams and counters for sent,
 * received and failed messages. The socket and streams are fixed at creation.
 */
public final class SocketContext {   // a socketserver sokette csatlakozo remote kliens csatlakozas TCP kapcsolatot leiro osztaly.

	public final int channelId;
	public final AsyncTaskThread owner;
	public final Socket socket;
	public final InputStream input;
	public final OutputStream output;
	/**
	 * The WebSocketHandler attached to this connection; null until one is set.
	 */
	public WebSocketHandler session = null;

	public int remotePort = -1;   //distant  port used to connect. if we always listen this port number we are truly behind proxy
	public int localPort  = -1;
	public String remoteHost = "";
	public int    sentCount  = 0;
	public int    receivedCount  = 0;
	public int    errorCount = 0;
	
	public SocketContext(int channelId, AsyncTaskThread owner, Socket socket, InputStream input, OutputStream output ){
		this.channelId = channelId;
		this.owner = owner;
		this.socket = socket;
		this.input = input;
		this.output = output;
	}
	
}

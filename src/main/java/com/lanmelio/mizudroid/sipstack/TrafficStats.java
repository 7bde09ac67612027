/*
 * Mutable byte and packet counters for sent and received traffic under a label, all starting at
 * zero.
 */
package com.lanmelio.mizudroid.sipstack;

public final class TrafficStats {

	public String label = "";
	public long bytesSent = 0;
	public long bytesReceived = 0;
	public long packetsSent = 0;
	public long packetsReceived = 0;

}

/*
 * Mutable record for one audio packet: its bytes and length, the stream endpoint and the remote
 * address or port it relates to, and flags for RTP, silence, ignored and dropped. describe builds
 * a one-line log text from some of these fields.
 */
package com.lanmelio.mizudroid.sipstack;

	public final class AudioData
	{
	    public MediaStream endpoint = null;
	    public int length = 0;
	    public boolean silent = false;
	    public boolean rtp = true;
	    public boolean ignored = false;
	    public boolean dropped = false;
	    public int port = 0;
	    public String address = null;
	    public byte data[] = null;

	    public final String describe()
	    {
	        StringBuilder sb = new StringBuilder("AudioData: len: ");
	        sb.append(length);
	        if (rtp) sb.append(" rtp");
	        // Address and port appear only when port is positive, and a null or empty address
	        // falls back to the port alone, e.g. port 5004 with no address gives ", port: 5004".
	        if ( port > 0 )
	        {
	        	if ( address != null && address.length() > 0 )
	        		sb.append(", addr: ").append(address).append(":").append(port);
	        	else
	        		sb.append(", port: ").append(port);
	        }
	        if ( ignored )
	        	sb.append(", ignored");
	        if ( endpoint != null )
	        	sb.append(", ep: ").append(endpoint.endpointName);
	        return sb.toString();
	    }

	}

/*
 * Runs on its own thread to bind the UDP port the engine will use and then to learn the public
 * address and port that the NAT maps it to. run calls detectNat, which works in three stages.
 * First it picks a starting port from the engine's settings and tries up to fifteen even ports.
 * Next it may wait for Mediaench's UPnP loading. Last it sends a fixed payload to configured or
 * built-in servers and parses their "is <ip>:<port>;" replies. Results go straight into SipEngine
 * fields such as localPort, publicAddress, natType and stunAddress, while natCheckState and
 * natBindPort show progress. terminate, called from another thread, sets the volatile stopped flag
 * and closes the socket, so a blocked receive fails and the loop then sees the flag.
 */
package com.lanmelio.mizudroid.sipstack;

import android.os.SystemClock;

import com.lanmelio.jvoip.TextUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

// Binds the local UDP port and detects the public (NAT) address with the help of external servers.
// engine.natCheckState: 1 = running, 2 = finished, 3 = no local port could be bound
public final class NatChecker extends Thread
{

	/**
	 * Engine whose fields supply the settings and receive the results; log and run check it for
	 * null before using it.
	 */
	public SipEngine engine = null;
	/**
	 * Set by terminate from another thread; volatile so the detection loop sees the change between
	 * its sends, receives and bind attempts.
	 */
	public volatile boolean stopped = false;

	/**
	 * The bound UDP socket, shared with terminate, which closes it to wake a waiting receive;
	 * detectNat closes it itself when detection ends.
	 */
	public DatagramSocket socket = null;

	/**
	 * Only stores the engine and names the thread; the detection starts when the caller starts the
	 * thread.
	 */
	public NatChecker(SipEngine main)
	{
		engine = main;
		setName("Natcheck");
	}

	/**
	 * Levels of 1 or less skip the logLevel filter; higher levels are logged only up to
	 * engine.logLevel. Example: with logLevel 3, level 5 is dropped and level 3 is logged with the
	 * suffix appended.
	 */
	public final void log(int level,String log)
	{
	    if(engine!=null)
	    {
    		if (level > 1 && level > engine.logLevel) return;

    		log = TextUtil.append(log, " [stun natcheck]");

    		 engine.log(level, log,false);
	    }
	}

	/**
	 * Collects each server address a request went to, without nulls or duplicates; the receive
	 * loop accepts replies only from addresses in this list.
	 */
	private static void addQueried(List<InetAddress> queried, InetAddress address)
	{
		if (address != null && !queried.contains(address)) queried.add(address);
	}

	/**
	 * Swallows every exception, including one from close, so a caller on another thread never sees
	 * a failure. stopped is set before the close, so a loop woken by the closed socket finds the
	 * flag already true and exits.
	 */
	public final void terminate()
	{
		try {

			stopped=true;

			if(socket!=null)
			{
				log(5, "EVENT,udp nat terminated");
				
				try {
					socket.close();
				} catch (Throwable e) { }
				socket = null;
			}

		} catch (Throwable e) {  }
	}
	
	/**
	 * Records the start time, runs the whole detection on this thread, then clears
	 * engine.natChecker so the engine stops referring to this finished instance; any throwable is
	 * caught, so nothing escapes the thread.
	 */
	@Override
	public final void run() 
	{
	    try {
	        
	        engine.threadStarted("natcheck");	    
	        
		    if(engine!=null) engine.natCheckStart=SystemClock.elapsedRealtime();
		    
			detectNat();

		    if(engine!=null)
		    {
		    	engine.natCheckStart=1;    	
		    	engine.natChecker = null;    	
		    }


		} catch (Throwable e) {  }
	}		

	/**
	 * Reports its outcome only through engine fields. natCheckState ends at 3 when no port binds,
	 * otherwise at 2 whether or not a reply arrived. natBindPort holds the port being tried during
	 * binding and is set back to -12 on the normal paths. errlokat records the last step reached
	 * and appears only in exception log messages.
	 */
	public final void detectNat()
	{
		DatagramPacket packet;
		// res turns true once a reply from a queried server is accepted; ok marks a successful
		// bind; bindfailed records that some bind attempt threw and only affects logging.
		boolean res=true,ok=false,bindfailed=false;
		int errlokat=1,bindedport=1,bynd;

		try
		{
			socket=null;
			errlokat=1;

			try
			{
			    int bindresult = 0, bindresult2 = 0;

			    engine.natCheckState = 1;

			    // choose the first local port to try; bindresult2 records which rule picked it
			    if (engine.useRandomPort)
			    {
			    	bindresult = engine.randomBetween(10000, 20000);
			    	bindresult2 = 1;
			    }
				else if (engine.rtpPort > 70 && engine.rtpPort != 16100)
				{
				    // The value 16100 is excluded by both rtpPort rules, so an rtpPort of 16100
				    // falls through to the mediaPort or later rules. Values above 70 win over
				    // smaller positive ones; for example rtpPort 50 with mediaPort 0 and
				    // natLocalPort 0 is picked by rule 5.
				    bindresult = engine.rtpPort;
				    bindresult2 = 2;
				}
			    else if (engine.mediaPort > 70)
			    {
				    bindresult = engine.mediaPort;
				    bindresult2 = 3;
			    }
				else if ((engine.natLocalPort > 1024))
				{
				    bindresult = engine.natLocalPort;
				    bindresult2 = 4;
				}
				else if ((engine.rtpPort > 0 && engine.rtpPort != 16100))
				{
				    bindresult = engine.rtpPort;
				    bindresult2 = 5;
				}
				else if (engine.mediaPort > 0)
				{
					bindresult = engine.mediaPort;
				    bindresult2 = 6;
				}
				else if (engine.detectedLocalPort > 0)
				{
					bindresult = engine.detectedLocalPort;
				    bindresult2 = 7;
				}
				else if (engine.publicPort > 0)
				{
					bindresult = engine.publicPort;
				    bindresult2 = 8;
				}
				else
				{
					if (!engine.widePortRange && !SipEngine.forceWidePortRange)
					{
						bindresult = engine.randomBetween(10000, 20000);
						bindresult2 = 10;
					}
	    			else
	    			{
	    				bindresult = engine.randomBetween(10000, 63000);
	    				bindresult2 = 9;
	    			}
					if (bindresult % 2 != 0) bindresult++;
				}

				// An odd start is rounded up to the next even port, e.g. 12345 becomes 12346;
				// because the loop steps by 2, every port it tries stays even.
				if (bindresult % 2 != 0) bindresult++;

				// -12 is the value natBindPort holds whenever no bind attempt is under way.
				engine.natBindPort = -12;

				errlokat=2;

				// Tries at most 15 ports, from bindresult up to bindresult+28; a start of 16000
				// tries 16000, 16002 … 16028. The loop ends at the first success, or when stopped
				// is found set after a failed plain bind.
				for (int tryport = bindresult; tryport < bindresult + 30; tryport=tryport+2)
				{
	                errlokat=102;

				    engine.natBindPort = tryport;

				    // the first port is tried with address reuse, every port also with a plain bind
				    if (tryport == bindresult)
				    {
				        errlokat=103;
	                    try
	                    {
	                        // An unbound socket lets SO_REUSEADDR be set before bind; if setting
	                        // it fails, the bind is still attempted.
	                        socket = new DatagramSocket(null);
	                        try {socket.setReuseAddress(true);}catch (Throwable e){}

	                        errlokat=104;
	                        InetSocketAddress address = new InetSocketAddress(tryport);
	                        errlokat=105;
	                        socket.bind(address);
	                        errlokat=106;
	                        if(engine.logLevel>=3) log(3, "EVENT,udp nat bind to port " + SipEngine.intToStr(tryport) + " (lst: " + SipEngine.intToStr(bindresult) + " byf: " + SipEngine.intToStr(bindresult2) + ")");
	                        bindedport = tryport;
	                        ok = true;
	                        break;
	                    }
	                    catch (Throwable e)
						{
						    if(engine.logLevel>=5) engine.logException(5,"udp nat bind inner (" + SipEngine.intToStr(tryport) + "/" + SipEngine.intToStr(bindresult) + "/" + SipEngine.intToStr(bindresult2) + " " + SipEngine.intToStr(errlokat) + ")",e);
							// The half-built socket is closed and released before the plain bind
							// below retries the same port.
							if (socket != null) { socket.close(); socket = null; }
							bindfailed=true;
						}
	                }

                    try
                    {
                    	errlokat=107;
                        // This constructor binds to the wildcard address at once; if it throws as
                        // well, the next even port is tried.
                        socket = new DatagramSocket(tryport);  errlokat=108;
                        if(engine.logLevel>=3) log(3, "EVENT,udp nat bind to port " + SipEngine.intToStr(tryport) + " (lst: " + SipEngine.intToStr(bindresult) + " byf: " + SipEngine.intToStr(bindresult2) + ")");
                        bindedport = tryport;
                        ok = true;
                        break;
                    }
                    catch (Throwable e)
					{
						if(engine.logLevel>=3) engine.logException(3,"udp nat bind (" + SipEngine.intToStr(tryport) + "/" + SipEngine.intToStr(bindresult) + "/" + SipEngine.intToStr(bindresult2) + " " + SipEngine.intToStr(errlokat) + ")",e);
						bindfailed=true;
						// A stop request ends the port search only between attempts, after a
						// failed plain bind.
						if (stopped) break;
					}
	            }


			    if (ok && bindfailed && engine.logLevel>=3) log(3, "EVENT,udp nat bind succ to port " + SipEngine.intToStr(bindedport) + " (byf: " + SipEngine.intToStr(bindresult2) + ")");

			    // Without a bound port nothing can be sent, so the method returns with state 3;
			    // the socket is already null, so nothing needs closing.
			    if (!ok)
				{
					socket = null;
					engine.natCheckState = 3;
					engine.natBindPort = -12;
					return;
				}

			    // The bound port becomes both the local port and natLocalPort, so a later run can
			    // start from it again through rule 4, unless an earlier rule applies.
			    if (bindedport > 0)
			    {
			        engine.localPort = bindedport;
			        engine.natLocalPort = bindedport;
			    }
				errlokat=4;

				try
				{
					// UPnP handling is optional: any failure in this block is logged by the catch
					// below and detection goes on with the servers.
					if(SipEngine.upnpMode>0 && engine.isUpnpAllowed())
					{
						errlokat = 5;
						long upnptime = SipEngine.getTickCount();
	                    if(engine.mediaench==null) engine.mediaench = new Mediaench(0,engine,true);

	                    // stat_mediaenchfailcount counts load failures across runs. A count of 17
	                    // or more zeroes mediaenchWaitTime, 4 or more skips the wait for this run,
	                    // a success resets it to 0, and a failure increments it only while it is
	                    // below 7.
	                    int loadfail = engine.getIntSetting(0, "stat_mediaenchfailcount");
	                    if (loadfail >= 17) engine.mediaenchWaitTime = 0;
	                    int waittime = engine.mediaenchWaitTime;

						if (waittime > 0 && loadfail < 4 )
						{
							errlokat = 6;
							// wait until mediaench is loaded or the wait time is over
							for (int k = 0, j = 1; k < waittime/100; k++)
							{
								if (SipEngine.getTickCount() - upnptime > engine.mediaenchWaitTime || engine.mediaench.loadState >= 2) break;
								if (j != 0)
								{
									if(engine.logLevel >= 4) log(4, "EVENT,waiting for mediaench to load and init");
									j = 0;
								}
								if (!SipEngine.sleepMs(100)) break;
							}
						}

						errlokat = 7;

						// A loadState of 5 or more counts as UPnP success; any lower value,
						// including one still loading after the wait, counts as a failure.
						if (engine.mediaench.loadState >= 5)
						{
							if(engine.logLevel >= 4) log(4, "EVENT,mediaench upnp ok " + SipEngine.intToStr(engine.mediaench.loadState) + " " + SipEngine.intToStr(-1));

							if (loadfail > 0) engine.setParameter("stat_mediaenchfailcount", "0");
						}
						else
						{
							if(engine.logLevel >= 4) log(4, "EVENT,mediaench upnp fail " + SipEngine.intToStr(engine.mediaench.loadState) + " " + SipEngine.intToStr(-1));
							if (loadfail < 7) engine.setParameter("stat_mediaenchfailcount", SipEngine.intToStr(loadfail + 1));
						}
					}
				}
				catch (Throwable e)
				{
					engine.logException(2, "upnp nat inin (" + SipEngine.intToStr(errlokat) + ")", e);
				}

				errlokat=8;

				String inet1, fromaddr, portstr, s, s2;
				int inetq1, i, prot;
				String natbindaddr="", firstserver="", natbindaddrl1="";

			    // Every request carries the same fixed payload. Replies are read into a 1600-byte
			    // buffer, and packets over 1550 bytes are skipped later.
			    byte[] sendData = SipEngine.stringToBytes("GG2");
			    byte[] receiveData = new byte[1600];

				InetAddress IPAddress;
				List<InetAddress> queried = new ArrayList<InetAddress>();

				// tx marks the start of the query phase: the loop gives up 10 s after it, or 5 s
				// after it when only empty packets arrive.
				long tx = SipEngine.getTickCount();

				// Each receive waits at most 1.2 s. A timeout is caught below and leaves packet
				// null, so a silent server costs one loop round rather than blocking the
				// thread.
				socket.setSoTimeout(1200);

				res = false;

				// With no STUN server configured, a host built from the engine's server domain is
				// resolved, and a fixed address is used when that gives no valid IP.
				if(engine.stunServer.length()<1) 
				{
					engine.stunServer = engine.resolveHost(0, "mnt." + engine.getServerDomain(0));
					if(!engine.isValidIp(engine.stunServer)) engine.stunServer = "203.0.113.10";
				}

				errlokat=9;
				// At most five rounds. Each round sends one or two requests and waits for a single
				// reply, so the second server's answer is read in a later round. The loop breaks
				// early on a stop, on a deciding answer, or when nothing was sent.
				for (i = 0; i < 5; i++)
				{ 
				    errlokat=10;

					if (stopped) break;

					if (SipEngine.natServer.length() > 1)
					{
						// configured nat servers (the address may carry its own port)
						errlokat=11;
						// When natServer carries a port, that port moves into natServerPort and
						// natServer is replaced by its host part.
						if(engine.parsePort(0, SipEngine.natServer) > 0){SipEngine.natServerPort = engine.parsePort(SipEngine.natServerPort,SipEngine.natServer);SipEngine.natServer = engine.getHostPart(SipEngine.natServer);}
						IPAddress = InetAddress.getByName(SipEngine.natServer);
						addQueried(queried, IPAddress);
						socket.send(new DatagramPacket(sendData, sendData.length, IPAddress, SipEngine.natServerPort));
						errlokat=12;
						if (SipEngine.natServer2.length() > 1)
						{
							if(engine.parsePort(0, SipEngine.natServer2) > 0){SipEngine.natServer2Port = engine.parsePort(SipEngine.natServer2Port,SipEngine.natServer2);SipEngine.natServer2 = engine.getHostPart(SipEngine.natServer2);}
							IPAddress = InetAddress.getByName(SipEngine.natServer2);
							addQueried(queried, IPAddress);
							socket.send(new DatagramPacket(sendData, sendData.length, IPAddress, SipEngine.natServer2Port));
							errlokat=13;
						}
					}
					else
					{
						boolean sent = false;

						errlokat=14;
						// Resolved again in each round; a result that is not a valid IP is
						// replaced by a fixed fallback address.
						s = engine.resolveHost(0, engine.stunServer);
						if (stopped) break;
						errlokat=1401;
						if (!engine.isValidIp(s)) s = "203.0.113.10";
						errlokat=1402;
						
						// The primary server is asked until firstserver equals engine.stunServer;
						// firstserver holds the source address of the first remembered answer.
						if(!firstserver.equals(engine.stunServer))
						{
							errlokat=1408;
							IPAddress = InetAddress.getByName(s);
							if (IPAddress == null) errlokat=1423;
							else errlokat=1409;
							addQueried(queried, IPAddress);
							socket.send(new DatagramPacket(sendData, sendData.length, IPAddress, SipEngine.natServerPort));
							sent = true;
						}

						errlokat=1403;
				        s2 = engine.resolveHost(0, "stunserver.example");
				        if (stopped) break;
						errlokat=1404;
						if (!engine.isValidIp(s2)) s2 = "203.0.113.11";
						errlokat=1405;
				        // The second server is asked unless firstserver equals its fallback
				        // address. In that case, from the third round on, the primary's resolved
				        // address is asked on the second server's port instead, unless firstserver
				        // is also the primary fallback.
				        if(!firstserver.equals("203.0.113.11"))
				        {
				        	errlokat=1406;
							IPAddress = InetAddress.getByName(s2);
							if (IPAddress == null) errlokat=1421;
							else errlokat=1410;
							addQueried(queried, IPAddress);
							socket.send(new DatagramPacket(sendData, sendData.length, IPAddress, SipEngine.natServer2Port));
							sent = true;
				        }
				        else if(i>1 && !firstserver.equals("203.0.113.10")) 
						{
							errlokat=1407;
							IPAddress = InetAddress.getByName(s);
							if (IPAddress == null) errlokat=1422;
							else errlokat=1411;
							addQueried(queried, IPAddress);
							socket.send(new DatagramPacket(sendData, sendData.length, IPAddress, SipEngine.natServer2Port));
							sent = true;
						}

						errlokat=15;
						// When no request was sent there is nothing to wait for, so the loop ends.
						if (!sent) break;
					}

					if(stopped) break;

					packet = null;
					try
					{
						packet = new DatagramPacket(receiveData, receiveData.length);
						socket.receive(packet);
					}
					catch (Throwable e)
					{
						packet = null;
					}

					errlokat=16;

					// Checked after every receive, including a timed-out one, so a stop or the 10
					// s limit ends the loop even when no server answers.
					if (stopped || engine.terminating || (SipEngine.getTickCount() - tx > 10000)) break;

					if (packet == null) continue;

					errlokat=17;

					if (packet.getLength() > 0)
					{
						// Any non-empty datagram, even from an unknown sender, counts as traffic
						// for the engine's packet-timeout tracking.
						engine.lastPacketTime = SipEngine.getTickCount();
						engine.packetTimeoutCount = 0;
					}

					if (packet.getLength() > 1550) continue;

					if (packet.getLength() < 1)
					{
						if(SipEngine.getTickCount()-tx>5000) break;
						SipEngine.sleepMs(1);
						continue;
					}

					// only answers from the servers queried above are taken into account
					if (packet.getAddress() == null || !queried.contains(packet.getAddress())) continue;

					errlokat=18;
					res = true;

					fromaddr = packet.getAddress().getHostAddress();

					inetq1 = packet.getPort();

					String ackd = SipEngine.rangeToString(0, packet.getData(), packet.getLength());

					errlokat=19;

					// the answer contains "<text> is <ip>:<port>;..."
					bynd = ackd.indexOf(" is ");
					if (bynd > 0)
                    {
                        errlokat=20;
                        natbindaddr = ackd.substring(bynd + 4);
                        inet1 = natbindaddr.substring(0, natbindaddr.indexOf(':'));
                        portstr = natbindaddr.substring(natbindaddr.indexOf(':') + 1,natbindaddr.indexOf(';'));

                        errlokat=21;
                        // The optional k1 field between ";k1= " and ";k2=" is passed through
                        // engine.decode and split at '-' into year and month; any failure while
                        // parsing it is ignored.
                        if ((bynd = natbindaddr.indexOf(";k1= ")) > 0)
                        {
                        	try
                        	{
                                s = natbindaddr.substring(bynd + 5,natbindaddr.indexOf(";k2="));
                                s = engine.decode(s);

                                int korszam = SipEngine.strToInt(0, s.substring(0, s.indexOf('-')));
                                int heterszam = SipEngine.strToInt(99, s.substring(s.indexOf('-') + 1));
                                if (korszam > 2020 && korszam < 2070 && heterszam >= 0 && heterszam < 14)
                                {
                                    engine.serverYear = korszam;
                                    engine.serverMonth = heterszam;
                                    // The server values are treated as valid for the serverdatevalidity
                                    // setting's seconds from now (186 when unset, 186000 ms).
                                    engine.serverDateValidUntil = SipEngine.getTickCount() + engine.getIntSetting(186, "serverdatevalidity") * 1000;
                                }
                        	}catch (Throwable e){}
                        }

                        errlokat=22;
                        final String bindeddomain = engine.normalizeHost(10, inet1);
                        prot = SipEngine.strToInt(0, portstr);
                        errlokat=23;
                        // Only a positive port with a valid, public, non-reserved IP is accepted;
                        // other replies are ignored and the next round runs.
                        if (prot > 0 && bindeddomain.length() > 3 && engine.isValidIp(bindeddomain) && !engine.isPrivateAddress(bindeddomain) && !engine.isReservedAddress(bindeddomain))
                        {
                            errlokat=24;
                            engine.stunAddress = bindeddomain;
                            engine.stunPort = prot;

                            engine.addPublicAddress(bindeddomain);
                            if(engine.logLevel>=6) log(6, "EVENT,stun answer received for local: " + engine.formatAddress(bindedport, engine.localIp) + " as extern: " + engine.formatAddress(prot, bindeddomain) + " from server: " + engine.formatAddress(inetq1, fromaddr));
                            else if(engine.logLevel>=5) log(5, "EVENT,stun answer received for local: " + engine.formatAddress(bindedport, engine.localIp) + " as extern: " + engine.formatAddress(prot, bindeddomain) + " from server port: " + SipEngine.intToStr(inetq1));
                            errlokat=25;

                            // natDetectMode 2 or 4 and up, or any positive mode with an unchanged
                            // port, goes on to full detection. Otherwise, with bindedport 16000, a
                            // reply port of 16000 ends the loop without detection, and 40002 sets
                            // natType 0 and ends it.
                            if (SipEngine.natDetectMode > 0 && (SipEngine.natDetectMode == 2 || SipEngine.natDetectMode >= 4 || prot == bindedport))
                            {
                                // go on with the full detection below
                            }
                            else if (prot == bindedport)
                            {
                                if(engine.logLevel>=3) log(3, "EVENT,udp nat skip stun detect");
                                break;
                            }
                            else
                            {
                                if(engine.logLevel>=3) log(3, "EVENT,udp nat not simmetric. local: " + engine.formatAddress(bindedport, engine.localIp) + " public: " + engine.formatAddress(prot, bindeddomain) + " oldchanged: " + engine.formatAddress(engine.publicPort, engine.publicAddress));
                                engine.natType = 0;
                                if (SipEngine.natCompatMode == 1) SipEngine.natCompatMode = 0;
                                break;
                            }

                            errlokat=26;
                            // When the reply matches the known public address, the mode picks
                            // natType. Mode 2, or an unchanged port, needs the same mapping from
                            // two different servers to give 2. Mode 3 gives 2 on an unchanged
                            // port, and mode 4 and up gives 1. The loop then goes on to collect
                            // another answer.
                            if (prot == engine.publicPort && bindeddomain.equalsIgnoreCase(engine.publicAddress))
                            {
                                if (prot == bindedport && firstserver.length() > 0 && !firstserver.equals(fromaddr) && natbindaddrl1.equals(engine.formatAddress(prot, bindeddomain))) engine.natType = 2;
                                else if (SipEngine.natDetectMode == 2 && firstserver.length() > 0 && !firstserver.equals(fromaddr) && natbindaddrl1.equals(engine.formatAddress(prot, bindeddomain))) engine.natType = 2;
                                else if (SipEngine.natDetectMode == 3 && prot == bindedport) engine.natType = 2;
                                else if (SipEngine.natDetectMode >= 4) engine.natType = 1;

                                if(engine.logLevel>=3) log(3, "EVENT,stun addr is same as already changed addr: " + engine.formatAddress(engine.publicPort, engine.publicAddress) + " match: " + SipEngine.intToStr(engine.natType));
                            }
                            else if (SipEngine.natDetectMode != 3 && (firstserver.length() <= 0 || firstserver.equals(fromaddr) || !natbindaddrl1.equals(engine.formatAddress(prot, bindeddomain))))
                            {
                                if (SipEngine.natDetectMode >= 4)
                                {
                                    errlokat=29;

                                    if (engine.publicAddress.length() < 4)
                                    {
                                        engine.externalAddress = bindeddomain;
                                        engine.publicAddress = bindeddomain;
                                        engine.addPublicAddress(bindeddomain);
                                    }

                                    if (SipEngine.natDetectMode >= 5 && engine.publicPort < 4)
                                    {
                                        engine.externalPort = prot;
                                        engine.publicPort = prot;
                                    }

                                    if (bindeddomain.equalsIgnoreCase(engine.publicAddress)) engine.natType = 1;
                                }
                                else if (natbindaddrl1.length() > 0 && !natbindaddrl1.equals(engine.formatAddress(prot, bindeddomain)))
                                {
                                    errlokat=30;
                                    if(engine.logLevel>=3) log(3, "EVENT,udp nat not stable. local: " + engine.formatAddress(bindedport, engine.localIp) + " public: " + engine.formatAddress(prot, bindeddomain) + " oldchanged: " + engine.formatAddress(engine.publicPort, engine.publicAddress));
                                    engine.natType = 0;
                                    if (SipEngine.natCompatMode == 1) SipEngine.natCompatMode = 0;
                                    break;
                                }
                            }
                            else
                            {
                                // Reached in mode 3, or when a different server returned the same
                                // mapping as the first. Unset public fields are filled in and
                                // natType becomes 1, or 2 when the ports match and two servers
                                // agree; then the loop ends.
                                errlokat=27;

                                if (engine.publicAddress.length() < 3)
                                {
                                    engine.externalAddress = bindeddomain;
                                    engine.publicAddress = bindeddomain;
                                }
                                if (engine.publicPort < 3)
                                {
                                    // The public port comes from the reply only in mode 2 or mode
                                    // 4 and up, or when the bound port is the RTP port.
                                    if (SipEngine.natDetectMode == 2 || SipEngine.natDetectMode >= 4 || bindedport == engine.rtpPort)
                                    {
                                        engine.externalPort = prot;
                                        engine.publicPort = prot;
                                    }
                                }

                                if (bindeddomain.equalsIgnoreCase(engine.publicAddress))
                                {
                                    engine.natType = 1;
                                    if ((prot == bindedport || engine.publicPort == prot) && firstserver.length() > 0 && !firstserver.equals(fromaddr) && natbindaddrl1.equals(engine.formatAddress(prot, bindeddomain))) engine.natType = 2;
                                }

                                // Kept for rule 7 of the port choice, but only when ports are not
                                // random.
                                if (!engine.useRandomPort) engine.detectedLocalPort = bindedport;

                                errlokat=28;
                                engine.addPublicAddress(bindeddomain);
                                engine.addPublicAddress(engine.formatAddress(prot, bindeddomain));

                                if(engine.logLevel>=3) log(3, "EVENT,udp nat detected public: " + engine.formatAddress(prot, bindeddomain) + " match: " + SipEngine.intToStr(engine.natType) + " private: " + engine.formatAddress(bindedport, engine.localIp) + " public: " + engine.formatAddress(engine.publicPort, engine.publicAddress));
                                break;
                            }

                            // remember the first answer to compare it with the next server's answer
                            errlokat=31;

                            // Stored in engine.formatAddress form so that a later answer can be
                            // compared with it as a plain string.
                            natbindaddrl1 = engine.formatAddress(prot, bindeddomain);

                            if(engine.logLevel>=3) log(3, "EVENT,udp nat from first server " + natbindaddrl1);

                            firstserver = fromaddr;
                        }
                    }
				}

				// Reached after the loop ends, through break or after five rounds, whether or not
				// an answer was accepted.
				engine.natCheckState = 2;
				engine.natBindPort = -12;
			}
			catch (Throwable e)
			{
				if(engine!=null) engine.logException(2,"udp nat in (" + SipEngine.intToStr(errlokat) + ") ",e);
				if(engine!=null) engine.natCheckState = 2;
				// A message containing "cess deni" sets accessDenied, unless the failure followed
				// a stop request.
				if(!stopped && engine!=null && e.getMessage()!=null && e.getMessage().indexOf("cess deni")>0) engine.accessDenied = true;
			}

			// Closing here frees the port on both the normal path and the exception path.
			if (socket != null)
			{
				socket.close(); socket = null;
			}
		}
		catch (Throwable e)
		{
			if(engine!=null) engine.logException(2,"udp nat ex ",e);
		}

		// When no reply was accepted, natBindPort is reset here even if an exception skipped the
		// earlier resets.
		if (!res && engine!=null)
		{
			try{engine.natBindPort = -12;}catch (Throwable e) { }
		}

	}
}

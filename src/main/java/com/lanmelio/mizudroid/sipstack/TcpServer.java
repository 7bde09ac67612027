/*
 * Runs a listening socket for the SIP engine, plain TCP or TLS, that accepts connections on its
 * own thread and hands each one to a TcpServerClient. startListening must come first: it picks the
 * security mode and binds the socket, for TLS only after finding key material and building an
 * SSLContext. It then creates the shared client list and starts the thread, whose run loop accepts
 * connections until close resets the port. The accept thread and callers of sendBytes, canSendTo
 * and close share serverSocket, listenPort, currentClient and the synchronized clients list.
 * startListening, run, sendBytes and canSendTo log failures through SipEngine instead of throwing
 * them, and report them as a zero port or false.
 */
package com.lanmelio.mizudroid.sipstack;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import com.lanmelio.jvoip.TextFormat;

/**
 * One instance serves one listening port; as a Thread it can be started only once, so it cannot be
 * reused after its accept loop ends.
 */
public final class TcpServer extends Thread
{
public SipEngine app = null;

public ServerSocket serverSocket = null;
/**
 * Most recently accepted client; sendBytes tries it before scanning the list.
 */
public TcpServerClient currentClient = null;
/**
 * Kind of traffic served; only value 4 changes behaviour, by widening the plain TCP port search to
 * 60 ports, otherwise it only feeds typeName for log text.
 */
public final int serverType;
/**
 * Port actually bound, or 0 while not listening; the accept loop, sendBytes and canSendTo stop
 * using the server once it drops below 1.
 */
public int listenPort=0;
/**
 * Read by the accept thread; volatile so a value written from another thread is seen by the loop.
 */
public volatile boolean stopped=false;
/**
 * Created by startListening just before the thread starts and set to null by close; sendBytes and
 * close lock it while iterating because the synchronized wrapper does not guard iteration.
 */
public List /*type: TcpServerClient*/ clients=null;
public long retryBackoff=0;
public long lastFailTime=0; 

/**
 * Version to try first on the next TLS start; overwritten with the version that worked.
 */
public String requestedTlsVersion="";
/**
 * Protocol name handed to SSLContext.getInstance, changed by the fallbacks in startListening when
 * it fails.
 */
public String tlsVersion="";
/**
 * 1 means plain TCP and 2 means TLS; startListening replaces any other value.
 */
public int securityMode;

// _type: what the server is used for (see typeName), _security: 2 means TLS, anything else plain TCP
public TcpServer(int _type, int _security, SipEngine _app)
{
    serverType = _type;
    app = _app;
    securityMode=_security;
}

public final void logEvent(String value) {
    app.log(5, value, false);
}

public final String typeName(int t)
{
    // Codes below 0 or from 16 up are replaced by serverType, so typeName(-1) names this server's
    // own type; codes without a case go through TextFormat.appendLast with the number and an
    // "unrecognized" prefix.
    if ((t < 0)||(t>=16)) t=serverType;
    
    switch (t) {
    case 0:
        return "signaling";
    case 15:
        return "other";  
    case 4:
        return "rtspvideo";      
    case 5:
        return "test";      
    case 16:
        return "unknown";      
    default:
        return TextFormat.appendLast(t, new StringBuilder("unrecognized"), "");      
    }
}



@Override
public final void run() {
try
{
try
{
// Returning here skips the close at the end, so the socket is left as it is.
if (stopped) return;

app.registerThread("TCPServer");

// The loop ends once stopped is set or close resets listenPort to 0; close also closes the socket,
// so a blocked accept throws and the catch below lets the condition be checked again.
for (;!stopped && listenPort >= 1;)
{
        try
        {
            Socket clientSocket = serverSocket.accept();
            if (clientSocket == null) {
                if (!stopped) SipEngine.sleepMs(1L);
                continue;
            }

            // The new client is stored as currentClient before it starts, so sendBytes may try it
            // at once.
            currentClient = new TcpServerClient(this, clientSocket);
            try
            {
                // clients is null if close ran after accept; the client is then started but never
                // listed.
                if (clients != null) {
                    synchronized (clients)  
                    {
                        clients.add(currentClient);
                    }
                }
            }
            catch (Throwable e)
            {
                app.logError(2, "TCPServer.AddToClientList", e);
            }

            try
            {
                currentClient.closed=false;
                // A failure to start closes only this client; the server keeps accepting.
                currentClient.start();
            }
            catch (Throwable e)
            {
                currentClient.engine.logException(4, "(TCPServerClient) init", e);
                currentClient.close(true);
                if (!stopped) SipEngine.sleepMs(1L);
                continue;
            }
        
            app.log(5, "EVENT,(TCPServer) client connected from "+clientSocket.getRemoteSocketAddress().toString()+" clientcount: "+Integer.toString(clients.size()), false);
        
        }
        catch (Throwable e)
        {
            // Any accept error, including the one caused by close, costs a 1 ms pause and a fresh
            // check of the loop condition rather than ending the thread.
            app.logException(4, "(TCPServer) runInner", e);
            if (!stopped) SipEngine.sleepMs(1L);
            continue;
        }

}

}
catch (Throwable e)
{
    app.logException(4, "(TCPServer) runExtern", e);
}

// Reached when the loop ends or the outer try fails; releases the socket and flags the clients.
close();  
}
catch (Throwable e) {SipEngine.fatalLog ("FATALCATCH: TCPServer.runex");}
}

/**
 * Binds and starts the server and returns the bound port, or 0 after logging when nothing could be
 * bound or TLS setup failed. For plain TCP the port can be above requestedPort (type 4 only); for
 * TLS it is requestedPort or nothing. step records how far setup got and appears in the failure
 * logs.
 */
public final int startListening (int requestedPort)
{
int step=0;
try
{
    // Cleared first so a failed bind leaves 0 and the check after binding reports it.
    listenPort=0;
    
    // Any mode other than 1 or 2 takes the engine default, and 1 if that is invalid too; for
    // example 0 with a default of 2 becomes TLS.
    if (!(securityMode==1 || securityMode==2)) {
        securityMode=app.getDefaultSecurityMode();
        if (!(securityMode==1 || securityMode==2)) securityMode=1;        
    }

    if (securityMode!=2) {
        //tcp
        try
        {
            int portToTest=requestedPort;
            int steps=1;
            
            // Type 4 tries 60 consecutive ports: requesting 554 tries 554 through 613 and keeps
            // the first that binds; every other type tries only requestedPort.
            if (serverType==4) steps=60;

            for (int i=0; i<steps; i++)
            {
                try
                {
                   // Empty, "all" in any case, or "*" means binding on every address; anything
                   // else is resolved to one local address.
                   if (app.bindInterface.length()<=0 || app.bindInterface.equalsIgnoreCase("all") || app.bindInterface.equals("*")) {
                       serverSocket = new ServerSocket (portToTest);
                   } else {
                       InetAddress value;
                       try
                       {
                           value = app.ipToInet(31,app.bindInterface);
                       }
                       catch (Throwable e)
                       {
                           app.logError(3, "IpToInet", e);
                           // A null address makes ServerSocket bind on all addresses, so a failed
                           // resolve still tries the port.
                           value = null;
                       }
                       serverSocket = new ServerSocket(portToTest, 0, value);
                   }
                   listenPort = portToTest;
                   break;
                }
                catch (Throwable e)
                {
                   app.logException(4, "(TCPServer) listen", e);
                }
                portToTest++;
            }
            
            // binding to the given interface failed: fall back to all addresses
            if (listenPort<1 && app.bindInterface.length()>0 && !app.bindInterface.equalsIgnoreCase("all") && !app.bindInterface.equals("*")) {
                
                // Same port range as above, restarting at requestedPort.
                int fallbackPort=requestedPort;
                for (int i=0; i<steps; i++)
                {
                    try
                    {
                       serverSocket = new ServerSocket(fallbackPort);
                       listenPort = fallbackPort;
                       app.log(3, "WARNING, (TCPServer) failed to bind but listening on all address");
                       break;
                    }
                    catch (Throwable e)
                    {
                       app.logException(4, "(TCPServer) listen", e);
                    }
                    fallbackPort++;
                }
            }
        }
        catch (Throwable e)
        {
            throw e;
        }
    
    } else {    
        //tls

        step=3;
        
        try {
            // An empty path falls back to tlsCertFile; a non-empty result makes the code load that
            // file as a keystore.
            if (app.tlsCertPath.length() < 1) app.tlsCertPath = app.tlsCertFile; 
        
            int len = app.tlsCertPath.length();
        
            KeyManager[] kmgrs = null;
            // certsloc records where the key material came from and is logged at the end: 1 for
            // the configured file, certLocationBase plus 10 to 100 for the search list, 201 to 203
            // for the class loader, context loader and download.
            int certsloc = len>0 ? 1 : 0;
            
            if (len>0) {
            step=411;
            try
            {
                KeyStore ks;

                // Keystore type falls back from tlsKeystoreType to keystoreTypeSetting, then the
                // platform default, then pkcs12, and the choice is written back to the engine.
                if (app.tlsKeystoreType.length() < 1) {
                    step=4111;
                    app.tlsKeystoreType = app.keystoreTypeSetting;
                    if (app.tlsKeystoreType.length() < 1) {
                        app.tlsKeystoreType=KeyStore.getDefaultType();
                        if (app.tlsKeystoreType.length() < 1) app.tlsKeystoreType="pkcs12";
                    }
                }

                step=4112;
                ks = KeyStore.getInstance(app.tlsKeystoreType);
                step=412;
                try (FileInputStream fis = new FileInputStream(app.tlsCertPath)) {
                    // The configured password unlocks both the store here and its keys in
                    // kmf.init.
                    ks.load(fis, app.tlsCertPassword.toCharArray());
                }
                step=413;
                String algo = KeyManagerFactory.getDefaultAlgorithm();
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(algo);
                step=414;
                kmf.init(ks, app.tlsCertPassword.toCharArray());
                step=415;
                kmgrs = kmf.getKeyManagers();
            }
            catch (Throwable et)
            {
                app.logException(5, "Cannot load specified TLS server certificate ("+SipEngine.intToStr(step)+")", et);
                // A failing file is not fatal: certsloc 0 and null managers send setup into the
                // built-in search below.
                certsloc=0;
                kmgrs = null;
            }
            }
            
            // Reached when no path was configured or the configured file failed to load.
            if (kmgrs == null)
            {
                String jksName = "KEYSTORE_PASSWORD";

                app.log(4, "EVENT, starting TLS server with no TLS certificate");
                
                step=11;
                // Every store in this search is opened with the fixed password built from jksName,
                // and the same password unlocks its keys.
                char[] jksPassword = jksName.toCharArray();
                KeyStore jks = KeyStore.getInstance("JKS");                
                
                step=12; 
                // Candidates are tried in order and the first load that reports success stops the
                // rest; the first three paths are tried with the flag true and then again with
                // false.
                if (certsloc<1) if (app.loadKeyStore(jks, app.certStorePath, true)) certsloc=app.certLocationBase+10;
                if (certsloc<1) if (app.loadKeyStore(jks, "mwphonedata", true)) certsloc=app.certLocationBase+20;
                if (certsloc<1) if (app.loadKeyStore(jks, app.certStoreAltPath, true)) certsloc=app.certLocationBase+30;
                if (certsloc<1) if (app.loadKeyStore(jks, app.certStorePath, false)) certsloc=app.certLocationBase+40;
                if (certsloc<1) if (app.loadKeyStore(jks, "mwphonedata", false)) certsloc=app.certLocationBase+50;
                if (certsloc<1) if (app.loadKeyStore(jks, app.certStoreAltPath, false)) certsloc=app.certLocationBase+60;
                if (certsloc<1) if (app.loadKeyStore(jks, "wpcert.dat", false)) certsloc=app.certLocationBase+70;
                if (certsloc<1) if (app.loadKeyStore(jks, "/wpcert.dat", false)) certsloc=app.certLocationBase+80;
                if (certsloc<1) if (app.loadKeyStore(jks, "webphone/wpcert.properties", false)) certsloc=app.certLocationBase+90;
                if (certsloc<1) if (app.loadKeyStore(jks, "wpcert.properties", false)) certsloc=app.certLocationBase+100;

                // The class's own loader is asked next; a missing resource is turned into an
                // exception so only a real load sets 201.
                if (certsloc<1) try
                {
                    ClassLoader classloader = TcpServer.class.getClassLoader();
                    try (InputStream is = classloader.getResourceAsStream("webphone/wpcert.properties")) {
                    if (is == null) throw new java.io.FileNotFoundException("webphone/wpcert.properties");
                    jks.load(is, jksPassword);
                    }
                    step=4013;
                    certsloc=201;
                }
                catch (Throwable ex)
                {
                    step=4014;
                    if (ex.getMessage() != null) {
                        app.log(4, "EVENT, classloader err "+ex.getMessage());
                    } else {
                        app.log(4, "EVENT, classloader err");
                    }
                }


                // The thread context loader comes next; its errors are ignored without logging.
                if (certsloc<1) try
                {
                    step=4015; 
                    ClassLoader classloader = Thread.currentThread().getContextClassLoader();
                    try (InputStream is = classloader.getResourceAsStream("webphone/wpcert.properties")) {
                    if (is!=null) {
                        step=4016;  
                        jks.load(is, jksPassword);
                        certsloc=202;
                    } 
                    }
                }
                catch (Throwable ex)
                {
                }

                if (certsloc<1) try
                {
                    // The last source downloads the store over HTTPS from SipEngine.certHost; any
                    // failure is ignored.
                    try (InputStream is = URI.create("https://"+ SipEngine.certHost+"wpcert.dat").toURL().openStream()) {
                    if (is!=null) {
                        jks.load(is, jksPassword);
                        certsloc=203;
                    } 
                    }
                }
                catch (Throwable ex)
                {
                }
                
                if (certsloc>=1) {
                    // Security.getAlgorithms reports names in upper case, so SUNX509 checks for
                    // the SunX509 factory; without it the platform default algorithm is used.
                    KeyManagerFactory jkmf = KeyManagerFactory.getInstance(java.security.Security.getAlgorithms("KeyManagerFactory").contains("SUNX509") ? "SunX509" : KeyManagerFactory.getDefaultAlgorithm());
                    step=15;

                    jkmf.init(jks, jksPassword);
                    step=16;

                    kmgrs = jkmf.getKeyManagers();  
                    step=18;
                } else {
                    // With no key material from any source the server is closed and 0 returned.
                    app.log(4, "EVENT, failed to load self-signed TLS cert");
                    close();
                    return 0;
                }
            }

            // platform default trust managers
            TrustManager[] tmgrs = null;


            // The stored default "-" has length 1, so the check for length above 1 below skips it
            // and a version never saved falls through to TLSv1.2.
            if (app.savedTlsVersion.length()<1) app.savedTlsVersion = app.readSetting("succtlsversion", "-", true);            
            
            // Precedence: the version that last worked on this object, the engine setting, the
            // saved setting, then TLSv1.2; a tlsVersion already set is kept when all others are
            // empty.
            if (requestedTlsVersion.length()>0) {
                tlsVersion=requestedTlsVersion;
            } else if (app.tlsVersion.length()>0) {
                tlsVersion=app.tlsVersion;
            } else if (app.savedTlsVersion.length()>1) {
                tlsVersion=app.savedTlsVersion;
            } else if (tlsVersion.length()<1) {
                tlsVersion="TLSv1.2";
            }


            SSLContext scontext=null;
            boolean ok=false;
            try
            {
                scontext = SSLContext.getInstance(tlsVersion); 
                step=161;
                scontext.init(kmgrs, tmgrs, new SecureRandom()); 
                ok=true;
            }
            catch (Throwable et)
            {
            }
            
            // If the chosen version fails, TLS, TLSv1.0 and TLSv1.1 move to TLSv1.2 and anything
            // else to the generic TLS; if that fails too, TLS, TLSv1.0 and TLSv1.2 move to TLSv1.1
            // and anything else to TLS. Example: a failing TLSv1.3 goes to TLS, and if TLS also
            // fails it ends at TLSv1.1.
            if (!ok)
            try
            {
                if (tlsVersion.length()<1 || tlsVersion.equalsIgnoreCase("TLS") || tlsVersion.equalsIgnoreCase("TLSv1.0") || tlsVersion.equalsIgnoreCase("TLSv1.1")) {
                    tlsVersion="TLSv1.2";
                } else {
                    tlsVersion="TLS";
                }
                scontext = SSLContext.getInstance(tlsVersion);
                // The later attempts pass a null random source, leaving the choice to the
                // provider.
                scontext.init(kmgrs, tmgrs, null); 
                ok=true;
            }
            catch (Throwable et)
            {
            }
            
            if (!ok)
            try
            {
                if (tlsVersion.length()<1 || tlsVersion.equalsIgnoreCase("TLS") || tlsVersion.equalsIgnoreCase("TLSv1.0") || tlsVersion.equalsIgnoreCase("TLSv1.2")) {
                    tlsVersion="TLSv1.1";
                } else {
                    tlsVersion="TLS";
                }
                scontext = SSLContext.getInstance(tlsVersion);
                scontext.init(kmgrs, tmgrs, null); 
                ok=true;
            }
            catch (Throwable et)
            {
                // Only the third failure propagates, ending in the outer catch, which logs the
                // step and closes.
                throw et;
            }            

            
            step=19;
            ServerSocketFactory tssFactory;
            tssFactory = scontext.getServerSocketFactory();
            // bindaddr feeds only the log line and is filled only at log level 5 or above.
            String bindaddr=""; 
            step=20;

            // Each bind attempt runs only while serverSocket is still null, so the first success
            // wins. No interface, "all" or "*" tries every address, then the local IP; a named
            // interface is tried with backlog 10, then every address, then the local IP. All
            // attempts use requestedPort; TLS does not step to other ports.
            if (app.bindInterface.length()<=0) {   
                if (serverSocket == null) 
                try
                {
                if (app.logLevel >= 5) bindaddr="*";
                serverSocket = tssFactory.createServerSocket(requestedPort);
                }
                catch (Throwable e)
                {
                    try
                    {
                    serverSocket = null;
                    logEvent("EVENT,(warn) tls cannot bind G");
                    }
                    catch (Throwable exx) {throw exx;}
                }
                if (serverSocket == null) 
                try
                {
                    if (app.logLevel >= 5) bindaddr=app.getLocalIp();
                    serverSocket = tssFactory.createServerSocket(requestedPort, 0, InetAddress.getByName(app.getLocalIp())); 
                }
                catch (Throwable e)
                {
                    try
                    {
                    serverSocket = null;
                    logEvent("EVENT,(warn) tls cannot bind F");
                    }
                    catch (Throwable exx) {throw exx;}
                }
            } else if (app.bindInterface.equalsIgnoreCase("all") || app.bindInterface.equals("*")) {   
                if (serverSocket == null) 
                try
                {
                if (app.logLevel >= 5) bindaddr="*";
                serverSocket = tssFactory.createServerSocket(requestedPort);
                }
                catch (Throwable e)
                {
                    try
                    {
                    serverSocket = null;
                    logEvent("EVENT,(warn) tls cannot bind A");
                    }
                    catch (Throwable exx) {throw exx;}
                }
                if (serverSocket == null) 
                try
                {
                    if (app.logLevel >= 5) bindaddr=app.getLocalIp();
                    serverSocket = tssFactory.createServerSocket(requestedPort, 0, InetAddress.getByName(app.getLocalIp())); 
                }
                catch (Throwable e)
                {
                    try
                    {
                    serverSocket = null;
                    logEvent("EVENT,(warn) tls cannot bind B");
                    }
                    catch (Throwable exx) {throw exx;}
                }
            } else {
                if (serverSocket == null) 
                try
                {
                    if (app.logLevel >= 5) bindaddr=app.bindInterface;
                    serverSocket = tssFactory.createServerSocket(requestedPort, 10, InetAddress.getByName(app.bindInterface));
                }
                catch (Throwable e)
                {
                    try
                    {
                    serverSocket = null;
                    logEvent("EVENT,(warn) tls cannot bind C");
                    }
                    catch (Throwable exx) {throw exx;}
                }
                if (serverSocket == null)
                try
                {
                    if (app.logLevel >= 5) bindaddr="*";
                    serverSocket = tssFactory.createServerSocket(requestedPort); 
                }
                catch (Throwable e)
                {
                    try
                    {
                    serverSocket = null;
                    logEvent("EVENT,(warn) tls cannot bind E");
                    }
                    catch (Throwable exx) {throw exx;}
                }
                if (serverSocket == null)
                try
                {
                    if (app.logLevel >= 5) bindaddr=app.getLocalIp();
                    serverSocket = tssFactory.createServerSocket(requestedPort, 0, InetAddress.getByName(app.getLocalIp())); 
                }
                catch (Throwable e)
                {
                    try
                    {
                    serverSocket = null;
                    logEvent("EVENT,(warn) tls cannot bind D");
                    }
                    catch (Throwable exx) {throw exx;}
                }
            }

            // listenPort stays 0 when every attempt failed, which the check after this block
            // reports.
            if (serverSocket!=null) {
                listenPort = requestedPort;
            }
            
            // The version that built the context is kept and saved even if binding failed, so the
            // next start tries it first and the stored setting is read back there.
            if (tlsVersion.length()>0) {
                requestedTlsVersion=tlsVersion;
                app.savedTlsVersion=tlsVersion;
                app.saveSetting("succtlsversion", tlsVersion);
            }
            logEvent("EVENT,(TCPServer) tls init on "+bindaddr+":"+SipEngine.intToStr(app.sipPort)+" with "+tlsVersion+" loaded from "+SipEngine.intToStr(certsloc));        
        }
        catch (Throwable et)
        {
            throw et;
        }
    }

    // A failed bind is logged and returned as 0 without calling close.
    if (listenPort < 1) {
      app.log(1, "ERROR: (TCPServer) failed to listen on "+SipEngine.intToStr(requestedPort)+" for "+typeName(serverType));
      return 0;
    }

    // The list must exist before start because the accept thread adds to it.
    clients = Collections.synchronizedList(new LinkedList/*type: TcpServerClient*/ ());


    stopped=false;
            
    // Thread.start may be called only once per object, so a second startListening on the same
    // instance throws here and ends in the catch, which closes the socket.
    start();    

    app.log(2,"EVENT,(TCPServer) listen on "+SipEngine.intToStr(listenPort)+" for "+typeName(serverType));
    return listenPort;
}
catch (Throwable e)
{
    app.logException(4, "(TCPServer) init ("+SipEngine.intToStr(step)+")", e);
}

close();

return 0;
}


/**
 * Releases the listener and ends the accept loop by setting listenPort to 0; clients are only
 * flagged removed and closed here. Null checks let it run more than once, and afterwards clients
 * is null.
 */
public final void close()
{
app.log(5,"EVENT,(TCPServer) close "+Integer.toString(listenPort));

try {if (serverSocket != null) serverSocket.close();}
catch (Throwable e) {;}

try 
{
serverSocket=null;
listenPort=0;
}
catch (Throwable e) {;}      


try
{
    if (clients != null) synchronized (clients) {
        for (TcpServerClient client : (List<TcpServerClient>)clients)
        {
            if (client != null) {
                client.removed=true;
                client.closed=true;
            }
        } 
    }
}
catch (Throwable e)
{
    app.logError(2, "TCPServer.ClearClientList", e);
}


clients=null;
};


/**
 * Hands data to the first client whose send reports success: the current client first, even if
 * disconnected, then each connected client in list order, with connectionId passed to every send.
 * It returns false when stopped, not listening, or when no client accepted the data.
 */
public final boolean sendBytes (int connectionId, byte[] data)
{
try
{
    
    if (stopped || listenPort < 1) return false;

    boolean success=false;
    
    if (currentClient!=null) {
        success = currentClient.send(connectionId, data);
    }
    
    if (success) return true;
    
    // A null list after close throws here, and the throw is logged with false returned.
    synchronized (clients) {
    for (TcpServerClient tcpclient : (List<TcpServerClient>)clients) {
        if (tcpclient!=null) {
            if (tcpclient.isConnected()) {
                success = tcpclient.send(connectionId, data);
                if (success) return true;
            }
        }
    }
    }
    
    return false;
}
catch (Throwable e) {app.logException(4, "(TCPServer) sendB", e);}
return false;
}

/**
 * True when some connected client's remoteAddress equals sendtoaddr exactly; connectionId only has
 * to be at least 1 and does not pick the client. A null address or list throws, and the throw is
 * logged with false returned.
 */
public final boolean canSendTo (int connectionId, String sendtoaddr)
{
try
{
if (stopped || listenPort < 1 || connectionId<1 || sendtoaddr.length()<1) return false;
   
for (TcpServerClient tcpclient : (List<TcpServerClient>)clients) {
    if (tcpclient!=null) {
        if (tcpclient.remoteAddress.equals(sendtoaddr) && tcpclient.isConnected()) {
            return true;
        }
    }
}
 
return false;
}
catch (Throwable e) {app.logException(4, "(TCPServer) CanSend", e);}
return false;
}


}

/*
 * Uploads one local file to an HTTP or HTTPS URL as a multipart/form-data POST, running on its own
 * thread. A constructor records the file and, when the engine's uploadRetryMode is above zero,
 * appends it to engine.pendingUploads. run() builds the URL and the remote name by replacing
 * placeholder tokens, then opens the connection in at most four attempts that vary the TLS
 * version, the scheme and the path. It then streams the file and reads the response code, and the
 * result decides whether the local file is deleted, queued again or kept. The static TLS fields
 * are shared by every instance, so a version that worked is reused by later uploads.
 */
package com.lanmelio.mizudroid.sipstack;

import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Nothing happens until start() is called, and run() reads the public fields at that point, so a
 * caller must set urlOverride before starting the thread.
 */
public final class HttpFileUploader extends Thread {
	public final SipEngine engine;
	public String filePath = "";
	public String fileName = "";
	/**
	 * The default of 3 never deletes anything, and deletion also needs configured to be true,
	 * which only the second and third constructors set.
	 */
	public int keepMode = 3; // 2 allows removing the local file after the upload
	/**
	 * Only when this is true do the engine's primary and secondary upload URLs fill an empty
	 * urlOverride, and only then can the local file be removed afterwards.
	 */
	public boolean configured = false;
	/**
	 * Set only by the constructor that takes the keep mode first; such uploads are never added to
	 * pendingUploads, either at construction or after a failure.
	 */
	public boolean persistent = false;
	/**
	 * Used as the target whenever it is non-empty; for the first constructor, which leaves
	 * configured false, it is the only source of the URL.
	 */
	public String urlOverride = "";
	public String callId = "";
	public String user = "";
	public String caller = "";
	public String called = "";

	/**
	 * Filled after a successful upload with the TLS version that was in use; once non-empty, it
	 * wins the version choice in run() and turns off the TLS-version retry stage.
	 */
	public static String preferredTlsProtocol = "";
	/**
	 * The TLS version currently written to the https.protocols system property, shared across all
	 * uploads.
	 */
	public static String tlsProtocol = "";

	/**
	 * Unconfigured upload: the URL can come only from urlOverride and the file is never deleted.
	 * The "name,path," entry added here is what a successful run() later removes, and exceptions
	 * are logged rather than thrown.
	 */
	public HttpFileUploader(String infile, String outname, SipEngine us) {
		engine = us;
		try {
			setName("HTTPUp2");
			configured = false;
			urlOverride = "";
			filePath = infile;
			fileName = outname;
			engine.lastUploadTime = SystemClock.elapsedRealtime();
			if ( engine.uploadRetryMode>0 ) {
				engine.pendingUploads = engine.pendingUploads + fileName + "," + filePath + ",";
				engine.persistentState.lastChangeTime = SystemClock.elapsedRealtime();
			}
		}catch(Throwable e11) {engine.logException(2,"HTTPUpload ctor2",e11);}
	}

	/**
	 * Configured upload that carries call details; these fill the CALLID, USER, CALLER and CALLED
	 * tokens and are sent as X- request headers.
	 */
	public HttpFileUploader(String infile, String outname, SipEngine us, int m, String a_callid, String a_user, String a_caller, String a_called) {
		engine = us;
		try {
			setName("HTTPU4p");
			configured = true;
			filePath = infile;
			fileName = outname;
			keepMode = m;
			callId = a_callid;
			user = a_user;
			caller = a_caller;
			called = a_called;
			engine.lastUploadTime = SystemClock.elapsedRealtime();
			if ( engine.uploadRetryMode>0 ) {
				engine.pendingUploads = engine.pendingUploads + fileName + "," + filePath + ",";
				engine.persistentState.lastChangeTime = SystemClock.elapsedRealtime();
			}
		}catch(Throwable e11) {engine.logException(2,"HTTPFileUpload ctor",e11);}
	}

	/**
	 * Configured, persistent upload; unlike the other two constructors, it does not add an entry
	 * to pendingUploads.
	 */
	public HttpFileUploader(int a_keep_mode, SipEngine us, String infile, String outname) {
		engine = us;
		try {
			setName("HTTPUp");
			configured = true;
			persistent = true;
			filePath = infile;
			fileName = outname;
			keepMode = a_keep_mode;
			engine.lastUploadTime = SystemClock.elapsedRealtime();
		}catch(Throwable e11) {engine.logException(2,"HTTPFileUpload ctor",e11);}
	}

	/**
	 * Every exception is caught and logged, and the outcome is reported only through
	 * engine.sendEvent codes: 231 for success, and 230, 232, 233 or 235 for the different
	 * failures.
	 */
	@Override
	public final void run() {
		FileInputStream fileStr = null;
		boolean uploadSuc = false;
		// A progress marker written into the error logs so a failure can be placed at the step
		// that raised it.
		int loc_ERROR_PLACE=3;
		PrintWriter srvr_bufferedWriter = null;
		OutputStream strm_out = null;

		try {
			engine.threadStarted("HTTPFileUpload");

			if ( filePath.length()<1 ) filePath = fileName;
			// With neither a path nor a name there is nothing to send; this return also skips the
			// delete or requeue step at the end of run().
			if ( filePath.length()<1 ) return;

			engine.threadCheckpoint("http9");

			// The TLS version is chosen in this order: a remembered working version, then
			// engine.tlsVersion, then whatever is already in tlsProtocol, and TLSv1.2 only when
			// that is still empty.
			if (preferredTlsProtocol.length() > 0)
				tlsProtocol = preferredTlsProtocol;
			else if ( engine.tlsVersion.length() > 0)
				tlsProtocol = engine.tlsVersion;
			else
				if (tlsProtocol.length() < 1 ) tlsProtocol = "TLSv1.2";

			SipEngine.setSystemProperty("https.protocols", tlsProtocol);

			String CRLF = "\r\n";
			// The part boundary is the current time in milliseconds written in hex; for example,
			// 1700000000000 gives "18bcfe56800".
			String boundary = Long.toHexString(System.currentTimeMillis());

			String url = "";
			// The retry stage: 0 changes the TLS version, 1 is passed through, 2 switches https to
			// http, 3 rewrites the path, and 4 or more means no further attempt.
			int curLoop=0;
			// Records the switch to http so that stage 3 can restore https before it rewrites the
			// path.
			boolean httpsToHttp=false;
			try {
				url = urlOverride;
				if ( url.length()<1 && configured ) url = engine.uploadUrl;
				if ( url.length()<1 && configured ) url = engine.secondaryUploadUrl;

				// A given name is passed through engine.getFileName; if the result is empty, the
				// name is taken from filePath instead.
				if ( fileName.length()<1 ) fileName = engine.getFileName(filePath);
				else
					fileName = engine.getFileName(fileName);
				if ( fileName.length()<1 ) fileName = SipEngine.getFileName(filePath);
				loc_ERROR_PLACE=4;

				// FILENAME or THEFILE in the url is replaced by the file name
				int ibuf;
				int tokenLength = 8;
				if ( (ibuf = url.indexOf("FILENAME")) < 0 ) {
					ibuf = url.indexOf("THEFILE");
					tokenLength = 7;
				}
				if ( ibuf >= 0 ) {
					loc_ERROR_PLACE=5;
					url = url.substring(0,ibuf) + fileName + url.substring(ibuf+tokenLength);
				}
				// DATETIME and DATE_TIME must be replaced before DATE and TIME; otherwise the DATE
				// pass would eat part of them and leave "...TIME" behind. DATE and TIME on their
				// own become yyyyMMdd and HHmmss in GMT.
				if ( (ibuf = url.indexOf("DATETIME")) >= 0 ) {
					url = engine.replaceText(url, "DATETIME", engine.getDateTime());
				}
				if ( (ibuf = url.indexOf("DATE_TIME")) >= 0 ) {
					url = engine.replaceText(url, "DATE_TIME", engine.getDateTime());
				}
				if ( (ibuf = url.indexOf("DATE")) >= 0 ) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
					String currentDateandTime = sdf.format(Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime());
					url = engine.replaceText(url, "DATE", currentDateandTime);
				}
				if ( (ibuf = url.indexOf("TIME")) >= 0 ) {
					SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
					String currentDateandTime = sdf.format(Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime());
					url = engine.replaceText(url, "TIME", currentDateandTime);
				}
				if ( (ibuf = url.indexOf("SERVER")) >= 0) {
					String host=engine.getConfigString(5343);
					host=engine.getHostPart(host);
					url = engine.replaceText(url, "SERVER", host);
				}
				// Runs again after the SERVER substitution, so any DATE text still present at this
				// point is filled with engine.getDateTime() instead of the GMT date.
				if ( (ibuf = url.indexOf("DATE")) >= 0 ) {
					url = engine.replaceText(url, "DATE", engine.getDateTime());
				}
				// A call token is replaced only when its value is non-empty; otherwise the token
				// text stays in the URL as it is.
				if ( callId.length()>0 && url.indexOf("CALLID")>=0 ){
					url = engine.replaceText(url, "CALLID", callId);
				}
				if ( user.length()>0 && url.indexOf("USER")>=0 ){
					url = engine.replaceText(url, "USER", user);
				}
				if ( caller.length()>0 && url.indexOf("CALLER")>=0 ){
					url = engine.replaceText(url, "CALLER", caller);
				}
				if ( called.length()>0 && url.indexOf("CALLED")>=0 ){
					url = engine.replaceText(url, "CALLED", called);
				}

				// The shared counter goes up on every run that gets this far, even when the name
				// has no COUNTER token. The URL was built before these name expansions, so a
				// FILENAME token in it received the unexpanded name.
				SipEngine.uploadCounter++;
				if ( (ibuf = fileName.indexOf("COUNTER")) >= 0 ) {
					fileName = engine.replaceText(fileName, "COUNTER", engine.intToString(SipEngine.uploadCounter));
				}
				if ( (ibuf = fileName.indexOf("DATETIME")) >= 0 ) {
					fileName = engine.replaceText(fileName, "DATETIME", engine.getDateTime());
				}
				if ( (ibuf = fileName.indexOf("DATE_TIME")) >= 0 ) {
					fileName = engine.replaceText(fileName, "DATE_TIME", engine.getDateTime());
				}
				if ( (ibuf = fileName.indexOf("DATE")) >= 0 ) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
					String currentDateandTime = sdf.format(Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime());
					fileName = engine.replaceText(fileName, "DATE", currentDateandTime);
				}
				if ( (ibuf = fileName.indexOf("TIME")) >= 0 ) {
					SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
					String currentDateandTime = sdf.format(Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime());
					fileName = engine.replaceText(fileName, "TIME", currentDateandTime);
				}
				if ( (ibuf = fileName.indexOf("SERVER")) >= 0) {
					String host=engine.getConfigString(5343);
					host=engine.getHostPart(host);
					fileName = engine.replaceText(fileName, "SERVER", host);
				}
				if ( (ibuf = fileName.indexOf("DATE")) >= 0 ) {
					fileName = engine.replaceText(fileName, "DATE", engine.getDateTime());
				}
				if ( callId.length()>0 && fileName.indexOf("CALLID")>=0 ){
					fileName = engine.replaceText(fileName, "CALLID", callId);
				}
				if ( user.length()>0 && fileName.indexOf("USER")>=0 ){
					fileName = engine.replaceText(fileName, "USER", user);
				}
				if ( caller.length()>0 && fileName.indexOf("CALLER")>=0 ){
					fileName = engine.replaceText(fileName, "CALLER", caller);
				}
				if ( called.length()>0 && fileName.indexOf("CALLED")>=0 ){
					fileName = engine.replaceText(fileName, "CALLED", called);
				}

				// replace characters that would break the url
				if ( url.contains("\\") ) {
					url = engine.replaceText(url, "\\", "/");
				}
				if ( url.contains("'") ) {
					url = engine.replaceText(url, "'", "_");
				}
				if ( url.contains("\"") ) {
					url = engine.replaceText(url, "\"", "_");
				}

				engine.log(engine.eventLogLevel,"EVENT, http upload to: " + url + " from file: " + filePath + " (" + fileName + ")");

				loc_ERROR_PLACE=6;
				// The https preparation is done only when the URL starts with https in lower or
				// upper case.
				if ( url.indexOf("https") ==0 || url.indexOf("HTTPS") ==0 ) {
					engine.prepareHttps();
				}

				URL srvr;
				URLConnection srvr_connection = null;
				boolean tlsChanged=false;

				// each retry changes the TLS version, then the scheme, then the path
				for(int i=0;i<=4;i++) {
					if ( srvr_connection!=null ) {
						srvr_connection=null;
					}
					try {
						if ( i>0 ) {
							if ( curLoop==0 ) {
								loc_ERROR_PLACE=64000;
								boolean tlsRetry=false;
								// Stage 0 toggles the version: any other value, such as TLSv1.2,
								// becomes "TLS", while TLS, TLSv1.1 and TLSv1.0 become "TLSv1.2".
								// If the property cannot be set, the stage falls through to the
								// next one in the same attempt.
								if ( preferredTlsProtocol.length()<1 ) {
									String prevTlsProtocol = tlsProtocol;
									loc_ERROR_PLACE=64001;
									if ( tlsProtocol.length()>=1 && !tlsProtocol.equalsIgnoreCase("TLS") && !tlsProtocol.equalsIgnoreCase("TLSv1.1") && !tlsProtocol.equalsIgnoreCase("TLSv1.0") )
										tlsProtocol = "TLS";
									else
										tlsProtocol = "TLSv1.2";
									if (SipEngine.setSystemProperty("https.protocols", tlsProtocol)) {
										engine.log(5, "EVENT, retry with TLS version: " + tlsProtocol + " (old was: " + prevTlsProtocol+")");
										tlsChanged=true;
										tlsRetry=true;
									}
								}
								if ( !tlsRetry ) curLoop++;
							}
							if ( curLoop==1 ) {
								curLoop++;
							}
							if ( curLoop==2 ) {
								loc_ERROR_PLACE=64002;
								if ( url.indexOf("https")==0 ) {
									loc_ERROR_PLACE=64003;
									//retry with http instead of https
									url="http"+url.substring(5);
									httpsToHttp=true;
									engine.log(5,"EVENT, retry with http instead of https: " + url);
								}else{
									curLoop++;
								}
							}
							// The path is rewritten only when the URL has a query, unusual
							// characters or an audio extension; otherwise this stage passes
							// without a change.
							if ( curLoop==3 ) {
								loc_ERROR_PLACE=64004;
								//retry with a modified url if it may not be parsed
								if ( url.contains("?") || url.contains("|")
										|| url.contains("{") || url.contains("}")
										|| url.contains("<") || url.contains(">")
										|| url.contains("^") || url.contains("'")
										|| url.contains("\"") || url.contains("\\")
										|| url.contains("[") || url.contains("]")
										|| url.endsWith(".wav") || url.endsWith(".mp3") || url.endsWith(".gsm") || url.endsWith(".ogg")) {
									loc_ERROR_PLACE=64005;

									if ( httpsToHttp ) {
										url="https"+url.substring(4);
									}

									// Toggling the version a second time undoes stage 0: "TLS"
									// becomes "TLSv1.2" again.
									if ( tlsChanged ) {
										if ( tlsProtocol.length()>=1 && !tlsProtocol.equalsIgnoreCase("TLS") && !tlsProtocol.equalsIgnoreCase("TLSv1.1") && !tlsProtocol.equalsIgnoreCase("TLSv1.0") ) {
											tlsProtocol = "TLS";
										}else{
											tlsProtocol = "TLSv1.2";
										}
										SipEngine.setSystemProperty("https.protocols", tlsProtocol);
									}

									if ( url.contains("?") ) {
										url = engine.cutAtToken(url, "?",true);
									}
									if ( url.contains("\\") ) {
										url = engine.replaceText(url, "\\", "/");
									}
									if ( url.contains("[") ) {
										url = engine.replaceText(url, "[", "_");
									}
									if ( url.contains("]") ) {
										url = engine.replaceText(url, "]", "_");
									}
									if ( url.contains("|") ) {
										url = engine.replaceText(url, "|", "_");
									}
									if ( url.contains("{") ) {
										url = engine.replaceText(url, "{", "_");
									}
									if ( url.contains("}") ) {
										url = engine.replaceText(url, "}", "_");
									}
									if ( url.contains("<") ) {
										url = engine.replaceText(url, "<", "_");
									}
									if ( url.contains(">") ) {
										url = engine.replaceText(url, ">", "_");
									}
									if ( url.contains("'") ) {
										url = engine.replaceText(url, "'", "_");
									}
									if ( url.contains("\"") ) {
										url = engine.replaceText(url, "\"", "_");
									}
									if ( url.contains("^") ) {
										url = engine.replaceText(url, "^", "_");
									}
									if ( url.endsWith(".wav") || url.endsWith(".mp3") || url.endsWith(".gsm") || url.endsWith(".ogg") ) {
										int currFile = url.lastIndexOf("/");
										if ( currFile > 9 ) {
											url = url.substring(0, currFile);
										}
									}

									engine.log(5,"EVENT, retry with changed http path: " + url);
								}
							}
							curLoop++;
						}
						loc_ERROR_PLACE=65000;
						srvr = new URL(url);
						srvr_connection = srvr.openConnection();
						loc_ERROR_PLACE=65001;
						// With setDoOutput(true), HttpURLConnection sends a POST; the timeouts are
						// 10 seconds to connect and 20 seconds to read.
						srvr_connection.setDoOutput(true);
						loc_ERROR_PLACE=65002;
						srvr_connection.setConnectTimeout(10000);
						srvr_connection.setAllowUserInteraction(false);
						srvr_connection.setReadTimeout(20000);
						srvr_connection.setRequestProperty("X-type", "fileupload");
						srvr_connection.setRequestProperty("X-filename", fileName);
						srvr_connection.setRequestProperty("X-user", user);
						srvr_connection.setRequestProperty("X-caller", caller);
						srvr_connection.setRequestProperty("X-called", called);
						srvr_connection.setRequestProperty("X-callid", callId);
						String host=engine.getConfigString(5343);

						host=engine.getHostPart(host);

						srvr_connection.setRequestProperty("X-server", host);

						srvr_connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
						loc_ERROR_PLACE=65003;
						// Getting the output stream opens the connection, so any network or TLS
						// failure shows up here and leads to the next retry.
						strm_out = srvr_connection.getOutputStream();
						break;
					}catch(Throwable e) {
						strm_out=null;
						engine.logThrowable(5,"upload error cannot open url oop: "+engine.intToString(loc_ERROR_PLACE)+" at trycount: "+engine.intToString(i) + " url: "+url + " short: " + fileName,e);
						// A retry also stops when the app is exiting or the engine is stopping;
						// the last error is then rethrown to the outer catch.
						if ( i<4 && curLoop<4 && !SipEngine.appExiting && !engine.stopping ) continue;
						throw e;
					}
				}

				loc_ERROR_PLACE=6003;
				// The text parts go through this auto-flushing writer, and the file bytes go
				// directly to strm_out. Flushing the writer before each raw write keeps the parts
				// in their proper order on the wire.
				srvr_bufferedWriter = new PrintWriter(new OutputStreamWriter(strm_out,"UTF-8"), true);
				loc_ERROR_PLACE=6004;

				// START ONCE PER REQUEST
				srvr_bufferedWriter.append("--" + boundary).append(CRLF);
				srvr_bufferedWriter.append("Content-Disposition: form-data; name=\"param\"").append(CRLF);
				srvr_bufferedWriter.append("Content-Type: text/plain; charset=" + "UTF-8").append(CRLF);
				srvr_bufferedWriter.append(CRLF).append("filename").append(CRLF).flush();
				// END ONCE PER REQUEST

				loc_ERROR_PLACE=6005;
				File binaryFile = new File(filePath);
				loc_ERROR_PLACE=6006;

				// START ONCE PER FILE
				srvr_bufferedWriter.append("--" + boundary).append(CRLF);
				srvr_bufferedWriter.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"").append(CRLF);
				String media_type="";
				if ( fileName.indexOf(".wav")>0 )
				{
					media_type = "audio/x-wav";
				}
				else
				if ( fileName.indexOf(".mp3")>0 )
				{
					media_type = "audio/mpeg";
				}
				else
				if ( fileName.indexOf(".gsm")>0 )
				{
					media_type = "audio/x-gsm";
				}
				else
				if ( fileName.indexOf(".ogg")>0 )
				{
					media_type = "audio/ogg";
				}
				if ( media_type==null || media_type.length()<1 ) {
					try {
						media_type = URLConnection.guessContentTypeFromName(binaryFile.getName());
					}catch(Throwable e) {}
				}
				if ( media_type!=null && media_type.length()>0 ) {
					srvr_bufferedWriter.append("Content-Type: " + URLConnection.guessContentTypeFromName(binaryFile.getName())).append(CRLF);
					srvr_bufferedWriter.append("Content-Transfer-Encoding: binary").append(CRLF);
					srvr_bufferedWriter.append(CRLF).flush();
				}else{
					srvr_bufferedWriter.append("Content-Type: " + URLConnection.guessContentTypeFromName(binaryFile.getName())).append(CRLF);
					srvr_bufferedWriter.append("Content-Transfer-Encoding: binary").append(CRLF);
					srvr_bufferedWriter.append(CRLF).flush();
				}
				try {
					// Mode 1 sets a fixed length only for files over 5 MB (5242880 bytes), and
					// mode 2 sets it for any size that fits in an int. Mode 3 uses chunked
					// streaming with 1 MB chunks only from 5 MB up, mode 4 always uses it, and 0
					// uses neither.
					int v5 = engine.httpUploadMode;
					if ( v5!=0 && v5<3) {
						long calcLen = engine.getFileSize(filePath);
						if ( calcLen>0 && calcLen<Integer.MAX_VALUE-1 ) {
							if ( engine.httpUploadMode==2 || calcLen>5*1024*1024 ) {         // larger than 5 MB
								engine.log(5,"EVENT, http set precalculated content length " +SipEngine.longStr(calcLen));
								((HttpURLConnection)srvr_connection).setFixedLengthStreamingMode((int)calcLen);
							}
						}
						else
							engine.log(5,"EVENT, http (warn) content length was not preset " +SipEngine.longStr(calcLen));
					}
					else
					if ( v5==3 || v5==4 ) {
						int chunkLen=1024*1024;
						long calcLen=-2;
						boolean doAdapt=true;
						if ( v5==3 ) {
							calcLen = engine.getFileSize(filePath);
							int minadaptsize=5*1024*1024; //5MB
							doAdapt = calcLen>=minadaptsize;
						}
						if ( doAdapt ) {
							engine.log(5,"EVENT, http set chuned streaming " +SipEngine.longStr(calcLen));
							((HttpURLConnection)srvr_connection).setChunkedStreamingMode(chunkLen);
						}else
							engine.log(5,"EVENT, http (warn) not set chuned streaming " +SipEngine.longStr(calcLen));
					}
				}catch (Throwable e) { engine.logThrowable(5,"http apply httpuploadmode",e); }

				int readed = 0;
				int n=0;
				byte[] buffer = new byte[2048];
				loc_ERROR_PLACE=6007;

				// Waits for the file through engine.waitForFile, with a limit of 40000, before
				// opening it.
				engine.waitForFile(filePath, 40000);

				fileStr = new FileInputStream(filePath);

				BufferedInputStream data = new BufferedInputStream(fileStr);
				loc_ERROR_PLACE=11;
				// The file is copied in 2048-byte reads; readed counts only the file bytes, and it
				// later decides success.
				while ((n = data.read(buffer)) != -1) {
					strm_out.write(buffer, 0, n);
					readed+=n;
				}
				loc_ERROR_PLACE=6009;

				try {
					strm_out.flush();
				}catch (Throwable e) { engine.logThrowable(5,"http upload flush a",e); }
				srvr_bufferedWriter.append(CRLF).flush();
				// The closing boundary has two trailing dashes, which ends the multipart body.
				srvr_bufferedWriter.append("--" + boundary + "--").append(CRLF).flush();
				loc_ERROR_PLACE=6010;
				// END ONCE PER FILE

				try {
					srvr_bufferedWriter.flush();
				}catch (Throwable e) { engine.logThrowable(5,"http upload flush b",e); }

				try {
					strm_out.flush();
				}catch (Throwable e) { engine.logThrowable(5,"http upload flush c",e); }

				// If no response code can be read, 200 is assumed, so the upload counts as
				// successful as long as some bytes were sent.
				int responseCode = 200;
				// Get response code from server
				try {
					responseCode = ((HttpURLConnection)srvr_connection).getResponseCode();
					engine.log(5,"EVENT, http response: " +engine.intToString(responseCode));
				}catch(Throwable e) {
					engine.logThrowable(4,"http upload cannot obtain response code",e);
				}

				loc_ERROR_PLACE=6011;

				// A response code from 400 to 699 is reported as failure event 230, and the file
				// is not marked as uploaded.
				if ( responseCode>=400 && responseCode<700 ) {
					engine.sendEvent(230,"VREC,-1,4,3,"+url+",server response code "+engine.intToString(responseCode)+",AUTO", false);
					engine.log(engine.eventLogLevel,"WARNING, http upload server response code is "+engine.intToString(responseCode)+" with data uploaded "+engine.intToString(readed)+" bytes for http upload to: " + url + " from file: " + filePath + " (" + fileName + ")");
				}
				else {
					if (readed > 0) {
						uploadSuc = true;

						// remember the TLS version that worked
						if (tlsProtocol.length() > 0)
							preferredTlsProtocol = tlsProtocol;

						// Removes every "path," and "name," substring from the pending list;
						// fileName here is the expanded name, which can differ from the name the
						// constructor queued.
						if ( engine.uploadRetryMode > 0 && engine.pendingUploads.length() > 0 ) {
							engine.pendingUploads = engine.pendingUploads.replace(filePath+",", "");
							engine.pendingUploads = engine.pendingUploads.replace(fileName+",", "");
							engine.pendingUploads = engine.pendingUploads.replace(filePath+",", "");
							engine.pendingUploads = engine.pendingUploads.replace(fileName+",", "");
							engine.persistentState.lastChangeTime = SipEngine.getTickCount();
						}

						engine.sendEvent(231,"VREC,-1,3,3," + url + ",uploaded " + engine.intToString(readed) + " bytes,AUTO", false);
						engine.log(engine.eventLogLevel,"EVENT, http upload finished successfully "+engine.intToString(readed)+" bytes for http upload to: " + url + " from file: " + filePath + " (" + fileName + ")");
					}
					else {
						engine.sendEvent(232,"VREC,-1,4,3," + url + ",no upload data,AUTO", false);
						engine.log(engine.eventLogLevel,"WARNING, http no data uploaded "+engine.intToString(readed)+" bytes for http upload to: " + url + " from file: " + filePath + " (" + fileName + ") to " + url);
					}
				}
			}catch (Throwable ex) {
				// This event carries the escaped urlOverride rather than the URL that was built.
				engine.sendEvent(233,"VREC,-1,4,3,"+engine.escapeValue(urlOverride)+","+engine.escapeValue("upload error7 "+ex.getMessage())+",AUTO", false);
				engine.logException(2,"http upload error1 to "+url+" ("+fileName+" "+engine.intToString(loc_ERROR_PLACE)+")", ex);
			}finally {
				// Each close has its own try block, so a failure closing one stream does not stop
				// the others from being closed.
				try{ if ( fileStr!=null ) fileStr.close(); }catch(Throwable e2){};
				try{ if ( strm_out!=null ) strm_out.close(); }catch(Throwable e2){};
				try{ if ( srvr_bufferedWriter!=null ) srvr_bufferedWriter.close(); }catch(Throwable e2){};
			}
		}catch(Throwable e00) {
			// If reporting the error fails as well, a fatal line is logged and run() returns
			// before the delete or requeue step.
			try {
				engine.sendEvent(235,"VREC,-1,4,3,"+engine.escapeValue(urlOverride)+","+engine.escapeValue("upload error x "+e00.getMessage())+",AUTO", false);
				engine.logException(2,"http upload error4 " + fileName, e00);
			} catch (Throwable e01) {
				SipEngine.logFatal("FATALCATCH: hv564ddsdhhh");
				return;
			}
		}

		try {
			// The file is deleted only for a configured upload with keepMode 2, and then when the
			// upload succeeded, when retries are off, or when it is persistent and the retry mode
			// is below 2. For example, a persistent upload that fails under retry mode 1 is
			// deleted, but under retry mode 2 it is kept and is not queued.
			if ( configured && keepMode==2 &&
					(  uploadSuc  ||  (engine.uploadRetryMode<1) || (persistent && engine.uploadRetryMode<2)  ) ) {
				engine.log(5,"EVENT, removing local file " +filePath);
				// Copies of the path with wav, mp3, ogg and gsm extensions are deleted as well,
				// and engine.lastFilePath is cleared.
				engine.deleteFile(filePath);
				engine.deleteFile(engine.replaceExtension(filePath, "wav"));
				engine.deleteFile(engine.replaceExtension(filePath, "mp3"));
				engine.deleteFile(engine.replaceExtension(filePath, "ogg"));
				engine.deleteFile(engine.replaceExtension(filePath, "gsm"));
				engine.lastFilePath="";
				return;
			}
			if ( !uploadSuc && engine.uploadRetryMode>0 && !persistent ) {
				engine.log(5,"EVENT, not removing local file h on fail and later retry: "+filePath);
				// queue the file again unless it is already pending
				if ( !engine.pendingUploads.contains(fileName + "," + filePath + ",") ) {
					engine.pendingUploads = engine.pendingUploads + fileName + "," + filePath + ",";
					engine.persistentState.lastChangeTime = SipEngine.getTickCount();
				}
				return;
			}
			// Reached when configuration keeps the file: keepMode is not 2 or configured is false,
			// or a persistent upload failed with retry mode 2 or more.
			engine.log(5,"EVENT, not removing local file i on cfg keep (" + engine.intToString(keepMode) + " / " + engine.intToString(engine.keepFilesMode) + ") " + filePath);
		} catch (Throwable e3) {
			try {
				engine.logException(2,"http upload error5 " + fileName, e3);
				return;
			} catch (Throwable e4) {}
			SipEngine.logFatal("FATALCATCH: hv564ddsdhhh");
		}
	}

}

/*
 * Runs one background job per instance on its own thread. Each constructor stores its arguments in
 * public fields, and init() records the task kind and start time and then starts the thread, so
 * run() finds every input ready and dispatches on taskType. The jobs are network requests, DNS
 * lookups whose results are published to the shared engine under a static lock, file writes, TCP
 * connects, and the start and stop of external ffmpeg recorder and ffplay player processes. Video
 * jobs chain into each other. A started process spawns stdout and stderr reader tasks, and a stop
 * spawns a parallel second stop task plus reader-closing tasks; they coordinate through numeric
 * state fields on the engine and the media session. Results are left in resultCode and resultText,
 * and cancelled, waitLock and the two wait helpers let other threads cancel the task or wait for
 * it.
 */
package com.lanmelio.mizudroid.sipstack;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import com.lanmelio.jvoip.SipStack;
import com.lanmelio.jvoip.TextFormat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Every constructor except the first ends by calling init(), so creating an instance also starts
 * its thread.
 */
public final class AsyncTaskThread extends Thread  
{
	/**
	 * Static, so it is shared by every ring-tone task. It holds 1 or 0 for the playback flag of
	 * the latest ring task, and -1 after the reset in that branch.
	 */
	public static int ringState = -1;
	public SipEngine core = null;
	/**
	 * Volatile so that a flag set from another thread by cancel() or finish() is seen by the
	 * polling loops in run() and in the wait helpers. finish() also sets it at the end of every
	 * run() that reaches the end, so a finished task reads as cancelled.
	 */
	public volatile boolean cancelled = false;
	/**
	 * Selects the branch in run(). It stays MATASK_NONE only for the one-argument constructor,
	 * whose thread is never started.
	 */
	public int taskType = MATASK_NONE;
	/**
	 * Outputs left for whoever holds the task. For example, TCP_CONNECT sets resultCode to 1 on
	 * success, and the DNS tasks put the resolved text, or "-", in resultText.
	 */
	public int resultCode = 0;
	public String resultText = "";
	public boolean playback = false;
	public int mediaType = 0;
	/**
	 * Generic inputs whose meaning depends on the task. For example, TCP_CONNECT reads textParam1
	 * as the host, line as the remote port, textParam2 as the bind choice and mediaType as the
	 * local port.
	 */
	public String textParam1 = "";
	public String textParam2 = "";
	public Object payload = null;
	/**
	 * Created on demand by waitUntilReallyStoppingWhileTimeoutMsec and cleared when it returns.
	 * While it is non-null, WaitUntilNotStoppingOrTimeout returns false and the start-up wait
	 * loops break early.
	 */
	public Object waitLock = null;
	public byte[] data = null;
	/**
	 * Set from elapsedRealtime in init() and overwritten with getTickCount at the top of run(), so
	 * the "finished in" log line measures the work from that second stamp.
	 */
	public long startTime = 0L;
	public int line = 0;
	/**
	 * Static, so lookups running on different task instances serialize their updates to the
	 * engine's DNS counters, result fields and thread list.
	 */
	private static final Object dnsLock = new Object();

	/**
	 * Task codes. TaskNames maps each of them back to its constant name for logging and thread
	 * registration.
	 */
	private final static int MATASK_NONE = 1; 

	private final static int MATASK_STARTMEDIA = 17; 


	private final static int MATASK_CHECKLICENSE = 2; 
	private final static int MATASK_LOCALIPFROMGOO = 14; 

	private final static int MATASK_CHECKGEO = 3;
	private final static int MATASK_HTTPREQ = 4;
	private final static int MATASK_HTTPREQ_SCURL = 55;
	private final static int MATASK_APIREQ = 5;

	private final static int MATASK_DNSLOOKUP_SRV = 7; 
	private final static int MATASK_DNSLOOKUP_A = 8; 
	private final static int MATASK_DNSLOOKUP_G = 45; 

	private final static int MATASK_API_Stop = 10; 
	private final static int MATASK_API_Exit = 12; 
	private final static int MATASK_PROCESSDESTROY = 51;
	private final static int MATASK_PROCESSDESTROY2 = 52; 

	private final static int MATASK_WPAPI_TCPSERVER = 22; 
	private final static int MATASK_WPAPI_TCPCLIENT = 24; 
	private final static int MATASK_TCP_CONNECT = 56; 
	private final static int MATASK_WPAPI_SRVTCPCLIENT = 26; 
	private final static int MATASK_WPAPI_TLSSERVER = 23; 
	private final static int MATASK_WPAPI_TCPUDP = 25; 

	private final static int MATASK_TLSCERTDOWNLOAD = 27; 

	private final static int MATASK_PLAYRINGTONE = 18; 
	private final static int MATASK_AUDICLOSE_PLAYER = 15; 
	private final static int MATASK_AUDICLOSE_RECORDER = 16; 
	private final static int MATASK_STOPAUDIOCLIP = 54; 

	private final static int MATASK_ASKFORWHITELIST = 28; 

	private final static int MATASK_WRITETEXTFILE = 29; 
	private final static int MATASK_WRITEBINARYFILE = 30; 


	private final static int MATASK_START_FFMPEG = 31; 
	private final static int MATASK_START_FFPLAY = 32; 
	private final static int MATASK_FFPLAY_STDOUT = 39; 
	private final static int MATASK_FFPLAY_STDERR = 40; 
	private final static int MATASK_FFMPEG_STDOUT = 37; 
	private final static int MATASK_FFMPEG_STDERR = 38; 
	private final static int MATASK_STOP_FFPLAY = 35; 
	private final static int MATASK_STOP_FFPLAY2 = 36; 
	private final static int MATASK_STOP_FFMPEG = 33; 
	private final static int MATASK_STOP_FFMPEG2 = 34; 
	private final static int MATASK_GETVIDEODEVICES = 41; 

	private final static int MATASK_CHCECKFFMPEGBIN = 42; 
	private final static int MATASK_CHCECKFFMPEGBINX = 53; 

	private final static int MATASK_GETAUDIOCFG = 19; 

	private final static int MATASK_REFRESHMIXERS = 20; 
	private final static int MATASK_LCCERRDSPLAY = 21; 

	private final static int MATASK_USERLICENSEKEYINPUT = 6; 

	private final static int MATASK_COMMONINIT2 = 9; 
	private final static int MATASK_TEST = 43; 
	private final static int MATASK_MAINLOGICPREINIT = 44; 
	private final static int MATASK_DELAYEDSTARTUPTASKS = 46; 
	private final static int MATASK_GETMIXERINFO = 49; 

	private final static int MATASK_STOPBUFFEREDREADER = 50; 

	/**
	 * Leaves taskType at MATASK_NONE and does not call init(), so this instance's thread is not
	 * started here.
	 */
	public AsyncTaskThread(SipEngine ca)
	{
		setName("MAsyncTask");
		core=ca;
		waitLock=null;
	}

	/**
	 * A negative TaskId means "this task's own type". Every code declared above has its own case,
	 * and any other value returns "MATASK_UNKNOWN_" with the id appended through
	 * TextFormat.appendLast.
	 */
	public final String TaskNames(int TaskId)
	{
		if (TaskId < 0) TaskId = taskType;
		switch (TaskId)
		{
		case MATASK_NONE: return "MATASK_NONE";
		case MATASK_CHECKLICENSE: return "MATASK_CHECKLICENSE";
		case MATASK_CHECKGEO: return "MATASK_CHECKGEO";
		case MATASK_HTTPREQ: return "MATASK_HTTPREQ";
		case MATASK_APIREQ: return "MATASK_APIREQ";
		case MATASK_USERLICENSEKEYINPUT: return "MATASK_USERLICENSEKEYINPUT";
		case MATASK_DNSLOOKUP_SRV: return "MATASK_DNSLOOKUP_SRV";
		case MATASK_DNSLOOKUP_A: return "MATASK_DNSLOOKUP_A";
		case MATASK_COMMONINIT2: return "MATASK_COMMONINIT2";
		case MATASK_API_Stop: return "MATASK_API_Stop";
		case MATASK_API_Exit: return "MATASK_API_Exit";
		case MATASK_LOCALIPFROMGOO: return "MATASK_LOCALIPFROMGOO";
		case MATASK_AUDICLOSE_PLAYER: return "MATASK_AUDICLOSE_PLAYER";
		case MATASK_AUDICLOSE_RECORDER: return "MATASK_AUDICLOSE_RECORDER";
		case MATASK_STARTMEDIA: return "MATASK_STARTMEDIA";
		case MATASK_PLAYRINGTONE: return "MATASK_PLAYRINGTONE";
		case MATASK_GETAUDIOCFG: return "MATASK_GETAUDIOCFG";
		case MATASK_REFRESHMIXERS: return "MATASK_REFRESHMIXERS";
		case MATASK_LCCERRDSPLAY: return "MATASK_LCCERRDSPLAY";
		case MATASK_WPAPI_TCPSERVER: return "MATASK_WPAPI_TCPSERVER";
		case MATASK_WPAPI_TLSSERVER: return "MATASK_WPAPI_TLSSERVER";
		case MATASK_WPAPI_TCPCLIENT: return "MATASK_WPAPI_TCPCLIENT";
		case MATASK_WPAPI_TCPUDP: return "MATASK_WPAPI_TCPUDP";
		case MATASK_WPAPI_SRVTCPCLIENT: return "MATASK_WPAPI_SRVTCPCLIENT";
		case MATASK_TLSCERTDOWNLOAD: return "MATASK_TLSCERTDOWNLOAD";
		case MATASK_ASKFORWHITELIST: return "MATASK_ASKFORWHITELIST";
		case MATASK_WRITETEXTFILE: return "MATASK_WRITETEXTFILE";
		case MATASK_WRITEBINARYFILE: return "MATASK_WRITEBINARYFILE";
		case MATASK_START_FFMPEG: return "MATASK_START_FFMPEG";
		case MATASK_START_FFPLAY: return "MATASK_START_FFPLAY";
		case MATASK_STOP_FFMPEG: return "MATASK_STOP_FFMPEG";
		case MATASK_STOP_FFMPEG2: return "MATASK_STOP_FFMPEG2";
		case MATASK_STOP_FFPLAY: return "MATASK_STOP_FFPLAY";
		case MATASK_STOP_FFPLAY2: return "MATASK_STOP_FFPLAY2";
		case MATASK_FFMPEG_STDOUT: return "MATASK_FFMPEG_STDOUT";
		case MATASK_FFMPEG_STDERR: return "MATASK_FFMPEG_STDERR";
		case MATASK_FFPLAY_STDOUT: return "MATASK_FFPLAY_STDOUT";
		case MATASK_FFPLAY_STDERR: return "MATASK_FFPLAY_STDERR";
		case MATASK_GETVIDEODEVICES: return "MATASK_GETVIDEODEVICES";
		case MATASK_CHCECKFFMPEGBIN: return "MATASK_CHCECKFFMPEGBIN";
		case MATASK_TEST: return "MATASK_TEST";
		case MATASK_MAINLOGICPREINIT: return "MATASK_MAINLOGICPREINIT";
		case MATASK_DNSLOOKUP_G: return "MATASK_DNSLOOKUP_G";
		case MATASK_DELAYEDSTARTUPTASKS: return "MATASK_DELAYEDSTARTUPTASKS";
		case MATASK_GETMIXERINFO: return "MATASK_GETMIXERINFO";
		case MATASK_STOPBUFFEREDREADER: return "MATASK_STOPBUFFEREDREADER";
		case MATASK_PROCESSDESTROY: return "MATASK_PROCESSDESTROY";
		case MATASK_PROCESSDESTROY2: return "MATASK_PROCESSDESTROY2";
		case MATASK_CHCECKFFMPEGBINX: return "MATASK_CHCECKFFMPEGBINX";
		case MATASK_STOPAUDIOCLIP: return "MATASK_STOPAUDIOCLIP";
		case MATASK_HTTPREQ_SCURL: return "MATASK_HTTPREQ_SCURL";
		case MATASK_TCP_CONNECT: return "MATASK_TCP_CONNECT";
		}

		StringBuilder SB = new StringBuilder("MATASK_UNKNOWN_");
		return TextFormat.appendLast(TaskId, SB, "");
	}

	/**
	 * The constructors differ only in which fields they fill before init(). Because init() calls
	 * start() last, all of these writes are visible to the new thread under the Java rule that
	 * actions before Thread.start happen-before the started thread's actions.
	 */
	public AsyncTaskThread(SipEngine ca, int tasktype)
	{
		init(ca, tasktype);
	}

	public AsyncTaskThread(SipEngine ca, int tasktype, Object payload2)
	{
		payload=payload2;
		init(ca, tasktype);
	}

	public AsyncTaskThread(SipEngine ca, int tasktype, Object payload2, int param1)
	{
		line=param1;
		payload=payload2;
		init(ca, tasktype);
	}

	/**
	 * Used for process tasks. The Process goes into payload, and the two names are what
	 * PROCESSDESTROY2 passes to killProcess if the process outlives its grace period.
	 */
	public AsyncTaskThread(SipEngine ca, int tasktype, Process proc, String param1, String param2)
	{
		textParam1=param1;
		textParam2=param2;
		payload=proc;
		init(ca, tasktype);
	}

	public AsyncTaskThread(SipEngine ca, int tasktype, String param1)
	{
		textParam1=param1;
		init(ca, tasktype);
	}

	public AsyncTaskThread(int tasktype, SipEngine ca, String param1, String param2)
	{
		textParam1=param1;
		textParam2=param2;
		init(ca, tasktype);
	}

	public AsyncTaskThread(SipEngine ca, int tasktype, String param1, String param2, int param3)
	{
		textParam1=param1;
		textParam2=param2;
		line=param3;
		init(ca, tasktype);
	}

	public AsyncTaskThread(int tasktype, int param1, SipEngine ca)
	{
		line=param1;
		init(ca, tasktype);
	}

	public AsyncTaskThread(SipEngine ca, int tasktype, int param1, int param2)
	{
		line=param1;
		mediaType=param2;
		init(ca, tasktype);
	}

	public AsyncTaskThread(SipEngine ca, int tasktype, int param1, int param2, Object payload2)
	{
		line=param1;
		mediaType=param2;
		payload=payload2;
		init(ca, tasktype);
	}

	/**
	 * Order matters here. The fields are assigned first and start() is called last, so run() never
	 * sees a half-filled task. The thread name is fixed, and the real task name is registered
	 * later in run().
	 */
	public final void init(SipEngine ca, int tasktype)
	{
		setName("MAsyncTask");
		core=ca;
		taskType=tasktype;
		waitLock=null;
		// elapsedRealtime is the boot-based monotonic clock. reportAbort subtracts from this field
		// using the same clock.
		startTime = SystemClock.elapsedRealtime();
		start();
	}

	/**
	 * Marks the task cancelled and wakes every thread blocked in
	 * waitUntilReallyStoppingWhileTimeoutMsec on waitLock. run() calls this as its last step, and
	 * reportAbort calls it on early returns, so waiters are released whichever way the job ends.
	 */
	public final void finish()
	{
		try
		{
			cancelled = true;

			// The field is copied first because the waiting thread sets waitLock back to null when
			// it leaves; the null test runs on the copy.
			Object lock = waitLock;
			if (lock!=null)
			{
				synchronized (lock)
				{
					waitLock.notifyAll();
				}
			}
		}
		catch (Throwable e)
		{
		}
	}

	/**
	 * Only sets the flag and does not notify. A thread in waitUntilReallyStoppingWhileTimeoutMsec
	 * notices it at its next 100 ms wake-up, and the run() loops notice it on their next pass.
	 */
	public final void cancel() 
	{
		try
		{
			cancelled=true;
		}
		catch(Throwable ex)
		{
		}
	}

	/**
	 * Sleeps in 100 ms steps and returns true only if the whole span passes while the task is not
	 * cancelled, the engine is not terminating, no waitLock exists and this thread is alive. It
	 * returns false as soon as one of these fails. Tasks call it on their own thread as an
	 * interruptible delay. The step count truncates: 2500 ms gives 25 sleeps of 100 ms, and 250 ms
	 * gives only 2, about 200 ms.
	 */
	public final boolean WaitUntilNotStoppingOrTimeout(long timeoutinmsec)
	{
		try
		{
			// Spans of 100 ms or less get a single sleep followed by one recheck of the same
			// conditions.
			if (timeoutinmsec<=100L)
			{
				if (!cancelled && (core==null || !core.terminating) && waitLock==null && isAlive())
				{
					Thread.sleep(timeoutinmsec);
					if (!cancelled && !core.terminating && waitLock==null && isAlive()) return true;
				}
				return false;
			}

			// The cast binds before the division, so the remainder below 100 ms is dropped from
			// the step count.
			int iters=(int)timeoutinmsec/100;
			long st2 = SystemClock.elapsedRealtime();

			for (long i=0L; i<iters; i++)
			{
				if (cancelled) return false;
				if (core!=null && core.terminating || waitLock!=null || !isAlive()) return false;
				// The elapsed-time check lets a slow loop, for example one delayed by scheduling,
				// return true once the wall time has already covered the request.
				if (SystemClock.elapsedRealtime()-st2 > timeoutinmsec) return true;

				Thread.sleep(100L);
			}

			if (!cancelled && (core==null || !core.terminating) && waitLock==null && isAlive()) return true;
			return false;
		}
		catch(Throwable ex)
		{
			// Any exception, including an interrupt during sleep, is logged and reported as false,
			// the same as a cancel.
			if (core!=null) core.logException(3, "MAsyncTask Wait", ex);
			return false;
		}
	}

	// waits on the wait lock until finish() wakes it up or the timeout elapses
	public final void waitUntilReallyStoppingWhileTimeoutMsec(long MsecTimer)
	{
		int iters;
		long st2;
		long i;
		try
		{
			// Returns at once if there is nothing to wait for: the task is already cancelled, the
			// engine is terminating, or this task's thread is not alive.
			if (cancelled) return;
			if (core!=null && core.terminating || !isAlive()) return;

			// Same truncating step count as the other helper: 3000 ms gives 30 waits of up to 100
			// ms. The elapsed-time check below can end the loop sooner.
			iters=(int)MsecTimer/100;
			st2 = SystemClock.elapsedRealtime();
			// Creating the lock makes it visible to finish(), which notifies it. While the lock
			// exists, WaitUntilNotStoppingOrTimeout on this task returns false, so a task that is
			// delaying itself stops delaying.
			if (waitLock==null) waitLock = new Object();
			i = 0L;
		}
		catch(Throwable ex)
		{
			if (core!=null) core.logException(3, "MAsyncTask abrupt termination " + TaskNames(taskType), ex);
			return;
		}

		try
		{
			while (i<iters)
			{
				if (cancelled) return;
				if (core!=null && core.terminating || !isAlive()) return;
				if (SystemClock.elapsedRealtime()-st2 > MsecTimer) break;

				// The field is re-read on every pass because finish() or another waiter may have
				// changed it. A null value ends the wait.
				Object lock = waitLock;
				if (lock==null) break;
				synchronized (lock)
				{
					// The 100 ms cap bounds each block, so a cancel() that sends no notify, or a
					// thread that died, is seen within one step.
					waitLock.wait(100L);
				}
				i++;
			}

			// The warning is logged only when the loop ran out of time, not when it ended because
			// the task was cancelled, the engine began terminating or the thread died.
			if (core!=null && core.logLevel >= 3 && (i>=iters || SystemClock.elapsedRealtime()-st2 > MsecTimer)
					&& !cancelled && !core.terminating && isAlive())
			{
				core.log(3, "EVENT,(warn) thread wait timeout " + Long.toString(MsecTimer) + " " + Long.toString(iters) + " for task: " + TaskNames(taskType), false);
			}
		}
		catch(Throwable ex)
		{
			if (core!=null) core.logException(3, "MAsyncTask abrupt termination " + TaskNames(taskType), ex);
		}

		// Clearing the lock puts WaitUntilNotStoppingOrTimeout and the start-up loops back to
		// normal behaviour for later callers.
		waitLock = null;
	}

	/**
	 * Used by branches that return early from run(). Those returns skip the finish() at the end of
	 * run(), so this method logs the early end at level 5 and then calls finish() itself so that
	 * waiters are released.
	 */
	public final void reportAbort()
	{
		try
		{
			if (core!=null && core.logLevel >= 5)
			{
				// For text-file writes the log line leaves out textParam1, as the start and finish
				// lines in run() also do.
				if (taskType==MATASK_WRITETEXTFILE)
				{
					StringBuilder SB = new StringBuilder("EVENT,async task ");
					SB.append(TaskNames(taskType)).append(" abrupted in ").append(Long.toString(SystemClock.elapsedRealtime()-startTime)).append(" msec with ").append(Integer.toString(resultCode)).append(" ").append(resultText);
					SB.append(" (pb: ").append(playback?"true":"false").append(" pi2: ").append(Integer.toString(line)).append(" pi1: ").append(Integer.toString(line)).append(" p1: ").append(textParam2).append(")");
					core.log(5, SB.toString(), false);
				}
				else
				{
					StringBuilder SB = new StringBuilder("EVENT,async task ");
					SB.append(TaskNames(taskType)).append(" abrupted in ").append(Long.toString(SystemClock.elapsedRealtime()-startTime)).append(" msec with ").append(Integer.toString(resultCode)).append(" ").append(resultText);
					SB.append(" (pb: ").append(playback?"true":"false").append(" pi1: ").append(Integer.toString(line)).append(" pi2: ").append(Integer.toString(line)).append(" p1: ").append(textParam1).append(" p2: ").append(textParam2).append(")");
					core.log(5, SB.toString(), false);
				}
			}
		}
		catch (Throwable e)
		{
			try
			{
				if (core!=null) core.logException(2, "MAsyncTaskRunRet", e);
			}
			catch (Throwable ey)
			{
				return;
			}
		}

		// Runs even when logging failed, except when logging the logging failure also threw, in
		// which case the method returns first.
		try { finish(); } catch(Throwable ex) { }
	}

	public final MediaSession getSession()
	{
		return getSession(130);
	}

	/**
	 * Resolves the media session from payload when it is set, otherwise from the engine's active
	 * call. Each call resolves again, so repeated getSession() calls in one branch can land on
	 * different sessions if the active call changes between them.
	 */
	public final MediaSession getSession(int type)
	{
		MediaStream ep;
		// payload is cast to MediaStream here. Tasks whose payload holds a Socket, BufferedReader
		// or Process must not reach this method with payload still set. The reader tasks spawned
		// by the start methods are built without payload, so they take the active call.
		if (payload!=null) ep = (MediaStream)payload;
		else ep = core.getActiveCall();

		if (ep!=null)
		{
			// A stream with no video handler whose state is below 7 or at least 15 is passed over,
			// and the engine's default session is used instead.
			if (ep.videoHandler==null && (ep.state>=15 || ep.state<7)) return core.getDefaultSession(type);
			return ep.getMediaSession(type);
		}
		return core.getDefaultSession(type);
	}

	/**
	 * Same source as getSession: the MediaStream in payload when set, else the engine's active
	 * call, which may be null.
	 */
	public final MediaStream getCall()
	{
		if (payload!=null) return (MediaStream)payload;
		return core.getActiveCall();
	}

	@Override
	public final void run()
	{
		// run() registers the thread, logs the start, returns early if the task was cancelled
		// before it began, dispatches on taskType, logs the finish, and ends with finish(). Any
		// throwable from a branch is logged at level 2 and does not skip the final finish() unless
		// the logging itself throws.
		try
		{
			if (core!=null)
			{
				core.markThreadStart(TaskNames(taskType));
				// STARTMEDIA and CHCECKFFMPEGBINX are registered unconditionally. Other tasks are
				// registered only when they appear in the two lists below, and START_FFPLAY only
				// when mediaType is 5 or more. Any task not listed, for example CHECKGEO's
				// neighbour COMMONINIT2, runs unregistered.
				if (taskType!=MATASK_STARTMEDIA && taskType!=MATASK_CHCECKFFMPEGBINX)
				{
					if (taskType==MATASK_STOPBUFFEREDREADER || taskType==MATASK_PROCESSDESTROY2 || taskType==MATASK_CHECKLICENSE || taskType==MATASK_CHECKGEO || 
							taskType==MATASK_HTTPREQ || taskType==MATASK_HTTPREQ_SCURL || taskType==MATASK_APIREQ || taskType==MATASK_USERLICENSEKEYINPUT ||
							taskType==MATASK_TLSCERTDOWNLOAD || taskType==MATASK_WRITETEXTFILE || taskType==MATASK_CHCECKFFMPEGBIN ||
							taskType==MATASK_DNSLOOKUP_G || taskType==MATASK_DELAYEDSTARTUPTASKS )
					{
						SipEngine.registerThread("MAsyncTask_"+TaskNames(taskType));
					}
					else if (taskType==MATASK_START_FFPLAY && mediaType>=5 || taskType==MATASK_WPAPI_TCPSERVER || taskType==MATASK_STOPAUDIOCLIP ||
							taskType==MATASK_WPAPI_TLSSERVER || taskType==MATASK_WPAPI_TCPCLIENT || taskType==MATASK_WPAPI_TCPUDP ||
							taskType==MATASK_STOP_FFMPEG || taskType==MATASK_STOP_FFMPEG2 || taskType==MATASK_STOP_FFPLAY2 ||
							taskType==MATASK_FFMPEG_STDOUT || taskType==MATASK_FFMPEG_STDERR ||
							taskType==MATASK_FFPLAY_STDOUT || taskType==MATASK_FFPLAY_STDERR )
					{
						SipEngine.registerThread("MAsyncTask_"+TaskNames(taskType));
					}
				}
				else SipEngine.registerThread("MAsyncTask_"+TaskNames(taskType));

				if (core.logLevel >= 5)
				{
					if (taskType==MATASK_WRITETEXTFILE)
					{
						core.log(5, "EVENT,async task start "+TaskNames(taskType)+" (pb: "+SipEngine.boolToString(playback)+" pi1: "+SipEngine.intToString(line)+" pi2: "+SipEngine.intToString(mediaType)+" p2: "+textParam2+")");
					}
					else
					{
						core.log(5, "EVENT,async task start "+TaskNames(taskType)+" (pb: "+SipEngine.boolToString(playback)+" pi1: "+SipEngine.intToString(line)+" pi2: "+SipEngine.intToString(mediaType)+" p1: "+textParam1+" p2: "+textParam2+")");
					}
				}
			}

			// The start time is re-stamped with the engine tick clock so that the finish log
			// subtracts values from one clock.
			startTime = SipEngine.getTickCount();

			// A task cancelled before its thread got here does no work and releases any waiters.
			if (cancelled)
			{
				finish();
				return;
			}

			switch (taskType)
			{
			case MATASK_CHECKGEO:
				core.checkGeo(false);
				break;

			case MATASK_HTTPREQ:
				{
					// An empty reply is replaced by an error text, so the 240 event and resultText
					// are never empty. The event reads "ANSWER,RESULT:<reply>,
					// REQUEST:<url>,EOFANSWER".
					String answera = core.httpRequest(textParam1, textParam2);
					if (answera.length()<1) answera="ERROR: no answers";

					resultText = answera;
					core.sendEvent(240, "ANSWER,RESULT:"+answera+", REQUEST:"+textParam1 +",EOFANSWER", false);
					if (core.logLevel >= 5) core.log(5, "EVENT,http async api req answer is " + answera);    
				}
				break;

			case MATASK_HTTPREQ_SCURL:
				{
					// Same request as HTTPREQ but without an event. Only resultText and the log
					// carry the reply.
					String answera = core.httpRequest(textParam1, textParam2);
					if (answera.length()<1) answera="ERROR: no answers";

					resultText = answera;
					if (core.logLevel >= 5) core.log(5, "EVENT,http scurl api req answer is " + answera);    
				}
				break;

			case MATASK_APIREQ:
				{
					String answer = core.apiRequest(textParam1);
					// An empty reply becomes "noneexists" before it reaches the event and
					// handleContactListAnswer, so every queried contact is then filed as missing
					// unless its name is followed by ':' inside that text.
					if (answer.length()<1) answer="noneexists";
					core.sendEvent(241, "SERVERCONTACTS," +answer, false);

					// The event above receives the full reply. resultText and the log see only the
					// first 100 characters. The contact matching below uses the full reply.
					String fullanswer = answer;
					if (answer.length()>100) answer = answer.substring(0, 100);

					resultText=answer;

					if (core.logLevel >= 5) core.log(5, "EVENT,api req answer is " + answer);
					handleContactListAnswer(fullanswer);            
				}
				break;

			case MATASK_USERLICENSEKEYINPUT:
				{
					core.handleLicenseKeyInput(textParam1);
				}
				break;

			case MATASK_LCCERRDSPLAY:  
				{
					core.displayLicenseError();
				}
				break;

			case MATASK_API_Stop:
				{
					// payload is cleared before apiStop runs so the task stops holding the stack
					// during the call. line and mediaType are passed through as the two extra
					// arguments.
					SipStack ste = (SipStack)payload;
					if (ste!=null)
					{
						payload = null;
						core.apiStop(ste, line, mediaType);
					}

					payload = null;
				}
				break;

			case MATASK_API_Exit:
				{
					// payload is cleared first, and apiExit receives the stack even when it is
					// null.
					SipStack sta = (SipStack) payload;
					payload = null;

					core.apiExit(sta);
				}
				break;

			case MATASK_LOCALIPFROMGOO:
				{
					// The counter is raised for the length of the lookup so that other code can
					// see one is in flight. An empty answer is stored as "-" in both resultText
					// and the engine field.
					core.localAddressLookups++;
					String local_ip = core.getLocalAddressFromGoogle();
					if (local_ip.length()<1) local_ip="-";
					resultText=local_ip;
					core.log(6, "EVENT,async task local addr from google: " + local_ip);
					core.localAddressFromGoogle = local_ip;
					core.localAddressLookups--;
				}
				break;

			case MATASK_COMMONINIT2:
				{
					// line doubles as a start-up delay in milliseconds; 500 gives five 100 ms
					// sleeps. commonInit2 runs afterwards whether the delay completed or was cut
					// short.
					if (line>0)
					{
						WaitUntilNotStoppingOrTimeout((long) line);
					}

					if (core!=null) core.commonInit2();
				}
				break;

			case MATASK_AUDICLOSE_PLAYER:
				{
					// payload is cleared before close() so the task no longer references the audio
					// object.
					AudioOutput ao = (AudioOutput)payload;
					payload=null;
					if (ao!=null) ao.close();
				}
				break;

			case MATASK_AUDICLOSE_RECORDER:
				{
					AudioRecorderThread ai = (AudioRecorderThread)payload;
					payload=null;
					if (ai!=null) ai.close();
				}
				break;

			case MATASK_STARTMEDIA:
				{
					// payload is cleared before the call, and the thread is registered a second
					// time under "startmedia". resultCode receives startMedia's return value.
					MediaStream ep = (MediaStream)payload;
					payload=null;

					if (ep!=null)
					{
						SipEngine.registerThread("startmedia");
						resultCode=ep.startMedia(line, textParam1);
					}
				}
				break;

			case MATASK_PLAYRINGTONE:
				{
					// A disabled ring setting overrides the request, so ringState becomes 0 even
					// when playback was asked for.
					if (playback && core.ringDisabled) playback=false;

					if (playback) ringState=1;
					else ringState=0;

					if (textParam2.length()>0)
					{
						boolean outgoingcall = textParam2.equalsIgnoreCase("outgoingcall");
					}

					// ringState is static, so a concurrent ring task may have set it to 0 after
					// this task set 1. That case is logged before the value is reset to -1.
					if (core.callManager!=null && playback)
					{
						if (ringState==0 && core.logLevel >= 5) core.log(5, "EVENT,ring stopped while start finished. Stopping again");
						ringState=-1;
					}
				}
				break;

			case MATASK_GETAUDIOCFG:
				{
					resultCode=999;
				}
				break;

			case MATASK_MAINLOGICPREINIT:
				{
					SipLogic th = core.sipLogic;
					if (th!=null)
					{
						th.preInit();
					}
				}
				break; 

			case MATASK_TEST:
				// Stress run: starts ten calls 300 ms apart, waits 12 s, then calls hangupAll
				// three times 100 ms apart. These plain sleeps ignore cancel().
				for(int i2=0; i2<10; i2++)  
				{
					core.log(3, "EVENT, starting call " + SipEngine.intToString(i2));
					core.callManager.startCall();  
					Thread.sleep(300L);  
				}

				Thread.sleep(12000L);  

				for(int i3=0; i3<3; i3++)  
				{
					core.callManager.hangupAll();   
					Thread.sleep(100L);  
				}
				break;

			case MATASK_START_FFMPEG:
				startFfmpegRecorder();
				break;

			case MATASK_START_FFPLAY:
				startFfplayPlayer();
				break;

			// Reads the recorder's stdout line by line until end of stream, process death, cancel,
			// engine shutdown, or another task clearing the reader field. Lines are logged only at
			// level 7 or higher but are read at every level. When output ends while the recorder
			// is still marked running, a stop task is spawned.
			case MATASK_FFMPEG_STDOUT:
				{
					getSession(126);
					if (core.isProcessAlive(getSession().getRecorder().process)) 
					{
						if (core.logLevel >= 5) getSession().log(5, "EVENT,"+"ffmpeg video start reading stdout on line: "+SipEngine.intToStr(line));
						// The reader is stored on the recorder so that STOP_FFMPEG and
						// STOP_FFMPEG2 can take it. Their clearing of this field ends the loop on
						// its next null check.
						getSession().getRecorder().stdout = new BufferedReader(new InputStreamReader(getSession().getRecorder().process.getInputStream()));

						try
						{
							// The loop condition re-reads the field on each pass, so a stop task
							// that nulled it ends the read loop after the current line.
							while (!cancelled && !core.shuttingDown && isAlive() && getSession().getRecorder().stdout!=null)
							{
								if (!core.isProcessAlive(getSession().getRecorder().process)) break;

								String tmp_string = getSession().getRecorder().stdout.readLine();
								if (tmp_string==null) break;

								if (core.logLevel >= 7) getSession().log(7, "EVENT, "+"video ffmpeg: "+tmp_string);
							}
						}
						catch (Throwable ex)
						{
							if (core!=null) core.logException(3, "MAsyncTask ffmpeg stdout", ex);
						}

						// If no stop task has taken the reader, its close is handed to a
						// STOPBUFFEREDREADER task so that closing runs on a separate thread, and
						// the field is cleared.
						if (getSession().getRecorder().stdout!=null)
						{
							new AsyncTaskThread(core, MATASK_STOPBUFFEREDREADER, getSession().getRecorder().stdout);
							getSession().getRecorder().stdout=null;
						}

						// State 2 is what startFfmpegRecorder sets once the process is running.
						// Output ending while the state is still 2 means no stop was requested, so
						// the normal stop path is started with the same line, media type and
						// payload.
						if (getSession().getRecorder().state==2 && getSession().getRecorder().process!=null) 
						{
							if (core.logLevel >= 5) getSession().log(5, "EVENT,"+"stop ffmpeg video on stdout close "+SipEngine.intToStr(getSession().getRecorder().state));
							new AsyncTaskThread(core, MATASK_STOP_FFMPEG, line, mediaType, payload);
						}
					}
					else
					{
						// The process was already gone before reading began. A recorder still
						// marked running is stopped the same way.
						if (getSession().getRecorder().state==2 && getSession().getRecorder().process!=null) 
						{
							if (core.logLevel >= 5) getSession().log(5, "EVENT,"+"stop ffmpeg video on stdout "+SipEngine.intToStr(getSession().getRecorder().state));
							new AsyncTaskThread(core, MATASK_STOP_FFMPEG, line, mediaType, payload);
						}
					}
				}
				break;

			case MATASK_FFMPEG_STDERR:
				{
					getSession(127);
					// Mirrors the stdout reader for stderr, with two differences: the reader is
					// closed inline here, and the end of the stream does not trigger a stop task.
					if (core.isProcessAlive(getSession().getRecorder().process)) 
					{
						if (core.logLevel >= 5) getSession().log(5, "EVENT,"+"ffmpeg video start reading stde on line: "+SipEngine.intToStr(line));
						getSession().getRecorder().stderr = new BufferedReader(new InputStreamReader(getSession().getRecorder().process.getErrorStream()));

						try
						{
							while (!cancelled && !core.shuttingDown && isAlive() && getSession().getRecorder().stderr!=null)
							{
								if (!core.isProcessAlive(getSession().getRecorder().process)) break;

								String tmp_string = getSession().getRecorder().stderr.readLine();
								if (tmp_string==null) break;

								if (core.logLevel >= 7) getSession().log(7, "EVENT,"+"video ffmpege: "+tmp_string);
							}
						}
						catch (Throwable ex)
						{
							if (core!=null) core.logException(3, "MAsyncTask ffmpeg stde", ex);
						}

						if (getSession().getRecorder().stderr!=null)
						{
							try { getSession().getRecorder().stderr.close(); } catch (Throwable ex) { }
							getSession().getRecorder().stderr=null;
						}
					}
				}
				break;

			case MATASK_FFPLAY_STDOUT:
				{
					getSession(128);
					// media type 5: direct preview, 6: stream preview, other: remote video
					Process playproc = null;
					if (mediaType==5)
					{
						playproc = core.directPreviewProcess;
					}
					else if (mediaType==6)
					{
						playproc = core.streamPreviewProcess;
					}
					else
					{
						playproc = getSession().playerProcess;
					}

					if (core.isProcessAlive(playproc)) 
					{
						if (core.logLevel >= 7) getSession().log(7, "EVENT,"+"ffplay video start reading stdout on line: "+SipEngine.intToStr(line)+" type: "+getSession().mediaTypeName(mediaType));

						BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(playproc.getInputStream()));
						try
						{
							// The reader is published to the field for the chosen media type so
							// that the stop tasks can find it, clear it and close it.
							if (mediaType==5) core.directPreviewOut = bufferedreader;
							else if (mediaType==6) core.streamPreviewOut = bufferedreader;
							else getSession().playerOut = bufferedreader;

							// Process and reader are read again from the fields on every pass. A
							// stop task that nulls them ends this loop, and a process replaced by
							// a newer start is checked instead of the old one.
							while (!cancelled && !core.shuttingDown && isAlive())
							{
								if (mediaType==5)
								{
									playproc = core.directPreviewProcess;
									bufferedreader = core.directPreviewOut;
								}
								else if (mediaType==6)
								{
									playproc = core.streamPreviewProcess;
									bufferedreader = core.streamPreviewOut;
								}
								else
								{
									playproc = getSession().playerProcess;
									bufferedreader = getSession().playerOut;
								}

								if (bufferedreader==null) break;
								if (!core.isProcessAlive(playproc)) break;

								String tmp_string = bufferedreader.readLine();
								if (tmp_string==null) break;
								if (core.logLevel >= 7) getSession().log(7, "EVENT,"+"video ffplay ("+getSession().mediaTypeName(mediaType)+"): "+tmp_string);
							}
						}
						catch (Throwable ex)
						{
							if (core!=null) core.logException(3, "MAsyncTask ffplay stdout", ex);
						}

						// The local reader is closed here, and then the field for the media type
						// is cleared and that player's state is read for the stop decision below.
						if (bufferedreader!=null) try { bufferedreader.close(); } catch (Throwable ex){ }

						int xx;

						if (mediaType==5)
						{
							core.directPreviewOut = null;
							xx = core.directPreviewState;
							playproc = core.directPreviewProcess;
						}
						else if (mediaType==6)
						{
							core.streamPreviewOut = null;
							xx = core.streamPreviewState;
							playproc = core.streamPreviewProcess;
						}
						else
						{
							getSession().playerOut = null;
							xx = getSession().playerState;
							playproc = getSession().playerProcess;
						}

						// As with the recorder, a player still in state 2 when its output ends was
						// not stopped on purpose, so STOP_FFPLAY is started for the same line and
						// media type.
						if (xx==2 && playproc!=null) 
						{
							if (core.logLevel >= 5) getSession().log(5, "EVENT,"+"stop ffplay video on stdout close "+SipEngine.intToStr(xx));
							new AsyncTaskThread(core, MATASK_STOP_FFPLAY, line, mediaType, payload);
						}
					}
					else
					{
						// The process was not alive when this task began. If its state still reads
						// running, a stop is spawned.
						if (playproc!=null)
						{
							int xx;
							if (mediaType==5) xx = core.directPreviewState;
							else if (mediaType==6) xx = core.streamPreviewState;
							else xx = getSession().playerState;

							if (xx==2)
							{
								if (core.logLevel >= 5) getSession().log(5, "EVENT,"+"stop ffplay video on stdout "+SipEngine.intToStr(xx));
								new AsyncTaskThread(core, MATASK_STOP_FFPLAY, line, mediaType, payload);
							}
						}
					}
				}
				break;

			case MATASK_FFPLAY_STDERR:
				{
					getSession(129);
					Process errproc = null;
					if (mediaType==5)
					{
						errproc = core.directPreviewProcess;
					}
					else if (mediaType==6)
					{
						errproc = core.streamPreviewProcess;
					}
					else
					{
						errproc = getSession().playerProcess;
					}

					// Mirrors the ffplay stdout reader for stderr. It clears the error-reader
					// field when it is done and does not start a stop task.
					if (core.isProcessAlive(errproc)) 
					{
						if (core.logLevel >= 5) getSession().log(5, "EVENT,"+"ffplay video start reading stde on line: "+SipEngine.intToStr(line)+" type: "+getSession().mediaTypeName(mediaType));

						BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(errproc.getErrorStream()));
						try
						{
							if (mediaType==5) core.directPreviewErr = bufferedreader;
							else if (mediaType==6) core.streamPreviewErr = bufferedreader;
							else getSession().playerErr = bufferedreader;

							while (!cancelled && !core.shuttingDown && isAlive())
							{
								if (mediaType==5)
								{
									errproc = core.directPreviewProcess;
									bufferedreader = core.directPreviewErr;
								}
								else if (mediaType==6)
								{
									errproc = core.streamPreviewProcess;
									bufferedreader = core.streamPreviewErr;
								}
								else
								{
									errproc = getSession().playerProcess;
									bufferedreader = getSession().playerErr;
								}

								if (bufferedreader==null) break;
								if (!core.isProcessAlive(errproc)) break;

								String tmp_string=bufferedreader.readLine();
								if (tmp_string==null) break;

								if (core.logLevel >= 7) getSession().log(7, "EVENT,"+"video ffplay ("+getSession().mediaTypeName(mediaType)+"_e): "+tmp_string);
							}
						}
						catch (Throwable ex)
						{
							if (core!=null) core.logException(3, "MAsyncTask ffplay stde", ex);
						}

						if (bufferedreader!=null)
						{
							try { bufferedreader.close(); } catch (Throwable ex) { }
							if (mediaType==5) core.directPreviewErr = null;
							else if (mediaType==6) core.streamPreviewErr = null;
							else getSession().playerErr = null;
						}
					}
				}
				break;

			case MATASK_STOP_FFMPEG:
				{
					getSession(123);

					// State 6 or higher means the recorder has already stopped or failed, so the
					// task ends through reportAbort without sending a second stop event.
					if (getSession().getRecorder().state >= 6) 
					{
						if (core.logLevel >= 5) getSession().log(5, "EVENT,(warn) video recording already stopped: " + MediaSession.stateName(getSession().getRecorder().state));
						reportAbort();
						return;
					}

					// States 3 to 5 are kept so that a stop already in progress or a pending
					// takeover is not rolled back to 3.
					if (getSession().getRecorder().state < 3) getSession().getRecorder().state = 3;

					// The media type field is 3, matching the "VIDEO,START,3,..." event that
					// startFfmpegRecorder sends, so listeners can pair the two events.
					String stopEvent = "VIDEO,STOP," + SipEngine.intToString(3) + "," + SipEngine.intToString(line) + "," + getSession().sessionId + ",";
					core.sendEvent(244, stopEvent, false);

					Process fproc = getSession().getRecorder().process;

					// In platform mode 3, startFfmpegRecorder never starts a local process, so
					// stopping only marks the state 6 and notifies the session.
					if (core.platformMode==3)
					{
						getSession().getRecorder().state=6;
						if (core.logLevel >= 5) getSession().log(5, "EVENT,"+"video recording stop on line: "+SipEngine.intToStr(line));
						getSession().onStateChanged();
						break;
					}

					if (core.logLevel >= 5 && getSession().getRecorder().process!=null) getSession().log(5, "EVENT,"+"ffmpeg video recording stop on line: "+SipEngine.intToStr(line));

					// The recorder is asked to quit gracefully over stdin. The state moves to 4
					// first, and STOP_FFMPEG2 is started as a parallel watchdog before anything is
					// written, so a write that blocks or fails still leaves a second task to
					// finish the stop.
					if (core.isProcessAlive(getSession().getRecorder().process))
					{
						try
						{
							if (getSession().getRecorder().state==3) getSession().getRecorder().state=4;

							new AsyncTaskThread(core, MATASK_STOP_FFMPEG2, payload);

							BufferedWriter bufferedwriter = new BufferedWriter(new OutputStreamWriter(getSession().getRecorder().process.getOutputStream()));

							// 'q' is ffmpeg's interactive quit key. ESC (27) and ETX (3, the
							// Ctrl-C character) follow, each flushed separately, and then stdin is
							// closed.
							bufferedwriter.write('q');
							try
							{
								if (core.logLevel >= 9) getSession().log(9, "EVENT,"+"video recording quite on line: "+SipEngine.intToStr(line)+" type: "+SipEngine.intToStr(mediaType));

								bufferedwriter.flush();
								bufferedwriter.write(27);
								bufferedwriter.flush();
								bufferedwriter.write(3);
								bufferedwriter.flush();
								bufferedwriter.close();

								// If ffmpeg already exited, the process reference is cleared, a
								// temporary file whose name starts with "mvideo_x" is deleted, and
								// the state goes to 6. The later checks then see no process.
								if (!core.isProcessAlive(getSession().getRecorder().process))
								{
									getSession().getRecorder().process = null;

									MediaSession tmpses = getSession();
									String fname = tmpses.recorderProcessName;
									if (fname.length()>=1 && SipEngine.getFileName(fname).startsWith("mvideo_x")) tmpses.engine.deleteFile(fname);

									getSession().getRecorder().state=6;			
									getSession().onStateChanged();
								}
							}
							catch (Throwable ex)
							{
							}
						}
						catch (Throwable ex)
						{
							// A failure while opening or writing the quit stream puts the state
							// back from 4 to 3, so the wait below is not spent on a quit that was
							// never sent.
							if (getSession().getRecorder().state==4) getSession().getRecorder().state=3;
						}
					}

					// The readers are taken and their fields cleared before closing, so the reader
					// loops end, and each close runs on its own STOPBUFFEREDREADER thread.
					BufferedReader bf_tmp = getSession().getRecorder().stdout;
					getSession().getRecorder().stdout=null;
					if (bf_tmp!=null)
					{
						new AsyncTaskThread(core, MATASK_STOPBUFFEREDREADER, bf_tmp);
					}

					bf_tmp = getSession().getRecorder().stderr;
					getSession().getRecorder().stderr=null;
					if (bf_tmp!=null)
					{
						new AsyncTaskThread(core, MATASK_STOPBUFFEREDREADER, bf_tmp);
					}

					// If the quit request is still pending (state 4), ffmpeg gets 2 s to exit
					// before stopProcess applies the configured ffmpeg timeout. That step is
					// skipped when the process field was already cleared above or by STOP_FFMPEG2.
					if (fproc!=null) try
					{
						if (getSession().getRecorder().state==4) WaitUntilNotStoppingOrTimeout(2000L);
						if (getSession().getRecorder().process!=null)
						{
							core.stopProcess(fproc, core.ffmpegStopTimeout, getSession().recorderProcessName);
							if (core.logLevel >= 9) getSession().log(9, "EVENT,"+"ffmpeg video recording stopped");
						}
					}
					catch (Throwable ex)
					{
					}
				}
				break;

			case MATASK_STOP_FFMPEG2:
				{
					getSession(124);
					if (core.logLevel >= 5 && getSession().getRecorder().process!=null) getSession().log(5, "EVENT,"+"ffmpeg video recording stop2");

					// Runs alongside STOP_FFMPEG. It waits 700 ms unless a new start has set state
					// 5, then 1200 ms more while the quit is still pending (4). With the later
					// 1200 ms and 1000 ms waits, it can spend about 4.1 s in waits before
					// stopProcess time.
					if (getSession().getRecorder().state != 5) WaitUntilNotStoppingOrTimeout(700L);
					if (getSession().getRecorder().state == 4) WaitUntilNotStoppingOrTimeout(1200L);

					// This task takes ownership of the readers and the process by clearing their
					// fields. STOP_FFMPEG's later checks then find nothing to stop twice.
					BufferedReader bf_tmpx = getSession().getRecorder().stdout;
					getSession().getRecorder().stdout=null;
					BufferedReader bf_tmpy = getSession().getRecorder().stderr;
					getSession().getRecorder().stderr=null;
					Process fprocx = getSession().getRecorder().process;
					getSession().getRecorder().process = null;

					if (fprocx!=null && core.isProcessAlive(fprocx)) try
					{
						if (getSession().getRecorder().state == 4) WaitUntilNotStoppingOrTimeout(1200L);
						core.stopProcess(fprocx, core.ffmpegStopTimeout, getSession().recorderProcessName); 
						if (core.logLevel >= 9) getSession().log(9, "EVENT,"+"ffmpeg video recording stopped2");
					}
					catch (Throwable ex)
					{
					}

					if (bf_tmpx!=null)
					{
						new AsyncTaskThread(core, MATASK_STOPBUFFEREDREADER, bf_tmpx);
					}
					if (bf_tmpy!=null)
					{
						new AsyncTaskThread(core, MATASK_STOPBUFFEREDREADER, bf_tmpy);
					}

					// With no recorder process left on the session, and after one more second
					// unless a restart is pending, stray processes are killed by the name "ffmpeg"
					// and by the recorder's process name.
					if (getSession().getRecorder().process==null)
					{
						if (getSession().getRecorder().state != 5) WaitUntilNotStoppingOrTimeout(1000L);
						if (getSession().getRecorder().process==null) 
						{
							if (core.isProcessRunning("ffmpeg")) core.killProcess("ffmpeg");
							if (core.isProcessRunning(getSession().recorderProcessName)) core.killProcess(getSession().recorderProcessName);
						}
					}

					// Both stop paths end the same way: remove an "mvideo_x" temporary file, set
					// the state to 6, and notify the session.
					MediaSession tmpses2 = getSession();
					String fname = tmpses2.recorderProcessName;
					if (fname.length()>=1 && SipEngine.getFileName(fname).startsWith("mvideo_x")) tmpses2.engine.deleteFile(fname); 

					getSession().getRecorder().state=6;

					getSession().onStateChanged();
				}
				break;

			case MATASK_STOP_FFPLAY:
				{
					getSession(125);

					if (mediaType < 1) mediaType = 0;
					// Any type other than 2, 5 or 6, including values below 1, is treated as 2,
					// the remote-video player. Example: mediaType 3 becomes 2.
					if (mediaType!=2 && mediaType!=5 && mediaType!=6)
					{
						mediaType=2;
					}

					String title;
					Process fproc2;
					// Each type has its own state, process and window title: 5 on the engine's
					// direct-preview fields, 6 on the stream-preview fields, 2 on the session's
					// player fields. A player that is already at state 6 or above with no process
					// ends through reportAbort.
					if (mediaType==5)
					{
						if (core.directPreviewState >= 6 && core.directPreviewProcess==null)
						{
							if (core.logLevel >= 5) getSession().log(5, "EVENT,"+"(warn) video preview direct already stopped: " + MediaSession.stateName(core.directPreviewState));
							reportAbort();
							return;
						}

						core.directPreviewState = 3;
						fproc2 = core.directPreviewProcess;
						title=core.directPreviewWindowTitle;
					}
					else if (mediaType==6)
					{
						if (core.streamPreviewState >= 6 && core.streamPreviewProcess==null)
						{
							if (core.logLevel >= 5) getSession().log(5, "EVENT,"+"(warn) video preview direct already stopped: " + MediaSession.stateName(core.streamPreviewState));
							reportAbort();
							return;
						}

						core.streamPreviewState = 3;
						fproc2 = core.streamPreviewProcess;
						title=core.streamPreviewWindowTitle;
					}
					else
					{
						if (getSession().playerState >= 6 && getSession().playerProcess==null)
						{
							if (core.logLevel >= 5) getSession().log(5, "EVENT,"+"(warn) video preview direct already stopped: " + MediaSession.stateName(getSession().playerState));
							reportAbort();
							return;
						}

						getSession().playerState = 3;
						fproc2 = getSession().playerProcess;
						title=core.remoteVideoWindowTitle;
					}

					// The stop event carries the normalized type (2, 5 or 6), the line and the
					// session id.
					String stopEvent = "VIDEO,STOP," + SipEngine.intToString(mediaType) + "," + SipEngine.intToString(line) + "," + getSession().sessionId + ",";
					core.sendEvent(245, stopEvent, false);

					if (title.length()>0)
					{
						Mediaench encoder = core.mediaEncoder;
					}

					// In platform mode 3 no local ffplay was started, so the chosen state is set
					// to 6 and the session is notified.
					if (core.platformMode==3)
					{
						if (core.logLevel >= 5) getSession().log(5, "EVENT,"+"video play stop on line: "+SipEngine.intToStr(line)+" type: "+SipEngine.intToStr(mediaType));

						if (mediaType==5)
						{
							core.directPreviewState = 6;
						}
						else if (mediaType==6)
						{
							core.streamPreviewState = 6;
						}
						else
						{
							getSession().playerState = 6;
						}

						getSession().onStateChanged();
						break;
					}

					if (core.logLevel >= 5 && fproc2!=null) getSession().log(5, "EVENT,"+"ffplay video play stop on line: "+SipEngine.intToStr(line)+" type: "+SipEngine.intToStr(mediaType));

					// Same graceful quit as the recorder: state 4, a parallel STOP_FFPLAY2
					// watchdog, then 'q', ESC and ETX written to ffplay's stdin.
					if (core.isProcessAlive(fproc2))
					{
						try
						{
							if (mediaType==5)
							{
								core.directPreviewState = 4;
							}
							else if (mediaType==6)
							{
								core.streamPreviewState = 4;
							}
							else
							{
								getSession().playerState = 4;
							}

							new AsyncTaskThread(core, MATASK_STOP_FFPLAY2, line, mediaType, payload);

							BufferedWriter bufferedwriter2 = new BufferedWriter(new OutputStreamWriter(fproc2.getOutputStream()));

							bufferedwriter2.write('q');

							try
							{
								if (core.logLevel >= 9) getSession().log(9, "EVENT,"+"video play quite on line: "+SipEngine.intToStr(line)+" type: "+SipEngine.intToStr(mediaType));
								bufferedwriter2.flush();
								bufferedwriter2.write(27);
								bufferedwriter2.flush();

								bufferedwriter2.write(3);
								bufferedwriter2.flush();

								bufferedwriter2.close();
								if (!core.isProcessAlive(fproc2))
								{
									if (mediaType==5)
									{
										core.directPreviewProcess = null;
										core.directPreviewState = 6;
									}
									else if (mediaType==6)
									{
										core.streamPreviewProcess = null;
										core.streamPreviewState = 6;
									}
									else
									{
										getSession().playerProcess = null;

										MediaSession tmpses = getSession();
										String fname = tmpses.playerProcessName;
										if (fname.length()>=1 && SipEngine.getFileName(fname).startsWith("mvideo_x")) tmpses.engine.deleteFile(fname); 

										getSession().playerState = 6;	
									}

									getSession().onStateChanged();
								}
							}
							catch (Throwable ex)  
							{
							}
						} 
						catch (Throwable ex)
						{
							// When the quit stream could not be written, a state still at 4
							// returns to 3.
							if (mediaType==5)
							{
								if (core.directPreviewState == 4) core.directPreviewState = 3;
							}
							else if (mediaType==6)
							{
								if (core.streamPreviewState == 4) core.streamPreviewState = 3;
							}
							else
							{
								if (getSession().playerState == 4) getSession().playerState = 3;
							}
						}
					}
					else
					{
						if (core.logLevel >= 9) getSession().log(9, "EVENT,"+"video play stop on line: "+SipEngine.intToStr(line)+" type: "+SipEngine.intToStr(mediaType)+" but process is not alive anymore");
					}

					// The readers for the chosen type are detached from their fields and closed on
					// separate threads, which ends the FFPLAY_STDOUT and FFPLAY_STDERR loops.
					BufferedReader tmpbf1;
					BufferedReader tmpbf2;
					if (mediaType==5)
					{
						tmpbf1 = core.directPreviewOut;
						core.directPreviewOut=null;
						tmpbf2 = core.directPreviewErr;
						core.directPreviewErr=null;
					}
					else if (mediaType==6)
					{
						tmpbf1 = core.streamPreviewOut;
						core.streamPreviewOut=null;
						tmpbf2 = core.streamPreviewErr;
						core.streamPreviewErr=null;
					}
					else
					{
						tmpbf1 = getSession().playerOut;
						getSession().playerOut=null;
						tmpbf2 = getSession().playerErr;
						getSession().playerErr=null;
					}

					if (tmpbf1!=null)
					{
						new AsyncTaskThread(core, MATASK_STOPBUFFEREDREADER, tmpbf1);
					}

					if (tmpbf2!=null)
					{
						new AsyncTaskThread(core, MATASK_STOPBUFFEREDREADER, tmpbf2);
					}

					// If the quit is still pending, ffplay gets 2.5 s before stopProcess. After
					// stopProcess the process field is cleared and the state is set to 6 whichever
					// path came before. stopProcess receives the session player's process name for
					// every type.
					if (fproc2!=null) try
					{
						if (mediaType==5)
						{
							if (core.directPreviewState == 4) WaitUntilNotStoppingOrTimeout(2500L);
						}
						else if (mediaType==6)
						{
							if (core.streamPreviewState == 4) WaitUntilNotStoppingOrTimeout(2500L);
						}
						else
						{
							if (getSession().playerState == 4) WaitUntilNotStoppingOrTimeout(2500L);
						}

						core.stopProcess(fproc2, core.ffplayStopTimeout, getSession().playerProcessName); 

						if (mediaType==5)
						{
							core.directPreviewProcess = null;
							core.directPreviewState = 6;
						}
						else if (mediaType==6)
						{
							core.streamPreviewProcess = null;
							core.streamPreviewState = 6;
						}
						else
						{
							getSession().playerProcess = null;
							MediaSession tmpses = getSession();
							String fname = tmpses.playerProcessName;
							if (fname.length()>=1 && SipEngine.getFileName(fname).startsWith("mvideo_x")) tmpses.engine.deleteFile(fname); 
							getSession().playerState = 6;
						}

						if (core.logLevel >= 9) getSession().log(9, "EVENT,"+"video play stopped on line: "+SipEngine.intToStr(line)+" type: " + SipEngine.intToStr(mediaType));
						getSession().onStateChanged();
					}
					catch (Throwable ex) 
					{
					}
				}
				break;

			case MATASK_STOP_FFPLAY2:
				{
					getSession(125);

					// The watchdog half of the player stop, with the same type normalization. It
					// waits 1 s unless state 5, and 3.2 s more while the quit is pending, before
					// taking the process and readers.
					if (mediaType!=2 && mediaType!=5 && mediaType!=6)
					{
						mediaType=2;
					}

					Process fproc3;
					BufferedReader tmpbf11;
					BufferedReader tmpbf22;
					if (mediaType==5)
					{
						// The fields are cleared here so that STOP_FFPLAY's later steps find
						// nothing to stop twice.
						if (core.directPreviewState != 5) WaitUntilNotStoppingOrTimeout(1000L);
						if (core.directPreviewState == 4) WaitUntilNotStoppingOrTimeout(3200L);
						fproc3 = core.directPreviewProcess;
						tmpbf11 = core.directPreviewOut;
						tmpbf22 = core.directPreviewErr;
						core.directPreviewProcess = null;
						core.directPreviewOut = null;
						core.directPreviewErr = null;
					}
					else if (mediaType==6)
					{
						if (core.streamPreviewState != 5) WaitUntilNotStoppingOrTimeout(1000L);
						if (core.streamPreviewState == 4) WaitUntilNotStoppingOrTimeout(3200L);
						fproc3 = core.streamPreviewProcess;
						tmpbf11 = core.streamPreviewOut;
						tmpbf22 = core.streamPreviewErr;
						core.streamPreviewProcess = null;
						core.streamPreviewOut = null;
						core.streamPreviewErr = null;
					}
					else
					{
						if (getSession().playerState != 5) WaitUntilNotStoppingOrTimeout(1000L);
						if (getSession().playerState == 4) WaitUntilNotStoppingOrTimeout(3200L);
						fproc3 = getSession().playerProcess;
						tmpbf11 = getSession().playerOut;
						tmpbf22 = getSession().playerErr;
						getSession().playerProcess = null;
						getSession().playerOut = null;
						getSession().playerErr = null;
					}

					if (core.logLevel >= 5)
					{
						if (fproc3!=null) getSession().log(5, "EVENT,"+"ffplay video play stop2 line " +SipEngine.intToStr(line)+" type "+getSession().mediaTypeName(mediaType));
						else if (core.logLevel >= 9) getSession().log(9, "EVENT,"+"ffplay video play stop2 line " +SipEngine.intToStr(line)+" type "+getSession().mediaTypeName(mediaType)+" but process does not exists anymore");
					}

					// A process that is still alive gets up to 2 s more if its quit is pending,
					// then stopProcess with the ffplay timeout. Failures are ignored.
					if (fproc3!=null)
					{
						if (core.isProcessAlive(fproc3))
						{
							try
							{
								if (mediaType==5)
								{
									if (core.directPreviewState == 4) WaitUntilNotStoppingOrTimeout(2000L);
								}
								else if (mediaType==6)
								{
									if (core.streamPreviewState == 4) WaitUntilNotStoppingOrTimeout(2000L);
								}
								else
								{
									if (getSession().playerState == 4) WaitUntilNotStoppingOrTimeout(2000L);
								}

								core.stopProcess(fproc3, core.ffplayStopTimeout, getSession().playerProcessName); 
								if (core.logLevel >= 9) getSession().log(9, "EVENT,"+"ffplay video play stopped2 line " +SipEngine.intToStr(line)+" type "+getSession().mediaTypeName(mediaType));
							}
							catch (Throwable ex) 
							{
							}
						}
						else 
						{
							if (core.logLevel >= 9) getSession().log(9, "EVENT,"+"ffplay video play stop2 line " +SipEngine.intToStr(line)+" type "+getSession().mediaTypeName(mediaType)+" but process is not alive anymore");
						}
					}

					if (tmpbf11!=null)
					{
						new AsyncTaskThread(core, MATASK_STOPBUFFEREDREADER, tmpbf11);
					}

					if (tmpbf22!=null)
					{
						new AsyncTaskThread(core, MATASK_STOPBUFFEREDREADER, tmpbf22);
					}

					// Killing by the name "ffplay" would end every player, so it runs only when
					// none of the three player process fields holds a process, checked again after
					// an optional 1 s wait.
					if (getSession().playerProcess==null && core.directPreviewProcess==null && core.streamPreviewProcess==null)
					{
						if (core.directPreviewState != 5 && core.streamPreviewState != 5 && getSession().playerState != 5) WaitUntilNotStoppingOrTimeout(1000L);

						if (getSession().playerProcess==null && core.directPreviewProcess==null && core.streamPreviewProcess==null)
						{
							if (core.isProcessRunning("ffplay")) core.killProcess("ffplay");
							if (core.isProcessRunning(getSession().playerProcessName)) core.killProcess(getSession().playerProcessName);
						}
					}

					// Only the remote player (type 2) has a temporary "mvideo_x" file removed
					// here.
					if (mediaType==2)
					{
						MediaSession tmpses = getSession();
						String fname = tmpses.playerProcessName;
						if (fname.length()>=1 && SipEngine.getFileName(fname).startsWith("mvideo_x")) tmpses.engine.deleteFile(fname); 
					}

					if (mediaType==5)
					{
						core.directPreviewState = 6;
					}
					else if (mediaType==6)
					{
						core.streamPreviewState = 6;
					}
					else
					{
						getSession().playerState = 6;
					}

					if (core.logLevel >= 9)
					{
						getSession().log(9, "EVENT,"+"ffplay video play stop2 done on line " +SipEngine.intToStr(line)+" type "+getSession().mediaTypeName(mediaType));
					}

					getSession().onStateChanged();
				}
				break;

			// Closes the reader passed in payload. Stop and reader tasks use this so that closing
			// a process stream happens on its own thread rather than on theirs.
			case MATASK_STOPBUFFEREDREADER:
				if (payload!=null) try
				{
					((BufferedReader)payload).close();
				}
				catch (Throwable ex)
				{
				}

				payload=null;
				break;

			case MATASK_WPAPI_TCPSERVER:
				core.callManager.apiServer.start(2);
				break;

			case MATASK_WPAPI_TLSSERVER:
				core.callManager.apiServer.start(4);
				break;

			case MATASK_WPAPI_TCPCLIENT:
				core.callManager.apiServer.startClient();
				break;

			case MATASK_WPAPI_TCPUDP:
				core.callManager.apiServer.startTcpUdp();
				break;

			case MATASK_WPAPI_SRVTCPCLIENT:
				// Passes this task thread and the accepted socket to the API server's client
				// handler, then drops the task's reference to the socket.
				core.callManager.apiServer.handleClient(this, line, (Socket)payload);
				payload = null;
				break;

			case MATASK_TCP_CONNECT:
				{
					// The inputs are the host in textParam1, the remote port in line, the bind
					// choice in textParam2 ("local", "bind", or a literal address; empty means any
					// address) and the local port in mediaType.
					String ip=textParam1;
					int tcpport = line;
					String bindtoipa=textParam2;
					int localport = mediaType;
					// A negative local port is treated as 0, meaning no fixed local port.
					if (localport < 0) localport = 0;
					boolean bound = false;

					InetAddress bindtoip;
					try
					{
						// An address that fails to convert is logged and left null, so bound stays
						// false and the connect below uses the four-argument form only if a local
						// port was given.
						if (bindtoipa.length()>0)
						{
							if (bindtoipa.equals("local")) bindtoip = core.getLocalInetAddress();
							else if (bindtoipa.equals("bind"))
							{
								String bindaddr = core.bindAddress;
								try
								{
									bindtoip = core.ipToInet(31, bindaddr);
								}
								catch (Throwable ex)
								{
									core.logException(3, "IpToInet", ex);
									bindtoip = null;
								}
							}
							else
							{
								try
								{
									bindtoip = core.ipToInet(31, bindtoipa);
								}
								catch (Throwable ex)
								{
									core.logException(3, "IpToInet", ex);
									bindtoip = null;
								}
							}
							// bound is true only when a bind choice was given and it produced an
							// address.
							if (bindtoip!=null) bound = true;
						}
						else bindtoip = (new InetSocketAddress(0)).getAddress();
					}
					catch (Throwable ex) 
					{ 
						bindtoip = null;
					}

					Socket socket = null;
					try
					{
						// Example: bind choice empty and local port 5060. bindtoip is the wildcard
						// address from InetSocketAddress(0), bound is false, so the four-argument
						// Socket binds port 5060 on all interfaces. If that throws, the retry
						// below connects unbound.
						if (localport<=0 && !bound)
						{
							socket=new Socket(ip, tcpport);
						}
						else
						{
							socket = new Socket(ip, tcpport, bindtoip, localport);
						}
					}
					catch (Throwable ex)
					{
					}

					// retry without binding if the bound connect failed
					if (socket==null && (localport>0 || bound))
					{
						try
						{
							socket=new Socket(ip, tcpport);
						}
						catch (Throwable ex)
						{
						}
					}

					// On success the socket and its formatted address are published on the engine
					// and resultCode becomes 1. On failure nothing is published and resultCode
					// stays 0.
					if (socket!=null)
					{
						core.asyncSocket = socket;
						core.asyncSocketAddress = core.formatAddress(tcpport, ip);

						resultCode=1;
						if (core.logLevel >= 5) core.log(5, "EVENT,tcp async connected to "+core.asyncSocketAddress+" from "+Integer.toString(localport));
					}
				}
				break;

			case MATASK_DNSLOOKUP_SRV:
				if (textParam1==null || textParam1.length()<1)
				{
					core.log(5, "EVENT,async task no dns lookup parameter a");
				}
				else
				{
					// The SRV counter is raised under dnsLock so that concurrent lookup tasks do
					// not lose updates.
					synchronized (dnsLock)
					{
						core.srvLookupCount++;
					}
					boolean lookupforced = textParam2.equals("forced");
					// Builds a per-thread token "s+<thread id>+<host>;". For thread 42 and host h
					// it is "s+42+h;". The token is added to the engine's list of running lookups
					// and removed again when the lookup ends.
					String thr_id2 = "s+".concat(SipEngine.longStr(Thread.currentThread().getId())).concat("+").concat(textParam1);
					thr_id2 = thr_id2.concat(";");
					synchronized (dnsLock)
					{
						// The token is appended only if the list does not already hold it directly
						// after a ';'.
						if (!core.dnsLookupThreads.contains(";"+thr_id2)) core.dnsLookupThreads = core.dnsLookupThreads.concat(thr_id2);
					}

					// textParam2 "forced" sets the forced flag. An empty or null result is stored
					// as "-".
					String converteda = core.dnsLookupSrv(line, textParam1, lookupforced); 
					if (converteda==null || converteda.length()<1) converteda="-";

					resultText=converteda;
					if (core.logLevel >= 5)
					{
						if (core.logLevel >= 7 || !textParam1.equalsIgnoreCase("mnt.provider.example"))
						{
							core.log(5, "EVENT,async task dns srv finished for " + textParam1 + ": " +converteda);
						}
					}

					// Under dnsLock: the counter drops without going below 0, host, result and
					// done flag are published together, and the thread token is removed, so a
					// reader holding the same lock sees a consistent set.
					synchronized (dnsLock)
					{
						if (core.srvLookupCount>0) core.srvLookupCount--;
						core.srvLookupHost = textParam1;
						core.srvLookupResult = converteda;

						core.srvLookupDone = 1;

						core.dnsLookupThreads = core.replaceText(core.dnsLookupThreads, thr_id2, "");
					}
				}
				break;

			case MATASK_DNSLOOKUP_A:
				if (textParam1==null || textParam1.length()<1)
				{
					core.log(5, "EVENT,async task no dns lookup parameter a");
				}
				else
				{
					synchronized (dnsLock)
					{
						core.aLookupCount++;
					}
					boolean lookupforced = textParam2.equals("forced");
					String thr_id2 = "a+".concat(SipEngine.longStr(Thread.currentThread().getId())).concat("+").concat(textParam1);
					thr_id2 = thr_id2.concat(";");
					synchronized (dnsLock)
					{
						if (!core.dnsLookupThreads.contains(";"+thr_id2)) core.dnsLookupThreads = core.dnsLookupThreads.concat(thr_id2);
					}

					String converteda;
					// A non-zero resolver mode switches to the alternate resolver. Otherwise this
					// is the same protocol as the SRV task, with an "a+" token and the A-record
					// fields.
					if (core.dnsResolverMode!=0)
					{
						converteda = core.dnsLookupAlt(line, textParam1, lookupforced); 
					}
					else converteda = core.dnsLookupA(line, textParam1, lookupforced); 
					if (converteda==null || converteda.length()<1) converteda="-";

					resultText=converteda;
					if (core.logLevel >= 5)
					{
						if (core.logLevel >= 7 || !textParam1.equalsIgnoreCase("mnt.provider.example"))
						{
							core.log(5, "EVENT,async task dns a finished for " + textParam1 + ": " +converteda);
						}
					}

					synchronized (dnsLock)
					{
						if (core.aLookupCount>0) core.aLookupCount--;
						core.aLookupHost = textParam1;
						core.aLookupResult = converteda;

						core.aLookupDone = 1;

						core.dnsLookupThreads = core.replaceText(core.dnsLookupThreads, thr_id2, "");
					}
				}
				break;

			case MATASK_DNSLOOKUP_G:
				if (textParam1==null || textParam1.length()<1)
				{
					core.log(5, "EVENT,async task no dns lookup parameter g");
				}
				else
				{
					// The cached address is read before the new lookup so that a change can be
					// detected by comparing the two.
					String oldaddress = core.getCachedAddress(textParam1);
					String newaddress = core.dnsLookupServer(line, textParam1, SipEngine.parseLookupMode(textParam2), true);
					if (newaddress!=null) resultText=newaddress;

					// The host is removed from the pending list by turning ",host," into ",". For
					// ",a,b," and host a, the result is ",b,".
					core.pendingServerLookups = core.replaceText(core.pendingServerLookups, ","+textParam1+",", ",");

					// Only a valid IP result adds the host to the resolved list and can start the
					// change handling below.
					if (newaddress!=null && newaddress.length()>1 && core.isValidIp(newaddress))
					{
						core.resolvedServers = core.resolvedServers + textParam1 + ",";
						// A change counts only for a configured server host with a non-empty old
						// address that differs from the new one, while the engine is running and
						// has SIP logic.
						if (oldaddress!=null && oldaddress.length()>0 && !oldaddress.equals(newaddress) && core.isServerHost(textParam1, false)
								&& !core.shuttingDown && !core.terminating && core.sipLogic!=null)
						{
							if (core.logLevel >= 2) core.log(2, "EVENT,server address changed for " + textParam1 + " from " + oldaddress + " to " + newaddress);
							core.updateServerAddress(-1, textParam1, newaddress, "", -1);

							// The change count and the time since the last change are read before
							// they are updated, for the back-off below. With no earlier change,
							// the time since is taken as 9999999 ms.
							long changecount = core.serverChangeCount;
							long sincelast = core.lastServerChangeTime != 0L ? SipEngine.getTickCount() - core.lastServerChangeTime : 9999999L;
							core.serverChangeCount += 1L;
							core.lastServerChangeTime = SipEngine.getTickCount();
							core.resetConnections();
							SipEngine.serverAddressChanged = true;
							core.restartReason = 6;

							// The "break" statements leave the whole switch, so the finish log and
							// finish() still run. No restart happens when the connection level is
							// below 2, a call is active, or a restart happened less than 4 s ago.
							if (core.connectionLevel < 2 || core.isInCall()
									|| core.lastRestartTime != 0L && SipEngine.getTickCount() - core.lastRestartTime < 4000L && SipEngine.getTickCount() - core.lastRestartTime >= 0L)
							{
								break;
							}

							// No restart either when the engine has never registered and is not
							// registering.
							if (!core.wasRegistered && !core.registering) break;

							// Waits up to 100 × 100 ms, about 10 s, for a registration in progress
							// to end, stopping early on cancel or termination.
							if (core.registering)
							{
								for (int i3=0; i3<100 && core.registering && !cancelled && !core.terminating && isAlive(); i3++)
								{
									Thread.sleep(100L);
								}
							}

							if (core.lastRestartTime != 0L && SipEngine.getTickCount() - core.lastRestartTime < 4000L && SipEngine.getTickCount() - core.lastRestartTime >= 0L
									|| cancelled || !isAlive() || core.shuttingDown || core.terminating)
							{
								break;
							}

							// restart with growing back-off when the address keeps changing
							if (core.sipLogic!=null && core.autoRestart && !core.isInCall() && (changecount < 1L || sincelast > 60000L * changecount * changecount * changecount))
							{
								// Back-off is 60 s times the cube of the earlier change count.
								// Count 1 needs 60 s since the last change, count 2 needs 480 s,
								// and count 3 needs 1620 s. The first change (count 0) restarts at
								// once.
								if (core.logLevel >= 2) core.log(2, "EVENT,restart sipstack on server address change");
								core.sipLogic.restart(1, true);
							}
						}
					}
				}
				break;

			case MATASK_ASKFORWHITELIST:
				{
					WaitUntilNotStoppingOrTimeout(3300L);

					Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					if (line==2)
					{
						intent.setAction(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
					}
					else
					{
						intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
						intent.setData(Uri.parse("package:"+core.getContext().getPackageName()));
					}

					// FLAG_ACTIVITY_NEW_TASK is required by Android when an activity is started
					// from a non-activity context such as this thread's Context.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					core.getContext().startActivity(intent);
				}
				break;

			case MATASK_WRITEBINARYFILE:
				// While the write runs, the engine can see which task is writing. Afterwards the
				// file's ",name," entry is removed from the pending-writes string under a lock on
				// that string.
				core.fileWriterTask=this;
				core.writeBinaryFile(line, textParam1, data);
				synchronized (core.pendingFileWrites)
				{
					core.pendingFileWrites = core.replaceText(core.pendingFileWrites, "," +textParam1 +",", "");
				}
				core.fileWriterTask=null;
				break;

			case MATASK_WRITETEXTFILE:
				core.fileWriterTask=this;
				core.writeTextFile(textParam1, textParam2, playback);
				synchronized (core.pendingFileWrites)
				{
					core.pendingFileWrites = core.replaceText(core.pendingFileWrites, "," +textParam2 +",", "");
				}
				core.fileWriterTask=null;
				break;

			case MATASK_TLSCERTDOWNLOAD:
				core.downloadTlsCertificate(false);
				break;

			case MATASK_CHCECKFFMPEGBIN: case MATASK_CHCECKFFMPEGBINX:
				{
					// When the engine provides a check lock, concurrent ffmpeg binary checks are
					// serialized on it. A positive line passes false as the first argument, and
					// anything else passes true.
					Object lock = core.ffmpegCheckLock;
					if (lock!=null)
					{
						synchronized (lock)
						{
							if (line > 0) core.checkFfmpegBinary(false, false);
							else core.checkFfmpegBinary(true, false);
						}
					}
					else
					{
						if (line > 0) core.checkFfmpegBinary(false, false);
						else core.checkFfmpegBinary(true, false);
					}
				}
				break;

			case MATASK_GETVIDEODEVICES:
				core.listVideoDevices();
				break;

			case MATASK_DELAYEDSTARTUPTASKS:
				{
					// The start-up delay is 2500 ms when neither port-knock value is positive and
					// 100 ms otherwise. Builds below level 4 use 100 ms. Example: both values 0
					// and build level 4 give 2500 ms.
					int delay = SipEngine.portKnockA <= 0 && SipEngine.portKnockB <= 0 ? 2500 : 100;
					// The start-up work runs only if the delay completed, not if it was cut short
					// by cancel, termination or a waitLock.
					if (WaitUntilNotStoppingOrTimeout((long) (SipEngine.buildLevel < 4 ? 100 : delay)))
					{
						resultCode = 1;
						if (SipEngine.buildLevel < 4) core.log(5, "EVENT, " + core.versionText + " " + core.platformText + " txr");

						core.runStartupTasks(1, false);

						// When license messages are enabled, the license status chooses one user
						// message. Status 1 also depends on the demo level, and statuses with no
						// branch show nothing.
						if (core.licenseMessageEnabled > 0)
						{
							int status = core.licenseStatus;
							if (status > 0)
							{
								if (status == 1)
								{
									int demo = SipEngine.demoLevel;
									if (demo < 1) core.showMessage("Switched to demo mode on user abort");
									else if (demo == 1) core.showMessage("Only basic features on user abort");
									else core.showMessage("License required");
								}
								else if (status == 2)
								{
									String invalid = "INVALID".toLowerCase();
									core.showMessage("Key is " + invalid + " or rejected");
								}
								else if (status == 3) core.showMessage("The Key have been set");
								else if (status == 4) core.showMessage("License activated successfully");
								else if (status == 9) core.showMessage("INVALID".toLowerCase() + " Key");
								else if (status == 10) core.showMessage("Key rejected");
								else if (status == 11) core.showMessage("The Key is already used elsewhere");
								else if (status == 12) core.showMessage("Key usage exceeeded");
							}
						}

						core.startupTasksDone = true;

						// knockresult stays 0 unless mode A runs, so mode B starts whenever its
						// value is positive and A did not return 7 or more.
						int knockresult = 0;
						if (SipEngine.portKnockA > 0)
						{
							if (core.logLevel >= 5) core.log(5, "EVENT,(portknock) init portknock A " + SipEngine.intToStr(SipEngine.portKnockMode) + "/" + SipEngine.intToStr(SipEngine.portKnockA) + "/" + SipEngine.intToStr(SipEngine.portKnockB));

							core.portKnocker = new PortKnocker(core);
							PortKnocker knocker = core.portKnocker;
							knocker.mode = 14;
							// Starts the knocker on 5454 when mode B is also configured, and on 0
							// otherwise. The return value later decides whether B starts its own
							// knocker.
							int started = knocker.start(SipEngine.portKnockB > 0 ? 5454 : 0);

							// The message is the tick count, then the decrypted code, then the
							// tick count again, and it is sent to up to three hosts on port 59998.
							// Hosts whose address does not resolve to a valid IP are skipped with
							// a warning.
							String knockcode = core.decrypt("encrypted__5__HgM/A0gFTUwFDwcsTVxLYhs=");
							String knockmsg = SipEngine.longStr(SipEngine.getTickCount()) + knockcode + SipEngine.longStr(SipEngine.getTickCount());
							String knockhost = "";
							for (int i = 0; i < 3; i++)
							{
								if (i == 0) knockhost = "host." + core.serviceDomain;
								else if (i == 1) knockhost = "www." + core.serviceDomain;
								else if (i == 2) knockhost = core.decrypt("encrypted__5__FFsIF14MVhhDDg==");

								String knockip = core.resolveHost(85587, knockhost);
								if (core.isValidIp(knockip))
								{
									if (core.logLevel >= 5) core.log(5, "EVENT,(portknock) send portknock to " + SipEngine.intToStr(i) + " / " + knockhost + " / " + knockip);
									core.portKnocker.send(59998, knockip, knockmsg);
								}
								else
								{
									if (core.logLevel >= 5) core.log(5, "WARNING,(portknock) send portknock failed to " + SipEngine.intToStr(i) + " / " + knockhost + " / " + knockip);
								}
							}

							knockresult = started;
						}

						// Mode B replaces core.portKnocker with a new knocker started on 5454.
						if (SipEngine.portKnockB > 0 && knockresult < 7)
						{
							if (core.logLevel >= 5) core.log(5, "EVENT,(portknock) init portknock B " + SipEngine.intToStr(SipEngine.portKnockMode) + "/" + SipEngine.intToStr(SipEngine.portKnockA) + "/" + SipEngine.intToStr(SipEngine.portKnockB));

							core.portKnocker = new PortKnocker(core);
							PortKnocker knocker = core.portKnocker;
							knocker.mode = 14;
							knocker.start(5454);
						}

						// Gives a configured knocker 2.4 s before the SIP logic is started below.
						if (SipEngine.portKnockA > 0 || SipEngine.portKnockB > 0) WaitUntilNotStoppingOrTimeout(2400L);

						// The SIP logic starts here unless auto start is disabled by a positive
						// noAutoStart.
						if (core.noAutoStart < 1)
						{
							SipLogic th = core.sipLogic;
							if (th!=null) th.start();
						}

						// Deletes any of a fixed list of stderr log files. resultCode 2 then marks
						// that at least one existed, and 1 that none did.
						if (core.fileExists("webphone_ns_lin64.bin.stderr.log"))
						{
							core.deleteFile("webphone_ns_lin64.bin.stderr.log");
							resultCode = 2;
						}
						if (core.fileExists("webphone_lin64.bin.stderr.log"))
						{
							core.deleteFile("webphone_lin64.bin.stderr.log");
							resultCode = 2;
						}
						if (core.fileExists("webphone_ns_lin32.bin.stderr.log"))
						{
							core.deleteFile("webphone_ns_lin32.bin.stderr.log");
							resultCode = 2;
						}
						if (core.fileExists("webphone_lin32.bin.stderr.log"))
						{
							core.deleteFile("webphone_lin32.bin.stderr.log");
							resultCode = 2;
						}
						if (core.fileExists("webphone_ns_lin.bin.stderr.log"))
						{
							core.deleteFile("webphone_ns_lin.bin.stderr.log");
							resultCode = 2;
						}
						if (core.fileExists("webphone_lin.bin.stderr.log"))
						{
							core.deleteFile("webphone_lin.bin.stderr.log");
							resultCode = 2;
						}

						// A knocker left over from mode A alone is closed after 4 more seconds.
						// With mode B configured, it stays open.
						if (core.portKnocker!=null && SipEngine.portKnockB < 1)
						{
							WaitUntilNotStoppingOrTimeout(4000L);
							PortKnocker knocker = core.portKnocker;
							if (knocker!=null)
							{
								knocker.close();
								core.portKnocker = null;
							}
						}
					}
				}
				break;

			case MATASK_PROCESSDESTROY:
				{
					Process mp = (Process)payload;
					payload=null;
					if (mp==null) break;
					// Non-forced destroy of the process passed in payload. A null payload does
					// nothing.
					core.destroyProcess(mp, false);
				}
				break;

			case MATASK_PROCESSDESTROY2:
				{
					Process mp = (Process)payload;
					payload=null;

					if (mp!=null)
					{
						try
						{
							// The engine's tracked process is left alone. Any other process still
							// alive gets 5 s, then is killed by the names in textParam1 and
							// textParam2 when they are non-empty, and is force-destroyed.
							if (core.trackedProcess!=mp && core.isProcessAlive(mp))
							{
								WaitUntilNotStoppingOrTimeout(5000L);
								if (core.trackedProcess!=mp && core.isProcessAlive(mp))
								{
									if (core.logLevel >= 9) core.log(9, "EVENT,"+"force terminate process "+textParam1);
									if (textParam1.length()>0) core.killProcess(textParam1);
									if (textParam2.length()>0) core.killProcess(textParam2);
									core.destroyProcess(mp, true);
								}
							}
						}
						catch (Throwable ex)
						{
						}

						// Clears the tracked reference if it pointed at this process.
						if (core.trackedProcess==mp) core.trackedProcess = null;
					}
				}
				break;

			case MATASK_CHECKLICENSE:
				core.checkLicense(textParam1);
				break;

			default:
				break;
			}

			// Logged at level 5 only. Both log variants print line for pi1 and pi2, and the
			// text-file variant leaves out textParam1.
			if (core!=null && core.logLevel >= 5)
			{
				if (taskType==MATASK_WRITETEXTFILE)
				{
					core.log(5, "EVENT,async task "+TaskNames(taskType)+" finished in "+SipEngine.longStr(SipEngine.getTickCount()-startTime)+" msec with "+SipEngine.intToString(resultCode)+" "+resultText+" (pb: "+SipEngine.boolToString(playback)+" pi2: "+SipEngine.intToString(line)+" pi1: "+SipEngine.intToString(line)+" p1: "+textParam2+")");
				}
				else
				{
					core.log(5, "EVENT,async task "+TaskNames(taskType)+" finished in "+SipEngine.longStr(SipEngine.getTickCount()-startTime)+" msec with "+SipEngine.intToString(resultCode)+" "+resultText+" (pb: "+SipEngine.boolToString(playback)+" pi1: "+SipEngine.intToString(line)+" pi2: "+SipEngine.intToString(line)+" p1: "+textParam1+" p2: "+textParam2+")");
				}
			}
		}
		catch (Throwable ex)
		{
			try
			{
				if (core!=null) core.logException(2, "MAsyncTask", ex);
			}
			catch (Throwable ey)
			{
				return;
			}
		}

		// Sets cancelled and wakes waiters, so callers waiting through
		// waitUntilReallyStoppingWhileTimeoutMsec return now.
		try
		{
			finish();
		}
		catch (Throwable ex) { }
	}

	public final void handleContactListAnswer(String response_answer)
	{
		try
		{
			// The reply and the query are wrapped in commas so that every entry can be matched
			// with delimiters on both sides. A contact counts as existing when the reply contains
			// ",name:". Example: reply "alice:1,bob:0" and query "alice,carol" file alice as
			// existing and carol as missing.
			String answer="," +response_answer +",";

			// The query is consumed one token at a time, with at most 5000 tokens per call.
			String query ="," + core.contactsQuery +",";
			for (int j=0; j<5000; j++)
			{
				String tmpstr1 = core.firstToken(-1, query, false, ",");
				query = core.removeFirstToken(-1, query, false, ",");
				if (tmpstr1.length()>0)
				{
					// A name is added to either list only if it is not already there as ",name,",
					// so a repeated name adds no second entry.
					if (answer.contains(","+tmpstr1+":"))
					{
						if (!core.existingContacts.contains(","+tmpstr1+","))
						{
							// The lists keep a leading comma. When one grows past 9000 characters,
							// only its last 5000 are kept, and the first, possibly cut, token is
							// dropped before the comma is restored.
							if (core.existingContacts.length()<1) core.existingContacts = ",";
							else if (core.existingContacts.length()>9000)
							{
								core.existingContacts = core.existingContacts.substring(core.existingContacts.length()-5000);
								core.existingContacts = ","+core.removeFirstToken(-1, core.existingContacts, false, ",");
							}

							core.existingContacts = core.existingContacts.concat(tmpstr1).concat(",");
						}
					}
					else
					{
						if (!core.missingContacts.contains(","+tmpstr1+","))
						{
							if (core.missingContacts.length()<1) core.missingContacts = ",";
							else if (core.missingContacts.length()>9000)
							{
								core.missingContacts = core.missingContacts.substring(core.missingContacts.length()-5000);
								core.missingContacts = ","+core.removeFirstToken(-1, core.missingContacts, false, ",");
							}

							core.missingContacts = core.missingContacts.concat(tmpstr1).concat(",");
						}
					}
				}

				// The loop ends once what is left of the query is shorter than 2 characters,
				// meaning only a lone comma or nothing remains.
				if (query.length()<2) break;
			}
		}
		catch (Throwable ex)
		{
			core.logException(3, "HandleContactlistExistAnswera", ex);
		}

		try
		{
			// When contact checking is on and contacts remain to check, message 27 is posted to
			// the SIP logic. This runs even when the parsing above threw.
			if (core!=null && core.contactCheckEnabled && core.contactsToCheck.length()>1)
			{
				SipLogic th = core.sipLogic;
				if (th!=null)
				{
					th.postMessage(27, null, -1, "", "", "", "", true);
				}
			}
		}
		catch (Throwable ex)
		{
			core.logException(3, "HandleContactlistExistAnswerb", ex);
		}
	}

	public final void startFfmpegRecorder()
	{
		try
		{
			getSession(120);
			if (core.logLevel >= 5) getSession().log(5, "EVENT, (video) start ffmpeg on line: "+SipEngine.intToStr(line));

			// A recorder already in state 2 is not started again, and the task ends through
			// reportAbort.
			if (getSession().getRecorder().state == 2)
			{
				if (core.logLevel >= 5) getSession().log(5, "EVENT, (video) video recorder already started");
				reportAbort();
				return;
			}

			// A recorder still stopping (states 3 to 5) is set to 5. STOP_FFMPEG2 skips its waits
			// for state 5, so the old process clears out sooner.
			if (getSession().getRecorder().state >= 3 && getSession().getRecorder().state < 6)
			{
				getSession().getRecorder().state = 5;
			}

			// A direct preview that is starting or running is handed to setPreviewState, and one
			// that is stopping is marked 5 the same way as the recorder.
			if (core.directPreviewState >= 1 && core.directPreviewState <= 2) getSession().setPreviewState(-1, 5);
			if (core.directPreviewState >= 3 && core.directPreviewState < 6) core.directPreviewState = 5;

			// Polls every 20 ms, up to 200 times and capped at 4 s, until the old recorder leaves
			// states 3 to 5. State 5 is set again each pass in case a stop task overwrote it.
			if (getSession().getRecorder().state >= 3 && getSession().getRecorder().state < 6)
			{
				if (core.logLevel >= 5) getSession().log(5, "EVENT, (video) (warn) waiting for previous recorder to stop ("+MediaSession.stateName(getSession().getRecorder().state)+")");
				getSession().getRecorder().state = 5;

				long stval = SipEngine.getTickCount();
				for (int i=0; i<200L; i++)
				{
					Thread.sleep(20L);

					if (cancelled || core.terminating || waitLock!=null || (SipEngine.getTickCount()-stval)>4000L || !isAlive()) break;

					if (getSession().getRecorder().state < 3 || getSession().getRecorder().state >= 6) break;
					if (getSession().getRecorder().state!=5) getSession().getRecorder().state = 5;
				}

				if (core.logLevel >= 5) getSession().log(5, "EVENT, (video) (warn) wait finished for previous recorder in "+SipEngine.longStr(SipEngine.getTickCount()-stval)+" with state "+MediaSession.stateName(getSession().getRecorder().state));
			}

			// Same takeover wait for the direct preview, capped at 150 polls or 3 s.
			if (core.directPreviewState >= 3 && core.directPreviewState < 6)
			{
				if (core.logLevel >= 5) getSession().log(5, "EVENT, (video) (warn) waiting for previous direct preview to stop ("+MediaSession.stateName(core.directPreviewState)+")");
				core.directPreviewState = 5;
				long stval = SipEngine.getTickCount();
				for (int i=0; i<150L; i++)
				{
					Thread.sleep(20L);
					if (cancelled || core.terminating || waitLock!=null || (SipEngine.getTickCount()-stval)>3000L || !isAlive()) break;
					int st = core.directPreviewState;
					if (st < 3 || st >= 6) break;
					if (st!=5) core.directPreviewState = 5;
				}

				if (core.logLevel >= 5) getSession().log(5, "EVENT, (video) wait finished for previous direct preview in "+SipEngine.longStr(SipEngine.getTickCount()-stval)+" with state "+MediaSession.stateName(core.directPreviewState));
			}

			// Old readers are closed inline here. The reader loops see null fields and stop.
			if (getSession().getRecorder().stdout!=null)
			{
				try { getSession().getRecorder().stdout.close(); } catch (Throwable ex) { }
				getSession().getRecorder().stdout=null;
			}
			if (getSession().getRecorder().stderr!=null)
			{
				try { getSession().getRecorder().stderr.close(); } catch (Throwable ex) { }
				getSession().getRecorder().stderr=null;
			}

			BufferedReader reader = core.directPreviewOut;
			if (reader!=null)
			{
				try { reader.close(); } catch (Throwable ex) { }
				core.directPreviewOut=null;
			}
			BufferedReader reader1 = core.directPreviewErr;
			if (reader1!=null)
			{
				try { reader1.close(); } catch (Throwable ex) { }
				core.directPreviewErr=null;
			}

			// Any old recorder process still alive is force-destroyed, and its "mvideo_x"
			// temporary file is removed.
			if (getSession().getRecorder().process!=null)
			{
				try
				{
					if (core.isProcessAlive(getSession().getRecorder().process)) 
					{
						core.destroyProcess(getSession().getRecorder().process, true);
					}

					MediaSession sessa = getSession();
					String fname = sessa.recorderProcessName;
					if (fname.length()>=1 && SipEngine.getFileName(fname).startsWith("mvideo_x")) sessa.engine.deleteFile(fname); 
				} 
				catch (Throwable ex) 
				{
				}

				getSession().getRecorder().process = null;
			}

			// A direct-preview process is also destroyed before the recorder starts.
			// startFfplayPlayer likewise refuses a direct preview while the recorder is starting
			// or running.
			Process previewproc = core.directPreviewProcess;
			if (previewproc!=null)
			{
				try
				{
					if (core.isProcessAlive(previewproc)) core.destroyProcess(core.directPreviewProcess, true);
				}
				catch (Throwable ex)
				{
				}

				core.directPreviewProcess = null;
			}

			// When the task was cancelled or the engine is terminating, the recorder is marked
			// failed (7) and the session is notified.
			if (cancelled || core.terminating || !isAlive())
			{
				getSession().getRecorder().state = 7;
				getSession().onStateChanged();
				reportAbort();
				return;
			}

			// State 1 holds while the command line is built. startFfplayPlayer's stream-preview
			// wait treats state 1 as still coming up.
			getSession().getRecorder().state = 1;

			int payload = core.getVideoPayload("");
			int codectype = core.getVideoCodec("");

			if (getCall()==null && core.logLevel > 3) getSession().log(3, "WARNING,video ep is null on recording");

			// Command templates use upper-case placeholder tokens that the replace chain below
			// fills in.
			String general="-loglevel LOGLEVEL -fflags nobuffer -flags low_delay -fflags discardcorrupt -flags2 fast -rtbufsize 1000k -max_delay 60 -avioflags direct -y -re -an";
			String rtpout = "-payload_type VPAYLOAD rtp://VTARGETADDRESS";
			String deviceInput = "-i video=\"VDEVICENAME\"";
			String deviceName = core.videoDeviceName;
			String heightstr = "-2";

			String targetIP;
			int targetPort;
			// In platform mode 3 with video mode 0 and a call, the call's record target gives host
			// and port. Otherwise ffmpeg sends to the local IP on the session's send port.
			if (core.platformMode==3 && core.videoMode==0 && getCall()!=null)
			{
				String tgt = getCall().getRecordTarget();
				targetIP = core.getHostPart(tgt);
				targetPort = core.parsePort(0, tgt);
			}
			else
			{
				targetIP = core.localIp;
				targetPort = getSession().getSendPort();
			}

			String video_format;
			if (getCall()!=null) video_format = getCall().sdp.getVideoAttributes(payload);
			else video_format = "";

			// ffmpeg writes the SDP of its RTP output to this path. The stream preview in
			// startFfplayPlayer waits for the file and reads it.
			String sdpfile = "-f rtp -sdp_file \""+getSession().getRecordSdpPath()+"\"";

			String deviceFull;
			// An input file overrides the capture device. The value "true" selects movie.mkv.
			if (core.videoInputFile.length()>0)
			{
				deviceFull = core.videoInputFile.equalsIgnoreCase("true") ? "-i movie.mkv" : "-i "+core.videoInputFile;
			}
			else deviceFull="-f VDEVICETYPE VDEVICEINPUT";

			int gop = core.videoGop;
			// -1 adds no -g option, and any value of 0 or more adds "-g <value>".
			if (gop>-1)
			{
				if (gop<0) general=general+" -g 60";
				else general=general+" -g "+SipEngine.intToStr(core.videoGop);
			}

			String codecname;
			String codecparams;
			// Maps the engine's negative codec codes to encoder names and parameter templates.
			// -1020 is h264, -1029 libx265, -1025 vp8, -1028 vp9, -1022 h263, -1023 h261, -1024
			// theora, -1021 libxvid and -1027 mpeg2video. Any other code falls back to h264 with
			// no parameters.
			if (codectype==-1020)
			{
				// When the packetization mode reads as 0, the "-rtpflags h264_mode0" option is
				// placed before the RTP output.
				if (SipEngine.strToInt(1, getSession().getPacketizationMode(payload, getCall())) == 0)
				{
					rtpout = "-rtpflags h264_mode0 " + rtpout;
				}
				codecparams="-profile:v H264_PROFILE -pix_fmt H264_PIXELFORMAT -level:v H264_LEVELH264_EXTRA -crf VCRF -maxrate VBANDWIDTHk -bufsize VBUFFSIZEk -tune zerolatency";
				codecname="h264";
			}
			else if (codectype==-1029)
			{
				codecname="libx265";
				codecparams="-profile:v main -crf VCRF -maxrate VBANDWIDTHk -bufsize VBUFFSIZEk -tune zerolatency";
			}
			else if (codectype==-1025)
			{
				codecname="vp8";
				codecparams="-crf VCRF -b:v VBANDWIDTHk";
			}
			else if (codectype==-1028)
			{
				codecname="vp9";
				codecparams="-crf VCRF -b:v VBANDWIDTHk";
			}
			else if (codectype==-1022)
			{
				codecname="h263";
				codecparams="";
			}
			else if (codectype==-1023)
			{
				codecname="h261";
				codecparams="";
			}
			else if (codectype==-1024)
			{
				codecname="theora";
				codecparams="";
			}
			else if (codectype==-1021)
			{
				codecname="libxvid";
				codecparams="-qscale:v VQSCALE";
			}
			else if (codectype==-1027)
			{
				codecname="mpeg2video";
				codecparams="-qscale:v VQSCALE";
			}
			else
			{
				codecparams="";
				codecname="h264";
			}

			int quality = getSession().getVideoQuality(getCall());
			String profile;
			String level;
			int hcam;
			int wcam;
			int crf;
			int qscale;
			int framerate;
			int bandwidth;
			// The quality tier picks the encode settings. Quality 3 gives 320x240, 10 fps, 192
			// kbps, crf 38, level 1.2. Qualities 5 and 6 give 640x480 at 18 fps and 800 kbps.
			// Because 9 is excluded, the "<=10" tier only sees 10. Values below 1 and 7, 8 or 9
			// take the 1280x720, 24 fps, 2000 kbps default.
			if (quality>=1 && quality!=7 && quality!=8 && quality!=9)
			{
				profile="baseline";
				if (quality<=2)
				{
					hcam=144; level="1.1"; framerate=5; bandwidth=192; wcam=176; crf=40; qscale=20;
				}
				else if (quality<=4)
				{
					crf=38; level="1.2"; framerate=10; bandwidth=192; hcam=240; wcam=320; qscale=18;
				}
				else if (quality<9)
				{
					crf=35; qscale=16; level="2.2"; framerate=18; bandwidth=800; hcam=480; wcam=640;
				}
				else if (quality<=10)
				{
					hcam=1200; crf=24; level="4.2"; profile="high"; bandwidth=3000; wcam=1600; qscale=10; framerate=25;
				}
				else
				{
					if (quality<=12)
					{
						crf=22; level="4.2"; profile="high"; bandwidth=5000; hcam=1080; wcam=1920; qscale=8;
					}
					else if (quality<=17)
					{
						wcam=2560; level="5.1"; profile="high"; bandwidth=8000; hcam=1440; crf=20; qscale=6;
					}
					else
					{
						wcam=3840; qscale=4; level="6.2"; profile="high"; bandwidth=11000; hcam=2160; crf=18;
					}
					framerate=30;
				}
			}
			else
			{
				hcam=720; crf=28; qscale=14; level="4.1"; profile="high"; bandwidth=2000; wcam=1280; framerate=24;
			}

			String pixfmt = "yuv420p";
			String extra_h264;
			if (codectype==-1020)
			{
				// For h264, a parsable fmtp supplies profile, pixel format, level and extra
				// parameters, and non-empty engine settings override all three of the first.
				String ess = getSession().getFmtp(payload, getCall(), false);
				if (getSession().parseFmtp(ess))
				{
					profile = getSession().fmtpProfile;
					pixfmt = getSession().fmtpPixelFormat;
					level = getSession().fmtpLevel;
					extra_h264 = getSession().fmtpExtra;
				}
				else extra_h264 = "";

				if (core.h264Profile.length()>0) profile = core.h264Profile;
				if (core.h264PixelFormat.length()>0) pixfmt = core.h264PixelFormat;
				if (core.h264Level.length()>0) level = core.h264Level;
			}
			else
			{
				pixfmt = "yuv420p";
				extra_h264 = "";
			}

			// The SDP bandwidth caps the tier value when it is lower, and the buffer size is set
			// to twice the final figure. Example: tier 800 and SDP 384 give -maxrate 384k -bufsize
			// 768k. A frame rate from the SDP only lowers the rate when it is at least 3.
			int maxbw = getSession().getBandwidth(payload, getCall());
			if (maxbw>0 && maxbw<bandwidth) bandwidth = maxbw;

			int maxfps = getSession().getFrameRate(payload, getCall());
			if (maxfps>=3 && maxfps<framerate) framerate = maxfps;

			// A configured width replaces the tier width. A configured height also switches the
			// scale filter to min(height, input height).
			if (core.videoWidth>0) wcam = core.videoWidth;
			if (core.videoHeight>0)
			{
				heightstr = "'min(VHEIGH,ih)'";
				hcam = core.videoHeight;
			}

			int lvl = core.logLevel;
			// Maps the engine log level to an ffmpeg level. For example, 6 gives "info", 9 gives
			// "verbose" and 1 gives "quiet".
			String loglevel = lvl > 10 ? "debug" : lvl > 8 ? "verbose" : lvl > 5 ? "info" : lvl > 3 ? "warning" : lvl > 1 ? "error" : "quiet";

			if (core.videoInputFile.length()<=0)
			{
				if (deviceName.length()<1 || deviceName.equalsIgnoreCase("default")) deviceInput = "-i /dev/video0";
			}

			// The order of replacement matters. VPROCESSING and VDEVICEALL bring in tokens that
			// are replaced later, VCODECPARAMS must go before VCODEC, and VHEIGHSTR before VHEIGH,
			// or the shorter token would corrupt the longer one. The adjacent H264_LEVELH264_EXTRA
			// works because each half is replaced separately.
			String params = "FFMPEGPATH VGENERAL VDEVICEALL -c:v VCODEC VCODECPARAMS VPROCESSING VSDP VRTP"
					.replace("FFMPEGPATH", getSession().getFfmpegPath(true)).replace("VGENERAL", general).replace("VDEVICEALL", deviceFull)
					.replace("VCODECPARAMS", codecparams)
					.replace("VPROCESSING",
					"-framerate VFPS -r VFPS -vf \"scale='min(VWIDTH,iw)':VHEIGHSTR\" -preset ultrafast -max_muxing_queue_size 0 -bufsize 0 -tcp_nodelay 1 -deadline realtime")
					.replace("VSDP", sdpfile).replace("VRTP", rtpout).replace("VDEVICETYPE", "dshow")
					.replace("VDEVICEINPUT", deviceInput).replace("VDEVICENAME", deviceName).replace("VCODECPARAMS", codecparams)
					.replace("VTARGETADDRESS", core.formatAddress(targetPort, targetIP)).replace("VTARGETIP", targetIP)
					.replace("VTARGETPORT", SipEngine.intToString(targetPort)).replace("VCODEC", codecname).replace("VPAYLOAD", SipEngine.intToString(payload))
					.replace("H264_PROFILE", profile).replace("H264_PIXELFORMAT", pixfmt).replace("H264_LEVEL", level)
					.replace("H264_EXTRA", extra_h264).replace("VFPS", SipEngine.intToString(framerate)).replace("VCRF", SipEngine.intToString(crf))
					.replace("VQSCALE", SipEngine.intToString(qscale)).replace("VBANDWIDTH", SipEngine.intToString(bandwidth)).replace("VBUFFSIZE", SipEngine.intToString(bandwidth * 2))
					.replace("VWIDTH", SipEngine.intToString(wcam)).replace("VHEIGHSTR", heightstr).replace("VHEIGH", SipEngine.intToString(hcam))
					.replace("LOGLEVEL", loglevel);

			getSession().log(5, "EVENT,"+ "ffmpeg video cmd: "+params);

			// Without an explicit line, the call's own line is reported.
			int opponentline=line;
			if (getCall()!=null)
			{
				if (line<1) opponentline=getCall().line;

				getSession().log(5, "EVENT,"+"video endpoint is line: " +SipEngine.intToString(opponentline) +" call-id: "+getCall().callId);
			}
			else getSession().log(5, "EVENT,"+"video endpoint is null");

			// The start event fields, in order: media type 3, line, session id, target host and
			// port, codec name, payload, quality, chosen and SDP bandwidth, chosen and SDP frame
			// rate, width, height, fmtp, profile, pixel format, level, packetization mode, sprop
			// parameters, caller, callee, user agent, device name and video attributes.
			String SBrec = "VIDEO,START," + SipEngine.intToString(3) + ",";
			SBrec = SBrec + SipEngine.intToString(opponentline) + ",";
			SBrec = SBrec + getSession().sessionId + ",";
			SBrec = SBrec + targetIP + ",";
			SBrec = SBrec + SipEngine.intToString(targetPort) + ",";
			SBrec = SBrec + core.getCodecName(codectype) + ",";
			SBrec = SBrec + SipEngine.intToString(payload) + ",";
			SBrec = SBrec + SipEngine.intToString(quality) + ",";
			SBrec = SBrec + SipEngine.intToString(bandwidth) + ",";
			SBrec = SBrec + SipEngine.intToString(getSession().getBandwidth(payload, getCall())) + ",";
			SBrec = SBrec + SipEngine.intToString(framerate) + ",";
			SBrec = SBrec + SipEngine.intToString(getSession().getFrameRate(payload, getCall())) + ",";
			SBrec = SBrec + SipEngine.intToString(wcam) + ",";
			SBrec = SBrec + SipEngine.intToString(hcam) + ",";
			SBrec = SBrec + getSession().getFmtp(payload, getCall(), false) + ",";
			SBrec = SBrec + profile + ",";
			SBrec = SBrec + pixfmt + ",";
			SBrec = SBrec + level + ",";
			SBrec = SBrec + getSession().getPacketizationMode(payload, getCall()) + ",";
			String sprop = getSession().getSpropParameters(payload, getCall());
			// An sprop value that only says "in-band-parameter-sets=1" is sent as an empty field.
			SBrec = SBrec + (sprop.equals("in-band-parameter-sets=1") ? "" : sprop) + ",";
			if (getCall()!=null && core.videoMode<1)
			{
				SBrec = SBrec + getCall().caller + ",";
				SBrec = SBrec + getCall().callee + ",";
				SBrec = SBrec + getCall().sdp.userAgent + ",";
			}
			else SBrec = SBrec + ",,,";
			SBrec = SBrec + deviceName + ",";
			SBrec = SBrec + video_format;

			core.sendEvent(242, SBrec, false);

			// The first video call is remembered in the "wasvideocall" setting. It is loaded from
			// settings first if still unknown (negative) and saved only when not already set.
			if (core.platformMode!=3 || core.videoMode==1)
			{
				if (core.wasVideoCall<1)
				{
					if (core.wasVideoCall<0) core.wasVideoCall = core.getIntSetting(-1, "wasvideocall");
					if (core.wasVideoCall<1)
					{
						core.wasVideoCall = 1;
						core.saveSetting("wasvideocall", "1");
					}
				}
			} 

			// In platform mode 3 no process is started. The recorder is only marked running.
			if (core.platformMode==3)
			{
				getSession().getRecorder().state=2;
				getSession().log(5, "EVENT,"+"(video) suppressing ffmpeg recording. handled from external module");
				return;
			}

			// The command is split into an argument array, so exec runs ffmpeg without a shell.
			String[] args_ffmpeg_record = SipEngine.splitCommandLine(params);

			getSession().getRecorder().process=Runtime.getRuntime().exec(args_ffmpeg_record);

			if (core.isProcessAlive(getSession().getRecorder().process))
			{
				getSession().getRecorder().state = 2;
				getSession().getRecorder().started = true;

				// The stdout and stderr readers always run so the output pipes are drained. The
				// start is logged only at log level 5 or higher.
				if (core.logLevel >= 5)
				{
					getSession().log(5, "EVENT,"+"ffmpeg video recording started");
				}
				// Reader tasks built without payload resolve the active call's session when they
				// look up the recorder.
				new AsyncTaskThread(MATASK_FFMPEG_STDOUT, line, core);
				new AsyncTaskThread(MATASK_FFMPEG_STDERR, line, core);
				return;
			}

			// A process that exec returned but that is not alive is destroyed and its temporary
			// file removed. The recorder is marked failed (7).
			if (getSession().getRecorder().process!=null)
			{
				try
				{
					getSession().getRecorder().process.destroy();
				}
				catch (Throwable ex) { }

				MediaSession sess = getSession();
				String fname = sess.recorderProcessName;
				if (fname.length()>=1 && SipEngine.getFileName(fname).startsWith("mvideo_x")) sess.engine.deleteFile(fname);

				getSession().getRecorder().process = null;
			}

			getSession().getRecorder().state = 7;

			if (core.logLevel >= 2) getSession().log(2, "WARNING,"+"ffmpeg failed to start video record");

			getSession().onStateChanged();
		}
		catch (Throwable e)
		{
			if (core!=null) core.logException(2, "Handle_MATASK_START_FFMPEG", e);
		}
	}

	public final void startFfplayPlayer()
	{
		try
		{
			getSession(121);

			if (getCall()==null && core.logLevel > 3) getSession().log(3, "EVENT,video ep is null on playback");

			// Without an explicit line, the call's line is used and stored back into this task.
			if (line<1 && getCall()!=null) line=getCall().line;
			if (core.logLevel >= 5) getSession().log(5, "EVENT,"+"start video ffplay on line: "+SipEngine.intToStr(line)+" type: "+getSession().mediaTypeName(mediaType));

			// media type 5: direct preview, 6: stream preview, other: remote video
			if (mediaType==5)
			{
				// A running direct preview is not restarted, and none is started while the
				// recorder is starting or running (state 1 or 2).
				if (core.directPreviewState == 2)
				{
					if (core.logLevel >= 5) getSession().log(5, "EVENT, (video) (warn) video preview direct already started");
					reportAbort();
					return;
				}

				if (getSession().getRecorder().state >= 1 && getSession().getRecorder().state <= 2)
				{
					if (core.logLevel >= 5) getSession().log(5, "EVENT, (video) skip video preview direct because recorder started");
					reportAbort();
					return;
				}

				// The same takeover as in startFfmpegRecorder: a stopping recorder or direct
				// preview is set to 5, then polled every 20 ms for up to 3 s until it leaves
				// states 3 to 5.
				if (getSession().getRecorder().state >= 3 && getSession().getRecorder().state < 6)
				{
					getSession().getRecorder().state = 5;
				}

				if (core.directPreviewState >= 3 && core.directPreviewState < 6)
				{
					if (core.logLevel >= 5) getSession().log(5, "EVENT, (video) (warn) waiting for previous direct preview to stop ("+MediaSession.stateName(core.directPreviewState)+")");
					core.directPreviewState = 5;
					long stval = SipEngine.getTickCount();
					for (int i=0; i<150L; i++)
					{
						Thread.sleep(20L);

						if (cancelled || core.terminating || waitLock!=null || (SipEngine.getTickCount()-stval)>3000L || !isAlive()) break;
						int st = core.directPreviewState;
						if (st < 3 || st >= 6) break;
						if (st!=5) core.directPreviewState = 5;
					}

					if (core.logLevel >= 5) getSession().log(5, "EVENT, (video) (warn) wait finished for previous direct preview in "+SipEngine.longStr(SipEngine.getTickCount()-stval)+" with state "+MediaSession.stateName(core.directPreviewState));
				}

				if (getSession().getRecorder().state >= 3 && getSession().getRecorder().state < 6)
				{
					if (core.logLevel >= 5) getSession().log(5, "EVENT, (video) (warn) waiting for recorder to stop ("+MediaSession.stateName(getSession().getRecorder().state)+")");
					getSession().getRecorder().state = 5;
					long stval = SipEngine.getTickCount();
					for (int i=0; i<150L; i++)
					{
						Thread.sleep(20L);
						if (cancelled || core.terminating || waitLock!=null || (SipEngine.getTickCount()-stval)>3000L || !isAlive()) break;
						if (getSession().getRecorder().state < 3 || getSession().getRecorder().state >= 6) break;
						if (getSession().getRecorder().state!=5) getSession().getRecorder().state = 5;
					}

					if (core.logLevel >= 5) getSession().log(5, "EVENT, (video) (warn) wait finished for recorder in "+SipEngine.longStr(SipEngine.getTickCount()-stval)+" with state "+MediaSession.stateName(getSession().getRecorder().state));
				}

				if (core.directPreviewOut!=null)
				{
					try { core.directPreviewOut.close(); } catch (Throwable ex) { }
					core.directPreviewOut=null;
				}
				if (core.directPreviewErr!=null)
				{
					try { core.directPreviewErr.close(); } catch (Throwable ex) { }
					core.directPreviewErr=null;
				}

				if (core.directPreviewProcess!=null)
				{
					try
					{
						if (core.isProcessAlive(core.directPreviewProcess)) core.destroyProcess(core.directPreviewProcess, true);
					}
					catch (Throwable ex)
					{
					}

					core.directPreviewProcess = null;
				}

				// State 1 marks this preview as starting before the command is built.
				core.directPreviewState = 1;
			}
			else if (mediaType==6)
			{
				// Stream preview (6) only refuses a second start. It clears its old readers and
				// process without waiting.
				if (core.streamPreviewState == 2)
				{
					if (core.logLevel >= 5) getSession().log(5, "EVENT, (video) (warn) video preview stream already started");
					reportAbort();
					return;
				}

				if (core.streamPreviewOut!=null)
				{
					try { core.streamPreviewOut.close(); } catch (Throwable ex) { }
					core.streamPreviewOut=null;
				}
				if (core.streamPreviewErr!=null)
				{
					try { core.streamPreviewErr.close(); } catch (Throwable ex) { }
					core.streamPreviewErr=null;
				}

				if (core.streamPreviewProcess!=null)
				{
					try
					{
						if (core.isProcessAlive(core.streamPreviewProcess)) core.destroyProcess(core.streamPreviewProcess, true);
					}
					catch (Throwable ex)
					{
					}

					core.streamPreviewProcess = null;
				}

				core.streamPreviewState = 1;
			}
			else
			{
				// The remote player gets the same cleanup on the session's player fields,
				// including removal of its "mvideo_x" temporary file.
				if (getSession().playerOut!=null)
				{
					try { getSession().playerOut.close(); } catch (Throwable ex) { }
					getSession().playerOut=null;
				}
				if (getSession().playerErr!=null)
				{
					try { getSession().playerErr.close(); } catch (Throwable ex) { }
					getSession().playerErr=null;
				}

				if (getSession().playerProcess!=null)
				{
					try
					{
						if (core.isProcessAlive(getSession().playerProcess)) core.destroyProcess(getSession().playerProcess, true);
					}
					catch (Throwable ex)
					{
					}

					getSession().playerProcess = null;

					MediaSession v = getSession();
					String fname = v.playerProcessName;
					if (fname.length()>=1 && SipEngine.getFileName(fname).startsWith("mvideo_x")) v.engine.deleteFile(fname); 
				}

				getSession().playerState = 1;               
			}

			String targetIP;
			int targetPort;
			// Only the remote player (type below 5) in platform mode 3 with video mode 0 and a
			// call uses the call's play target. Otherwise the local IP and the session's receive
			// port are used.
			if (core.platformMode==3 && core.videoMode==0 && getCall()!=null && mediaType<5)
			{
				String tgt = getCall().getPlayTarget();
				targetIP = core.getHostPart(tgt);
				targetPort = core.parsePort(0, tgt);
			}
			else
			{
				targetIP = core.localIp;
				targetPort = getSession().getReceivePort();
			}

			String deviceName = core.videoDeviceName;
			String loglevel;
			int lvl = core.logLevel;
			if (lvl > 10) loglevel = "debug";
			else if (lvl > 8) loglevel = "verbose";
			else if (lvl > 5) loglevel = "info";
			else if (lvl > 3) loglevel = "warning";
			else if (lvl > 1) loglevel = "error";
			else loglevel = "quiet";

			String ffpathcomb;
			if (mediaType==5)
			{
				// A direct preview is abandoned, with state 7, when the owner call's state is
				// below 7 or at least 12.
				if (getSession().owner!=null && (getSession().owner.state < 7 || getSession().owner.state >= 12))
				{
					if (core.logLevel >= 5) getSession().log(5, "EVENT,(video) preview stream playback aborted");
					core.directPreviewState = 7;
					getSession().onStateChanged();
					reportAbort();
					return;
				}

				// VDEVICETYPE is replaced by an empty string here, so this template collapses to
				// the device input argument.
				String deviceFull = "VDEVICETYPEVDEVICEINPUT";
				String deviceInput = "-i video=\"VDEVICENAME\"";
				if (core.videoInputFile.length()>0)
				{
					deviceFull = core.videoInputFile.equalsIgnoreCase("true") ? "-i movie.mkv" : "-i "+core.videoInputFile;
				}
				if (core.videoInputFile.length()<=0 && (deviceName.length()<1 || deviceName.equalsIgnoreCase("default")))
				{
					deviceInput = "-i /dev/video0";
				}

				String title = core.getAppTitle() + " -Local video preview direct";
				if (core.directPreviewTitle.length()>0) title = core.directPreviewTitle;
				core.directPreviewWindowTitle = title;

				String defaultcmd = "FFPLAYPATH VDEVICEALL -loglevel LOGLEVEL -flags low_delay -vf setpts=0 -deadline realtime -fflags nobuffer -flags2 fast -max_delay "
						+SipEngine.intToStr(1000000)
						+" -bufsize 0 -framedrop -fflags discardcorrupt -avioflags direct -probesize 32 -sync ext -analyzeduration 0 EXTRAPARAMS-hide_banner -window_title \""
						+title+"\" -an -preset ultrafast -tune zerolatency";
				// A configured direct-preview command replaces the default template but gets the
				// same placeholder replacement.
				String template = core.directPreviewCommand.length()>0 ? core.directPreviewCommand : defaultcmd;
				ffpathcomb = template.replace("VDEVICEALL",
						core.videoInputFile.length()>0
						? core.videoInputFile.equalsIgnoreCase("true") ? "-i movie.mkv" : "-i "+core.videoInputFile : deviceFull)
						.replace("VDEVICETYPE", "").replace("VDEVICEINPUT", deviceInput).replace("VDEVICENAME", deviceName);
			}
			else
			{
				// For stream and remote video, "rtp" takes the device-name field in the start
				// event.
				deviceName = "rtp";
				if (mediaType==6)
				{
					String sdplocal = getSession().getRecordSdpPath();
					// The stream preview plays ffmpeg's own RTP output, so it waits for the
					// recorder to run and its SDP file to exist. The wait runs only while the
					// recorder is starting or the owner call is in states 7 to 11.
					if ((getSession().getRecorder().state != 2 || !core.fileExists(sdplocal))
							&& (getSession().getRecorder().state == 1 || getSession().owner!=null && getSession().owner.state >= 7 && getSession().owner.state < 12))
					{
						if (core.logLevel >= 9)
						{
							if (getSession().getRecorder().state != 2) getSession().log(9, "EVENT,(video) wait for ffmpeg process A");
							if (!core.fileExists(sdplocal)) getSession().log(9, "EVENT,(video) wait for ffmpeg process B");
						}

						// Up to 3 s without an owner call and 10 s with one, in 100 ms steps:
						// 10000 / 100 gives 100 rounds. Each round ends early once the SDP is
						// ready, another preview start took over, or the task is stopping.
						long waitms = getSession().owner==null ? 3000L : 10000L;
						for (int i=0; i<waitms/100L; i++)
						{
							WaitUntilNotStoppingOrTimeout(100L);
							if (getSession().getRecorder().state == 2 && core.fileExists(sdplocal) || core.streamPreviewState >= 3
									|| getSession().getRecorder().state != 1 && (getSession().owner==null || getSession().owner.state < 7 || getSession().owner.state >= 12)
									|| cancelled || core.terminating || waitLock!=null || !isAlive())
							{
								break;
							}
						}

						if (core.logLevel >= 9)
						{
							if (core.streamPreviewState >= 3)
							{
								getSession().log(9, "EVENT,(video) wait for ffmpeg process finished but aborted " + MediaSession.stateName(core.streamPreviewState));
							}
							else if (getSession().getRecorder().state != 1 && (getSession().owner==null || getSession().owner.state < 7 || getSession().owner.state >= 12))
							{
								getSession().log(9, "EVENT,(video) wait for ffmpeg process finished but ep state changed " + MediaSession.stateName(getSession().getRecorder().state));
							}
							else if (!cancelled && !core.terminating && waitLock==null && isAlive())
							{
								if (getSession().getRecorder().state != 2)
								{
									getSession().log(9, "EVENT,(video) wait for ffmpeg process finished, but recorder still not started " + MediaSession.stateName(getSession().getRecorder().state));
								}
								else if (!core.fileExists(sdplocal))
								{
									getSession().log(9, "EVENT,(video) wait for ffmpeg process finished, but no recored have not generated sdp yet");
								}
								else
								{
									getSession().log(9, "EVENT,(video) wait for ffmpeg process finished succ");
								}
							}
							else
							{
								getSession().log(9, "EVENT,(video) wait for ffmpeg process finished but thread terminated");
							}
						}
					}

					// After the wait, the preview is marked failed (7) and abandoned if the task
					// was cancelled, a stop began, or the owner call left states 7 to 11.
					if (cancelled || core.terminating || core.streamPreviewState >= 3
							|| getSession().owner!=null && (getSession().owner.state < 7 || getSession().owner.state >= 12))
					{
						if (core.logLevel >= 5) getSession().log(5, "EVENT,(video) preview direct playback aborted");
						core.streamPreviewState = 7;
						getSession().onStateChanged();
						reportAbort();
						return;
					}

					String sdp2;
					// Falls back to "mvideo_rec.sdp" when the session's path has no file. Text
					// shorter than 10 characters is treated as no SDP.
					if (core.fileExists(sdplocal)) sdp2 = core.readTextFile(sdplocal, false);
					else if (core.fileExists("mvideo_rec.sdp")) sdp2 = core.readTextFile("mvideo_rec.sdp", false);
					else sdp2 = "";

					if (sdp2.length()<10)
					{
						if (core.logLevel >= 5) getSession().log(5, "WARNING,"+"(video) ffplay preview stream failed because no sdp found: "+sdplocal);
						core.streamPreviewState = 7;
						getSession().onStateChanged();
						reportAbort();
						return;
					}

					// The m= port and the c= address are rewritten so that ffplay listens on the
					// engine's video port at the local IP.
					sdp2=core.replaceBetween(sdp2, "\nm=video ", " RTP", SipEngine.intToStr(core.getVideoPort()));
					sdp2=core.replaceBetween(sdp2, "\nc=IN IP4 ", "\r", core.localIp);

					// The rewritten SDP is saved to the preview path, and the start fails with
					// state 7 if that file does not appear.
					String sdplocal8 = getSession().getPreviewSdpPath();
					core.saveFile(sdp2, sdplocal8, false);  

					if (!core.fileExists(sdplocal8))
					{
						if (core.logLevel >= 5) getSession().log(5, "WARNING,"+"(video) ffplay preview stream failed because no sdp2 found: "+sdplocal8);
						core.streamPreviewState = 7;
						getSession().onStateChanged();
						reportAbort();
						return;
					}

					String title2 = core.getAppTitle() + " -Local video preview stream";
					if (core.streamPreviewTitle.length()>0) title2 = core.streamPreviewTitle;
					core.streamPreviewWindowTitle = title2;

					String defaultcmd = "FFPLAYPATH -vf setpts=0 -loglevel LOGLEVEL -deadline realtime -fflags nobuffer -flags low_delay -flags2 fast -rtbufsize 1000k -max_delay "
							+SipEngine.intToStr(1000000)
							+" -bufsize 0 -framedrop -fflags discardcorrupt -avioflags direct -probesize 32 -sync ext -analyzeduration 0 -noinfbuf EXTRAPARAMS-hide_banner -window_title \""
							+title2+"\" -an -preset ultrafast -tune zerolatency -reorder_queue_size "
							+Integer.toString(40)+" -protocol_whitelist file,rtp,udp -i SDPFILE";
					ffpathcomb = (core.streamPreviewCommand.length()>0 ? core.streamPreviewCommand : defaultcmd).replace("SDPFILE", sdplocal8);
				}
				else
				{
					// A missing remote-player SDP is created once. If it is still missing, the
					// method returns without changing the player's state.
					String sdplocal8 = getSession().getPlaySdpPath();
					if (sdplocal8.length()<2 || !core.fileExists(sdplocal8))
					{
						getSession().createPlaySdp(null, "play_selfcamera");
						sdplocal8 = getSession().getPlaySdpPath();
						if (sdplocal8.length()<2 || !core.fileExists(sdplocal8))
						{
							getSession().log(5, "WARNING,"+"(video) ffplay failed because no sdp found");
							return;
						}
					}

					String title2 = core.getAppTitle() + " -Remote video";
					// Quotes and backslashes are stripped from the remote name because the title
					// sits inside double quotes in a command line that splitCommandLine breaks
					// apart.
					if (getSession().remoteName.length()>0) title2 = title2 + " from: " + getSession().remoteName.replace("\"", "").replace("\\", "");
					if (core.remoteVideoTitle.length()>0) title2 = core.remoteVideoTitle;
					core.remoteVideoWindowTitle = title2;

					String defaultcmd = "FFPLAYPATH -vf setpts=0 -loglevel LOGLEVEL -deadline realtime -fflags nobuffer -flags low_delay -flags2 fast -rtbufsize 1000k -max_delay "
							+SipEngine.intToStr(1000000)
							+" -bufsize 0 -framedrop -fflags discardcorrupt -avioflags direct -probesize 32 -sync ext -analyzeduration 0 -noinfbuf EXTRAPARAMS-hide_banner -window_title \""
							+title2+"\" -an -preset ultrafast -tune zerolatency -reorder_queue_size "
							+Integer.toString(40)+" -protocol_whitelist file,rtp,udp -i SDPFILE";
					ffpathcomb = (core.remoteVideoCommand.length()>0 ? core.remoteVideoCommand : defaultcmd).replace("SDPFILE", sdplocal8);
				}
			}

			String extraparams;
			// Each added option ends with a space, because the templates place EXTRAPARAMS
			// directly before "-hide_banner".
			if (core.videoWindowBorder==0) extraparams = "" + "-noborder ";
			else extraparams = "";

			int vw = core.remoteWindowWidth;    
			int vh = core.remoteWindowHeight; 
			int remoteleft = core.remoteWindowLeft;
			int remotetop = core.remoteWindowTop;
			int ifleft;
			int iftop;

			// Preview windows use their own size and position. A size of -1 becomes 480 wide or
			// 360 high.
			if (mediaType>=5)
			{
				vw = core.previewWindowWidth;
				int ph = core.previewWindowHeight;
				if (vw==-1) vw = 480;
				vh = ph==-1 ? 360 : ph;
				ifleft = core.previewWindowLeft;
				iftop = core.previewWindowTop;
			}
			else
			{
				ifleft = remoteleft;
				iftop = remotetop;
			}

			// With automatic placement and no left position set, the preview goes to x=1 and the
			// remote window to 482, just right of a 480-wide preview. The top becomes 28 only when
			// no top or left is set.
			if (core.autoWindowPosition!=0)
			{
				if (remoteleft==-1 && core.previewWindowLeft==-1)
				{
					if (mediaType>=5) ifleft=1;
					else ifleft=482;
				}

				if (remotetop==-1 && core.previewWindowTop==-1 && remoteleft==-1 && core.previewWindowLeft==-1) iftop=28;
			}

			// Only positive sizes and positions are passed. A non-positive value leaves that
			// choice to ffplay.
			if (vw>0) extraparams = extraparams + "-x "+SipEngine.intToStr(vw)+" ";
			if (vh>0) extraparams = extraparams + "-y "+SipEngine.intToStr(vh)+" ";
			if (ifleft>0) extraparams = extraparams + "-left "+SipEngine.intToStr(ifleft)+" ";

			String cmd = ffpathcomb.replace("EXTRAPARAMS", iftop>0 ? extraparams + "-top "+SipEngine.intToStr(iftop)+" " : extraparams)
					.replace("LOGLEVEL", loglevel).replace("FFPLAYPATH", getSession().getFfmpegPath(false));

			if (core.logLevel >= 5) getSession().log(5, "EVENT,"+"ffplay video cmd: "+cmd);

			int payload = core.getVideoPayload("");
			int codectype = core.getVideoCodec("");
			int quality = getSession().getVideoQuality(getCall());

			String profile = "main";
			String pixfmt = "yuv420p";
			String level = "4.1";
			if (codectype==-1020)
			{
				String ess = getSession().getFmtp(payload, getCall(), false);
				if (getSession().parseFmtp(ess))
				{
					profile = getSession().fmtpProfile;
					pixfmt = getSession().fmtpPixelFormat;
					level = getSession().fmtpLevel;
				}
				else profile = "main";

				if (core.h264Profile.length()>0) profile = core.h264Profile;
				if (core.h264PixelFormat.length()>0) pixfmt = core.h264PixelFormat;
				if (core.h264Level.length()>0) level = core.h264Level;
			}

			String video_format = getCall()!=null ? getCall().sdp.getVideoAttributes(payload) : "";
			int callline = getCall()!=null ? getCall().line : -1;

			// Types below 5 are written back as 2, so the states, reader tasks and stop tasks that
			// follow all use the remote-player fields.
			int type = mediaType;
			if (type<5) type = 2;
			mediaType = type;

			// Built with the same field count as the recorder's event. The chosen bandwidth and
			// frame-rate positions are left empty, and width and height are the window size.
			String SBplay = "VIDEO,START," + SipEngine.intToString(type) + ",";
			SBplay = SBplay + SipEngine.intToString(callline) + ",";
			SBplay = SBplay + getSession().sessionId + ",";
			SBplay = SBplay + targetIP + ",";
			SBplay = SBplay + SipEngine.intToString(targetPort) + ",";
			SBplay = SBplay + core.getCodecName(codectype) + ",";
			SBplay = SBplay + SipEngine.intToString(payload) + ",";
			SBplay = SBplay + SipEngine.intToString(quality) + ",";
			SBplay = SBplay + SipEngine.intToString(getSession().getBandwidth(payload, getCall())) + ",";
			SBplay = SBplay + ",";
			SBplay = SBplay + SipEngine.intToString(getSession().getFrameRate(payload, getCall())) + ",";
			SBplay = SBplay + ",";
			SBplay = SBplay + SipEngine.intToString(vw) + ",";
			SBplay = SBplay + SipEngine.intToString(vh) + ",";
			SBplay = SBplay + getSession().getFmtp(payload, getCall(), false) + ",";
			SBplay = SBplay + profile + ",";
			SBplay = SBplay + pixfmt + ",";
			SBplay = SBplay + level + ",";
			SBplay = SBplay + getSession().getPacketizationMode(payload, getCall()) + ",";
			String sprop = getSession().getSpropParameters(payload, getCall());
			SBplay = SBplay + (sprop.equals("in-band-parameter-sets=1") ? "" : sprop) + ",";
			if (getCall()!=null && core.videoMode<1)
			{
				SBplay = SBplay + getCall().caller + ",";
				SBplay = SBplay + getCall().callee + ",";
				SBplay = SBplay + getCall().sdp.userAgent + ",";
			}
			else SBplay = SBplay + ",,,";
			SBplay = SBplay + deviceName + ",";
			SBplay = SBplay + video_format + ",";

			// Only the remote player sends this start event. Previews send none.
			if (mediaType<5) core.sendEvent(243, SBplay, false);

			if (core.platformMode!=3)
			{
				if (core.logLevel >= 7) getSession().log(7, "EVENT,ffplay video process"+" starting...");

				String[] args_ffmpeg_playx = SipEngine.splitCommandLine(cmd);
				Process ff2=Runtime.getRuntime().exec(args_ffmpeg_playx);

				// A process that exec returned but that is not alive marks the chosen player
				// failed (7) and is destroyed.
				if (!core.isProcessAlive(ff2))
				{
					if (core.logLevel >= 2) getSession().log(2, "WARNING,"+"ffplay failed to start video play. type: "+getSession().mediaTypeName(mediaType));

					if (mediaType==5)
					{
						core.directPreviewState = 7;
					}
					else if (mediaType==6)
					{
						core.streamPreviewState = 7;
					}
					else
					{
						getSession().playerState = 7;
					}

					if (ff2!=null) try { ff2.destroy(); } catch(Throwable ex) { }

					getSession().onStateChanged();
					return;
				}

				if (core.logLevel >= 5) getSession().log(5, "EVENT,"+"ffplay video playback started. type: "+getSession().mediaTypeName(mediaType));

				// The process is stored before the reader tasks start, because they fetch it from
				// these fields.
				if (mediaType==5)
				{
					core.directPreviewProcess = ff2;
					core.directPreviewState = 2;
				}
				else if (mediaType==6)
				{
					core.streamPreviewProcess = ff2;
					core.streamPreviewState = 2;
				}
				else 
				{
					getSession().playerProcess=ff2;
					getSession().playerState = 2;
				}

				// At engine log level 1 or below, with ffplay set to quiet, no reader tasks are
				// started.
				if (core.logLevel <= 1 && loglevel.equalsIgnoreCase("quiet")) return;

				new AsyncTaskThread(core, MATASK_FFPLAY_STDOUT, line, mediaType);
				new AsyncTaskThread(core, MATASK_FFPLAY_STDERR, line, mediaType);
				return;
			}

			// In platform mode 3 no ffplay process is started. The chosen player is only marked
			// running.
			if (mediaType==5)
			{
				core.directPreviewState = 2;
			}
			else if (mediaType==6)
			{
				core.streamPreviewState = 2;
			}
			else
			{
				getSession().playerState = 2;
			}

			if (core.logLevel >= 5) getSession().log(5, "EVENT,"+"suppressing ffplay video playback type " +getSession().mediaTypeName(mediaType)+". handled from external module");
		}
		catch (Throwable e)
		{
			if (core!=null) core.logException(2, "Handle_MATASK_START_FFPLAY", e);
		}
	}
}

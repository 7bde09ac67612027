/*
 * Receives broadcast Intents that carry a command name and its arguments as extras, runs the
 * matching operation on the running SIP engine's profile and, when the engine asks for results,
 * sends the result back as an event. onReceive checks that the engine and its profile exist,
 * normalizes the command name and hands it to processCommand. processCommand is a long chain of
 * case-insensitive name tests; each branch sets allowedKeys to its parameter names and then reads
 * its arguments with getIntParam, getStringParam or getBoolParam. Those readers share per-request
 * state kept in the fields: the Intent, a running parameter counter that advances on every read so
 * that a value can be found by position, and the list of names that must not be taken by position.
 * Failures on the request path are caught and logged rather than thrown, so a bad request yields
 * an empty or default result.
 */
package com.lanmelio.jvoip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;

import com.lanmelio.mizudroid.sipstack.PacketListener;
import com.lanmelio.mizudroid.sipstack.SipEngine;
import com.lanmelio.mizudroid.sipstack.SipProfile;

import java.io.Serializable;
import java.util.Set;

/**
 * One instance holds the state of the request being handled. Every field is overwritten at the
 * start of onReceive, so the parameter readers give meaningful answers only after onReceive has
 * set them for the current Intent.
 */
public class BroadcastAPI extends BroadcastReceiver {

    /**
     * Engine captured from SipEngine.instance for this request. onReceive stops early when it is
     * null, and processCommand reads its log level and its call listener.
     */
    public SipEngine stack;
    /**
     * Profile of the engine, to which most commands are forwarded. processCommand dereferences it
     * without a check of its own, relying on onReceive having rejected a null profile before
     * dispatching.
     */
    public SipProfile handler;
    /**
     * Intent of the current request; the three parameter readers and logRequest all take their
     * extras from it.
     */
    public Intent intent;
    /**
     * Running count of parameter reads in this request. It starts at -1, so the first read (the
     * command name) sees 0. Each getIntParam, getStringParam or getBoolParam call adds one, and
     * the new value both names the fallback extra "paramN" and sets the position used by the
     * positional pass.
     */
    public int paramIndex;
    /**
     * Comma-wrapped list of parameter names for the current command, such as ",line,peer,". A name
     * found here is excluded from positional matching, so an extra meant for one named parameter
     * is not also taken by position for another. The list is empty while the command name itself
     * is being read.
     */
    public String allowedKeys;

    /**
     * This method is called when the BroadcastReceiver is receiving an Intent broadcast.
     * @param context The Context in which the receiver is running.
     * @param intent The Intent being received.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Progress marker: it is raised before each step and included in the exception log, so a
        // logged failure shows how far the request got.
        int i = 1;
        try {
            // A null Intent is logged at level 2 and ignored. This check runs before the engine is
            // looked up, so the message goes through the static log writer when no engine exists.
            if (intent==null) { logMessage(2,"ERROR, (broadcastapi) instance is null");  return; }

            // The engine is read from its static instance on every broadcast rather than kept
            // between requests, so a request that arrives while no engine instance exists is
            // dropped with a log line.
            stack = SipEngine.instance;
            if (stack==null) { logMessage(2,"ERROR, (broadcastapi) sipstack not started A");  return; }

            i = 2;
            handler = stack.profile;
            // Without a profile there is nothing to dispatch to, so the request ends here; the log
            // line is written only at engine log level 2 or higher.
            if (handler==null) { if (stack.logLevel>=2) logMessage(2,"ERROR, (broadcastapi) sipstack not started B");  return; }

            i = 3;
            // Per-request state is reset before any parameter is read. paramIndex goes to -1 so
            // the first read sees index 0, and allowedKeys is emptied so that no name is excluded
            // from positional matching while the command name is looked up.
            this.paramIndex = -1;
            this.intent = intent;
            allowedKeys = "";

            // At log level 5, every extra of the request is written to the log with its type
            // before any parameter is consumed.
            if ((stack.logLevel>=5)) logRequest();

            i = 4;
            // The command name comes from the extra "function". This is read 0, so getStringParam
            // also tries "param0"; its positional pass cannot match index 0 because positions
            // start at 1.
            String cmd = getStringParam("function");
            i = 5;
            // If no name was found, "param0" is asked for explicitly. This is read 1, so it also
            // tries "param1" and then the first positional extra whose name is not function,
            // requestid or seq. The extra read shifts the index of every later parameter by one.
            if (cmd.length()<1) cmd = getStringParam("param0");
            i = 6;
            // When both reads come back empty, the request ends without a result event.
            if (cmd.length()<1) {
                if ((stack.logLevel>=2)) logMessage(2,"ERROR, (broadcastapi) no function parameter");
                return;
            }

            i = 7;
            // After this lower-casing with the default locale, the name sent back in the result
            // event is lower case. The comparisons in processCommand ignore case in any event.
            cmd = cmd.toLowerCase().trim();
            i = 8;
            // Names without either prefix get "api_", so "GetStatus" becomes "api_getstatus" and
            // matches the API_GetStatus branch, while "extcmd_popup" is left unchanged.
            if ( (!cmd.startsWith("api_")) && (!cmd.startsWith("extcmd_")) ) cmd = "api_"+cmd;

            i = 9;
            // processCommand returns an empty string for commands that report nothing, and also
            // when it has caught an exception.
            String rs = processCommand(cmd);

            i = 10;
            // After dispatch, allowedKeys holds the parameter names of the branch that ran, so at
            // log level 5 the names that command accepts are written to the log.
            if ((stack.logLevel >= 5))
                logMessage(2,"ERROR, (broadcastapi) possible parameters: " + allowedKeys);

            // A result event is sent only when the engine's apiResults setting is positive and the
            // command produced text. An empty result, including one left by a caught exception,
            // sends nothing.
            if ((SipEngine.apiResults>0) && (rs.length()>0)) {
                i = 11;
                // The request id is read after the command's own parameters, so its read index
                // comes after theirs. It defaults to -1 when the sender supplied none, and the
                // name requestid is never taken by position for another parameter.
                int id = getIntParam(-1,"requestid");
                i = 12;
                // The event text joins the id, the normalized command and the result with commas.
                // For example, requestid 7, function "GetLine" and result "2" give
                // "APIRESULT,7,api_getline,2". Commas inside the result are passed on as they are.
                stack.sendEvent(344, "APIRESULT," + Integer.toString(id) + ","+ cmd + "," + rs, false);
                return;
            }

        } catch (Throwable e) {
            // Any Throwable from the steps above is logged with the progress marker: through the
            // engine's exception log at level 3 or more when an engine exists, otherwise through
            // the static error log. It is not rethrown to the broadcast framework.
            String msg = "(broadcastapi) onReceive " + SipEngine.intToStr(i);
            SipEngine engine = SipEngine.instance;
            if (engine != null) {
                if (engine.logLevel >= 3) engine.logException(3, msg, e);
            }
            else
                SipEngine.logError(msg, e);
        }
    }

    /**
     * Process an extracted command, executing it and returning the result.
     * @param func The command to process
     * @return The result of the command
     */
    public final String processCommand(String func) {
        // rs stays empty and is returned only when a branch does not return by itself
        // (API_TestPrint, API_Stop or API_DelSettings, for example) or when an exception is
        // caught. Those cases produce no result event in onReceive.
        String rs="";
        // i is not advanced anywhere in this method, so the exception log identifies only
        // processCommand itself.
        int i = 1;
        try {

          // Each branch compares the whole command name with equalsIgnoreCase, so a name must
          // match exactly apart from case, and the first branch with that name runs. A branch sets
          // allowedKeys before reading its parameters, because the readers consult allowedKeys
          // during their positional pass.
          if ( (func.equalsIgnoreCase("API_PollSync")) ||
              (func.equalsIgnoreCase("API_GetNotificationsSync")) ) {
            // ",," lists no names, so with it the positional pass excludes no extra other than
            // function, requestid and seq.
            allowedKeys = ",,";
            // pollSync is called with true, and its boolean outcome is returned as the text "true"
            // or "false"; boolToString is used the same way for every boolean profile result
            // below.
            return boolToString(handler.pollSync(true));
          } else
          if ( (func.equalsIgnoreCase("API_Poll")) ||
              (func.equalsIgnoreCase("API_GetNotifications")) ) {
            allowedKeys = ",,";
            // The text returned by poll() becomes the result unchanged.
            return  passThrough(handler.poll());
          } else
            if (func.equalsIgnoreCase("API_TestEcho")) {
              allowedKeys = ",echo,";
              // The echo value, or an empty string when it is absent, goes to testEcho, and its
              // reply is returned.
              return passThrough(handler.testEcho(getStringParam("echo")));
            } else
            if (func.equalsIgnoreCase("API_TestEx")) {
              // allowedKeys is left as onReceive set it, empty, for this branch and for the other
              // branches that read no parameters.
              return passThrough(handler.testEx());
            } else
              if (func.equalsIgnoreCase("API_TestPrint")) {
                // Writes a fixed event line through the profile's log and returns nothing, so no
                // result event follows.
                handler.log(1, "EVENT,works");
              } else
              if (func.equalsIgnoreCase("API_TestEncoded")) {
                allowedKeys = ",,";
                // The fixed non-ASCII test text is handed to SipEngine.encodingTest, and its
                // output is returned.
                return passThrough(SipEngine.encodingTest("\u042a\u0439\u043d\u0443-\u0437\u0433o-\u0417a\u011fr\u0131"));
              } else
              if (func.equalsIgnoreCase("API_Test")) {
                allowedKeys = ",,";
                return passThrough(handler.test());
              } else
                if (func.equalsIgnoreCase("API_GetStatus")) {
                  allowedKeys = ",line,strict,";
                  // Arguments are evaluated left to right, so line is read before strict, and a
                  // sender using positional extras must supply them in that order. line defaults
                  // to -1 and strict to 0.
                  return passThrough(handler.getStatus(getIntParam(-1, "line"), getIntParam(0, "strict")));
                } else
                  if (func.equalsIgnoreCase("API_GetLineDetails")) {
                    allowedKeys = ",line,";
                    // The line defaults to -1 when the request names none.
                    return passThrough(handler.getLineDetails(getIntParam(-1, "line")));
                  } else
                  if (func.equalsIgnoreCase("API_HTTPKeepAlive")) {
                    allowedKeys = ",,";
                    return boolToString(handler.httpKeepAlive());
                  } else
                  if (func.equalsIgnoreCase("API_HasLicenseLimit")) {
                    allowedKeys = ",,";
                    return boolToString(handler.hasLicenseLimit());
                  } else
                  if (func.equalsIgnoreCase("API_LcExpired")) {
                    allowedKeys = ",,";
                    return boolToString(handler.lcExpired());
                  } else
                  if (func.equalsIgnoreCase("API_EnterLicKey")) {
                    allowedKeys = ",lickey,";
                    // The key text goes through unchanged; a missing key arrives as an empty
                    // string.
                    return boolToString(handler.enterLicKey(getStringParam("lickey")));
                  } else
                  if (func.equalsIgnoreCase("API_CanShowLicKeyUserInputEx")) {
                    allowedKeys = ",,";
                    return boolToString(handler.canShowLicKeyUserInputEx());
                  } else
                  if (func.equalsIgnoreCase("API_CanShowLicKeyUserInput")) {
                    allowedKeys = ",,";
                    return boolToString(handler.canShowLicKeyUserInput());
                  } else
                  if (func.equalsIgnoreCase("API_SetDIDChange")) {
                    allowedKeys = ",did1,did2,fromcode,";
                    // Reads did1, did2 and fromcode in that order; each missing one is passed as
                    // an empty string.
                    return boolToString(handler.setDidChange(getStringParam("did1"),getStringParam("did2"),getStringParam("fromcode")));
                  } else
                  if (func.equalsIgnoreCase("API_IsNewBrowserConnection")) {
                    // The profile call runs, but nothing is returned here, so no result text is
                    // produced.
                    handler.isNewBrowserConnection();
                  } else
                  if (func.equalsIgnoreCase("API_RequestStatus")) {
                    // Likewise, this branch produces no result text.
                    handler.requestStatus();
                  } else
                if (func.equalsIgnoreCase("API_SetParameters")) {
                  allowedKeys = ",parameters,";
                  // The whole parameters string is passed on as one value and is not split here.
                  return boolToString(handler.setParameters(getStringParam("parameters")));
                } else
                if (func.equalsIgnoreCase("API_SetLineParameter")) {
                  allowedKeys = ",param,value,";
                  // The reads run in the order line, param, value, permanent; line defaults to -1
                  // and permanent to 0.
                  return boolToString(handler.setLineParameter(getIntParam(-1, "line"),getStringParam("param"),getStringParam("value"),getIntParam(0, "permanent")));
                } else
                if (func.equalsIgnoreCase("API_GetLineParameter")) {
                  allowedKeys = ",line,param,";
                  return passThrough(handler.getLineParameter(getIntParam(-1, "line"),getStringParam("param")));
                } else
                if (func.equalsIgnoreCase("API_SetParameter")) {
                  allowedKeys = ",param,value,";
                  return boolToString(handler.setParameter(getStringParam("param"),getStringParam("value")));
                } else
                if (func.equalsIgnoreCase("API_GetParameter")) {
                  allowedKeys = ",param,";
                  String param = getStringParam("param");
                  // With no engine the result is an empty string. Otherwise the value is looked up
                  // with an empty default and a third argument of true.
                  return passThrough(handler.engine==null ? "" : handler.engine.getParameter(param,"", true));
                } else
                if (func.equalsIgnoreCase("API_SetCredentialsMD5")) {
                  allowedKeys = ",server,username,md5,realm,";
                  // Reads server, username, md5 and realm in that order, each defaulting to an
                  // empty string.
                  return boolToString(handler.setCredentialsMd5(getStringParam("server"),getStringParam("username"),getStringParam("md5"),getStringParam("realm")));
                } else
                if (func.equalsIgnoreCase("API_SetCredentials")) {
                  allowedKeys = ",server,username,password,authname,displayname,";
                  // Five string parameters are read in the listed order, each empty when absent.
                  return boolToString(handler.setCredentials(getStringParam("server"),getStringParam("username"),getStringParam("password"),getStringParam("authname"),getStringParam("displayname")));
                } else
                if (func.equalsIgnoreCase("API_StartStack")) {
                  allowedKeys = ",,";
                  return boolToString(handler.startStack());
                } else
                if (func.equalsIgnoreCase("API_Start2")) {
                  allowedKeys = ",,";
                  // The || short-circuits: when startedAt is non-zero, start(false) is not called
                  // and the result is true at once. Only a profile whose startedAt is 0 is started
                  // here.
                  return boolToString(handler.startedAt!=0 || handler.start(false));
                } else
                if (func.equalsIgnoreCase("API_Start")) {
                  allowedKeys = ",,";
                  // Unlike API_Start2, this calls start(false) whatever startedAt holds.
                  return boolToString(handler.start(false));
                } else
                if (func.equalsIgnoreCase("API_ReStart")) {
                  allowedKeys = ",,";
                  return boolToString(handler.restart());
                } else
                if (func.equalsIgnoreCase("API_RegisterNoParam")) {
                  allowedKeys = ",,";
                  return boolToString(handler.registerNoParam());
                } else
                if (func.equalsIgnoreCase("API_RegisterEx")) {
                  allowedKeys = ",accounts,";
                  return boolToString(handler.registerEx(getStringParam("accounts")));
                } else
                if (func.equalsIgnoreCase("API_Register")) {
                  allowedKeys = ",server,username,password,authname,displayname,";
                  return boolToString(handler.register(getStringParam("server"),getStringParam("username"),getStringParam("password"),getStringParam("authname"),getStringParam("displayname")));
                } else
                if (func.equalsIgnoreCase("API_Unregister")) {
                  // waitfor is read first, before allowedKeys is set, only to choose between the
                  // two forms; a missing value gives -2.
                  int waitfor = getIntParam(-2,"waitfor");
                  // Values outside -1..1 select the extended form, so a missing waitfor (-2) or
                  // waitfor 5 leads to unregisterEx, while waitfor 0 or 1 goes to plain
                  // unregister.
                  if ( (waitfor<-1) || (waitfor>1) ) {
                    allowedKeys = ",account,server,waitfor,stopallsessions,";
                    // Resetting paramIndex to 0 restarts positional numbering for the extended
                    // form, so account, server, waitfor and stopallsessions become reads 1 to 4
                    // whatever was read before.
                    paramIndex = 0;
                    // account and server are read into locals first to fix that order, because
                    // waitfor and stopallsessions are read inside the call.
                    String account = getStringParam("account");
                    String server = getStringParam("server");
                    // waitfor is read again here with default 0, so an absent value reaches
                    // unregisterEx as 0 rather than -2; stopallsessions defaults to -1.
                    return boolToString(handler.unregisterEx(getIntParam(0,"waitfor"),
                      account, server, getIntParam(-1,"stopallsessions")));
                  } else {
                    allowedKeys = ",waitfor,";
                    // Reuses the waitfor value read above, which in this branch is -1, 0 or 1.
                    return boolToString(handler.unregister(waitfor));
                  }
                } else
                if (func.equalsIgnoreCase("API_CheckVoicemail")) {
                  allowedKeys = ",line,";
                  return boolToString(handler.checkVoicemail(getIntParam(-1, "line")));
                } else
                if (func.equalsIgnoreCase("API_SetLineEx")) {
                  allowedKeys = ",line,";
                  // setLineEx takes the line as a string, whereas API_SetLine reads it as an int
                  // with default -1.
                  return boolToString(handler.setLineEx(getStringParam("line")));
                } else
                  if (func.equalsIgnoreCase("API_SetLine")) {
                    allowedKeys = ",line,";
                    return boolToString(handler.setLine(getIntParam(-1,"line")));
                  } else
                    if (func.equalsIgnoreCase("API_GetLine")) {
                      allowedKeys = ",line,";
                      // getLine takes no argument, so the line name listed in allowedKeys only
                      // keeps such an extra out of positional matching.
                      return intToString(handler.getLine());
                    } else
                if (func.equalsIgnoreCase("API_GetLineStatus")) {
                  allowedKeys = ",line,";
                  return intToString(handler.getLineStatus(getIntParam(-1, "line")));
                } else
                  if (func.equalsIgnoreCase("API_GetLineStatusText")) {
                    allowedKeys = ",line,";
                    return passThrough(handler.getLineStatusText(getIntParam(-1, "line")));
                  } else
                    if (func.equalsIgnoreCase("API_LineToCallID")) {
                      allowedKeys = ",line,";
                      return passThrough(handler.lineToCallId(getIntParam(-1, "line")));
                    } else
                      if (func.equalsIgnoreCase("API_CallIDToLine")) {
                        allowedKeys = ",callid,";
                        // The call ID is mapped to a line number, which is returned as decimal
                        // text.
                        return intToString(handler.callIdToLine(getStringParam("callid")));
                      } else
                        if (func.equalsIgnoreCase("API_NextCallID")) {
                          allowedKeys = ",callid,";
                          return passThrough(handler.nextCallId(getStringParam("callid")));
                        } else
                          if (func.equalsIgnoreCase("API_CallEx")) {
                            allowedKeys = ",line,callid,peer,calltype,";
                            // Reads line, peer and calltype but passes the constant 2 for both
                            // direction arguments. callid is only listed in allowedKeys, which
                            // keeps an extra of that name out of positional matching.
                            return boolToString(handler.call(getIntParam(-1, "line"), getStringParam("peer"), getIntParam(-1, "calltype"),
                              2,2));
                          } else
                            if (func.equalsIgnoreCase("API_Call")) {
                              allowedKeys = ",line,peer,calltype,audiodirection,videodirection,";
                              // The same call as API_CallEx, but the two direction arguments come
                              // from the request, each defaulting to 2. The reads run line, peer,
                              // calltype, audiodirection, videodirection.
                              return boolToString(handler.call(getIntParam(-1, "line"), getStringParam("peer"), getIntParam(-1, "calltype"),
                                getIntParam(2,"audiodirection"),getIntParam(2,"videodirection")));
                            }
            else
                if (func.equalsIgnoreCase("API_Hangup")) {
                  allowedKeys = ",line,reasontext,";
                  // reasontext is passed as an empty string when it is absent.
                  return boolToString(handler.hangup(getIntParam(-1, "line"), getStringParam("reasontext")));
                } else
                    if (func.equalsIgnoreCase("API_Accept")) {
                      allowedKeys = ",calltype,strict,audiodirection,videodirection,";
                      // Reads line, calltype, strict, audiodirection and videodirection in that
                      // order, with defaults -1, -1, 0, -2 and -2.
                      return boolToString(handler.accept(getIntParam(-1,"line"), getIntParam(-1,"calltype"), getIntParam(0,"strict"),
                        getIntParam(-2,"audiodirection"), getIntParam(-2,"videodirection")));
                    } else
                    if (func.equalsIgnoreCase("API_RejectEx")) {
                      allowedKeys = ",line,reasontext,";
                      return boolToString(handler.rejectEx(getIntParam(-1, "line"), getStringParam("reasontext")));
                    } else
                    if (func.equalsIgnoreCase("API_SoftphoneVideoCall"))  {
                      allowedKeys = ",peer,";
                      // The outcome of videoCall is not checked; once the call returns, the
                      // command reports true.
                      handler.videoCall(getStringParam("peer"));
                      return boolToString(true);
                    } else
                    if (func.equalsIgnoreCase("API_SoftphoneScreenshare")) {
                      allowedKeys = ",peer,";
                      // Here screenShare's outcome is ignored and true is reported, whereas
                      // API_ScreenShare returns the call's own result.
                      handler.screenShare(getStringParam("peer"));
                      return boolToString(true);
                    } else
            if (func.equalsIgnoreCase("API_Reject")) {
              allowedKeys = ",line,";
              return boolToString(handler.reject(getIntParam(-1, "line")));
            } else
              if (func.equalsIgnoreCase("API_Ignore")) {
                allowedKeys = ",line,";
                return boolToString(handler.ignore(getIntParam(-1, "line")));
              } else
            if (func.equalsIgnoreCase("API_Forward")) {
              allowedKeys = ",line,peer,";
              return boolToString(handler.forward(getIntParam(-1, "line"), getStringParam("peer")));
            } else
                if (func.equalsIgnoreCase("API_TransferDialog")) {
                  // transferDialog takes no parameter, and allowedKeys stays empty.
                  return boolToString(handler.transferDialog());
                } else
                    if (func.equalsIgnoreCase("API_Transfer")) {
                      allowedKeys = ",line,peer,calltype,";
                      // line and peer are read into locals before calltype, which fixes the read
                      // order line, peer, calltype even though transfer takes calltype as its
                      // second argument.
                      int line = getIntParam(-1, "line");
                      String peer = getStringParam("peer");
                      // calltype defaults to -2 here, not to -1 as in the call branches.
                      return boolToString(handler.transfer(line, getIntParam(-2, "calltype"), peer));
                    } else
                        if (func.equalsIgnoreCase("API_ScreenShareAccept")) {
                          allowedKeys = ",peer,";
                          return boolToString(handler.screenShareAccept(getStringParam("peer")));
                        } else
                    if (func.equalsIgnoreCase("API_ScreenShareReject")) {
                      allowedKeys = ",peer,";
                      return boolToString(handler.screenShareReject(getStringParam("peer")));
                    } else
                    if (func.equalsIgnoreCase("API_ScreenShare")) {
                      allowedKeys = ",peer,";
                      return boolToString(handler.screenShare(getStringParam("peer")));
                    } else
                    if (func.equalsIgnoreCase("API_VideoAccept")) {
                      allowedKeys = ",accept,direction,remember,";
                      // read, but not passed on
                      getIntParam(2,"accept");
                      getIntParam(2,"direction");
                      getBoolParam("remember", false);
                      // videoAccept is called without arguments; the three reads above only move
                      // paramIndex forward by three.
                      return boolToString(handler.videoAccept());
                    } else
                    if (func.equalsIgnoreCase("API_VideoPreview")) {
                      allowedKeys = ",line,type,";
                      // type defaults to -2 when absent.
                      return boolToString(handler.videoPreview(getIntParam(-1, "line"), getIntParam(-2, "type")));
                    } else
                    if (func.equalsIgnoreCase("API_AddVideo")) {
                      allowedKeys = ",line,calltype,direction,";
                      // line is read first and is the only value passed on; calltype and direction
                      // are read after it.
                      int line = getIntParam(-1, "line");
                      // read, but not passed on
                      getIntParam(1,"calltype");
                      getIntParam(2,"direction");
                      return boolToString(handler.addVideo(line));
                    } else
                    if (func.equalsIgnoreCase("API_StopVideo")) {
                      allowedKeys = ",line,direction,";
                      // direction defaults to 2.
                      return boolToString(handler.stopVideo(getIntParam(-1, "line"),getIntParam(2,"direction")));
                    } else
                    if (func.equalsIgnoreCase("API_Stop"))  {
                      // When SipEngine.stopByUnregister is set, a stop request only unregisters
                      // with waitfor 0 instead of calling stop. Neither path returns text, so no
                      // result event follows.
                      if (SipEngine.stopByUnregister)
                        handler.unregister(0);
                      else {
                        allowedKeys = ",fast,";
                        // stopLevel is only raised, never lowered: a value already at 1 or above
                        // stays as it is.
                        if (SipProfile.stopLevel<1) SipProfile.stopLevel=1;
                        // fast defaults to -1.
                        handler.stop(getIntParam(-1,"fast"));
                      }
                    } else
                        if (func.equalsIgnoreCase("API_MuteEx")) {
                          allowedKeys = ",line,mute,direction,";
                          // line, mute and direction are read in that order. mute defaults to
                          // true, so a request that omits it mutes.
                          int line = getIntParam(-1,"line");
                          boolean mute = getBoolParam("mute", true);
                          // Differs from API_Mute only in the direction default: 4 here and -1
                          // there.
                          return boolToString(handler.mute(line, getIntParam(4, "direction"), mute));
                        } else
                        if (func.equalsIgnoreCase("API_Mute")) {
                          allowedKeys = ",line,mute,direction,";
                          int line = getIntParam(-1,"line");
                          boolean mute = getBoolParam("mute", true);
                          return boolToString(handler.mute(line, getIntParam(-1,"direction"), mute));
                        } else
                          if (func.equalsIgnoreCase("API_IsMuted")) {
                            allowedKeys = ",line,";
                            // The second argument is the fixed value false; only line comes from
                            // the request.
                            return boolToString(handler.isMuted(getIntParam(-1,"line"), false));
                          } else
                            if (func.equalsIgnoreCase("API_IsOnHold")) {
                              allowedKeys = ",line,";
                              return boolToString(handler.isOnHold(getIntParam(-1,"line"), false));
                            } else
                          if (func.equalsIgnoreCase("API_HoldChange")) {
                            allowedKeys = ",line,";
                            return boolToString(handler.holdChange(getIntParam(-1,"line")));
                          } else
                        if (func.equalsIgnoreCase("API_Hold")) {
                          allowedKeys = ",line,hold,media,direction";
                          // The hold parameter may be either a boolean word or a number. The
                          // string is read once and used both for the hold flag and for a default
                          // direction.
                          boolean hold;
                          int direction;
                          int line = getIntParam(-1,"line");
                          String holdparam = getStringParam("hold");
                          // strToBool is given true as its default, so a missing hold parameter
                          // means hold.
                          hold = SipEngine.strToBool(holdparam, true);
                          // a numeric "hold" value is taken as the default direction
                          if ((holdparam.equalsIgnoreCase("false")) || (holdparam.equalsIgnoreCase("true"))) direction = -3;
                          else direction = SipEngine.strToInt(-3, holdparam);
                          // media defaults to -2, which the code below treats as not given.
                          int sdpmedia = getIntParam(-2,"media");
                          // An explicit direction extra overrides the one derived from hold.
                          direction = getIntParam(direction,"direction");
                          // A media value above 9 is treated the same as one that was not given.
                          if (sdpmedia>9) sdpmedia=-2;
                          // The plain hold is used only when neither media nor direction was
                          // supplied. For example, hold "true" with no other extras gives sdpmedia
                          // -2 and direction -3, so hold(line, true) runs.
                          if ((sdpmedia<-1) && (direction<-2))
                            return boolToString(handler.hold(line, hold));
                          else {
                            // Otherwise the missing values are filled in: media 1 with no
                            // direction gives holdEx(line, -1, 1), and direction 0 with no media
                            // gives holdEx(line, 0, 2).
                            if (direction<-2) direction = -1;
                            if (sdpmedia<-1) sdpmedia = 2;
                            return boolToString(handler.holdEx(line, direction, sdpmedia));
                          }
                        } else
                        if (func.equalsIgnoreCase("API_ConfEx")) {
                          allowedKeys = ",line,peer,add,confline,";
                          // add defaults to true and confline to -1. The reads run line, peer,
                          // add, confline.
                          return boolToString(handler.conference(getIntParam(-1,"line"), getStringParam("peer"), getBoolParam("add",true), getIntParam(-1,"confline")));
                        } else
                        if (func.equalsIgnoreCase("API_Conf")) {
                          allowedKeys = ",peer,";
                          // Uses the fixed line -2, add true and confline -1; only peer comes from
                          // the request.
                          return boolToString(handler.conference(-2, getStringParam("peer"), true, -1));
                        } else
                        if (func.equalsIgnoreCase("API_Chat")) {
                          allowedKeys = ",peer,";
                          return boolToString(handler.chat(getStringParam("peer")));
                        } else
                        if (func.equalsIgnoreCase("API_Dtmf")) {
                          allowedKeys = ",line,dtmf,";
                          return boolToString(handler.dtmf(getIntParam(-1,"line"), getStringParam("dtmf")));
                        } else
                        if (func.equalsIgnoreCase("API_Info")) {
                          allowedKeys = ",line,msg,";
                          return boolToString(handler.info(getIntParam(-1,"line"), getStringParam("msg")));
                        } else
                        if (func.equalsIgnoreCase("API_SendUSSD")) {
                          allowedKeys = ",line,method,ussd,";
						  // Reads line, method and ussd in that order.
						  return boolToString(handler.sendUssd(getIntParam(-1,"line"), getStringParam("method"), getStringParam("ussd")));
						 } else
                        if (func.equalsIgnoreCase("API_SendChat")) {
                          allowedKeys = ",line,peer,group,message,msgid,";
                          // msgid defaults to 0; peer, group and message default to empty strings.
                          return boolToString(handler.sendChat(getIntParam(-1,"line"), getStringParam("peer"),getStringParam("group"),getStringParam("message"),getIntParam(0,"msgid")));
                        } else
                        if (func.equalsIgnoreCase("API_SendSMS")) {
                          allowedKeys = ",line,peer,message,msgid,";
                          // Follows the same pattern as API_SendChat but calls sendSms, passing an
                          // empty group.
                          return boolToString(handler.sendSms(getIntParam(-1,"line"), getStringParam("peer"),"",getStringParam("message"),getIntParam(0,"msgid")));
                        } else
                          if (func.equalsIgnoreCase("API_SendChatIsComposing")) {
                            allowedKeys = ",line,peer,";
                            return boolToString(handler.sendChatIsComposing(getIntParam(-1,"line"), getStringParam("peer") ));
                          } else
                            if (func.equalsIgnoreCase("API_VoiceRecord")) {
                              allowedKeys = ",startstop,now,filename,line,";
                              // startstop defaults to 3, now to 0 and line to -2, and the reads
                              // run in that order.
                              return boolToString(handler.voiceRecord(getIntParam(3,"startstop"),
                                getIntParam(0,"now"),
                                getStringParam("filename"), getIntParam(-2, "line")));
                            } else
                            if (func.equalsIgnoreCase("API_AudioDevice")) {
                              allowedKeys = ",,";
                              return boolToString(handler.audioDevice());
                            } else
                            if (func.equalsIgnoreCase("API_GetAudioDeviceList")) {
                              allowedKeys = ",dev,";
                              // dev is read, but the result is always an empty string.
                              getIntParam(-1,"dev");
                              return passThrough("");
                            } else
                                if (func.equalsIgnoreCase("API_GetAudioDevice")) {
                                  allowedKeys = ",dev,";
                                  return passThrough(handler.getAudioDevice(getIntParam(-1,"dev")));
                                } else
                            if (func.equalsIgnoreCase("API_SetAudioDevice")) {
                              allowedKeys = ",dev,devicename,immediate,";
                              // dev and devicename go into locals first, so the read order is dev,
                              // devicename, immediate, although setAudioDevice takes immediate as
                              // its second argument.
                              int dev = getIntParam(-1,"dev");
                              String devicename = getStringParam("devicename");
                              return boolToString(handler.setAudioDevice(dev, getIntParam(0,"immediate"), devicename));
                            } else
                                if (func.equalsIgnoreCase("API_SetVolume")) {
                                  allowedKeys = ",dev,volume,line,";
                                  // dev defaults to 1 and volume to 50 here, whereas API_GetVolume
                                  // defaults dev to -1.
                                  return boolToString(handler.setVolume(getIntParam(1,"dev"), getIntParam(50,"volume"), getIntParam(-2,"line")));
                                } else
                            if (func.equalsIgnoreCase("API_GetVolume")) {
                              allowedKeys = ",dev,line,";
                              return intToString(handler.getVolume(getIntParam(-1,"dev"), getIntParam(-2,"line")));
                            } else
                            if (func.equalsIgnoreCase("API_GetVersion")) {
                              allowedKeys = ",,";
                              return passThrough(handler.getVersion());
                            } else
                            if (func.equalsIgnoreCase("API_GetDeviceID")) {
                              allowedKeys = ",,";
                              // The result is empty when no engine is attached; otherwise it is
                              // the engine's device ID for argument 2.
                              return passThrough(handler.engine==null ? "" : handler.engine.getDeviceId(2) );
                            } else
                    if (func.equalsIgnoreCase("API_GetExeVersion")) {
                      allowedKeys = ",,";
                      // getExeVersion is called but its return value, if any, is dropped; the
                      // reply is always the constant 66.
                      handler.getExeVersion();
                      return intToString(66);
                    } else
                    if (func.equalsIgnoreCase("API_GetBuildNumber")) {
                      allowedKeys = ",,";
                      return intToString(handler.getBuildNumber());
                    } else
                    if (func.equalsIgnoreCase("API_TestService")) {
                      allowedKeys = ",,";
                      // A fixed acknowledgement text that does not depend on the profile.
                      return passThrough("OK: test command succedded");
                    } else
                    if (func.equalsIgnoreCase("API_GuiStarted")) {
                      allowedKeys = ",,";
                      return passThrough("OK: gui started understood");
                    } else
                    if (func.equalsIgnoreCase("API_NumExists")) {
                      allowedKeys = ",,";
                      return boolToString(handler.numExists());
                    } else
                    if (func.equalsIgnoreCase("API_SetSSID")) {
                      allowedKeys = ",ssidval,";
                      return boolToString(handler.setSsid(getStringParam("ssidval")));
                    } else
                    if (func.equalsIgnoreCase("API_SetPresenceStatus")) {
                      allowedKeys = ",status,";
                      return boolToString(handler.setPresenceStatus(getStringParam("status")));
                    } else
                    if (func.equalsIgnoreCase("API_GetPresenceStatus")) {
                      allowedKeys = ",,";
                      // Empty when there is no engine or presence is disabled; otherwise the
                      // engine's stored presenceStatus text.
                      return passThrough(handler.engine==null || (!handler.engine.isPresenceEnabled()) ? "" : handler.engine.presenceStatus);
                    } else
                    if (func.equalsIgnoreCase("API_NewUser")) {
                      allowedKeys = ",user,";
                      return boolToString(handler.newUser(getStringParam("user")));
                    } else
                    if (func.equalsIgnoreCase("API_CheckPresence")) {
                      allowedKeys = ",userlist,";
                      return boolToString(handler.checkPresence(getStringParam("userlist")));
                    } else
                    if (func.equalsIgnoreCase("API_CheckBLF")) {
                      allowedKeys = ",userlist,";
                      return boolToString(handler.checkBlf(getStringParam("userlist")));
                    } else
                    if (func.equalsIgnoreCase("API_DisableBLF")) {
                      allowedKeys = ",userlist,";
                      return boolToString(handler.disableBlf(getStringParam("userlist")));
                    } else
                    if (func.equalsIgnoreCase("API_Unsubscribe")) {
                      allowedKeys = ",,";
                      return boolToString(handler.unsubscribe());
                    } else
                    if (func.equalsIgnoreCase("API_SetContactName")) {
                      allowedKeys = ",name,param,";
                      return boolToString(handler.setContactName(getStringParam("name"), getStringParam("param")));
                    } else
                    if (func.equalsIgnoreCase("API_SetContactSIP")) {
                      allowedKeys = ",name,param,";
                      return boolToString(handler.setContactSip(getStringParam("name"), getStringParam("param")));
                    } else
                    if (func.equalsIgnoreCase("API_SetContactPhone")) {
                      allowedKeys = ",name,param,";
                      return boolToString(handler.setContactPhone(getStringParam("name"), getStringParam("param")));
                    } else
                    if (func.equalsIgnoreCase("API_SetContactSpeedDial")) {
                      allowedKeys = ",name,";
                      return boolToString(handler.setContactSpeedDial(getStringParam("name"), getStringParam("param")));
                    } else
                    if (func.equalsIgnoreCase("API_GetContactName")) {
                      allowedKeys = ",name,";
                      return passThrough(handler.getContactName(getStringParam("name")));
                    } else
                    if (func.equalsIgnoreCase("API_GetContactSIP")) {
                      allowedKeys = ",name,";
                      return passThrough(handler.getContactSip(getStringParam("name")));
                    } else
                    if (func.equalsIgnoreCase("API_GetContactPhone")) {
                      allowedKeys = ",name,";
                      return passThrough(handler.getContactPhone(getStringParam("name")));
                    } else
                    if (func.equalsIgnoreCase("API_GetContactSpeedDial")) {
                      allowedKeys = ",name,";
                      return passThrough(handler.getContactSpeedDial(getStringParam("name")));
                    } else
                    if (func.equalsIgnoreCase("API_GetContactPresenceStr")) {
                      allowedKeys = ",name,";
                      return passThrough(handler.getContactPresenceStr(getStringParam("name")));
                    } else
                    if (func.equalsIgnoreCase("API_GetContactPresence")) {
                      allowedKeys = ",name,";
                      return passThrough(handler.getContactPresence(getStringParam("name")));
                    } else
                    if (func.equalsIgnoreCase("API_SetContacts")) {
                      allowedKeys = ",contacts,";
                      return boolToString(handler.setContacts(getStringParam("contacts")));
                    } else
                    if (func.equalsIgnoreCase("API_GetContacts")) {
                      allowedKeys = ",,";
                      return passThrough(handler.getContacts());
                    } else
                    if (func.equalsIgnoreCase("API_DelContact")) {
                      allowedKeys = ",name,";
                      return boolToString(handler.delContact(getStringParam("name")));
                    } else
                    if (func.equalsIgnoreCase("API_AddContact")) {
                      allowedKeys = ",params,";
                      return boolToString(handler.addContact(getStringParam("params")));
                    } else
                    if (func.equalsIgnoreCase("API_SetContact")) {
                      allowedKeys = ",name,";
                      return boolToString(handler.setContact(getStringParam("name"), getStringParam("params")));
                    } else
                    if (func.equalsIgnoreCase("API_GetContact")) {
                      allowedKeys = ",name,";
                      return passThrough(handler.getContact(getStringParam("name")));
                    } else
                    if (func.equalsIgnoreCase("API_GetContact")) {
                      allowedKeys = ",name,";
                      return passThrough(handler.getContact(getStringParam("name")));
                    } else
                    if (func.equalsIgnoreCase("API_ServerInit")) {
                      allowedKeys = ",address,";
                      // The address is stored on the profile directly. When an engine is present,
                      // its apiActive flag is set. The reply is always true.
                      String addr = getStringParam("address");
                      // Logged only when an engine exists and its level is 5 or above.
                      if ((handler.engine!=null) && (handler.engine.logLevel >= 5)) handler.log(5, "EVENT,apicall API_ServerInit " + addr);
                      handler.serverAddress = addr;
                      if (handler.engine!=null) handler.engine.apiActive=true;
                      return passThrough(boolToString(true));
                    } else
                    if (func.equalsIgnoreCase("API_CapabilityRequest")) {
                      allowedKeys = ",server,username,";
                      return boolToString(handler.capabilityRequest(getStringParam("server"),  getStringParam("username")));
                    } else
                    if (func.equalsIgnoreCase("API_SetUUI")) {
                      allowedKeys = ",line,value,fortarget,";
                      // line and value are read into locals, so the read order is line, value,
                      // fortarget, although setUui takes fortarget as its second argument;
                      // fortarget defaults to 2.
                      int line = getIntParam(-1,"line");
                      String value = getStringParam("value");
                      return boolToString(handler.setUui(line, getIntParam(2,"fortarget"), value));
                    } else
                    if (func.equalsIgnoreCase("API_SetSIPHeader")) {
                      allowedKeys = ",line,hdr,";
                      return boolToString(handler.setSipHeader(getIntParam(-1,"line"), getStringParam("hdr")));
                    } else
                    if (func.equalsIgnoreCase("API_SetSDPField")) {
                      allowedKeys = ",line,field,type,";
                      // The read order is line, field, type, while setSdpField takes type before
                      // field; type defaults to 0.
                      int line = getIntParam(-1,"line");
                      String field = getStringParam("field");
                      return boolToString(handler.setSdpField(line, getIntParam(0,"type"), field));
                    } else
                    if (func.equalsIgnoreCase("API_GetSIPHeaderInternal")) {
                      allowedKeys = ",line,hdr,";
                      // Differs from API_GetSIPHeader only in that a result beginning with "ERROR"
                      // is replaced by an empty string.
                      String res = handler.getSipHeader(getIntParam(-1,"line"), getStringParam("hdr"));
                      if (res.indexOf("ERROR")==0) return passThrough("");
                      return passThrough(res);
                    } else
                    if (func.equalsIgnoreCase("API_GetSIPHeader")) {
                      allowedKeys = ",line,hdr,";
                      return passThrough(handler.getSipHeader(getIntParam(-1,"line"), getStringParam("hdr")));
                    } else
                    if (func.equalsIgnoreCase("API_GetSDPField")) {
                      allowedKeys = ",line,field,";
                      return passThrough(handler.getSdpField(getIntParam(-1,"line"), getStringParam("field")));
                    } else
                    if (func.equalsIgnoreCase("API_GetSIPMessage")) {
                      allowedKeys = ",line,dir,type,";
                      // dir and type both default to 0.
                      return passThrough(handler.getSipMessage(getIntParam(-1,"line"), getIntParam(0,"dir"), getIntParam(0, "type") ));
                    } else
                    if (func.equalsIgnoreCase("API_SendSIPMessage")) {
                      allowedKeys = ",line,msg,body,account,target,";
                      // Reads line, msg, body, account and target in that order.
                      return boolToString(handler.sendSipMessage(getIntParam(-1,"line"), getStringParam("msg"), getStringParam("body"),
                        getStringParam("account"), getStringParam("target")));
                    } else
                    if (func.equalsIgnoreCase("API_SendSIP")) {
                      allowedKeys = ",msg,";
                      // Sends the msg text on line -1 with an empty body, account and target.
                      return boolToString(handler.sendSipMessage(-1, getStringParam("msg"), "","",""));
                    } else
                    if (func.equalsIgnoreCase("API_RTPHeaderExtension")) {
                      allowedKeys = ",line,profile,extension,";
                      return boolToString(handler.rtpHeaderExtension(getIntParam(-1, "line"), getIntParam(0,"profile"), getStringParam("extension")));
                    } else
                    if (func.equalsIgnoreCase("API_GetRegFailReason")) {
                      allowedKeys = ",extended,";
                      // extended defaults to false.
                      boolean extended = getBoolParam("extended",false);
                      // Without an engine, a fixed explanatory text is returned instead of a
                      // reason.
                      return passThrough(handler.engine!=null ? handler.engine.getRegFailReason(extended) : "No initialized / sip stack not started");
                    } else
                    if (func.equalsIgnoreCase("API_GetDiscReasonText")) {
                      allowedKeys = ",line,";
                      // Here line is read as a string, unlike most line parameters.
                      return passThrough(handler.getDiscReasonText(getStringParam("line")));
                    } else
                    if (func.equalsIgnoreCase("API_HTTPGet")) {
                      allowedKeys = ",url,";
                      return passThrough(handler.httpGet(getStringParam("url")));
                    } else
                    if (func.equalsIgnoreCase("API_HTTPPost")) {
                      allowedKeys = ",url,data,";
                      return passThrough(handler.httpPost(getStringParam("url"),  getStringParam("data")));
                    } else
                    if (func.equalsIgnoreCase("API_HTTPReqAsyncFavafone")) {
                      allowedKeys = ",url,data,";
                      return boolToString(handler.httpReqAsyncCustom(getStringParam("url"),  getStringParam("data")));
                    } else
                    if (func.equalsIgnoreCase("API_HTTPReqAsync")) {
                      allowedKeys = ",url,data,";
                      // The async forms return a boolean, while API_HTTPGet, API_HTTPPost and
                      // API_HTTPReq pass back the profile's string result.
                      return boolToString(handler.httpReqAsync(getStringParam("url"),  getStringParam("data")));
                    } else
                    if (func.equalsIgnoreCase("API_HTTPReq")) {
                      allowedKeys = ",url,data,";
                      return passThrough(handler.httpReq(getStringParam("url"),  getStringParam("data")));
                    } else
                    if (func.equalsIgnoreCase("API_GetLastRecSIPMessage")) {
                      allowedKeys = ",line,";
                      return passThrough(handler.getLastRecSipMessage(getStringParam("line")));
                    } else
                        if (func.equalsIgnoreCase("API_GetCallerID")) {
                          allowedKeys = ",line,";
                          // The second argument is the fixed value 0.
                          return passThrough(handler.getCallerId(getIntParam(-1,"line"),0));
                        } else
                        if (func.equalsIgnoreCase("API_GetIncomingDisplay")) {
                          allowedKeys = ",line,";
                          return passThrough(handler.getIncomingDisplay(getIntParam(-1,"line")));
                        } else
                        if (func.equalsIgnoreCase("API_Exit")) {
                          // As with API_Stop, stopByUnregister turns exit into an unregister with
                          // waitfor 0; otherwise stopLevel is raised to at least 1 before exit. No
                          // result text is returned.
                          if (SipEngine.stopByUnregister)
                            handler.unregister(0);
                          else {
                            if (SipProfile.stopLevel<1) SipProfile.stopLevel=1;
                            handler.exit();
                          }
                        } else
                        if (func.equalsIgnoreCase("API_ExitEx")) {
                          // Same pattern as API_Exit, ending in exitEx.
                          if (SipEngine.stopByUnregister)
                            handler.unregister(0);
                          else {
                            if (SipProfile.stopLevel<1) SipProfile.stopLevel=1;
                            handler.exitEx();
                          }
                        } else
                        if (func.equalsIgnoreCase("API_CheckConnection")) {
                          // No result text is returned, so no result event follows.
                          handler.checkConnection();
                        } else
                        if (func.equalsIgnoreCase("API_GetConfigHash")) {
                          return passThrough(handler.getConfigHash());
                        } else
                        if (func.equalsIgnoreCase("API_DelSettings")) {
                          allowedKeys = ",level,";
                          // level defaults to -1, and no result text is returned.
                          handler.delSettings(getIntParam(-1,"level"));
                        } else
                        if (func.equalsIgnoreCase("API_ClearCredentials")) {
                          allowedKeys = ",,";
                          return boolToString(handler.clearCredentials());
                        } else
                          if (func.equalsIgnoreCase("API_Record")) {
                            allowedKeys = ",record,";
                            // record defaults to 1.
                            return boolToString(handler.record(getIntParam(1,"record")));
                          } else
                          if (func.equalsIgnoreCase("API_ED137PTT")) {
                              allowedKeys = ",line,ptt,pttid,";
                              // ptt defaults to 1 and pttid to -1; the last argument is always
                              // null.
                              return boolToString(handler.ed137Ptt(getIntParam(-1,"line"), getIntParam(1,"ptt"), getIntParam(-1, "pttid"),null));
                          } else
                          if (func.equalsIgnoreCase("API_GetProfileStatusText")) {
                              allowedKeys = ",username,";
                              String username = getStringParam("username");
                              // The value is fetched from the engine parameters under "pstxt_"
                              // followed by the user name, so username 100 looks up "pstxt_100".
                              // It is empty without an engine.
                              return passThrough(handler.engine==null ? "" : handler.engine.getParameter("pstxt_" + username, "", true) );
                          } else
                          if (func.equalsIgnoreCase("API_GetMedia")) {
                            allowedKeys = ",timeout,";
                            // The object returned by getMedia, with timeout defaulting to 0, is
                            // turned into text by SipEngine.mediaToString.
                            return passThrough(SipEngine.mediaToString(handler.getMedia(getIntParam(0,"timeout"))));
                          } else
                          if (func.equalsIgnoreCase("API_GetMAC")) {
                              allowedKeys = ",,";
                              return passThrough(handler.getMac());
                          } else
                          if (func.equalsIgnoreCase("API_NoUnregister")) {
                            allowedKeys = ",,";
                            boolean noUnregister;
                            // The reply is true exactly when the profile has an engine.
                            if (handler.engine==null) noUnregister = false;
                            else {
                              SystemClock.elapsedRealtime();
                              noUnregister = true;
                            }
                            return boolToString(noUnregister);
                          } else
                        if (func.equalsIgnoreCase("API_IsOnline")) {
                          allowedKeys = ",,";
                          // isOnline is asked with false; the reply is false without an engine.
                          return boolToString(handler.engine!=null ? handler.engine.isOnline(false) : false);
                        } else
                        if (func.equalsIgnoreCase("API_IsEncrypted")) {
                          allowedKeys = ",,";
                          return boolToString(handler.isEncrypted());
                        } else
                          if (func.equalsIgnoreCase("API_IsRegisteredEx")) {
                            allowedKeys = ",,";
                            // The registration state is returned as a number, 0 when no engine is
                            // attached.
                            return intToString(handler.engine!=null ? handler.engine.getRegisteredState() : 0);
                          } else
                          if (func.equalsIgnoreCase("API_IsRegistered")) {
                            allowedKeys = ",,";
                            return boolToString(handler.engine!=null ? handler.engine.isRegistered() : false);
                          } else
                          if (func.equalsIgnoreCase("API_NeedRatingRequest")) {
                            allowedKeys = ",,";
                            return boolToString(handler.needRatingRequest());
                          } else
                            if (func.equalsIgnoreCase("API_IsInCall")) {
                          allowedKeys = ",,";
                          return boolToString(handler.isInCall());
                        } else
                        if (func.equalsIgnoreCase("API_IsSpeaking")) {
                          allowedKeys = ",,";
                          return boolToString(handler.engine!=null ? handler.engine.isSpeaking() : false);
                        } else
                          if (func.equalsIgnoreCase("API_VAD")) {
                            allowedKeys = ",,";
                            return passThrough(handler.vad(getIntParam(-1,"line")));
                          } else
                        if (func.equalsIgnoreCase("API_SetBChange")) {
                          // Passes a fixed change code and returns no result text; API_SetAChange
                          // does the same with its own constant.
                          handler.setChange(4);
                        } else
                        if (func.equalsIgnoreCase("API_SetAChange")) {
                          handler.setChange(11);
                        } else
                        if (func.equalsIgnoreCase("API_SetXChange")) {
                          allowedKeys = ",code,";
                          // The code comes from the request and is -1 when absent.
                          handler.setChange(getIntParam(-1,"code"));
                        } else
                              if (func.equalsIgnoreCase("API_GetCurrentConnectedCallCount")) {
                                allowedKeys = ",,";
                                int count;
                                // A local try keeps a failure inside the packet listener from
                                // reaching the outer catch, which would return empty text; the
                                // reply becomes "0" instead.
                                try {
                                  PacketListener listener = handler.packetListener;
                                  // No listener counts as zero connected calls.
                                  if (listener != null) count = listener.getConnectedCallCount();
                                  else count = 0;
                                } catch (Throwable e) {
                                  SipEngine.logError("ERROR: API_GetCurrentConnectedCallCount", e);
                                  count = 0;
                                }
                                return intToString(count);
                              } else
                              if (func.equalsIgnoreCase("API_GetLastCallDetails")) {
                                allowedKeys = ",,";
                                return passThrough(handler.getLastCallDetails());
                              } else
                              if (func.equalsIgnoreCase("API_GetMySIPURI")) {
                                allowedKeys = ",all,";
                                // all defaults to false.
                                return passThrough(handler.getMySipUri(getBoolParam("all",false)));
                              } else
                        if (func.equalsIgnoreCase("API_ShowLog")) {
                          allowedKeys = ",,";
                          return boolToString(handler.showLog());
                        } else
                        if (func.equalsIgnoreCase("API_SaveFileRemote")) {
                          allowedKeys = ",filename,content,";
                          return boolToString(handler.saveFileRemote(getStringParam("filename"), getStringParam("content")));
                        } else
                        if (func.equalsIgnoreCase("API_LoadFileRemote")) {
                          allowedKeys = ",filename,";
                          return boolToString(handler.loadFileRemote(getStringParam("filename")));
                        } else
                        if (func.equalsIgnoreCase("API_LoadFileRemoteSync")) {
                          allowedKeys = ",filename,content,";
                          // Returns the profile's string result, while API_LoadFileRemote returns
                          // only a boolean.
                          return passThrough(handler.loadFileRemoteSync(getStringParam("filename")));
                        } else
                        if (func.equalsIgnoreCase("API_SaveFile")) {
                          allowedKeys = ",filename,content,";
                          return boolToString(handler.saveFile(getStringParam("filename"), getStringParam("content")));
                        } else
                                if (func.equalsIgnoreCase("API_LoadFile")) {
                                  allowedKeys = ",filename,";
                                  return passThrough(handler.loadFile(getStringParam("filename")));
                                } else
                              if (func.equalsIgnoreCase("API_PushContactlist")) {
                                allowedKeys = ",userlist,";
                                return boolToString(handler.pushContactlist(getStringParam("userlist")));
                              } else
                                if (func.equalsIgnoreCase("API_AddLog")) {
                                  allowedKeys = ",level,text,";
                                  // level defaults to 1. handler.log is called before the engine
                                  // check, so it runs even when the reply turns out false.
                                  handler.log(getIntParam(1,"level"), getStringParam("text"));
                                  SipEngine engine = handler.engine;
                                  boolean logged;
                                  if (engine == null) logged = false;
                                  else {
                                    // Sets the engine's apiActive flag, as API_ServerInit does.
                                    engine.apiActive = true;
                                    SystemClock.elapsedRealtime();
                                    logged = true;
                                  }
                                  return boolToString(logged);
                                } else
                                if (func.equalsIgnoreCase("API_GetBindir")) {
                                  allowedKeys = ",,";
                                  // formatPath is given an empty string.
                                  return passThrough(SipEngine.formatPath(""));
                                } else
                                if (func.equalsIgnoreCase("API_GetWorkdir")) {
                                  allowedKeys = ",,";
                                  // Empty without an engine; otherwise the engine's workDir passed
                                  // through formatPath. API_GetAltWorkdir does the same with
                                  // altWorkDir.
                                  return passThrough(handler.engine!=null ? SipEngine.formatPath(handler.engine.workDir) : "");
                                } else
                                if (func.equalsIgnoreCase("API_GetAltWorkdir")) {
                                  allowedKeys = ",,";
                                  return passThrough(handler.engine!=null ? SipEngine.formatPath(handler.engine.altWorkDir) : "");
                                } else
                                if (func.equalsIgnoreCase("API_GetLogPath")) {
                                  allowedKeys = ",,";
                                  return passThrough(handler.getLogPath());
                                } else
                                if (func.equalsIgnoreCase("API_GetLastRecInvite")) {
                                  allowedKeys = ",,";
                                  // The engine's lastRecInvite field as it is stored, or empty
                                  // without an engine.
                                  return passThrough(handler.engine==null ? "" : handler.engine.lastRecInvite);
                                } else
                                if (func.equalsIgnoreCase("API_GetLastSentInvite")) {
                                  allowedKeys = ",,";
                                  return passThrough(handler.engine==null ? "" : handler.engine.lastInvite);
                                } else
                                if (func.equalsIgnoreCase("API_IsIncomingVideo")) {
                                  allowedKeys = ",,";
                                  return boolToString(handler.isIncomingVideo());
                                } else
                                if (func.equalsIgnoreCase("API_GetIncomingVideoEndpoint")) {
                					  allowedKeys = ",line,";
                					  getIntParam(-1,"line"); // read, but not passed on
                					  return passThrough(handler.getIncomingVideoEndpoint());
                                } else
                                if (func.equalsIgnoreCase("API_GetVideoEndpoint")) {
                					  allowedKeys = ",line,";
                					  getIntParam(-1,"line"); // read, but not passed on
                					  return passThrough(handler.getVideoEndpoint());
                                } else
                                if (func.equalsIgnoreCase("API_GetVideoDeviceList")) {
                					  allowedKeys = ",async,strict,";
                					 	  getIntParam(1,"async"); // read, but not passed on
                					 	  getBoolParam("strict", false);  // read, but not passed on
                					  // Both reads above only advance paramIndex;
                					  // getVideoDeviceList takes no arguments.
                					  return passThrough(handler.getVideoDeviceList());
                                } else
                                if (func.equalsIgnoreCase("API_GetVideoDevice")) {
                					  allowedKeys = ",,";
                					  return passThrough(handler.getVideoDevice());
                                } else
                                if (func.equalsIgnoreCase("API_SetVideoDevice")) {
                					  allowedKeys = ",devicename,";
                					  getStringParam("devicename"); // read, but not passed on
                					  return boolToString(handler.setVideoDevice());
                                } else
                                      if (func.equalsIgnoreCase("API_SetBlacklist")) {
                                        allowedKeys = ",str,";
                                        return boolToString(handler.setBlacklist(getStringParam("str")));
                                      } else
                                              if (func.equalsIgnoreCase("API_GetBlacklist")) {
                                                allowedKeys = ",,";
                                                // The engine's blacklist field as it is stored, or
                                                // empty without an engine; API_GetWhitelist works
                                                // the same way for whitelist.
                                                return passThrough(handler.engine==null ? "" : handler.engine.blacklist);
                                              } else
                                                if (func.equalsIgnoreCase("API_AddToBlacklist")) {
                                                  allowedKeys = ",str,";
                                                  return boolToString(handler.addToBlacklist(getStringParam("str")));
                                                } else
                                        if (func.equalsIgnoreCase("API_SetWhitelist")) {
                                          allowedKeys = ",str,";
                                          return boolToString(handler.setWhitelist(getStringParam("str")));
                                        } else
                                                if (func.equalsIgnoreCase("API_GetWhitelist")) {
                                                  allowedKeys = ",,";
                                                  return passThrough(handler.engine==null ? "" : handler.engine.whitelist);
                                                } else
                                                  if (func.equalsIgnoreCase("API_AddToWhitelist")) {
                                                    allowedKeys = ",str,";
                                                    return boolToString(handler.addToWhitelist(getStringParam("str")));
                                                  } else
                                        if (func.equalsIgnoreCase("API_RecFiles_UploadEx")) {
                                          allowedKeys = ",filelist,ftp,";
                                          return boolToString(handler.recFilesUploadEx(getStringParam("filelist"), getStringParam("ftp")));
                                        } else
                                                if (func.equalsIgnoreCase("API_RecFiles_Upload")) {
                                                  allowedKeys = ",,";
                                                  return boolToString(handler.recFilesUpload());
                                                } else
                                        if (func.equalsIgnoreCase("API_RecFiles_Clear")) {
                                          allowedKeys = ",,";
                                          return boolToString(handler.recFilesClear());
                                        } else
                                        if (func.equalsIgnoreCase("API_RecFiles_Del")) {
                                          allowedKeys = ",,";
                                          return boolToString(handler.recFilesDel());
                                        } else
                                        if (func.equalsIgnoreCase("API_GetAccountRegState")) {
                                          allowedKeys = ",domain,proxy,username,sipusername,pushnotify,strict,";
                                          // Reads domain, proxy, username, sipusername, pushnotify
                                          // and strict in that order; the two flags default to
                                          // false.
                                          return intToString(handler.getAccountRegState(getStringParam("domain"), getStringParam("proxy"), getStringParam("username"), getStringParam("sipusername"), getBoolParam("pushnotify", false), getBoolParam("strict", false)));
                                        } else
                                        if (func.equalsIgnoreCase("API_GetAccountRegStateString")) {
                                          allowedKeys = ",domain,proxy,username,sipusername,pushnotify,strict,";
                                          // Same reads as API_GetAccountRegState, but the state
                                          // comes back as text.
                                          return passThrough(handler.getAccountRegStateString(getStringParam("domain"), getStringParam("proxy"), getStringParam("username"), getStringParam("sipusername"), getBoolParam("pushnotify", false), getBoolParam("strict", false)));
                                        } else
                                if (func.equalsIgnoreCase("API_GetGlobalStatus")) {
                                  allowedKeys = ",,";
                                  return passThrough(handler.getGlobalStatus());
                                } else
                                if (func.equalsIgnoreCase("API_ShouldReset")) {
                                  allowedKeys = ",,";
                                  return boolToString(handler.shouldReset());
                                } else
                                if (func.equalsIgnoreCase("API_MightStop")) {
                                  allowedKeys = ",,";
                                  return boolToString(handler.mightStop());
                                } else
                                if (func.equalsIgnoreCase("API_JSSendTest")) {
                                  allowedKeys = ",count,";
                                  // count defaults to 1000, and the reply is always 1 whatever
                                  // jsSendTest does.
                                  handler.jsSendTest(getIntParam(1000,"count"));
                                  return intToString(1);
                                } else
                                if (func.equalsIgnoreCase("API_ShouldResetBeforeCall")) {
                                  allowedKeys = ",,";
                                  return boolToString(handler.shouldResetBeforeCall());
                                } else
                                if (func.equalsIgnoreCase("API_NATKeepAlive")) {
                                  allowedKeys = ",server,";
                                  return boolToString(handler.natKeepAlive(getStringParam("server")));
                                } else
                              if (func.equalsIgnoreCase("extcmd_version")) {
                                allowedKeys = ",,";
                                // A fixed reply built with SipEngine.intToStr(66) that does not
                                // depend on the profile.
                                return passThrough("OK: version: " + SipEngine.intToStr(66) + " eov");
                              } else
                              if (func.equalsIgnoreCase("extcmd_exit")) {
                                allowedKeys = ",,";
                                // Unregisters with waitfor 0 regardless of stopByUnregister.
                                return boolToString(handler.unregister(0));
                              } else
                              if (func.equalsIgnoreCase("extcmd_test")) {
                                allowedKeys = ",,";
                                return passThrough("OK: extcmd_test version: " + SipEngine.intToStr(66) + " eov");
                              } else
                              if (func.equalsIgnoreCase("extcmd_reset")) {
                                allowedKeys = ",,";
                                // Calls restart, as API_ReStart does.
                                return boolToString(handler.restart());
                              } else
                              if (func.equalsIgnoreCase("extcmd_popup")) {
                                // A popup is requested only when the engine has a call listener
                                // reporting an incoming call, in which case popupRequested is set
                                // to 1. Both outcomes return text, so a result event is sent
                                // either way when results are enabled.
                                if ( (stack.callListener!=null) && (stack.callListener.getIncomingCall()!=null) ) {
                                    stack.popupRequested = 1;
                                    return passThrough("OK: extcmd_popup from jv");
                                }
                                return passThrough("ERROR: extcmd_popup from jv no incoming call");
                            } else
                              if (func.equalsIgnoreCase("extcmd_poll")) {
                                allowedKeys = ",,";
                                // Calls poll, as API_Poll does.
                                return passThrough(handler.poll());
                              }
            else {
                      // An unknown name is logged at level 5 and answered with an error text.
                      // Because that text is not empty, it is still sent as a result event when
                      // results are enabled.
                      if (stack.logLevel>=5) logMessage(5,"WARNING,wpapi invalid command: "+func);
                      return "ERROR: no such function " + func;
                    }

        } catch (Throwable e) {
            // Exceptions from any branch, including those raised inside profile calls, are logged
            // and leave rs empty, so onReceive sends no result for them.
            String msg = "(broadcastapi) ProcessAPI " + SipEngine.intToStr(i);
            SipEngine engine = SipEngine.instance;
            if (engine != null) {
                if (engine.logLevel >= 3) engine.logException(3, msg, e);
            }
            else
                SipEngine.logError(msg, e);
        }
        return rs;
    }

    /**
     * Get an Integer parameter from the intent.
     * @param def The default value to return if the parameter is not found.
     * @param name The name of the parameter to get.
     * @return The integer value of the parameter, or the default value if it could not be found.
     */
    public final int getIntParam(int def, String name) {
        // Lookup order: first an Integer extra under the exact name, then an Integer extra named
        // "param" plus the new paramIndex, then three scans of all extras (by name, by "paramN"
        // and by position) that convert other value types to int. def is returned when none of
        // these succeeds, and i records progress for the exception log.
        int i = 1;
        try {

            // The requested name is trimmed and lower-cased with SipEngine.locale, so " Line " is
            // looked up as "line".
            String key = name.trim().toLowerCase(SipEngine.locale);

            // The index advances before any lookup and whether or not a value is found, so every
            // read, including one answered by its default, uses up a position.
            paramIndex++;
            i = 2;
            // -599735 serves as the not-found marker. getIntExtra returns it when the key is
            // missing or does not hold an int, so a non-Integer value under the name falls through
            // to the scans below. An extra holding exactly -599735 is treated as absent too.
            int val = intent.getIntExtra(key, -599735);
            if (val!=-599735) return val;
            i = 3;
            // For paramIndex 3, this asks for an Integer extra named "param3".
            val = intent.getIntExtra("param"+ Integer.toString(paramIndex), -599735);
            if (val!=-599735) return val;

            i = 4;
            Bundle extras = intent.getExtras();
            // With no extras at all, there is nothing left to scan.
            if (extras==null) return def;

            i = 6;
            Set<String> keys = extras.keySet();
            i = 7;
            // the position counter is shared by all three passes
            int j=0;
            // Pass 0 matches the requested name, pass 1 matches "paramN" for the current index,
            // and pass 2 matches the extra at position paramIndex. Each pass walks every extra, so
            // a later pass matters only when the earlier ones did not return.
            for (int x=0; x<3; x++) {
                for (String keyloop : keys)
                {
                   i = 8;
                   // Null or empty names are skipped and do not count as a position.
                   if ((keyloop!=null) && (keyloop.length()>=1)) {

                        // Extra names are compared after the same trimming and lower-casing as the
                        // requested name.
                        String loopKey = keyloop.trim().toLowerCase(SipEngine.locale);
                        Object obj = extras.get(loopKey);
                        // Because j is not reset between passes, in pass 2 it runs from 2n+1 to 3n
                        // for n non-empty names. With three extras and paramIndex 7, pass 2
                        // matches the first extra, and an index from 1 to 6 never matches by
                        // position.
                        j++;

                        // Positional matching skips the names function, requestid and seq and any
                        // name listed in allowedKeys; such extras still advance j.
                        if ( ((x==0) && (loopKey.equals(key))) || ((x==1) && (loopKey.equals("param" + Integer.toString(paramIndex))))
                                || ((x==2) && (j == paramIndex) &&
                                (!loopKey.equals("function")) && (!loopKey.equals("requestid")) && (!loopKey.equals("seq")) &&
                                (!allowedKeys.contains(","+loopKey+",")) )
                            ) {

                          i = 10;
                          // A null value does not end the search; the scan moves on to the next
                          // extra.
                          if (obj == null) continue;

                          // An Integer is used as it is, and a String is parsed by
                          // SipEngine.strToInt with the marker as its default. A Boolean gives 1
                          // or 0, but only in the name and paramN passes. Float, Long, Double,
                          // Short and Byte are narrowed with intValue, so 3.9f becomes 3 and -2.5
                          // becomes -2. Any other type is skipped in passes 1 and 2 and leaves val
                          // at the marker in pass 0.
                          if (obj instanceof Integer)
                              val = (Integer) obj;
                          else
                          if ((obj instanceof String))
                              val = SipEngine.strToInt(-599735, (String)obj);
                          else
                          if ((obj instanceof Boolean) && (x<2))
                              val = (Boolean)obj ? 1 : 0;
                          else
                          if (obj instanceof Float) val = ((Float) obj).intValue();
                          else
                          if (obj instanceof Long) val = ((Long) obj).intValue();
                          else
                          if (obj instanceof Double) val = ((Double) obj).intValue();
                          else
                          if (obj instanceof Short) val = ((Short) obj).intValue();
                          else
                          if (obj instanceof Byte) val = ((Byte) obj).intValue();
                          else
                          if (x!=0) continue;

                          // A successful conversion returns at once.
                          if (val != -599735) return val;
                          // In pass 0, a name match whose value gives no int ends the lookup with
                          // def, and "paramN" and the position are not tried; a Bundle stored
                          // under "line", for example, makes getIntParam(-1, "line") return -1. In
                          // passes 1 and 2 the scan continues.
                          if (x == 0) return def;
                        }
                        else i = 9;
                   }
                }//for extra names
            }//for x

            // Nothing matched in any pass.
            return def;

        } catch (Throwable e) {
            // Any exception, such as intent being null when this is called outside onReceive, is
            // logged with the progress marker, and def is returned.
            String msg = "(broadcastapi) GetParamInt " + SipEngine.intToStr(i);
            SipEngine engine = SipEngine.instance;
            if (engine != null) {
                if (engine.logLevel >= 3) engine.logException(3, msg, e);
            }
            else
                SipEngine.logError(msg, e);
        }
        return def;
    }

    /**
     * Get a String parameter from the intent.
     * @param name The name of the parameter to get.
     * @return The String value of the parameter, or an empty String if it could not be found.
     */
    public final String getStringParam(String name) {
        // Follows the same lookup order as getIntParam, but for text: a String extra under the
        // exact name, then a String extra named "param" plus the new paramIndex, then the name,
        // "paramN" and positional scans. An empty string stands for not found.
        int i = 1;
        try {

            String key = name.trim().toLowerCase(SipEngine.locale);

            // Every call uses up one index, whether or not a value is found.
            paramIndex++;
            i = 2;
            // getStringExtra yields null when the name is missing or the extra is not a String, so
            // an Integer under the name is left to the scans, which convert it.
            String val = intent.getStringExtra(key);
            if (val!=null) return val;
            i = 3;
            val = intent.getStringExtra("param"+ Integer.toString(paramIndex));
            if (val!=null) return val;

            i = 4;
            Bundle extras = intent.getExtras();
            if (extras==null) return "";
            i = 6;
            Set<String> keys = extras.keySet();
            // the position counter restarts with each pass
            int j=0;
            i = 7;
            for (int x=0; x<3; x++) {
                // In pass 2, j counts from 1 to n, so paramIndex 2 picks the second non-empty name
                // in the Bundle's key iteration order: foo in [seq, foo, bar], provided foo is not
                // listed in allowedKeys, with seq still occupying position 1.
                j=0;
                for (String keyloop : keys) {
                   i = 8;
                   if ((keyloop!=null) && (keyloop.length()>=1)) {
                        String loopKey = keyloop.trim().toLowerCase(SipEngine.locale);
                        Object obj = extras.get(loopKey);
                        j++;

                        // In pass 2, a name is taken by position only if it is not function,
                        // requestid or seq and is not listed in allowedKeys.
                        if ( ((x==0) && (loopKey.equals(key))) || ((x==1) && (loopKey.equals("param" + Integer.toString(paramIndex))))
                                    || ((x==2) && (j == paramIndex) &&
                                    (!loopKey.equals("function")) && (!loopKey.equals("requestid")) && (!loopKey.equals("seq")) &&
                                        (!allowedKeys.contains("," + loopKey + ",")))
                            ) {

                            i = 10;
                            if (obj == null) continue;

                            // String, Integer, Long, Short, Byte, Character and other CharSequence
                            // values are converted in every pass. Boolean, Float and Double are
                            // converted only in the name and paramN passes, so true becomes "true"
                            // there but is skipped by position. Any other type yields an empty
                            // string in pass 0 and is skipped in later passes.
                            if (obj instanceof String) val = (String)obj;
                            else
                            if (obj instanceof Integer) val = String.valueOf((Integer)obj);
                            else
                            if (obj instanceof Boolean) { if (x<2) val = String.valueOf((Boolean)obj); else continue; }
                            else
                            if (obj instanceof Float) { if (x<2) val = String.valueOf((Float)obj);  else continue; }
                            else
                            if (obj instanceof Long) val = String.valueOf((Long)obj);
                            else
                            if (obj instanceof Double) { if (x<2) val = String.valueOf((Double)obj); else continue; }
                            else
                            if (obj instanceof Short) val = String.valueOf((Short)obj);
                            else
                            if (obj instanceof Byte) val = String.valueOf((Byte)obj);
                            else
                            if (obj instanceof Character) val = String.valueOf((Character)obj);
                            else
                            if (obj instanceof CharSequence) val = obj.toString();
                            else
                            if (x==0) val=""; else continue;

                            // Passes 0 and 1 return whatever text was found, even an empty one;
                            // pass 2 skips empty text and keeps scanning.
                            if ( (val!=null) && ((x<2) || (val.length()>0)) ) return val;
                            if (x==0) return "";
                        }
                        else i = 9;
                   }
                }//for extra names
            }//for

            // No pass produced a value.
            return "";

        } catch (Throwable e) {
            // On any exception, such as a null intent, the failure is logged and an empty string
            // is returned.
            String msg = "(broadcastapi) GetParamStr " + SipEngine.intToStr(i);
            SipEngine engine = SipEngine.instance;
            if (engine != null) {
                if (engine.logLevel >= 3) engine.logException(3, msg, e);
            }
            else
                SipEngine.logError(msg, e);
        }
        return "";
    }

    /**
     * Get a bool parameter from the intent.
     * @param name The name of the parameter to get.
     * @param def The default value to return if the parameter is not found.
     * @return The bool value of the parameter, or the default value if it could not be found.
     */
    public final boolean getBoolParam(String name, boolean def) {
        // Booleans are looked up differently: first a Boolean under the exact name, then scans by
        // name, by "paramN" and by position, and finally getBooleanExtra under the name, which
        // yields def for anything that is not a Boolean.
        int i = 1;
        // key starts as the raw name, so the fallback after the catch still has a key if trimming
        // throws.
        String key = name;
        try {

            key = name.trim().toLowerCase(SipEngine.locale);

            // The index advances on every call, whether or not a value is found.
            paramIndex++;
            i = 2;
            Bundle extras = intent.getExtras();
            // Without extras, getBooleanExtra cannot find anything and returns def.
            if (extras==null) { i = 12; return intent.getBooleanExtra(key, def); }
            i = 4;
            // A Boolean under the exact lower-cased name wins; any other type there is left to the
            // scans.
            if (extras.containsKey(key))
            {
                i = 5;
                Object obj = extras.get(key);
                if ( (obj!=null) && (obj instanceof Boolean) )
                    return (Boolean)obj;
            }

            Set<String> keys = extras.keySet();
            i = 7;
            // the position counter is shared by all three passes
            int j=0;
            // As in getIntParam, j is not reset, so a positional match in pass 2 happens only for
            // a paramIndex between 2n+1 and 3n.
            for (int x=0; x<3; x++) {
                for (String keyloop : keys)
                {
                   i = 8;
                   if ((keyloop!=null) && (keyloop.length()>=1)) {

                        String loopKey = keyloop.trim().toLowerCase(SipEngine.locale);
                        Object obj = extras.get(loopKey);
                        j++;

                        if ( ((x==0) && (loopKey.equals(key))) || ((x==1) && (loopKey.equals("param" + Integer.toString(paramIndex))))
                                || ((x==2) && (j == paramIndex) &&
                                (!loopKey.equals("function")) && (!loopKey.equals("requestid")) && (!loopKey.equals("seq")) &&
                                (!allowedKeys.contains("," + loopKey + ",")) )
                            ) {

                          i = 10;
                          if (obj == null) continue;

                          // A Boolean is accepted in every pass. Integer, Long, Short and Byte
                          // give true when greater than zero (0 and -1 are false, 2 is true), but
                          // only in the name and paramN passes.
                          if (obj instanceof Boolean)
                              return (Boolean)obj;
                          else
                          if ((obj instanceof Integer) && (x<2))
                              return  ((Integer)obj > 0);
                          else
                          if ((obj instanceof String) && (x<2)) {
                              // A String counts only if SipEngine.isBoolString accepts it; it is
                              // then passed to strToBool with def. Other text does not return
                              // here.
                              String val = (String)obj;
                              if (SipEngine.isBoolString(val))
                                return SipEngine.strToBool(val, def);
                          }
                          else
                          if ((obj instanceof Long) && (x<2))
                              return  ((Long)obj > 0);
                          else
                          if ((obj instanceof Short) && (x<2))
                              return  ((Short)obj > 0);
                          else
                          if ((obj instanceof Byte) && (x<2))
                              return  ((Byte)obj > 0);
                          else
                          if (x!=0) continue;

                          i = 11;
                          // In pass 0, a matched name that gave no answer ends the lookup through
                          // getBooleanExtra, which returns def when the value is not a Boolean; a
                          // Float under the name, for example, gives def.
                          if (x==0) return intent.getBooleanExtra(key,  def);
                        }
                        else i = 9;
                   }
                }//for extra names
            }//for x

            i = 12;
            // Reached when no pass returned. The exact-name Boolean lookup is tried once more, and
            // def is returned otherwise.
            return intent.getBooleanExtra(key,  def);

        } catch (Throwable e) {
            String msg = "(broadcastapi) GetParamBool " + SipEngine.intToStr(i);
            SipEngine engine = SipEngine.instance;
            if (engine != null) {
                if (engine.logLevel >= 3) engine.logException(3, msg, e);
            }
            else
                SipEngine.logError(msg, e);
        }

        // After a logged exception, one more getBooleanExtra attempt is made, and def is returned
        // if even that throws.
        try {
            return intent.getBooleanExtra(key,  def);
        } catch (Throwable e) { return def; }
    }

    /**
     * Logs a message through the running stack instance, or statically if there is none.
     * @param level The level at which to log.
     * @param message The message to log.
     */
    public static void logMessage(int level, String message) {
        // Routes through the running engine with its level filter, so a message above the engine's
        // logLevel is dropped. Without an engine, the message goes to the static writer with no
        // level check here.
        SipEngine stack = SipEngine.instance;
        if (stack!=null) {
            if (stack.logLevel>=level) stack.writeLog(level, message, false);
        }
        else
            SipEngine.writeLogStatic(level,message);
    }

    /**
     * Convert an int to a String to return as the result of a command.
     * @param val The value to convert.
     * @return The String representation of the int.
     */
    public static String intToString(int val) {
        // Decimal text, so -1 becomes "-1".
        return Integer.toString(val);
    }

    /**
     * Returns the given String unchanged as the result of a command.
     * @param val The value to return.
     * @return The same String.
     */
    public static String passThrough(String val) {
        // Marks text results at each call site; the value is returned as it is.
        return val;
    }

    /**
     * Convert a bool to a String to return as the result of a command.
     * @param val The value to convert.
     * @return The String representation of the boolean.
     */
    public static String boolToString(boolean val) {
        // Lower-case "true" or "false", the same text Boolean.toString gives.
        return val ? "true" : "false";
    }

    /**
     * Logs the names, values and types of all extras of the received request.
     */
    public final void logRequest() {
        // Builds one line of "name: value (Type), " entries from the extras and logs it at level
        // 5. Any failure is swallowed, so logging cannot interrupt request handling.
        try {
            Bundle extras = intent.getExtras();
            String logger = "";
            String entryValue;
            String entryType;
            if (extras != null) {
                for (String key : extras.keySet()) {
                    Object entry = extras.get(key);
                    // A null value is logged with type null and no value text.
                    if (entry == null) {
                        entryType = "null";
                        entryValue = "";
                    } else {
                        // The order of tests matters. String, Integer, Boolean, Character and the
                        // other boxed types are also Serializable, so they must match before the
                        // Serializable case, and String must come before the general CharSequence
                        // case.
                        if (entry instanceof String) {
                            entryType = "String";
                            entryValue = (String)entry;
                        } else if (entry instanceof Integer) {
                            entryType = "Integer";
                            entryValue = String.valueOf((Integer)entry);
                        } else if (entry instanceof Boolean) {
                            entryType = "Boolean";
                            entryValue = String.valueOf((Boolean)entry);
                        } else if (entry instanceof Float) {
                            entryType = "Float";
                            entryValue = String.valueOf((Float)entry);
                        } else if (entry instanceof Long) {
                            entryType = "Long";
                            entryValue = String.valueOf((Long)entry);
                        } else if (entry instanceof Double) {
                            entryType = "Double";
                            entryValue = String.valueOf((Double)entry);
                        } else if (entry instanceof Short) {
                            entryType = "Short";
                            entryValue = String.valueOf((Short)entry);
                        } else if (entry instanceof Byte) {
                            entryType = "Byte";
                            entryValue = String.valueOf((Byte)entry);
                        } else if (entry instanceof Character) {
                            entryType = "Character";
                            entryValue = String.valueOf((Character)entry);
                        } else if (entry instanceof CharSequence) {
                            entryType = "CharSequence";
                            entryValue = ((CharSequence)entry).toString();
                        } else if (entry instanceof Parcelable) {
                            // Parcelable, Serializable and other objects are named by kind, but
                            // their contents are not written.
                            entryType = "Unsupported_Parcelable";
                            entryValue = "";
                        } else if (entry instanceof Serializable) {
                            entryType = "Unsupported_Serializable";
                            entryValue = "";
                        } else {
                            // For any other type, the runtime class name is appended to the type
                            // tag.
                            entryType = "Unsupported_" + entry.getClass().getName();
                            entryValue = "";
                        }
                    }
                    // Each entry ends with ", ", including the last one.
                    logger += key + ": " + entryValue + " (" + entryType + "), ";
                }
            }
            // An empty or missing set of extras is logged as a warning text instead of an empty
            // line.
            if (logger.length()<1) logger="(warn) No parameters";
            logMessage(5,"EVENT,(broadcastapi) request received: "+logger);
        } catch (Throwable e) {}
      }

}

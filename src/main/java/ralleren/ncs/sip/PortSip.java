/*
 * Builds SIP credentials for the device from the driver, vehicle and service-provider IDs and the
 * patterns held in AVL_Service. It registers a SipStack client with them and exposes calls for
 * placing, answering, muting and hanging up calls. Construction runs the whole registration. The
 * extension and password are derived first, then the stack is created and started, and then a
 * background thread polls the stack's notifications. That thread turns the notifications into
 * LiveData updates, callbacks on CabDispatch and StartAVActivityService launches. Outgoing calls
 * and incoming rings both open the audio UI through startAV, which passes one of the three
 * call-type constants.
 */
package ralleren.ncs.sip;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.MutableLiveData;

import com.lanmelio.jvoip.SipStack;
import com.teamviewer.teamviewerlib.gui.UIConnector;

import ralleren.ncs.AVL_Service;
import ralleren.ncs.CabDispatch;
import ralleren.ncs.R;
import ralleren.ncs.TaxiPlexer;
import ralleren.ncs.voip.StartAVActivityService;

public class PortSip {
    /**
     * PTT_CALL, D2C_CALL and INCOMMING_CALL are sent as the "callType" extra in startAV, so
     * StartAVActivityService can tell dispatcher calls, customer calls and incoming rings apart.
     */
    public static int PTT_CALL = 1;
    public static int D2C_CALL = 2;
    public static int INCOMMING_CALL = 3;
    public static String remoteContact;
    /**
     * Set to true by driverToCustomerCall and pttCall before they open the audio UI. While it is
     * true, both methods refuse to start another call and only show a toast.
     */
    public boolean isCaling = false;
    /**
     * Updated only from the polling thread through postValue. It becomes true on a "Registered"
     * notification and false on an unregistration or on one of the listed connection errors.
     */
    public MutableLiveData<Boolean> isSipRegistered = new MutableLiveData<>();
    /**
     * Copied from AVL_Service and preferences on each registerAbToSipExtension call. They are the
     * inputs to the extension and password derivation.
     */
    String DriverID, VehcileID, TSPID, SDAsteriskServer;
    String sipExtPattern, sipPwdPattern;
    String statusString;
    /**
     * Set to true when a call is attempted with no started stack, and when the stack reports
     * "CallDisconnect".
     */
    public static boolean isCallFailed;
    public static PortSip portSipInstance;
    private Context context;
    private String customerName;
    private ProgressDialog registrationWaiting;
    /**
     * Derived credentials. They are sent to the stack as "username" and "password" in
     * registerAJSip.
     */
    private String SDAsteriskExt, SDAsteriskPwd;
    private String domain;
    private long accId;
    private String activeRemoteContact;
    /**
     * Null until registerAJSip succeeds, and reset to null if start-up throws. Every call-control
     * method checks it before use.
     */
    private SipStack AJSipClient= null;
    /**
     * Holds the last raw notification string read by the polling thread.
     */
    String sipnotifications="";
    /**
     * Static flag that ends the polling loop. It is static, so setting it stops every poller
     * started by any instance.
     */
    public static boolean terminate;
    /**
     * Taken from CabDispatch.getContext() and cast. It is used as the Toast context and as the
     * receiver of the connect and disconnect callbacks.
     */
    CabDispatch cabDispatch;

    /**
     * The fields and the progress dialog are set up before registration starts.
     * registerAbToSipExtension needs context both for the permission check and for the cast to
     * Activity when it requests permission.
     */
    public PortSip(Context context) {
        cabDispatch = (CabDispatch) CabDispatch.getContext();
        this.context = context;
        // The dialog is created here but not shown in this class. The two onRegister callbacks
        // only dismiss it.
        registrationWaiting = new ProgressDialog(context);
        registrationWaiting.setMessage(context.getResources().getString(R.string.Registering_Extension));
        registrationWaiting.setCancelable(true);
        // Registration starts immediately, so building a PortSip already derives the credentials
        // and may start the stack and its polling thread.
        registerAbToSipExtension();
    }

    /**
     * Parses the input as an int and left-pads it with zeros to the given width, so "7" with
     * length 3 gives "007". A value that is already longer is not cut. Non-numeric input such as
     * the "Unknown" default ID throws NumberFormatException, which registerAbToSipExtension
     * catches and shows as a toast.
     */
    public String fixedLengthString(String string, int length) {
        return String.format("%0" + length + "d", Integer.parseInt(string));
    }

    /**
     * Runs only when AVL_Service.SDEnableAsteriskExtension is set. The extension pattern must be
     * two or three digits, or only the "Invalid Sip Ext." toast is shown. The first digit is the
     * zero-padded width of TSPID and the second is the width of the ID that follows it. Any
     * exception, including a bad number or a context that is not an Activity, is caught and shown
     * as a toast.
     */
    public void registerAbToSipExtension() {
        try {
            sipExtPattern = AVL_Service.SIPExtPattern;
            // "Unknown" is the default when no ID is stored. Parsing it in fixedLengthString
            // throws, so registration stops with an exception toast.
            DriverID = AVL_Service.prefs.getString("DriverID", "Unknown");
            VehcileID = AVL_Service.prefs.getString("VehicleID", "Unknown");
            sipPwdPattern = AVL_Service.SIPPwdPattern;
            TSPID = AVL_Service.TSPID;
            SDAsteriskServer = AVL_Service.SDAsteriskServer;
            if (AVL_Service.SDEnableAsteriskExtension) {
                //------------ Generate Asterisk Ext -----------------------//
                if (sipExtPattern.matches("^[0-9]{2,3}$")) {
                    // With pattern "34", TSPID "7" and DriverID "12", the extension is "007" +
                    // "0012" = "0070012".
                    if (sipExtPattern.length() == 2) {
                        SDAsteriskExt = (fixedLengthString(TSPID, Integer.parseInt(sipExtPattern.substring(0, 1)))
                                + fixedLengthString(DriverID, Integer.parseInt(sipExtPattern.substring(1, 2))));
                    } else if (sipExtPattern.length() == 3) {
                        // In a three-digit pattern the third digit picks the second ID: 1 uses
                        // DriverID, and any other digit uses VehicleID. For example, "341" uses
                        // DriverID and "342" uses VehicleID, each padded to 4 digits.
                        if (Integer.parseInt(sipExtPattern.substring(2, 3)) == 1) {
                            SDAsteriskExt = (fixedLengthString(TSPID, Integer.parseInt(sipExtPattern.substring(0, 1)))
                                    + fixedLengthString(DriverID, Integer.parseInt(sipExtPattern.substring(1, 2))));
                        } else {
                            // The same layout as the driver branch, but the vehicle ID fills the
                            // second part.
                            SDAsteriskExt = (fixedLengthString(TSPID, Integer.parseInt(sipExtPattern.substring(0, 1)))
                                    + fixedLengthString(VehcileID, Integer.parseInt(sipExtPattern.substring(1, 2))));
                        }
                    }
                    int starIndex = sipPwdPattern.indexOf("n");
                    // The password starts empty and is built one character at a time. The loop
                    // runs for the sum of the first two pattern digits, which is the extension
                    // length, so only that many leading characters of sipPwdPattern are read.
                    SDAsteriskPwd = "";
                    // Digits in the password pattern are 1-based positions into the extension; other characters are copied as-is
                    for (int i = 0; i < Integer.parseInt(sipExtPattern.substring(0, 1)) + Integer.parseInt(sipExtPattern.substring(1, 2)); i++) {

                        // A digit from 1 up to the extension length copies that extension
                        // character. A digit out of that range, such as 0 or 9 for a 7-character
                        // extension, adds "0". With extension "0070012" and pattern "a135b77" the
                        // password is "a070b22".
                        char c = sipPwdPattern.charAt(i);
                        if (Character.isDigit(c))
                            if (Character.getNumericValue(c) >= 1 && Character.getNumericValue(c) <= SDAsteriskExt.length())
                                SDAsteriskPwd += SDAsteriskExt.substring(Integer.parseInt(sipPwdPattern.substring(i, i + 1)) - 1, Integer.parseInt(sipPwdPattern.substring(i, i + 1)));
                            else SDAsteriskPwd += "0";
                        else
                            SDAsteriskPwd += c;
                    }
                    // The stack is started only when USE_SIP is already granted. Otherwise the
                    // permission is requested with code 1781, and this method does not register on
                    // its own afterwards.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_SIP) == PackageManager.PERMISSION_GRANTED) {
                        registerAJSip(context);
                    } else {
                        // The cast requires the constructor's context to be an Activity. Any other
                        // context throws, and the catch below turns that into a toast.
                        ActivityCompat.requestPermissions((Activity) context,
                                new String[]{Manifest.permission.USE_SIP}, 1781);
                    }
                } else {
                    // Reached when the pattern is not two or three digits. No credentials are
                    // built and the stack is not started.
                    TaxiPlexer.taxiPlexer.exceptionToast("Invalid Sip Ext.");
                }
            }

        } catch (
                Exception e) {
            // The message names the method, so toasts from different PortSip methods can be told
            // apart.
            String exceptionMsg = "[Exception in PortSip:registerAbToSipExtension] \n[" + e.getMessage() + "]";
            TaxiPlexer.taxiPlexer.exceptionToast(exceptionMsg);
            e.printStackTrace();
        }
    }

    /**
     * Creates and starts the stack once per instance, and later calls do nothing while AJSipClient
     * is set. Init runs first, then the server, username and password parameters, then Start. The
     * polling thread is launched only after Start returns without throwing.
     */
    private void registerAJSip(Context context) {
        try {
            if (AJSipClient==null) {
                AJSipClient = new SipStack();
                AJSipClient.Init(context);
                // The credentials are read from the fields set by registerAbToSipExtension, so
                // this must run after the derivation.
                AJSipClient.SetParameter("serveraddress", SDAsteriskServer);
                AJSipClient.SetParameter("username", SDAsteriskExt);
                AJSipClient.SetParameter("password", SDAsteriskPwd);
                AJSipClient.Start();
                // One polling thread is started for each successful creation of the stack.
                handleSipStates();
            }
        } catch (
                Exception e) {
            // Clearing the client lets a later registration attempt create a new stack, instead of
            // keeping one that failed to start.
            AJSipClient = null;
            String exceptionMsg = "[Exception in PortSip:registerAJSip] \n[" + e.getMessage() + "]";
            TaxiPlexer.taxiPlexer.exceptionToast(exceptionMsg);
            e.printStackTrace();
        }
    }

    /**
     * Logs and returns when no stack exists, so it can be called at any time.
     */
    public void hangupAJSip() {
        if (AJSipClient==null) {
            Log.d("SipClient ","cannot hangup because SipStack is not started");
        } else {
            AJSipClient.Hangup();
        }
    }

    /**
     * Dials only when the stack exists. The -1 argument is passed to Call as given.
     */
    public void callAJSipClient(String number) {
        if (AJSipClient!=null)
            AJSipClient.Call(-1, number);
        else {
            // Without a stack the user sees a toast and isCallFailed is set. Callers such as
            // makeCallToCustomer still go on to open the audio UI afterwards.
            Toast.makeText(cabDispatch, "Sip not registered", Toast.LENGTH_SHORT).show();
            isCallFailed = true;
        }
    }

    /**
     * Both register callbacks store the reason text in statusString and close the progress dialog.
     * The code argument is ignored.
     */
    public void onRegisterFailure(String reason, int code) {
        statusString = reason;
        registrationWaiting.dismiss();
    }

    public void onRegisterSuccess(String reason, int code) {
        statusString = reason;
        registrationWaiting.dismiss();
    }

    /**
     * Builds a SIP contact from the number and opens the customer call UI through startAV. It does
     * not call the stack itself. When isCaling is already set, it only shows a toast and does
     * nothing else.
     */
    public void driverToCustomerCall(String phoneNumber) {
        try {
            if (!isCaling) {
                try {
                    if (phoneNumber != null && phoneNumber.length() > 0) {
                        // A number with "@" is wrapped as "<sip:number>". Otherwise the domain
                        // field is appended, so "5551234" becomes "<sip:5551234@" + domain + ">".
                        activeRemoteContact = phoneNumber;
                        if (activeRemoteContact.contains("@"))
                            activeRemoteContact = String.format("<sip:%1$s>", activeRemoteContact);
                        else {
                            activeRemoteContact = String.format("<sip:%1$s@%2$s>", phoneNumber, domain);
                        }
                        // isCaling is set before startAV, so a second request that comes in while
                        // the UI is starting is refused.
                        isCaling = true;
                        TaxiPlexer.taxiPlexer.exceptionToast("Calling...");
                        // Passes customerName, a field that is not assigned in this class, rather
                        // than a name from the caller.
                        startAV(D2C_CALL, customerName);
                    } else TaxiPlexer.taxiPlexer.exceptionToast("The phone number is empty.");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                TaxiPlexer.taxiPlexer.exceptionToast("Sip is not Registered");

            }
        } catch (
                Exception e) {
            String exceptionMsg = "[Exception in PortSip:driverToCustomerCall] \n[" + e.getMessage() + "]";
            TaxiPlexer.taxiPlexer.exceptionToast(exceptionMsg);
        }
    }

    /**
     * Calls the dispatcher using the same contact-building steps as driverToCustomerCall. It does
     * nothing unless the extension feature is on, and while a call is flagged it only shows a
     * "Hang up" toast.
     */
    public void pttCall() {
        try {
            // The helpline number is the default. A dispatcher extension longer than one character
            // replaces it.
            String dispatcherPhoneNo = AVL_Service.ASCS_HelpLine_Number;
            if (AVL_Service.SDAsteriskDispatcherExt.length() > 1)
                dispatcherPhoneNo = AVL_Service.SDAsteriskDispatcherExt;
            if (AVL_Service.SDEnableAsteriskExtension) {
                if (!isCaling) {
                    try {
                        if (dispatcherPhoneNo != null && dispatcherPhoneNo.length() > 0) {
                            activeRemoteContact = dispatcherPhoneNo;
                            if (activeRemoteContact.contains("@"))
                                activeRemoteContact = String.format("<sip:%1$s>", activeRemoteContact);
                            else {
                                activeRemoteContact = String.format("<sip:%1$s@%2$s>", dispatcherPhoneNo, domain);
                            }
                            isCaling = true;
                            startAV(PTT_CALL, "Dispatcher");
                        } else
                            TaxiPlexer.taxiPlexer.exceptionToast("The phone number is empty.");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    TaxiPlexer.taxiPlexer.exceptionToast("Hang up");
                }
            }
        } catch (
                Exception e) {
            String exceptionMsg = "[Exception in PortSip:PTTCall] \n[" + e.getMessage() + "]";
            TaxiPlexer.taxiPlexer.exceptionToast(exceptionMsg);
            e.printStackTrace();
        }
    }

    /**
     * Synchronized because both the UI thread and the polling thread call it. Each call starts
     * StartAVActivityService with audio only (send_video false), the display name and the
     * call-type constant.
     */
    public synchronized void startAV(int callType, String name) {
        Intent audioIntent = new Intent(context, StartAVActivityService.class);
        audioIntent.putExtra("send_video", false);
        audioIntent.putExtra("custName", name);
        audioIntent.putExtra("callType", callType);
        context.startService(audioIntent);
    }

    /**
     * Places a customer call only when USE_SIP, RECORD_AUDIO and CALL_PHONE are all granted.
     * Otherwise it requests all three under code 1781 and returns without dialling.
     */
    public void makeCallToCustomer(String phone, String custName) {
        try {
            int RECORD = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO);
            int sipPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.USE_SIP);
            int callPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE);
            // All three checks must pass. One missing permission is enough to send the request
            // instead of calling.
            if (sipPermission == PackageManager.PERMISSION_GRANTED && RECORD == PackageManager.PERMISSION_GRANTED && callPermission == PackageManager.PERMISSION_GRANTED) {
                if (phone != null && phone.length() > 0) {
                    // The stack dials first and the audio UI opens second. startAV still runs when
                    // callAJSipClient had no stack and only set isCallFailed.
                    callAJSipClient(phone);
                    startAV(D2C_CALL, custName);
                } else UIConnector.showToast("The phone number is empty.");
            } else {
                // The cast needs the constructor's context to be an Activity. A ClassCastException
                // lands in the catch below.
                ActivityCompat.requestPermissions((Activity) context,
                        new String[]{Manifest.permission.USE_SIP, Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE}, 1781);
            }
        } catch (Exception e) {
            String exceptionMsg = "[Exception in PortSip:makeCallToCustomer] \n[" + e.getMessage() + "]";
            TaxiPlexer.taxiPlexer.exceptionToast(exceptionMsg);
            e.printStackTrace();
        }
    }

    /**
     * Combines pttCall's choice of dispatcher number with makeCallToCustomer's permission checks
     * and its dial-then-open-UI order.
     */
    public void makeCallToDispatcher() {
        try {
            // The helpline number is used unless the dispatcher extension has more than one
            // character.
            String dispatcherPhoneNo = AVL_Service.ASCS_HelpLine_Number;
            if (AVL_Service.SDAsteriskDispatcherExt.length() > 1)
                dispatcherPhoneNo = AVL_Service.SDAsteriskDispatcherExt;

            int RECORD = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO);
            int sipPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.USE_SIP);
            int callPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE);
            if (sipPermission == PackageManager.PERMISSION_GRANTED && RECORD == PackageManager.PERMISSION_GRANTED && callPermission == PackageManager.PERMISSION_GRANTED) {
                if (dispatcherPhoneNo != null && dispatcherPhoneNo.length() > 0) {
                    // The stack dials the dispatcher, then the audio UI opens with the PTT_CALL
                    // type and the "Dispatcher" label.
                    callAJSipClient(dispatcherPhoneNo);
                    startAV(PTT_CALL, "Dispatcher");
                } else
                    UIConnector.showToast("The phone number is empty.");
            } else {
                ActivityCompat.requestPermissions((Activity) context,
                        new String[]{Manifest.permission.USE_SIP, Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE}, 1781);
            }
        } catch (
                Exception e) {
            String exceptionMsg = "[Exception in PortSip:makeCallToDispatcher] \n[" + e.getMessage() + "]";
            TaxiPlexer.taxiPlexer.exceptionToast(exceptionMsg);
            e.printStackTrace();
        }
    }

    /**
     * Passes the flag to the stack with the same -1 argument used by Call. Without a stack it only
     * logs.
     */
    public void muteCall(boolean isMute) {
        if (AJSipClient==null)
            Log.d("ERROR","SipStack not started: ");
        else
            AJSipClient.Mute(-1,isMute);
    }

    /**
     * Switches the stack's speaker mode. Without a stack it only logs.
     */
    public void setLoudspeaker(boolean isSpeekerOn) {
        if (AJSipClient==null)
            Log.d("ERROR","SipStack not started: ");
        else
            AJSipClient.SetSpeakerMode(isSpeekerOn);
    }

    /**
     * Accepts with the -1 argument. Without a stack it does nothing and logs nothing.
     */
    public void answerCall() {
        if (AJSipClient!=null)
            AJSipClient.Accept(-1);
    }

    /**
     * Starts a thread that reads notifications from the stack until the static terminate flag is
     * true. Each non-empty notification is split on commas and decided mainly by its third field.
     */
    public void handleSipStates(){
        new Thread(() -> {
            // terminate is read on each pass, so setting it true ends the thread after the current
            // read.
            while (!terminate) {
                try {
                    if (AJSipClient!=null) {
                        // The returned string is kept in the shared sipnotifications field before
                        // it is parsed.
                        sipnotifications= AJSipClient.GetNotificationsSync();
                        if (sipnotifications!=null && sipnotifications.length()>0) {
                            Log.d("SipStatus",sipnotifications);
                            // Notifications need at least three comma-separated fields. A shorter
                            // one makes sipEvent[2] throw, and the catch below logs it while the
                            // loop keeps running.
                            String[] sipEvent = sipnotifications.split(",");
                            if (sipEvent[2] != null) {
                                // postValue is used because this runs off the main thread.
                                // Observers of isSipRegistered get the value on the main thread.
                                if (sipEvent[2].equalsIgnoreCase("Registered")){
                                    isSipRegistered.postValue(true);
                                }else if (sipEvent[2].equalsIgnoreCase("CallDisconnect")){
                                    // A disconnect marks the call as failed and tells CabDispatch
                                    // the invite is no longer connected.
                                    isCallFailed = true;
                                    cabDispatch.sipCallbacks.onInviteConnected(false);
                                    Log.d("SipSingelValue",sipEvent[2]);

                                }else if (sipEvent[2].equalsIgnoreCase("CallConnect")){
                                    // A connected call reports true through the same callback that
                                    // a disconnect uses with false.
                                    cabDispatch.sipCallbacks.onInviteConnected(true);

                                }else if (sipEvent[2].equalsIgnoreCase("Ringing")){
                                    // An incoming call whose caller ID equals the dispatcher
                                    // extension (ignoring case) is shown as "Dispatcher". Any
                                    // other caller ID is shown as it is. The INCOMMING_CALL UI is
                                    // then opened.
                                    String callerName = AJSipClient.GetCallerID(-1);
                                    if (callerName.equalsIgnoreCase(AVL_Service.SDAsteriskDispatcherExt))
                                        callerName = "Dispatcher";
                                    startAV(INCOMMING_CALL, callerName);
                                }else if (sipEvent.length>3 && sipEvent[3].equalsIgnoreCase("Unregistered")){
                                    // The fourth field is read only when there are more than three
                                    // fields and none of the earlier third-field values matched.
                                    isSipRegistered.postValue(false);
                                    TaxiPlexer.taxiPlexer.exceptionToast("Sip Connection :" + sipEvent[3]);
                                }else if (sipEvent[2].equalsIgnoreCase("Server address unreachable") ||
                                        sipEvent[2].equalsIgnoreCase("Register rejected Forbidden") ||
                                        sipEvent[2].equalsIgnoreCase("Authentication failed")  ||
                                        sipEvent[2].equalsIgnoreCase("No response from server")  ||
                                        sipEvent[2].equalsIgnoreCase("No network")     ){
                                    // Each of these five error texts marks the registration as
                                    // lost and shows the text in a toast.
                                    isSipRegistered.postValue(false);

                                    TaxiPlexer.taxiPlexer.exceptionToast("Sip Connection :" + sipEvent[2]);
                                }
                            }

                        }
                    }
                } catch (Exception e) {
                    // Any failure while reading or parsing is logged, and polling goes on with the
                    // next notification.
                    Log.d("Exception", "handleSipStates: " + e);
                    e.printStackTrace();
                }

            }
        }).start();
    }
    /**
     * Maps a numeric result code to its text. Code 0 gives "Register OK", and any code not listed
     * gives "Unknown Error".
     */
    private String getErrorDesc(int error) {
        String errMsg = "Unknown Error";
        switch (error) {
            case -90001:
                errMsg = "EDevice Get Device Name Failure";
                break;
            case -1:
                errMsg = "INVALID_SESSION_ID";
                break;
            case 0:
                errMsg = "Register OK";
                break;
            case -80014:
                errMsg = "EMTU Out Of Range";
                break;
            case -80013:
                errMsg = "ECamera Switch Too Often";
                break;
            case -80012:
                errMsg = "Video Unsupported Capture Resolution";
                break;
            case -80011:
                errMsg = "EVideo Unsupported Capture Rotate";
                break;
            case -80010:
                errMsg = "EVideo Cant Set DeviceId During Call";
                break;
            case -80009:
                errMsg = "EVideo Record Unknown Codec";
                break;
            case -80008:
                errMsg = "EVideo Send Avi File Failure";
                break;
            case -80007:
                errMsg = "EVideo Start Play Avi Failure";
                break;
            case -80006:
                errMsg = "EVideo Get Statistics Failure";
                break;
            case -80005:
                errMsg = "EVideo Start Send Failure";
                break;
            case -80004:
                errMsg = "EVideo Channel Not Found";
                break;
            case -80003:
                errMsg = "EVideo Start Capture Failure";
                break;
            case -80002:
                errMsg = "EVideo Get DeviceId Failure";
                break;
            case -80001:
                errMsg = "EVideo Get Device Name Failure";
                break;
            case -80000:
                errMsg = "EVideo File Name Empty";
                break;
            case -70020:
                errMsg = "EAudio Volume Out Of Range";
                break;
            case -70019:
                errMsg = "EAudio Cant Set DeviceId During Call";
                break;
            case -70018:
                errMsg = "EAudio Play File Unknown Seek Origin";
                break;
            case -70017:
                errMsg = "EAudio Play File Not Enabled";
                break;
            case -70016:
                errMsg = "EAudio Codec Not Support";
                break;
            case -70015:
                errMsg = "EAudio Create Record File Failure";
                break;
            case -70014:
                errMsg = "EAudio Play Steam Already Enabled";
                break;
            case -70013:
                errMsg = "EAudio Play File Format Not Support";
                break;
            case -70012:
                errMsg = "EAudio Play File Mode Not Support";
                break;
            case -70011:
                errMsg = "EAudio Open Play File Failure";
                break;
            case -70010:
                errMsg = "EAudio Create Audio Conference Failure";
                break;
            case -70009:
                errMsg = "EAudio Register Callback Failure";
                break;
            case -70008:
                errMsg = "EAudio Play Steam Not Enabled";
                break;
            case -70007:
                errMsg = "EAudio Play Object Not Exist";
                break;
            case -70006:
                errMsg = "EAudio Play File Already Enable";
                break;
            case -70005:
                errMsg = "EAudio Get Statistics Failure";
                break;
            case -70004:
                errMsg = "EAudio Register Playback Failure";
                break;
            case -70003:
                errMsg = "EAudio Register Recoding Failure";
                break;
            case -70002:
                errMsg = "EAudio Start Record Failure";
                break;
            case -70001:
                errMsg = "EAudio Channel Not Found";
                break;
            case -70000:
                errMsg = "EAudio File Name Empty";
                break;
            case -61004:
                errMsg = "ECore IVR Waiting TimeOut";
                break;
            case -61003:
                errMsg = "ECore IVR Refer Failure";
                break;
            case -61002:
                errMsg = "ECore IVR Index Out Of Range";
                break;
            case -61001:
                errMsg = "ECore IVR Object Null";
                break;
            case -60101:
                errMsg = "ECore Argument Incorrect";
                break;
            case -60100:
                errMsg = "ECore ECreate Signaling Failure";
                break;
            case -60099:
                errMsg = "ECore Transport Not Set";
                break;
            case -60098:
                errMsg = "ECore Create Transport Failure";
                break;
            case -60097:
                errMsg = "ECore Transports Incorrect";
                break;
            case -60096:
                errMsg = "ECore User Not Found";
                break;
            case -60095:
                errMsg = "ECore Allow Only One User";
                break;
            case -60094:
                errMsg = "ECore Unsupported Transport";
                break;
            case -60093:
                errMsg = "ECore Transport Exists";
                break;
            case -60092:
                errMsg = "ECore Stack Failure";
                break;
            case -60091:
                errMsg = "ECore Trial Version Expired";
                break;
            case -60090:
                errMsg = "ECore Failed Create Sdp";
                break;
            case -60089:
                errMsg = "ECore Outgoing Video Muted";
                break;
            case -60088:
                errMsg = "ECore Outgoing Audio Muted";
                break;
            case -60087:
                errMsg = "ECore Trial Version LicenseKey";
                break;
            case -60086:
                errMsg = "ECore Wrong License Key";
                break;
            case -60085:
                errMsg = "ECore Wrong DTMF Tone";
                break;
            case -60084:
                errMsg = "ECore Network Interface Unavailable";
                break;
            case -60083:
                errMsg = "ECore Video Codec Empty But Video Enabled";
                break;
            case -60082:
                errMsg = "ECore Audio Codec Empty But Audio Enabled";
                break;
            case -60081:
                errMsg = "ECore Create Media Engine Failure";
                break;
            case -60080:
                errMsg = "ECore Not Incoming Call";
                break;
            case -60079:
                errMsg = "ECore Call In Hold";
                break;
            case -60078:
                errMsg = "ECore Mini Rtp Port Must Be Even Num";
                break;
            case -60077:
                errMsg = "ECore Argument Too Long";
                break;
            case -60076:
                errMsg = "ECore Payload Type Invalid";
                break;
            case -60075:
                errMsg = "ECore Codec Was Exist";
                break;
            case -60074:
                errMsg = "ECore Codec Type Invalid";
                break;
            case -60073:
                errMsg = "ECore Fix Payload CantChange";
                break;
            case -60072:
                errMsg = "ECore Payload HasExist";
                break;
            case -60071:
                errMsg = "ECore Payload Out of Range";
                break;
            case -60070:
                errMsg = "ECore Codec Parameter Not Supported";
                break;
            case -60069:
                errMsg = "ECore Codec NotSupport";
                break;
            case -60068:
                errMsg = "ECore Not FoundSubscribeId";
                break;
            case -60067:
                errMsg = "ECore Not SupportCallbackMode";
                break;
            case -60066:
                errMsg = "ECore Session Nums Out Of Range";
                break;
            case -60065:
                errMsg = "ECore Data Size Too Large";
                break;
            case -60064:
                errMsg = "ECore Mime Type Unknown";
                break;
            case -60063:
                errMsg = "ECore Stack Exception";
                break;
            case -60062:
                errMsg = "ECore Invite Session Not Found";
                break;
            case -60061:
                errMsg = "ECore Audio Sample Out Of Range";
                break;
            case -60060:
                errMsg = "ECore Audio Sample Not multiple";
                break;
            case -60059:
                errMsg = "ECore Sip Header Name Empty";
                break;
            case -60058:
                errMsg = "ECore Sip Header Value List Null";
                break;
            case -60057:
                errMsg = "ECore Sip Header Parser Empty";
                break;
            case -60056:
                errMsg = "ECore Sip Header Value List Empty";
                break;
            case -60055:
                errMsg = "ECore Buffer Too Small";
                break;
            case -60054:
                errMsg = "ECore Sip Header Bad Formed";
                break;
            case -60053:
                errMsg = "ECore Sip Header Value Empty";
                break;
            case -60052:
                errMsg = "ECore Sip Header Not Exist";
                break;
            case -60051:
                errMsg = "ECore Sip Message Empty";
                break;
            case -60050:
                errMsg = "ECore Call NotHold";
                break;
            case -60045:
                errMsg = "ECore Call Not Established";
                break;
            case -60044:
                errMsg = "ECore Call Already Hold";
                break;
            case -60043:
                errMsg = "ECore Call Is Closed";
                break;
            case -60042:
                errMsg = "ECore Video Handle Null";
                break;
            case -60041:
                errMsg = "ECore Audio Handle Null";
                break;
            case -60040:
                errMsg = "ECore Session Timer Value Too Small";
                break;
            case -60030:
                errMsg = "ECore Create Audio Channel Failed";
                break;
            case -60029:
                errMsg = "ECore No Free Dialog Session";
                break;
            case -60028:
                errMsg = "ECore Audio Video Codec Empty";
                break;
            case -60027:
                errMsg = "ECore Invalid Uri";
                break;
            case -60026:
                errMsg = "ECore Callee Empty";
                break;
            case -60025:
                errMsg = "ECore Not Registered";
                break;
            case -60024:
                errMsg = "ECore CallId Not Found";
                break;
            case -60023:
                errMsg = "ECore Expires Value Too Small";
                break;
            case -60022:
                errMsg = "ECore SIP Server Empty";
                break;
            case -60021:
                errMsg = "ECore Already Registered";
                break;
            case -60012:
                errMsg = "ECore Not Support DTMF Value";
                break;
            case -60011:
                errMsg = "ECore Not Support Media Type";
                break;
            case -60010:
                errMsg = "ECore Add Udp Transport Failure";
                break;
            case -60009:
                errMsg = "ECore Add Tls Transport Failure";
                break;
            case -60008:
                errMsg = "ECore Add Tcp Transport Failure";
                break;
            case -60007:
                errMsg = "ECore Port Out Of Range";
                break;
            case -60006:
                errMsg = "ECore Initialize Stack Failure";
                break;
            case -60005:
                errMsg = "ECore UserName Auth Name Empty";
                break;
            case -60004:
                errMsg = "ECore Initialize Winsock Failure";
                break;
            case -60003:
                errMsg = "ECore Argument Null";
                break;
            case -60002:
                errMsg = "ECore SDK Object Null";
                break;
            case -60001:
                errMsg = "ECore Not Initialized";
                break;
            case -60000:
                errMsg = "ECore Already Initialized";
                break;
        }
        // errMsg keeps its "Unknown Error" default when no case matched.
        return errMsg;
    }


}

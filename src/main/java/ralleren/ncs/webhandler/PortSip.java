/*
 * Registers the device as a SIP extension and places, answers, mutes and hangs up calls through
 * one SipStack client. The constructor runs registerAbToSipExtension, which builds an extension
 * and password from AVL_Service settings and then calls registerAJSip to create, configure and
 * start the stack. Stack notifications arrive either through the listener set in registerAJSip or
 * through the polling thread from handleSipStates. Both paths split each notification on commas
 * and use the result to update isSipRegistered, isIncomingCall and isCallFailed and to call
 * CabDispatch's sipCallbacks. The call methods check permissions, dial through callAJSipClient and
 * open StartAVActivityService through startAV, so the context passed in must be an Activity.
 */
package ralleren.ncs.webhandler;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.MutableLiveData;

import com.lanmelio.jvoip.SIPNotification;
import com.lanmelio.jvoip.SIPNotificationListener;
import com.lanmelio.jvoip.SipStack;
import com.teamviewer.teamviewerlib.gui.UIConnector;

import ralleren.ncs.AVL_Service;
import ralleren.ncs.CabDispatch;
import ralleren.ncs.R;
import ralleren.ncs.TaxiPlexer;
import ralleren.ncs.voip.StartAVActivityService;

import java.util.Locale;

public class PortSip {

    /**
     * Built and given its message in the constructor; in this class it is only dismissed, by
     * onRegisterFailure and onRegisterSuccess.
     */
    private ProgressDialog registrationWaiting;
    /**
     * Set true by driverToCustomerCall and pttCall and cleared by hangupAJSip; while it is true,
     * those two methods refuse to start another call.
     */
    public boolean isCalling = false;
    /**
     * Becomes true on a "Registered" notification and false in onRegisterFailure. postValue is
     * used because updates come from the polling thread or the stack's listener, not from the main
     * thread.
     */
    public MutableLiveData<Boolean> isSipRegistered = new MutableLiveData<>(false);

    private long accId;
    private String activeRemoteContact;
    public static PortSip portSipInstance;
    private Context context;
    String statusString;

    String SDAsteriskServer;
    private String SDAsteriskExt;
    private String SDAsteriskPwd;
    private String domain;
    String TSPID, DriverID, VehicleID, sipPwdPattern, sipExtPattern;
    /**
     * Static so that any later handleSipStates call, from any instance, interrupts the poller that
     * is already running before it starts a new one.
     */
    private static Thread sipThread;
    private String customerName;
    /**
     * Created once by registerAJSip. Null means the stack is not running, and hangupAJSip,
     * callAJSipClient, muteCall, setLoudspeaker and answerCall each check for that before use.
     */
    private SipStack AJSipClient = null;

    /**
     * Holds the last raw notification text. Both the listener and the polling thread overwrite it.
     */
    String sipnotifications = "";
    /**
     * Starts true. callAJSipClient and the registration-error branches set it false, and
     * CallDisconnect and Unregistered set it back to true. A Ringing notification opens the
     * incoming-call screen only while it is true, so the ringing of an outgoing call does not open
     * that screen.
     */
    public boolean isIncomingCall = true;

    /**
     * A field initializer, so it runs before the constructor body and the registration that the
     * body starts.
     */
    CabDispatch cabDispatch = (CabDispatch)CabDispatch.getContext();

    /**
     * Registration starts here at once. AVL_Service's prefs and static SIP settings must already
     * be loaded, or the exception handler in registerAbToSipExtension catches the failure.
     */
    public PortSip(Context context) {
        this.context = context;
        registrationWaiting = new ProgressDialog(context);
        registrationWaiting.setMessage(context.getResources().getString(R.string.Registering_Extension));
        registrationWaiting.setCancelable(true);
        registerAbToSipExtension();
    }


    /**
     * Left-pads a decimal number with zeros, so "37" with length 4 gives "0037". A value with more
     * digits keeps them all ("12345" with 3 stays "12345"). A non-numeric value such as the
     * "Unknown" default throws NumberFormatException.
     */
    public String fixedLengthString(String string, int length) {
        return String.format("%0" + length + "d", Integer.parseInt(string));
    }

    /**
     * The first digit of the extension pattern is the width of TSPID. The second is the width of
     * the ID that follows it. With pattern "24", TSPID "5" and DriverID "37", the extension is
     * "05" + "0037" = "050037".
     */
    public void registerAbToSipExtension() {

        try {
            sipExtPattern = AVL_Service.SIPExtPattern;
            DriverID = AVL_Service.prefs.getString("DriverID", "Unknown");
            VehicleID = AVL_Service.prefs.getString("VehicleID", "Unknown");

            sipPwdPattern = AVL_Service.SIPPwdPattern;
            TSPID = AVL_Service.TSPID;

            SDAsteriskServer = AVL_Service.SDAsteriskServer;

            // When the flag is false this method does nothing: no registration and no toast.
            if (AVL_Service.SDEnableAsteriskExtension == true) {
                // Only two- or three-digit patterns are accepted; anything else only shows the
                // invalid-extension toast.
                if (sipExtPattern.matches("^[0-9]{2,3}$")) {

                    // A two-digit pattern always appends DriverID.
                    if (sipExtPattern.length() == 2)
                        SDAsteriskExt = fixedLengthString(TSPID, Integer.parseInt(sipExtPattern.substring(0, 1)))
                                + fixedLengthString(DriverID, Integer.parseInt(sipExtPattern.substring(1, 2)));
                    else if (sipExtPattern.length() == 3) {
                        // The third digit chooses the second ID: 1 uses DriverID, and any other
                        // digit, as in "242", uses VehicleID.
                        if (Integer.parseInt(sipExtPattern.substring(2, 3)) == 1) {
                            SDAsteriskExt = fixedLengthString(TSPID, Integer.parseInt(sipExtPattern.substring(0, 1)))
                                    + fixedLengthString(DriverID, Integer.parseInt(sipExtPattern.substring(1, 2)));

                        } else {

                            SDAsteriskExt = fixedLengthString(TSPID, Integer.parseInt(sipExtPattern.substring(0, 1)))
                                    + fixedLengthString(VehicleID, Integer.parseInt(sipExtPattern.substring(1, 2)));

                        }

                    }
                    final char ch = 'n';
                    sipPwdPattern.indexOf(ch);

                    // A digit in the password pattern picks the character at that 1-based position of the
                    // extension; any other character is copied as it is
                    SDAsteriskPwd = "";
                    // Loops once per extension digit, so the password pattern must be at least
                    // that long or charAt throws. With extension "050037" and pattern "x6x5x4",
                    // the result is x,7,x,3,x,0, giving "x7x3x0".
                    for (int i = 0; i < Integer.parseInt(sipExtPattern.substring(0, 1)) + Integer.parseInt(sipExtPattern.substring(1, 2)); i++) {
                        // The loop bound is the sum of the two width digits, 2 + 4 = 6 for pattern
                        // "24". That equals the extension length as long as neither ID has more
                        // digits than its width.
                        char charAt = sipPwdPattern.charAt(i);
                        if (Character.isDigit(charAt)) {
                            // Compares the picked position against the extension length; a
                            // position 0 or past that length appends "0" instead.
                            if (Character.getNumericValue(charAt) >= 1 && Character.getNumericValue(charAt) <= SDAsteriskExt.length())
                                SDAsteriskPwd +=
                                        SDAsteriskExt.substring(Integer.parseInt(sipPwdPattern.substring(i, i+1)) -1, Integer.parseInt(sipPwdPattern.substring(i, i + 1)));
                            else
                                SDAsteriskPwd += String.valueOf("0");

                        } else
                            SDAsteriskPwd = SDAsteriskPwd + String.valueOf(charAt);
                    }

                    // The password is written to the log as asterisks; only the server and
                    // extension appear in clear.
                    TaxiPlexer.WriteinLogFile("PortSip", "SDAsteriskServer  -  " + SDAsteriskServer + " --- SDAsteriskExt  -  " + SDAsteriskExt + " --- SDAsteriskPwd  -  ****");

                    // Asterisk
                    registerAJSip(context);

                } else {
                    // Reached when the pattern is not two or three digits, so no extension or
                    // password is built.
                    TaxiPlexer.taxiPlexer.exceptionToast("Invalid Sip Ext.");
                }
            }
        } catch (Exception e) {
            // Catches bad IDs, a too-short password pattern or a failure in the logging helpers.
            // In each case registration is not attempted and the message goes to a toast and the
            // log file.
            String message = "[Exception in PortSip:registerAbToSipExtension] \n[" + e.getMessage() + "]";
            TaxiPlexer.taxiPlexer.exceptionToast(message);
            TaxiPlexer.WriteinLogFile("PortSip", message + "  -  " + AVL_Service.get_HHMMSSsss());
            e.printStackTrace();
        }
    }

    /**
     * Needs SDAsteriskServer, SDAsteriskExt and SDAsteriskPwd from registerAbToSipExtension. If
     * USE_SIP is not granted, it only requests the permission and returns, so the method must be
     * called again after the grant. Once the stack exists, later calls do nothing.
     */
    public void registerAJSip(Context context) {

        try {
            if (ContextCompat.checkSelfPermission(this.context,
                    Manifest.permission.USE_SIP) != PackageManager.PERMISSION_GRANTED) {
                // The stored context is cast to Activity here. Request code 1781 is the same one
                // used by the call methods below.
                ActivityCompat.requestPermissions((Activity) this.context,
                        new String[]{Manifest.permission.USE_SIP},
                        1781);
            } else {

                if (AJSipClient == null) {
                    AJSipClient = new SipStack();
                    AJSipClient.Init(context);

                    // Parses each notification as comma-separated fields. A first field starting
                    // with ERROR means failure, the third field carries the call or registration
                    // state, and "Unregistered" is looked for in the fourth. The polling loop in
                    // handleSipStates repeats this logic, so a change here likely needs the same
                    // change there.
                    SIPNotificationListener not = new SIPNotificationListener() {

                        public void onAll(SIPNotification notification) {
                            super.onAll(notification);

                            Log.d("SipStatus", "Notification received: " + notification.toString());

                            // Skips notifications that arrive after the exception handler below
                            // has reset the stack reference to null.
                            if (AJSipClient != null) {
                                sipnotifications = notification.toString();

                                String[] splitnotifications = sipnotifications.split(",");

                                // Locale.US keeps the uppercase comparison independent of the
                                // device language.
                                if (!splitnotifications[0].toUpperCase(Locale.US).startsWith("ERROR")) {
                                    // Parse the Notification message and update the UI or handle it accordingly
                                    String notState = splitnotifications[2];
                                    if (notState != null) {
                                        if (notState.equalsIgnoreCase("Registered")) {

                                            TaxiPlexer.WriteinLogFile("PortSip", "handleSipStates: SIP Registered Successfully  -  " + AVL_Service.get_HHMMSSsss());

                                            // Toasts must be shown on the UI thread, and this
                                            // callback is not guaranteed to run there.
                                            TaxiPlexer.taxiPlexer.runOnUiThread(()->
                                                    Toast.makeText(PortSip.this.context, "SIP Registered Successfully", Toast.LENGTH_LONG).show());

                                            isSipRegistered.postValue(true);

                                        } else if (splitnotifications[2].equalsIgnoreCase("CallDisconnect")) {

                                            // A finished or dropped call marks isCallFailed and
                                            // re-arms incoming-call handling before telling
                                            // CabDispatch that the invite is no longer connected.
                                            isCallFailed = true;
                                            isIncomingCall = true;
                                            cabDispatch.sipCallbacks.onInviteConnected(false);

                                            TaxiPlexer.WriteinLogFile("PortSip", "handleSipStates: SIP CallDisconnect  -  " + AVL_Service.get_HHMMSSsss());

                                        } else if (splitnotifications[2].equalsIgnoreCase("CallConnect")) {

                                            TaxiPlexer.WriteinLogFile("PortSip", "handleSipStates: SIP CallConnect  -  " + AVL_Service.get_HHMMSSsss());

                                            // Tells CabDispatch that the call is established; it
                                            // is the counterpart of the false sent on
                                            // CallDisconnect.
                                            cabDispatch.sipCallbacks.onInviteConnected(true);
                                        } else if (splitnotifications[2].equalsIgnoreCase("Ringing")) {
                                            TaxiPlexer.WriteinLogFile("PortSip", "handleSipStates: SIP Ringing  -  " + AVL_Service.get_HHMMSSsss());

                                            // Reads the caller ID with the same -1 argument that
                                            // every SipStack call in this class passes. A caller
                                            // ID equal to the dispatcher extension is shown as
                                            // "Dispatcher".
                                            String callerId = AJSipClient.GetCallerID(-1);
                                            if (callerId.equalsIgnoreCase(AVL_Service.SDAsteriskDispatcherExt))
                                                callerId = "Dispatcher";
                                            // Outgoing calls clear isIncomingCall in
                                            // callAJSipClient, so their ringing does not open the
                                            // incoming-call screen.
                                            if (isIncomingCall)
                                                startAV(INCOMING_CALL, callerId);
                                        } else if (splitnotifications.length > 3 && splitnotifications[3].equalsIgnoreCase("Unregistered")) {
                                            // Unregistration re-arms incoming calls and reports
                                            // the fourth field as the failure text.
                                            isIncomingCall = true;
                                            TaxiPlexer.WriteinLogFile("PortSip", "handleSipStates: SIP Unregistered  -  " + AVL_Service.get_HHMMSSsss());
                                            onRegisterFailure(splitnotifications[3], 0);
                                        }
                                        else if (splitnotifications[2].equalsIgnoreCase("Server address unreachable") ||
                                                splitnotifications[2].equalsIgnoreCase("Register rejected Forbidden") ||
                                                splitnotifications[2].equalsIgnoreCase("Authentication failed") ||
                                                splitnotifications[2].equalsIgnoreCase("No response from server") ||
                                                splitnotifications[2].equalsIgnoreCase("No network")) {

                                            // All five registration errors write the same log
                                            // line, block incoming-call handling and report the
                                            // third field as the failure text.
                                            TaxiPlexer.WriteinLogFile("PortSip", "handleSipStates: SIP Server address unreachable   -  " + AVL_Service.get_HHMMSSsss());
                                            isIncomingCall = false;
                                            onRegisterFailure(splitnotifications[2], 0);

                                        }
                                    }

                                } else {
                                    // For an ERROR notification the failure text is the second
                                    // field, or the whole string when there is no comma.
                                    isIncomingCall = false;
                                    // Because of operator precedence, the timestamp is appended
                                    // only in the whole-string branch; a second field is logged
                                    // alone.
                                    TaxiPlexer.WriteinLogFile("PortSip", splitnotifications.length > 1 ? splitnotifications[1] : sipnotifications + "  -  " + AVL_Service.get_HHMMSSsss());
                                    onRegisterFailure((splitnotifications.length > 1 ? splitnotifications[1] : sipnotifications), 0);
                                }
                            }

                        }

                    };

                    // The listener is set before any parameter and before Start.
                    AJSipClient.SetNotificationListener(not);

                    // These credentials are null unless registerAbToSipExtension reached its
                    // password step before this call.
                    AJSipClient.SetParameter("serveraddress", SDAsteriskServer);
                    AJSipClient.SetParameter("username", SDAsteriskExt);
                    AJSipClient.SetParameter("password", SDAsteriskPwd);
                    AJSipClient.SetParameter("inet", 0);
                    AJSipClient.SetParameter("transport", 0);
                    AJSipClient.Start();

                    TaxiPlexer.WriteinLogFile("PortSip", "SDAsteriskServer  -  " + SDAsteriskServer + "" +
                            " --- SDAsteriskExt  -  " + SDAsteriskExt + " --- SDAsteriskPwd  -  ****");
                }
            }
        }catch (Exception e){
            // Resetting to null lets a later registerAJSip build a fresh stack instead of skipping
            // because one exists.
            AJSipClient = null;
            String exceptionMessage = "Exception in registerAJSip: " + e.getMessage();
            TaxiPlexer.WriteinLogFile("PortSip", exceptionMessage + "  -  " + AVL_Service.get_HHMMSSsss());
            e.printStackTrace();
        }

    }

    /**
     * Clears isCalling even when no stack is running, so driverToCustomerCall and pttCall can
     * start a new call. The window flags are applied only when Hangup reports success.
     */
    public void hangupAJSip(){
        isCalling = false;
        if (AJSipClient == null){
            TaxiPlexer.WriteinLogFile("PortSip", "hangupAJSip: cannot hangup because SipStack is not started  -  " + AVL_Service.get_HHMMSSsss());

        } else if(AJSipClient.Hangup(-1)){
            screenFlagsOnAfterCall();
        }
    }


    /**
     * Makes the activity show over the lock screen, dismiss the keyguard, turn the screen on and
     * keep it on. This class never clears these flags. Sustained performance mode needs API 24
     * (N), and setShowWhenLocked and setTurnScreenOn need API 27 (O_MR1).
     */
    private void screenFlagsOnAfterCall() {

        // Like the permission requests, this requires the constructor's context to be an Activity.
        final Activity activity = (Activity) context;

        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            activity.getWindow().setSustainedPerformanceMode(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            activity.setShowWhenLocked(true);
            activity.setTurnScreenOn(true);
        }
    }

    /**
     * isIncomingCall is cleared before dialing so that the Ringing notification for this call is
     * not treated as incoming.
     */
    public void callAJSipClient(String extensionNumber) {

        isIncomingCall  = false;
        if (AJSipClient!= null)
            AJSipClient.Call(-1,extensionNumber);
        else{
            TaxiPlexer.WriteinLogFile("PortSip", "callAJSipClient: Sip not registered  -  " + AVL_Service.get_HHMMSSsss());
            // Without a stack it only logs, toasts and sets isCallFailed. makeCallToCustomer and
            // makeCallToDispatcher still go on to startAV afterwards.
            Toast.makeText(cabDispatch, "Sip not registered", Toast.LENGTH_SHORT).show();
            isCallFailed = true;
        }

    }

    /**
     * Interrupts the polling thread, so after a failure notifications are no longer polled until
     * handleSipStates is called again. The listener set in registerAJSip keeps delivering. The
     * statusCode argument is not read.
     */
    public void onRegisterFailure( String errorDesc, int statusCode) {
        if (sipThread!=null){
            sipThread.interrupt();
        }
        // Keeps the failure text in statusString; onRegisterSuccess stores the user name in the
        // same field.
        statusString = errorDesc;
        registrationWaiting.dismiss();
        isSipRegistered.postValue(false);
        TaxiPlexer.WriteinLogFile("PortSip", "onRegisterFailure: Sip Registration Failed\n" + errorDesc + "  -  " + AVL_Service.get_HHMMSSsss());

        TaxiPlexer.taxiPlexer.showCustomToast("Sip Registration Failed\n" + errorDesc, -1, R.color.btn_red);
    }
    /**
     * Stores the registered user name and closes the registration dialog; statusCode is not read.
     */
    public void onRegisterSuccess( String registerUserName, int statusCode) {
        statusString = registerUserName;
        registrationWaiting.dismiss();
    }
    /**
     * Builds a SIP address in activeRemoteContact and opens the call screen with D2C_CALL and
     * customerName. It does not call the stack. A number such as "5551234" becomes "<sip:5551234@"
     * + domain + ">", and a value that already contains "@" is wrapped as "<sip:...>". While
     * isCalling is true it only shows a toast.
     */
    public void driverToCustomerCall(String phoneNumber) {
        try {
            if (!isCalling) {
                try {
                    if (phoneNumber != null && phoneNumber.length() > 0) {
                        activeRemoteContact = phoneNumber;

                        // If the input phone number is a SIP address ,call it directly. otherwise
                        // combine a SIP address

                        if (!phoneNumber.contains("@"))
                            activeRemoteContact = String.format("<sip:%1$s@%2$s>",
                                    phoneNumber, domain);
                        else
                            activeRemoteContact = String.format("<sip:%1$s>", phoneNumber);

                        // Set before the screen opens, so a second tap is refused until
                        // hangupAJSip clears it.
                        isCalling = true;

                        TaxiPlexer.taxiPlexer.exceptionToast("Calling...");

                        startAV(D2C_CALL, customerName);

                    } else {
                        (TaxiPlexer.taxiPlexer).exceptionToast("The phone number is empty.");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                TaxiPlexer.taxiPlexer.exceptionToast("Sip is not Registered");
            }
        } catch (Exception e) {
            String message = "[Exception in PortSip:driverToCustomerCall] \n[" + e.getMessage() + "]";
            TaxiPlexer.taxiPlexer.exceptionToast(message);

        }
    }
    /**
     * These call types are passed to StartAVActivityService as the "callType" extra.
     */
    public static int PTT_CALL = 1;
    public static int D2C_CALL = 2;
    public static int INCOMING_CALL = 3;

    /**
     * Chooses the dispatcher extension when it is longer than one character, so "200" beats the
     * help line number, while "" or "5" falls back to ASCS_HelpLine_Number. It only runs when
     * SDEnableAsteriskExtension is true. Like driverToCustomerCall, it builds activeRemoteContact
     * and opens the call screen with PTT_CALL without dialing.
     */
    public void pttCall() {

        try {

            String dispatcherPhone = AVL_Service.ASCS_HelpLine_Number;
            String dispatcherSIPPhone = AVL_Service.SDAsteriskDispatcherExt;

            // A null dispatcher extension throws here; the outer catch turns that into a toast.
            if (dispatcherSIPPhone.length() > 1)
                dispatcherPhone = dispatcherSIPPhone;

            if (AVL_Service.SDEnableAsteriskExtension == true) {
                if (!isCalling) {
                    try {
                        if (dispatcherPhone != null && dispatcherPhone.length() > 0) {
                            activeRemoteContact = dispatcherPhone;

                            // If the input phone number is a SIP address ,call it directly. otherwise
                            // combine a SIP address

                            if (!dispatcherPhone.contains("@"))
                                activeRemoteContact = String.format("<sip:%1$s@%2$s>", dispatcherPhone, domain);
                            else
                                activeRemoteContact = String.format("<sip:%1$s>", dispatcherPhone);

                            isCalling = true;

                            startAV(PTT_CALL, "Dispatcher");
                        } else {
                            (TaxiPlexer.taxiPlexer).exceptionToast("The phone number is empty.");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    (TaxiPlexer.taxiPlexer).exceptionToast("Hang up");
                }

            }
        } catch (Exception e) {
            String err = "[Exception in PortSip:PTTCall] \n[" + e.getMessage() + "]";
            TaxiPlexer.taxiPlexer.exceptionToast(err);
            e.printStackTrace();
        }
    }

    /**
     * Static, so it is shared by all instances. It is set on CallDisconnect and when dialing
     * without a stack; nothing in this class resets it to false.
     */
    public static boolean isCallFailed;

    /**
     * Starts StartAVActivityService with audio only ("send_video" false), the displayed name and
     * one of PTT_CALL, D2C_CALL or INCOMING_CALL. Synchronized so that concurrent callers, such as
     * the notification thread and the UI, build and send their intents one at a time.
     */
    public synchronized void startAV(int callType, String custName) {

        Intent ah = new Intent(context, StartAVActivityService.class);

        ah.putExtra("send_video", false);
        ah.putExtra("custName", custName);
        ah.putExtra("callType", callType);

        context.startService(ah);

    }

    /**
     * All three permissions must be granted. If any is missing, all three are requested and the
     * method returns without dialing, so the caller has to try again after the grant. An empty
     * extension returns before startAV; otherwise it dials through callAJSipClient and then opens
     * the D2C_CALL screen.
     */
    public void makeCallToCustomer(String remoteExtension, String custName) {
        try {
            int permissionCheckMicroPhone = ContextCompat.checkSelfPermission(context,
                    Manifest.permission.RECORD_AUDIO);
            int permissionCheckCall = ContextCompat.checkSelfPermission(context,
                    Manifest.permission.USE_SIP);
            int permissionSIP = ContextCompat.checkSelfPermission(context,
                    Manifest.permission.CALL_PHONE);

            // The names permissionCheckCall and permissionSIP hold USE_SIP and CALL_PHONE
            // respectively; the condition needs all three granted either way.
            if (permissionCheckCall !=
                    PackageManager.PERMISSION_GRANTED || permissionCheckMicroPhone !=
                    PackageManager.PERMISSION_GRANTED || permissionSIP !=
                    PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.USE_SIP, Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE},
                        1781);
            } else {

                if ((remoteExtension != null) && (remoteExtension.length() > 0)) {
                    callAJSipClient(remoteExtension);
                } else {
                    UIConnector.showToast("The phone number is empty.");
                    return;
                }

                startAV(D2C_CALL, custName);

            }
        } catch (Exception e){
            String exceptionMsg = "[Exception in PortSip:makeCallToCustomer] \n[" + e.getMessage() + "]";
            TaxiPlexer.WriteinLogFile("PortSip", exceptionMsg + "  -  " + AVL_Service.get_HHMMSSsss());
            TaxiPlexer.taxiPlexer.exceptionToast(exceptionMsg);
            e.printStackTrace();
        }

    }

    /**
     * Uses the same dispatcher choice as pttCall: the extension when it is longer than one
     * character, else the help line number. It has the same permission gate as makeCallToCustomer,
     * dials through callAJSipClient and opens the PTT_CALL screen named "Dispatcher".
     */
    public void makeCallToDispatcher() {
        try {
            String dispatcherPhone = AVL_Service.ASCS_HelpLine_Number;
            String dispatcherSIPPhone = AVL_Service.SDAsteriskDispatcherExt;

            if (dispatcherSIPPhone.length() > 1)
                dispatcherPhone = dispatcherSIPPhone;

            int permissionCheckMicroPhone = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO);
            int permissionCheckCall = ContextCompat.checkSelfPermission(context, Manifest.permission.USE_SIP);
            int permissionSIP = ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE);

            if (permissionCheckCall != PackageManager.PERMISSION_GRANTED || permissionCheckMicroPhone != PackageManager.PERMISSION_GRANTED || permissionSIP != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.USE_SIP, Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE}, 1781);
            } else {
                if ((dispatcherPhone != null) && (dispatcherPhone.length() > 0)) {
                    callAJSipClient(dispatcherPhone);
                } else {
                    UIConnector.showToast("The phone number is empty.");
                    return;
                }

                startAV(PTT_CALL, "Dispatcher");
            }

        } catch (Exception e){
            String exceptionMsg = "[Exception in PortSip:makeCallToDispatcher] \n[" + e.getMessage() + "]";
            TaxiPlexer.WriteinLogFile("PortSip", exceptionMsg + "  -  " + AVL_Service.get_HHMMSSsss());
            TaxiPlexer.taxiPlexer.exceptionToast(exceptionMsg);
            e.printStackTrace();
        }
    }

    /**
     * Without a stack it only logs; otherwise it mutes or unmutes with the same -1 argument used
     * for all SipStack calls here.
     */
    public void muteCall(boolean muteState){
        if (AJSipClient == null){
            TaxiPlexer.WriteinLogFile("PortSip", "muteCall: SipStack not started -  " + AVL_Service.get_HHMMSSsss());
            Log.d("ERROR", "SipStack not started: ");
        }else
        AJSipClient.Mute(-1,muteState);
    }
    /**
     * Switches speaker output through the stack; without a stack it only logs.
     */
    public void setLoudspeaker(boolean speakerState){
        if (AJSipClient == null){
            TaxiPlexer.WriteinLogFile("PortSip", "setLoudspeaker: SipStack not started  -  " + AVL_Service.get_HHMMSSsss());
            Log.d("ERROR", "SipStack not started: ");
        }else
            AJSipClient.SetSpeakerMode(speakerState);
    }
    /**
     * Does nothing when the stack has not been started.
     */
    public void answerCall(){
        if (AJSipClient != null)
            AJSipClient.Accept(-1);
    }

    /**
     * Starts a background poller as an alternative to the listener. Any earlier poller is
     * interrupted first, and the 100 ms pause gives it one poll cycle to notice and leave its
     * loop. If that pause is itself interrupted, the stack trace is printed and a new thread is
     * started anyway.
     */
    public void handleSipStates(){

        try {
            if (sipThread != null){
                sipThread.interrupt();
                Thread.sleep(100);
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Polls every 100 ms until interrupted. While the stack is null it only sleeps, so it can
        // be started before registerAJSip.
        sipThread = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()){

                try{
                    if (AJSipClient != null) {
                        // Writes the shared sipnotifications field, which the listener writes as
                        // well.
                        sipnotifications = AJSipClient.GetNotificationsSync();

                        if (sipnotifications != null && !sipnotifications.isEmpty()) {
                            Log.d("SipStatus", sipnotifications);

                            String[] splitnotifications = sipnotifications.split(",");

                            // Same ERROR test as the listener; keep the two parsers in step.
                            if (!splitnotifications[0].toUpperCase(Locale.US).startsWith("ERROR")) {
                                // Parse the Notification message and update the UI or handle it accordingly
                                String notState = splitnotifications[2];
                                if (notState != null) {
                                    if (notState.equalsIgnoreCase("Registered")) {

                                        TaxiPlexer.WriteinLogFile("PortSip", "handleSipStates: SIP Registered Successfully  -  " + AVL_Service.get_HHMMSSsss());

                                        TaxiPlexer.taxiPlexer.runOnUiThread(() -> Toast.makeText(context, "SIP Registered Successfully", Toast.LENGTH_LONG).show());
                                        // postValue is required because this code runs on the
                                        // polling thread.
                                        isSipRegistered.postValue(true);

                                    } else if (splitnotifications[2].equalsIgnoreCase("CallDisconnect")) {

                                        isCallFailed = true;
                                        isIncomingCall = true;
                                        cabDispatch.sipCallbacks.onInviteConnected(false);

                                        TaxiPlexer.WriteinLogFile("PortSip", "handleSipStates: SIP CallDisconnect  -  " + AVL_Service.get_HHMMSSsss());

                                    } else if (splitnotifications[2].equalsIgnoreCase("CallConnect")) {

                                        TaxiPlexer.WriteinLogFile("PortSip", "handleSipStates: SIP CallConnect  -  " + AVL_Service.get_HHMMSSsss());

                                        cabDispatch.sipCallbacks.onInviteConnected(true);
                                    } else if (splitnotifications[2].equalsIgnoreCase("Ringing")) {
                                        TaxiPlexer.WriteinLogFile("PortSip", "handleSipStates: SIP Ringing  -  " + AVL_Service.get_HHMMSSsss());

                                        // Maps the dispatcher extension to the display name
                                        // "Dispatcher" before opening the incoming-call screen.
                                        String callerId = AJSipClient.GetCallerID(-1);
                                        if (callerId.equalsIgnoreCase(AVL_Service.SDAsteriskDispatcherExt))
                                            callerId = "Dispatcher";
                                        if (isIncomingCall)
                                            startAV(INCOMING_CALL, callerId);
                                    } else if (splitnotifications.length > 3 && splitnotifications[3].equalsIgnoreCase("Unregistered")) {
                                        isIncomingCall = true;
                                        TaxiPlexer.WriteinLogFile("PortSip", "handleSipStates: SIP Unregistered  -  " + AVL_Service.get_HHMMSSsss());
                                        onRegisterFailure(splitnotifications[3], 0);
                                    }
                                    else if (splitnotifications[2].equalsIgnoreCase("Server address unreachable") ||
                                            splitnotifications[2].equalsIgnoreCase("Register rejected Forbidden") ||
                                            splitnotifications[2].equalsIgnoreCase("Authentication failed") ||
                                            splitnotifications[2].equalsIgnoreCase("No response from server") ||
                                            splitnotifications[2].equalsIgnoreCase("No network")) {

                                        TaxiPlexer.WriteinLogFile("PortSip", "handleSipStates: SIP Server address unreachable   -  " + AVL_Service.get_HHMMSSsss());
                                        isIncomingCall = false;
                                        // Calls onRegisterFailure, which interrupts this very
                                        // thread, so the next sleep or loop check ends polling.
                                        onRegisterFailure(splitnotifications[2], 0);

                                    }
                                }

                            } else {
                                isIncomingCall = false;
                                TaxiPlexer.WriteinLogFile("PortSip", splitnotifications.length > 1 ? splitnotifications[1] : sipnotifications + "  -  " + AVL_Service.get_HHMMSSsss());
                                onRegisterFailure((splitnotifications.length > 1 ? splitnotifications[1] : sipnotifications), 0);
                            }
                        }
                    }
                    // The 100 ms pause between polls is also where an interrupt usually lands,
                    // through the InterruptedException branch.
                    Thread.sleep(100);

                } catch (InterruptedException e) {
                    // interrupted: stop polling
                    break;
                } catch (Exception e){
                    // Any other failure is logged and the loop goes on with the next poll.
                    String exceptionMessage = "Exception in handleSipStates: " + e.getMessage();
                    TaxiPlexer.WriteinLogFile("PortSip", exceptionMessage + "  -  " + AVL_Service.get_HHMMSSsss());
                    e.printStackTrace();
                }
            }
        });
        sipThread.start();
    }

    /**
     * Maps a status code to readable text: -60000 to -60101 and -61001 to -61004 are core errors,
     * -70000 to -70020 audio, -80000 to -80014 video, -90001 device, -1 invalid session and 0
     * "Register OK". Any other value returns "Unknown Error".
     */
    private String getErrorDesc(int statusCode){
        switch (statusCode) {
            case -60000:
                return "ECore Already Initialized";

            case -60001:
                return "ECore Not Initialized";

            case -60002:
                return "ECore SDK Object Null";

            case -60003:
                return "ECore Argument Null";

            case -60004:
                return "ECore Initialize Winsock Failure";

            case -60005:
                return "ECore UserName Auth Name Empty";

            case -60006:
                return "ECore Initialize Stack Failure";

            case -60007:
                return "ECore Port Out Of Range";

            case -60008:
                return "ECore Add Tcp Transport Failure";

            case -60009:
                return "ECore Add Tls Transport Failure";

            case -60010:
                return "ECore Add Udp Transport Failure";

            case -60011:
                return "ECore Not Support Media Type";

            case -60012:
                return "ECore Not Support DTMF Value";

            case -60021:
                return "ECore Already Registered";

            case -60022:
                return "ECore SIP Server Empty";

            case -60023:
                return "ECore Expires Value Too Small";

            case -60024:
                return "ECore CallId Not Found";

            case -60025:
                return "ECore Not Registered";

            case -60026:
                return "ECore Callee Empty";

            case -60027:
                return "ECore Invalid Uri";

            case -60028:
                return "ECore Audio Video Codec Empty";

            case -60029:
                return "ECore No Free Dialog Session";

            case -60030:
                return "ECore Create Audio Channel Failed";

            case -60040:
                return "ECore Session Timer Value Too Small";

            case -60041:
                return "ECore Audio Handle Null";

            case -60042:
                return "ECore Video Handle Null";

            case -60043:
                return "ECore Call Is Closed";

            case -60044:
                return "ECore Call Already Hold";

            case -60045:
                return "ECore Call Not Established";

            case -60050:
                return "ECore Call NotHold";

            case -60051:
                return "ECore Sip Message Empty";

            case -60052:
                return "ECore Sip Header Not Exist";

            case -60053:
                return "ECore Sip Header Value Empty";

            case -60054:
                return "ECore Sip Header Bad Formed";

            case -60055:
                return "ECore Buffer Too Small";

            case -60056:
                return "ECore Sip Header Value List Empty";

            case -60057:
                return "ECore Sip Header Parser Empty";

            case -60058:
                return "ECore Sip Header Value List Null";

            case -60059:
                return "ECore Sip Header Name Empty";

            case -60060:
                return "ECore Audio Sample Not multiple";

            case -60061:
                return "ECore Audio Sample Out Of Range";

            case -60062:
                return "ECore Invite Session Not Found";

            case -60063:
                return "ECore Stack Exception";

            case -60064:
                return "ECore Mime Type Unknown";

            case -60065:
                return "ECore Data Size Too Large";

            case -60066:
                return "ECore Session Nums Out Of Range";

            case -60067:
                return "ECore Not SupportCallbackMode";

            case -60068:
                return "ECore Not FoundSubscribeId";

            case -60069:
                return "ECore Codec NotSupport";

            case -60070:
                return "ECore Codec Parameter Not Supported";

            case -60071:
                return "ECore Payload Out of Range";

            case -60072:
                return "ECore Payload HasExist";

            case -60073:
                return "ECore Fix Payload CantChange";

            case -60074:
                return "ECore Codec Type Invalid";

            case -60075:
                return "ECore Codec Was Exist";

            case -60076:
                return "ECore Payload Type Invalid";

            case -60077:
                return "ECore Argument Too Long";

            case -60078:
                return "ECore Mini Rtp Port Must Be Even Num";

            case -60079:
                return "ECore Call In Hold";

            case -60080:
                return "ECore Not Incoming Call";

            case -60081:
                return "ECore Create Media Engine Failure";

            case -60082:
                return "ECore Audio Codec Empty But Audio Enabled";

            case -60083:
                return "ECore Video Codec Empty But Video Enabled";

            case -60084:
                return "ECore Network Interface Unavailable";

            case -60085:
                return "ECore Wrong DTMF Tone";

            case -60086:
                return "ECore Wrong License Key";

            case -60087:
                return "ECore Trial Version LicenseKey";

            case -60088:
                return "ECore Outgoing Audio Muted";

            case -60089:
                return "ECore Outgoing Video Muted";

            case -60090:
                return "ECore Failed Create Sdp";

            case -60091:
                return "ECore Trial Version Expired";

            case -60092:
                return "ECore Stack Failure";

            case -60093:
                return "ECore Transport Exists";

            case -60094:
                return "ECore Unsupported Transport";

            case -60095:
                return "ECore Allow Only One User";

            case -60096:
                return "ECore User Not Found";

            case -60097:
                return "ECore Transports Incorrect";

            case -60098:
                return "ECore Create Transport Failure";

            case -60099:
                return "ECore Transport Not Set";

            case -60100:
                return "ECore ECreate Signaling Failure";

            case -60101:
                return "ECore Argument Incorrect";

            case -70000:
                return "EAudio File Name Empty";

            case -70001:
                return "EAudio Channel Not Found";

            case -70002:
                return "EAudio Start Record Failure";

            case -70003:
                return "EAudio Register Recoding Failure";

            case -70004:
                return "EAudio Register Playback Failure";

            case -70005:
                return "EAudio Get Statistics Failure";

            case -70006:
                return "EAudio Play File Already Enable";

            case -70007:
                return "EAudio Play Object Not Exist";

            case -70008:
                return "EAudio Play Steam Not Enabled";

            case -70009:
                return "EAudio Register Callback Failure";

            case -70010:
                return "EAudio Create Audio Conference Failure";

            case -70011:
                return "EAudio Open Play File Failure";

            case -70012:
                return "EAudio Play File Mode Not Support";

            case -70013:
                return "EAudio Play File Format Not Support";

            case -70014:
                return "EAudio Play Steam Already Enabled";

            case -70015:
                return "EAudio Create Record File Failure";

            case -70016:
                return "EAudio Codec Not Support";

            case -70017:
                return "EAudio Play File Not Enabled";

            case -70018:
                return "EAudio Play File Unknown Seek Origin";

            case -70019:
                return "EAudio Cant Set DeviceId During Call";

            case -70020:
                return "EAudio Volume Out Of Range";

            case -80000:
                return "EVideo File Name Empty";

            case -80001:
                return "EVideo Get Device Name Failure";

            case -80002:
                return "EVideo Get DeviceId Failure";

            case -80003:
                return "EVideo Start Capture Failure";

            case -80004:
                return "EVideo Channel Not Found";

            case -80005:
                return "EVideo Start Send Failure";

            case -80006:
                return "EVideo Get Statistics Failure";

            case -80007:
                return "EVideo Start Play Avi Failure";

            case -80008:
                return "EVideo Send Avi File Failure";

            case -80009:
                return "EVideo Record Unknown Codec";

            case -80010:
                return "EVideo Cant Set DeviceId During Call";

            case -80011:
                return "EVideo Unsupported Capture Rotate";

            case -80012:
                return "EVideo Unsupported Capture Resolution";

            case -80013:
                return "ECamera Switch Too Often";

            case -80014:
                return "EMTU Out Of Range";

            case -90001:
                return "EDevice Get Device Name Failure";

            case -61001:
                return "ECore IVR Object Null";

            case -61002:
                return "ECore IVR Index Out Of Range";

            case -61003:
                return "ECore IVR Refer Failure";

            case -61004:
                return "ECore IVR Waiting TimeOut";

            case -1:
                return "INVALID_SESSION_ID";

            case 0:
                return "Register OK";
        }
        return "Unknown Error";
    }
}

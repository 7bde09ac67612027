/*
 * Full-screen call activity that wakes the device and shows over the lock screen. onCreate reads
 * callType and custName from the intent, sets up the views for a PTT, incoming or D2C call, and
 * wires the mute, speaker, volume and hang-up controls to the shared PortSip instance. An incoming
 * call rings and, when auto-answer is on, is answered muted after six seconds. onResume registers
 * this screen for SIP callbacks and polls the static failure flag, and onInviteConnected starts a
 * one-second call clock on success or hangs up on failure. onDestroy cancels the timers, the clock
 * and the callback registration.
 */
package ralleren.ncs.voip;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import ralleren.ncs.CabDispatch;
import ralleren.ncs.R;
import ralleren.ncs.TaxiPlexer;
import ralleren.ncs.webhandler.PortSip;
import ralleren.ncs.webhandler.SipCallbacks;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ScreenAV extends Activity implements SipCallbacks
{
    public static final long    MILLISECONDS_IN_SECONDS = 1000;
    /**
     * Byte counters for tripDetailSound, which subtracts the connection baselines from the
     * disconnection readings to show per-call traffic.
     */
    public static        long   connectionReceivedBytes = 0, connectionSentBytes = 0;
    public static        long   disconnectionReceivedBytes = 0, disconnectionSentBytes = 0;
    public static final  String CALL_TERMINATED         = "Call terminated";
    public static final  String RINGING                 = "Ringing";
    public static final  String SEND_VIDEO              = "send_video";
    private              long   accountId;
    /**
     * Shared formatter; the call clock both parses its "00:00" start from it and formats each tick
     * with it.
     */
    public static SimpleDateFormat mm_ss_Formatter       = new SimpleDateFormat("mm:ss", Locale.US);
    private final Handler        mHandler                = new Handler();

    private boolean       isLocalHold     = false, isRemoteHold = false;
    private CabDispatch   cabDispatch;
    private TextView      name, outGoingCall, status;
    private ImageButton   hangUp;
    private ToggleButton  speaker;
    private Button        answerButton;
    private LinearLayout  layOutDTMF;
    private boolean       bIsIncoming;
    private SeekBar       sb_volume_sip_calling;
    private int           ringID;
    private int          curVolume;
    private AudioManager  audioManager;
    private int           maxVolume;
    /**
     * Static reference set to the newest screen in onCreate.
     */
    public  static Context context;
    protected PackageManager pm;
    private ImageView imgMicButton;
    Handler        handlerForTripDetail = null;
    Runnable       tripDetailSound      = null;
    /**
     * Each Timer runs its tasks on its own background thread, so their tasks must use
     * runOnUiThread for any view change.
     */
    TimerTask      timerTaskAnswerCall  = null;
    Timer          answerCallTimer      = new Timer();
    TimerTask      timerTaskSipState    = null;
    Timer          sipStateTimer        = new Timer();
    TextView stats;
    private boolean isMicMute = false;

    @SuppressLint({"MissingPermission", "SetTextI18n"})
    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        // The window flags are added before super.onCreate and setContentView so the call screen
        // can appear over the keyguard and turn the display on.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        super.onCreate(savedInstanceState);

        pm = getPackageManager();
        cabDispatch = ((CabDispatch) this.getApplicationContext());
        // requestWindowFeature must come before setContentView; Android throws if it is called
        // after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_caller_ui);

        outGoingCall = findViewById(R.id.outGoingCall);
        name = findViewById(R.id.caller_contact_name);
        status = findViewById(R.id.caller_call_status);
        speaker = findViewById(R.id.caller_speaker_button);
        hangUp = findViewById(R.id.caller_hang_up_button);
        answerButton = findViewById(R.id.caller_answer_button);
        imgMicButton = findViewById(R.id.img_mic);

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        sb_volume_sip_calling = (SeekBar)findViewById(R.id.sb_volume_sip_calling);
        // The seek bar range mirrors the voice-call stream; setMin exists only from API 28, so
        // older devices keep a minimum of 0.
        sb_volume_sip_calling.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL));

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            sb_volume_sip_calling.setMin(audioManager.getStreamMinVolume(AudioManager.STREAM_VOICE_CALL));
        }
        sb_volume_sip_calling.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every progress change, including ones set from code, goes straight to the
                // voice-call stream; flags 0 shows no system volume panel.
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, progress, 0);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // callType picks one of the three layouts below; a value matching none leaves the views as
        // inflated, with only the answer button hidden.
        int callType = getIntent().getExtras().getInt("callType");
        String custName = getIntent().getStringExtra("custName");

        context = this;
        answerButton.setVisibility(View.GONE);

        if(callType == PortSip.PTT_CALL) {
            outGoingCall.setText("Calling..");
            name.setText(custName);
        } else if(callType == PortSip.INCOMING_CALL) {

            speaker.setVisibility(View.GONE);
            answerButton.setVisibility(View.VISIBLE);
            // Plays the ring at full volume on both channels with loop -1, so it repeats until
            // stopped; ringID is kept so the answer, timer and hang-up paths can stop it.
            ringID = TaxiPlexer.soundPool.play(TaxiPlexer.tripSoundMyTaxi, 1, 1, 0, -1, 1);

            // Cancels any earlier auto-answer task before scheduling a new one; purge drops
            // cancelled tasks from the timer queue.
            if(timerTaskAnswerCall != null)
            {
                timerTaskAnswerCall.cancel();
                answerCallTimer.purge();
            }

            // After the ring period, stop ringing and answer muted if auto-answer is enabled
            timerTaskAnswerCall = new TimerTask() {

                @Override
                public void run() {

                    // Runs on the timer thread, so the mute, icon and answer steps go to the UI
                    // thread, while the ring is stopped either way, auto-answer or not.
                    if (cabDispatch.autoAnswer) {
                        runOnUiThread(() -> {
                            PortSip.portSipInstance.muteCall(true);
                            imgMicButton.setImageResource(R.drawable.ic_mic_off);
                            isMicMute = true;
                            answerButtonPressed();
                        });
                    }
                    TaxiPlexer.soundPool.stop(ringID);
                }
            };

            // Fires once, 6000 ms (six seconds) after the screen is created.
            answerCallTimer.schedule(timerTaskAnswerCall, 6000);
            answerButton.setOnClickListener(v -> {
                TaxiPlexer.soundPool.stop(ringID);
                answerButtonPressed();
            });

            outGoingCall.setText(custName);
            name.setText("Calling..");
        } else if(callType == PortSip.D2C_CALL) {
            outGoingCall.setText("Calling..");
            name.setText(custName);
        }

        // Toggles the local flag and icon first, then passes the new state to muteCall, so the
        // icon and SIP mute stay in step.
        imgMicButton.setOnClickListener(v -> {
            if(isMicMute) {
                imgMicButton.setImageResource(R.drawable.ic_mic_on);
                isMicMute = false;
            } else {
                imgMicButton.setImageResource(R.drawable.ic_mic_off);
                isMicMute = true;
            }

            PortSip.portSipInstance.muteCall(isMicMute);
        });

        hangUp.setOnClickListener(v -> {
            try {
                // A hung-up call is not answered by itself afterwards, and its failure is handled.
                answerCallTimer.cancel();
                // Clearing the flag stops the failure poller from clicking hang-up again for the
                // same failure.
                PortSip.isCallFailed = false;
                TaxiPlexer.soundPool.stop(ringID);
                PortSip.portSipInstance.hangupAJSip();
                PortSip.portSipInstance.isIncomingCall = true;
                // finish leads to onDestroy, which cancels the remaining timers and the clock.
                ScreenAV.this.finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // The background swaps with the state so the button shows whether the loudspeaker is on.
        speaker.setOnCheckedChangeListener((buttonView, isChecked) -> {
            try {
                PortSip.portSipInstance.setLoudspeaker(isChecked);
                if (isChecked)
                    speaker.setBackgroundResource(R.drawable.sound);
                else
                    speaker.setBackgroundResource(R.drawable.mute);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // Reads the total bytes sent and received by the package named in the lookup and shows the
        // change from the baselines in KiB, using integer division by 1024; for example 5,000 more
        // bytes sent shows as 4. It reposts itself every 50 ms and stops only if the package
        // lookup fails.
        tripDetailSound = () -> {
            try
            {
                ApplicationInfo riderApp = pm.getApplicationInfo("ralleren.regencycab", PackageManager.GET_META_DATA);
                disconnectionSentBytes = TrafficStats.getUidTxBytes(riderApp.uid);
                disconnectionReceivedBytes = TrafficStats.getUidRxBytes(riderApp.uid);

                long sent = (disconnectionSentBytes - connectionSentBytes) / 1024;
                long received = (disconnectionReceivedBytes - connectionReceivedBytes) / 1024;

                runOnUiThread(() -> stats.setText( "Sent KiloBytes: "+ sent + "\n" + "Received KiloBytes: " + received ));
                handlerForTripDetail.postDelayed(tripDetailSound, 50);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }
        };

        // The try is needed because the clock's field initializer calls parse, which can throw
        // ParseException while the Runnable is created.
        try {

            // Call duration display, advanced by one second per tick
            mUpdateTimeTask = new Runnable() {

                // Parsing "00:00" gives a Date at zero minutes and seconds; adding one second per
                // tick and formatting with mm:ss shows the elapsed time, so after 61 ticks it
                // reads "01:01", and past 59:59 it wraps back to 00:00.
                Date timer = mm_ss_Formatter.parse("00:00");

                @Override
                public void run() {
                    timer.setTime(timer.getTime() + MILLISECONDS_IN_SECONDS);

                    runOnUiThread(() -> status.setText(mm_ss_Formatter.format(timer)));
                    // Reposts itself every second until onDestroy or a failed invite removes it;
                    // since the first run is posted at once, the first display is 00:01.
                    mHandler.postDelayed(this, MILLISECONDS_IN_SECONDS);
                }
            };
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels the pending auto-answer so a call answered by hand is not answered again by the
     * timer, then swaps the answer button for the speaker toggle.
     */
    private void answerButtonPressed() {

        if(timerTaskAnswerCall != null)
        {
            timerTaskAnswerCall.cancel();
            answerCallTimer.purge();
        }

        answerButton.setVisibility(View.GONE);
        speaker.setVisibility(View.VISIBLE);
        PortSip.portSipInstance.answerCall();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Makes this screen the target for SIP callbacks such as onInviteConnected; onDestroy
        // clears it only if it still points here.
        cabDispatch.sipCallbacks = this;

        // Each resume replaces the previous poller, so repeated pause and resume cycles do not
        // stack tasks; onPause leaves it running.
        if(timerTaskSipState != null)
        {
            timerTaskSipState.cancel();
            sipStateTimer.purge();
        }

        // Periodically hang up if the SIP layer reports a failed call
        timerTaskSipState = new TimerTask() {

            @Override
            public void run() {

                // Checked every 2 s after a 3 s delay; the click and flag reset run on the UI
                // thread, and the hang-up handler clears the flag as well.
                if(PortSip.isCallFailed) {

                    try {
                        runOnUiThread(() -> {
                            hangUp.performClick();
                            PortSip.isCallFailed = false;
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        sipStateTimer.scheduleAtFixedRate(timerTaskSipState, 3000, 2000);
    }

    @Override
    public void onDestroy() {
        // Releases this screen's timers, clock and call events, so a closed screen acts on no later call.
        answerCallTimer.cancel();
        sipStateTimer.cancel();
        mHandler.removeCallbacks(mUpdateTimeTask);
        // Clears the registration only if it still points at this screen, so a newer call screen
        // that registered itself is left in place.
        if (cabDispatch.sipCallbacks == this)
            cabDispatch.sipCallbacks = CabDispatch.NO_CALL_SCREEN;
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // KEYCODE_HOME has no body of its own and falls through to the back handling.
        switch (keyCode) {

            case KeyEvent.KEYCODE_HOME:

            case KeyEvent.KEYCODE_BACK:

                // A visible DTMF pad is closed and the key consumed; otherwise the screen hangs up
                // and still passes the key to the default handling.
                if (layOutDTMF != null && layOutDTMF.getVisibility() == View.VISIBLE) {
                    layOutDTMF.setVisibility(View.INVISIBLE);
                    return true;
                }

                try {
                    hangUp.performClick();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        return super.onKeyDown(keyCode, event);

    }

    /**
     * Assigned in onCreate; it stays null if creating the clock Runnable fails.
     */
    private Runnable mUpdateTimeTask = null;


    public boolean isSendingVideo() { return false; }

    @Override
    public void onInviteConnected(boolean success) {
        // The callback may arrive off the UI thread, so the clock start or the hang-up is posted
        // to it; on failure the clock is also removed in case it was running.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(success) {
                    mHandler.post(mUpdateTimeTask);
                } else {
                    hangUp.performClick();
                    mHandler.removeCallbacks(mUpdateTimeTask);
                }

            }
        });
    }
}

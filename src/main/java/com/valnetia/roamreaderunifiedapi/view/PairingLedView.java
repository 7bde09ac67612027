/*
 * Draws four coloured LED squares and plays a timed on/off pattern on them. initViews inflates the
 * pairing_led layout into this view and reads the orientation, size and gap attributes.
 * onFinishInflate sizes and spaces the LEDs from those values and lights them all. show hands a
 * Runnable to Runner that alternates LED states with Thread.sleep pauses. Each state change goes
 * through showSequence, which posts the drawable updates to the root layout, so the sleeps only
 * space out the posts.
 */
package com.valnetia.roamreaderunifiedapi.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.valnetia.roamreaderunifiedapi.R;
import com.valnetia.roamreaderunifiedapi.data.LedSequence;
import com.valnetia.roamreaderunifiedapi.utils.Runner;

import java.util.List;

public class PairingLedView extends LinearLayout {

    /**
     * With attachToRoot set to true, inflate returns the root that was passed in. rootLayout is
     * therefore this view itself, and posts on it run through this view's message queue.
     */
    private LinearLayout ledWrapper, rootLayout = null;
    private View redLed = null;
    private View blueLed = null;
    private View orangeLed = null;
    private View yellowLed = null;

    /**
     * ledOrientation follows LinearLayout's constants, where 0 means horizontal. onFinishInflate
     * treats any other value as vertical.
     */
    private int ledOrientation, ledSize, ledGapSize;

    public PairingLedView(Context context) {
        super(context);
        initViews(context, null, 0);
    }

    public PairingLedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs, 0);
    }

    public PairingLedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context, attrs, defStyleAttr);
    }

    /**
     * Each static wrapper forwards to one private method. The Runnables in show and showSequence
     * call these wrappers with PairingLedView.this.
     */
    public static void applyAllOn(PairingLedView instance) {
        instance.showAllOn();
    }

    public static void applyAllOff(PairingLedView instance) {
        instance.showAllOff();
    }

    public static void applyRedLed(PairingLedView instance, boolean isOn) {
        instance.setRedLedOn(isOn);
    }

    public static void applyOrangeLed(PairingLedView instance, boolean isOn) {
        instance.setOrangeLedOn(isOn);
    }

    public static void applyYellowLed(PairingLedView instance, boolean isOn) {
        instance.setYellowLedOn(isOn);
    }

    public static void applyBlueLed(PairingLedView instance, boolean isOn) {
        instance.setBlueLedOn(isOn);
    }

    public static void applySequence(PairingLedView instance, LedSequence ledSequence) {
        instance.showSequence(ledSequence);
    }

    public static void applyPause(PairingLedView instance, int millis) {
        instance.sleep(millis);
    }

    /**
     * For a list of three steps, the timeline is: all on, 2000 ms, all off, 200 ms, then each step
     * followed by 500 ms, then all off. That adds up to 3700 ms of pauses. An empty list still
     * gives the opening flash and the final off. A null list throws when the loop starts, inside
     * Runner's task.
     */
    public void show(final List<LedSequence> sequence) {
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                // the initial 'all on' before the blinking
                applyAllOn(PairingLedView.this);
                applyPause(PairingLedView.this, 2000);
                applyAllOff(PairingLedView.this);
                applyPause(PairingLedView.this, 200);

                for (LedSequence item : sequence) {
                    applySequence(PairingLedView.this, item);
                    applyPause(PairingLedView.this, 500);
                }

                // turning off the last led
                applyAllOff(PairingLedView.this);
            }
        });
    }

    private void setRedLedOn(boolean isOn) {
        GradientDrawable background;

        // mutate gives this drawable its own state, so recolouring one LED does not recolour other
        // drawables loaded from the same resource. The colours are ARGB ints, and 0xff000000
        // (opaque black) is the off look that all four setters use.
        background = (GradientDrawable) redLed.getBackground();
        background.mutate();
        background.setColor(isOn ? 0xffff0033 : 0xff000000);

        redLed.setBackground(background);
    }

    private void setYellowLedOn(boolean isOn) {
        GradientDrawable background;

        background = (GradientDrawable) yellowLed.getBackground();
        background.mutate();
        background.setColor(isOn ? 0xffffff33 : 0xff000000);
        yellowLed.setBackground(background);
    }

    private void setBlueLedOn(boolean isOn) {
        GradientDrawable background;

        background = (GradientDrawable) blueLed.getBackground();
        background.mutate();
        background.setColor(isOn ? 0xff3300ff : 0xff000000);

        blueLed.setBackground(background);
    }

    private void setOrangeLedOn(boolean isOn) {
        GradientDrawable background;

        background = (GradientDrawable) orangeLed.getBackground();
        background.mutate();
        background.setColor(isOn ? 0xffffbb33 : 0xff000000);

        orangeLed.setBackground(background);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Runs after the constructor's initViews, so the attribute values read there are already
        // set.
        ledWrapper.setOrientation(ledOrientation);
        // Every LED first gets a plain ledSize square. The branch below then swaps three of them
        // for margined copies, leaving the fourth LED with this unmargined object. One
        // LayoutParams instance is shared by all the views that receive it.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ledSize, ledSize);

        redLed.setLayoutParams(lp);
        orangeLed.setLayoutParams(lp);
        yellowLed.setLayoutParams(lp);
        blueLed.setLayoutParams(lp);

        // Horizontal: red, orange and yellow get a right margin of ledGapSize and blue gets none.
        // Vertical: orange, yellow and blue get a top margin, red gets none, and the wrapper is
        // turned 180 degrees, which reverses the on-screen order. Example: with ledSize 20 px, gap
        // 5 px and horizontal layout, the result is three 20x20 squares each followed by 5 px,
        // then a bare 20x20 blue square.
        if (ledOrientation == 0) {
            lp = new LinearLayout.LayoutParams(ledSize, ledSize);
            lp.setMargins(0, 0, ledGapSize, 0);
            redLed.setLayoutParams(lp);
            orangeLed.setLayoutParams(lp);
            yellowLed.setLayoutParams(lp);
        }
        else {
            lp = new LinearLayout.LayoutParams(ledSize, ledSize);
            lp.setMargins(0, ledGapSize, 0, 0);
            ledWrapper.setRotation(180);
            orangeLed.setLayoutParams(lp);
            yellowLed.setLayoutParams(lp);
            blueLed.setLayoutParams(lp);
        }

        // Starts with every LED lit. The change takes effect when the posted Runnable runs, not
        // during this call.
        showAllOn();
    }

    private void showAllOn() {
        showSequence(LedSequence.ALL_ON);
    }

    // LED state changes are applied on the UI thread through the root layout
    private void showSequence(final LedSequence sequence) {
        rootLayout.post(new Runnable() {
            @Override
            public void run() {
                applyRedLed(PairingLedView.this, sequence.isRedOn());
                applyOrangeLed(PairingLedView.this, sequence.isOrangeOn());
                applyYellowLed(PairingLedView.this, sequence.isYellowOn());
                applyBlueLed(PairingLedView.this, sequence.isBlueOn());
            }
        });
    }

    private void showAllOff() {
        showSequence(LedSequence.ALL_OFF);
    }

    /**
     * An interrupt only ends this pause early: the exception is printed and the calling sequence
     * continues with its next step.
     */
    private void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void initViews(Context context, AttributeSet attrs, int defStyleAttr) {
        // These dimension resources are the fallbacks used when the layout XML does not set
        // ledSize or ledGapSize.
        final int defaultLedSize = getResources().getDimensionPixelSize(R.dimen.default_led_size);
        final int defaultLedGapSize = getResources().getDimensionPixelSize(R.dimen.default_led_gap_size);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE
        );

        // The inflated children are attached to this view, so the findViewById lookups below
        // search inside this view.
        rootLayout = (LinearLayout) inflater.inflate(R.layout.pairing_led, this, true);

        ledWrapper = (LinearLayout) rootLayout.findViewById(R.id.ledWrapper);
        redLed = rootLayout.findViewById(R.id.redLed);
        blueLed = rootLayout.findViewById(R.id.blueLed);
        orangeLed = rootLayout.findViewById(R.id.orangeLed);
        yellowLed = rootLayout.findViewById(R.id.yellowLed);

        TypedArray typedArray = getContext().obtainStyledAttributes(
                attrs,
                R.styleable.PairingLedView,
                defStyleAttr,
                0
        );

        // A missing orientation attribute falls back to 0, which is horizontal.
        ledOrientation = typedArray.getInt(R.styleable.PairingLedView_ledOrientation, 0);
        ledSize = typedArray.getDimensionPixelSize(R.styleable.PairingLedView_ledSize, defaultLedSize);
        ledGapSize = typedArray.getDimensionPixelSize(R.styleable.PairingLedView_ledGapSize, defaultLedGapSize);
        // recycle hands the TypedArray back to the framework, so it must not be read after this
        // line.
        typedArray.recycle();
    }
}

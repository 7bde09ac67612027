package com.lanmelio.mizudroid.sipstack;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.lanmelio.jvoip.SipStack;

/** The screen that holds the video call: a VideoCallFragment for the destination it is started with. */
public class VideoCallActivity extends FragmentActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
            return;
        VideoCallFragment video = new VideoCallFragment();
        Bundle args = new Bundle();
        args.putString("destination", getIntent().getStringExtra("destination"));
        video.setArguments(args);
        video.sipStack = SipStack.GetObj();
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, video).commitNow();
    }
}

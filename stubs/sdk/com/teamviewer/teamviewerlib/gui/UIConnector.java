/*
 * STAND-IN for TeamViewer's UIConnector, which can't be had: the one call the app makes, showToast,
 * writes the text to the Android log.
 */
package com.teamviewer.teamviewerlib.gui;

import android.util.Log;

public class UIConnector
{
    public static void showToast(String text)
    {
        Log.i("UIConnector", text);
    }
}

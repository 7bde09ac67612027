package com.alnolix.mpos.sdk;

import android.content.Context;

import com.alnolix.mpos.sdk.data.Preference;
import com.alnolix.mpos.sdk.jni.NativeHelper;
import com.alnolix.mpos.sdk.utils.InputParameterValidation;
import com.alnolix.mpos.sdk.utils.NativeDelegateImpl;
import com.getkeepsafe.relinker.ApkLibraryInstaller;
import com.getkeepsafe.relinker.ReLinkerInstance;

import app.library.loader.NativeLibraryLoader;

/**
 * The SDK's entry point. initialize runs once, before anything else: it loads the native library
 * behind NativeHelper and hands it the app's files and credentials.
 */
public class Ingenico {
    /** The native library's name, lib&lt;name&gt;.so. */
    public static final String NATIVE_LIBRARY = "mposnative";

    private static Ingenico instance;
    private volatile boolean initialized;

    public static synchronized Ingenico getInstance() {
        if (instance == null)
            instance = new Ingenico();
        return instance;
    }

    /**
     * Loads the library through ReLinker with NativeLibraryLoader, gives it a NativeDelegateImpl
     * for the app's files, then the API key, secret and application id.
     */
    public void initialize(Context context, String apiKey, String apiSecret, String appId, Preference preference) {
        InputParameterValidation.requiresNonNull(context, "context cannot be null");
        InputParameterValidation.requiresNonNull(apiKey, "api key cannot be null");
        InputParameterValidation.requiresNonNull(apiSecret, "api secret cannot be null");
        new ReLinkerInstance(new NativeLibraryLoader(), new ApkLibraryInstaller()) {
        }.loadLibrary(context, NATIVE_LIBRARY);
        NativeHelper.setNativeDelegate(new NativeDelegateImpl(context.getApplicationContext()));
        NativeHelper.initializeRoam(apiKey, apiSecret, appId, preference);
        initialized = true;
    }

    /** Every call of the SDK starts here: it throws IllegalStateException until initialize has run. */
    public void checkInitialized() {
        if (!initialized)
            throw new IllegalStateException("the SDK is not initialized: call Ingenico.getInstance().initialize first");
    }
}

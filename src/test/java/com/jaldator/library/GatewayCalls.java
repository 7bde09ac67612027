package com.jaldator.library;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Runs one gateway call as its caller does (the async task's startService) and waits, running the
 * main looper, for the reply its callback gets; the example prints each reply's fields.
 */
public class GatewayCalls {
    private BaseReply reply;
    private boolean answered;

    public void done(BaseReply reply) {
        this.reply = reply;
        answered = true;
    }

    public <T extends BaseRequest> T key(T request) {
        request.setApiKey("demo-key");
        return request;
    }

    /** Starts the call at that URL and returns its reply (null when the callback got none); fails after fifteen seconds. */
    @SuppressWarnings("unchecked")
    public <R extends BaseReply> R run(AsyncTask<Void, Void, String> call, String url) throws Exception {
        answered = false;
        Method start = call.getClass().getMethod("startService", String.class);
        start.invoke(call, url);
        for (long end = System.currentTimeMillis() + 15000; !answered; Thread.sleep(10)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("no reply from " + url);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return (R) reply;
    }

    public <R extends BaseReply> R show(String name, AsyncTask<Void, Void, String> call, String url) throws Exception {
        R reply = run(call, url);
        StringBuilder fields = new StringBuilder();
        for (Class<?> type = reply.getClass(); type != Object.class; type = type.getSuperclass())
            for (Field field : type.getDeclaredFields()) {
                field.setAccessible(true);
                if (field.get(reply) != null)
                    fields.append(' ').append(field.getName()).append('=').append(field.get(reply));
            }
        System.out.println(name + ":" + fields);
        return reply;
    }
}

// Stand-in for the push SDK's PushAgent: registration makes a device token once per install
// (32 random hex digits kept in the context's SharedPreferences "push_stand_in") and reports it on
// the main thread. Nothing is ever pushed.
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;

public class PushAgent {
    private static final String PREFS = "push_stand_in";
    private static final String KEY_DEVICE_TOKEN = "device_token";

    private final Context context;

    private PushAgent(Context context) {
        this.context = context;
    }

    public static PushAgent getInstance(Context context) {
        return new PushAgent(context);
    }

    public void register(IUmengRegisterCallback callback) {
        final String token = deviceToken(context);
        new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(token));
    }

    // One token per install, even when several callers register at once.
    private static synchronized String deviceToken(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = sp.getString(KEY_DEVICE_TOKEN, null);
        if (token == null) {
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b));
            }
            token = sb.toString();
            sp.edit().putString(KEY_DEVICE_TOKEN, token).commit();
        }
        return token;
    }
}

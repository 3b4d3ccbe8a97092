// Stand-in for the share SDK's UMShareAPI. No WeChat app: getPlatformInfo answers with the account
// map a test or the start run handed in with setAccount (keys uid, name, gender 男/女, iconurl),
// else onCancel. Activity results carry nothing here.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public class UMShareAPI {
    private static final Map<SHARE_MEDIA, Map<String, String>> accounts = new EnumMap<>(SHARE_MEDIA.class);

    /** The account the platform answers with; null makes it report onCancel. Kept until changed. */
    public static synchronized void setAccount(SHARE_MEDIA platform, Map<String, String> account) {
        if (account == null) {
            accounts.remove(platform);
        } else {
            accounts.put(platform, new HashMap<>(account));
        }
    }

    private static synchronized Map<String, String> account(SHARE_MEDIA platform) {
        Map<String, String> account = accounts.get(platform);
        return account == null ? null : new HashMap<>(account);
    }

    public static UMShareAPI get(Context context) {
        return new UMShareAPI();
    }

    /** Nothing comes back through activity results here. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** Signs in and fetches the profile: answers listener on the main thread. */
    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        final Map<String, String> account = account(platform);
        Runnable answer = () -> {
            listener.onStart(platform);
            if (account == null) {
                listener.onCancel(platform, UMAuthListener.ACTION_GET_PROFILE);
            } else {
                listener.onComplete(platform, UMAuthListener.ACTION_GET_PROFILE, account);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            answer.run();
        } else {
            new Handler(Looper.getMainLooper()).post(answer);
        }
    }
}

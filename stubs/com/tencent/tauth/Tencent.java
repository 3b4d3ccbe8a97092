// Stand-in for the QQ SDK's Tencent class. No QQ app or server: login answers from the JSON a
// test or the start run handed in with setLoginAnswer, else onCancel; UserInfo answers from
// setUserInfoAnswer likewise.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    private static volatile String loginAnswer;
    private static volatile String userInfoAnswer;

    private final QQToken token;

    private Tencent(String appId) {
        token = new QQToken(appId);
    }

    /**
     * The login answer, e.g. {"ret":0,"openid":"...","access_token":"...","expires_in":"7776000"};
     * null makes login report onCancel. Kept until changed.
     */
    public static void setLoginAnswer(String json) {
        loginAnswer = json;
    }

    /**
     * The user-info answer, e.g. {"ret":0,"nickname":"...","gender":"男","figureurl_qq":"https://..."};
     * null makes UserInfo report onCancel. Kept until changed.
     */
    public static void setUserInfoAnswer(String json) {
        userInfoAnswer = json;
    }

    public static String getUserInfoAnswer() {
        return userInfoAnswer;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    /**
     * The QQ app's answer coming back as an activity result: with RESULT_OK the handed-in login
     * answer, else onCancel. Login below already answers by itself, so only a result a caller
     * sends (a test) arrives here.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (resultCode == Activity.RESULT_OK) {
            answerWith(loginAnswer, listener);
        } else {
            listener.onCancel();
        }
        return true;
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public QQToken getQQToken() {
        return token;
    }

    /** Answers listener on the main thread with the handed-in login answer (a JSONObject), else onCancel. */
    public void login(Activity activity, String scope, IUiListener listener) {
        final String answer = loginAnswer;
        onMainThread(() -> answerWith(answer, listener));
    }

    /** onComplete(JSONObject) for a handed-in answer, onError for one that is no JSON, else onCancel. */
    public static void answerWith(String answer, IUiListener listener) {
        if (answer == null) {
            listener.onCancel();
            return;
        }
        JSONObject json;
        try {
            json = new JSONObject(answer);
        } catch (JSONException e) {
            listener.onError(new UiError(-4, "answer is no JSON", answer));
            return;
        }
        listener.onComplete(json);
    }

    /** Runs r now when on the main thread, else posts it there. */
    public static void onMainThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}

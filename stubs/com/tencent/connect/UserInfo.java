// Stand-in for the QQ SDK's UserInfo: answers with the user-info JSON handed to
// Tencent.setUserInfoAnswer once the token has an openid, else onCancel.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    /** Answers listener on the main thread. */
    public void getUserInfo(IUiListener listener) {
        final String answer = token != null && token.getOpenId() != null ? Tencent.getUserInfoAnswer() : null;
        Tencent.onMainThread(() -> Tencent.answerWith(answer, listener));
    }
}

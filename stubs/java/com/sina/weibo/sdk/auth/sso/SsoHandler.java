package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.WbAppInfo;
import com.sina.weibo.sdk.WeiboAppManager;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;

/**
 * Stand-in for the Weibo SDK's old (4.x) sign-in API, which no registry serves. Like the SDK's
 * single sign-on, authorize() opens the Weibo app's SSO screen for a result (request code 32973);
 * the host Activity hands the result back through authorizeCallBack(), which reads the token from
 * the result extras, or the error ("error", "error_code", "error_description"), or a cancel.
 * Without the Weibo app installed the sign-in fails at once.
 */
public class SsoHandler {
    public static final int REQUEST_CODE_SSO_AUTH = 32973;

    private final Activity activity;
    private WbAuthListener listener;

    public SsoHandler(Activity activity) {
        this.activity = activity;
    }

    public void authorize(WbAuthListener listener) {
        this.listener = listener;
        WbAppInfo app = WeiboAppManager.getInstance(activity).getWbAppInfo();
        if (app == null || !app.isLegal()) {
            listener.onFailure(new WbConnectErrorMessage("not_installed", "Weibo is not installed"));
            return;
        }
        Intent intent = new Intent().setClassName(app.getPackageName(), app.getAuthActivityName());
        intent.putExtra("packagename", activity.getPackageName());
        intent.putExtra("_weibo_command_type", 3);
        intent.putExtra("_weibo_transaction", String.valueOf(System.currentTimeMillis()));
        activity.startActivityForResult(intent, REQUEST_CODE_SSO_AUTH);
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_SSO_AUTH || listener == null) {
            return;
        }
        Bundle extras = data == null ? null : data.getExtras();
        if (resultCode != Activity.RESULT_OK || extras == null) {
            listener.cancel();
            return;
        }
        String error = extras.getString("error");
        if (error != null) {
            listener.onFailure(new WbConnectErrorMessage(extras.getString("error_code"), extras.getString("error_description", error)));
            return;
        }
        Oauth2AccessToken token = Oauth2AccessToken.parseAccessToken(extras);
        if (token.isSessionValid()) {
            listener.onSuccess(token);
        } else {
            listener.onFailure(new WbConnectErrorMessage("no_token", "No token in the result"));
        }
    }
}

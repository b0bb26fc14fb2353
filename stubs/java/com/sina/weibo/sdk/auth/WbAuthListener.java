package com.sina.weibo.sdk.auth;

/**
 * Stand-in for the Weibo SDK's old (4.x) sign-in API, which no registry serves: the result of
 * {@link com.sina.weibo.sdk.auth.sso.SsoHandler#authorize}.
 */
public interface WbAuthListener {
    void onSuccess(Oauth2AccessToken token);

    void cancel();

    void onFailure(WbConnectErrorMessage message);
}

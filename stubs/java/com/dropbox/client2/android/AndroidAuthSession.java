// Stand-in for AndroidAuthSession of the Dropbox Android SDK v1 (com.dropbox.client2), not the real library.
// Sign-in is a plain stand-in: startOAuth2Authentication links at once with a generated token and
// opens AuthActivity, which just closes, so the caller comes back through onResume as after a real login.
package com.dropbox.client2.android;

import android.content.Context;
import android.content.Intent;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

import java.util.UUID;

public class AndroidAuthSession {

    private final AppKeyPair appKeyPair;
    private String oauth2AccessToken;
    private AccessTokenPair accessTokenPair;
    private boolean authenticationSuccessful;

    public AndroidAuthSession(AppKeyPair appKeyPair) {
        this.appKeyPair = appKeyPair;
    }

    public void startOAuth2Authentication(Context context) {
        oauth2AccessToken = UUID.randomUUID().toString();
        authenticationSuccessful = true;
        Intent intent = new Intent(context, AuthActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public boolean authenticationSuccessful() {
        return authenticationSuccessful;
    }

    public void finishAuthentication() {
        if (!authenticationSuccessful) {
            throw new IllegalStateException("No successful authentication to finish");
        }
        authenticationSuccessful = false;
    }

    public String getOAuth2AccessToken() {
        return oauth2AccessToken;
    }

    public void setOAuth2AccessToken(String oauth2AccessToken) {
        this.oauth2AccessToken = oauth2AccessToken;
    }

    public AccessTokenPair getAccessTokenPair() {
        return accessTokenPair;
    }

    public void setAccessTokenPair(AccessTokenPair accessTokenPair) {
        this.accessTokenPair = accessTokenPair;
    }

    public boolean isLinked() {
        return oauth2AccessToken != null || accessTokenPair != null;
    }

    public void unlink() {
        oauth2AccessToken = null;
        accessTokenPair = null;
        authenticationSuccessful = false;
    }
}

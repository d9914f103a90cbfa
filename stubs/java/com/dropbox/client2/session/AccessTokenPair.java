// Stand-in for AccessTokenPair (OAuth 1 token) of the Dropbox Android SDK v1 (com.dropbox.client2), not the real library.
package com.dropbox.client2.session;

public class AccessTokenPair {

    public final String key;
    public final String secret;

    public AccessTokenPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}

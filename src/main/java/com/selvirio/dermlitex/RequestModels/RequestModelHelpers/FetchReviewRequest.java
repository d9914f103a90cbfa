/*
 * Holds a key, an auth token and a user id for one request. It has setters only, and user_id stays
 * 0 until set.
 */
package com.selvirio.dermlitex.RequestModels.RequestModelHelpers;

public class FetchReviewRequest {

    String api_key;
    String auth_token;
    int user_id;

    public void setApi_key(String api_key) {
        this.api_key = api_key;
    }

    public void setAuth_token(String auth_token) {
        this.auth_token = auth_token;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }
}

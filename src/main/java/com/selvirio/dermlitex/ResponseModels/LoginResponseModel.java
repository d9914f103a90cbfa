/*
 * Login reply with success, message, auth_token and user_id, all read-only. auth_token is null and
 * user_id is 0 if never filled.
 */
package com.selvirio.dermlitex.ResponseModels;

public class LoginResponseModel {

    int success;
    String message;
    String auth_token;
    int user_id;

    public int getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public String getAuth_token() {
        return auth_token;
    }

    public int getUser_id() {
        return user_id;
    }
}

/*
 * Signup reply: an int success and a message, both read-only.
 */
package com.selvirio.dermlitex.ResponseModels;

public class SignupResponseModel {

    int success;
    String message;

    public int getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}

/*
 * Reply with a success value, a message and one User. user has no starting value, so getUser can
 * return null.
 */
package com.selvirio.dermlitex.ResponseModels;

public class IsValidSharingRecipientResponseModel {

    int success;
    String message;
    User user;

    public int getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public User getUser() {
        return user;
    }
}

/*
 * Reply with a success value, a message and a users list. The list has no starting value, so
 * getUsers can return null.
 */
package com.selvirio.dermlitex.ResponseModels;

import java.util.List;

public class FetchBlockedUsersResponseModel {

    int success;
    String message;
    List<User> users;

    public int getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public List<User> getUsers() {
        return users;
    }
}

/*
 * Logout reply holding only an int success, read through its getter.
 */
package com.selvirio.dermlitex.ResponseModels;

public class LogoutResponseModel {

    int success;

    public int getSuccess() {
        return success;
    }
}

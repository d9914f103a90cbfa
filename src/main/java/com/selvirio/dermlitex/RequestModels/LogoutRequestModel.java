/*
 * Wraps one LogoutUser payload, created up front; the accessors are named log_out but use the
 * logout_user field.
 */
package com.selvirio.dermlitex.RequestModels;

import com.selvirio.dermlitex.RequestModels.RequestModelHelpers.LogoutUser;

public class LogoutRequestModel {


    LogoutUser logout_user = new LogoutUser();


    public LogoutUser getLog_out() {
        return logout_user;
    }

    public void setLog_out(LogoutUser log_out) {
        this.logout_user = log_out;
    }
}

/*
 * Wraps one ResetPassword payload in reset_password, created at construction so the getter returns
 * an object ready to fill.
 */
package com.selvirio.dermlitex.RequestModels;

import com.selvirio.dermlitex.RequestModels.RequestModelHelpers.ResetPassword;

public class ForgetPasswordRequestModel {



    ResetPassword reset_password = new ResetPassword();


    public ResetPassword getReset_password() {
        return reset_password;
    }

    public void setReset_password(ResetPassword reset_password) {
        this.reset_password = reset_password;
    }
}

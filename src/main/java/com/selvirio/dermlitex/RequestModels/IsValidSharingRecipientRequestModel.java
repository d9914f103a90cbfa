/*
 * Wraps one ValidSharing payload in valid_sharing, created up front so getValid_sharing returns an
 * object to fill.
 */
package com.selvirio.dermlitex.RequestModels;

import com.selvirio.dermlitex.RequestModels.RequestModelHelpers.ValidSharing;

public class IsValidSharingRecipientRequestModel {


    ValidSharing valid_sharing = new ValidSharing();



    public ValidSharing getValid_sharing() {
        return valid_sharing;
    }

    public void setValid_sharing(ValidSharing valid_sharing) {
        this.valid_sharing = valid_sharing;
    }
}

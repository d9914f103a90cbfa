/*
 * Wraps one Sharing payload, created up front so getSharing returns an object to fill.
 */
package com.selvirio.dermlitex.RequestModels;

import com.selvirio.dermlitex.RequestModels.RequestModelHelpers.Sharing;

public class FetchSharingRecipientsRequestModel {


    Sharing sharing = new Sharing();


    public Sharing getSharing() {
        return sharing;
    }

    public void setSharing(Sharing sharing) {
        this.sharing = sharing;
    }
}

/*
 * Wraps one ShareCase payload in share_case, created at construction so getShare_case returns an
 * object to fill.
 */
package com.selvirio.dermlitex.RequestModels;

import com.selvirio.dermlitex.RequestModels.RequestModelHelpers.ShareCase;

public class SyncSharingItemsRequestModel {

    ShareCase share_case = new ShareCase();



    public ShareCase getShare_case() {
        return share_case;
    }

    public void setShare_case(ShareCase share_case) {
        this.share_case = share_case;
    }
}

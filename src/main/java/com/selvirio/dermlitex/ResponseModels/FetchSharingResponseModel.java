/*
 * Reply with a success value and a users list of SharingRecipientUser. The list starts empty, so
 * getUsers is not null unless overwritten.
 */
package com.selvirio.dermlitex.ResponseModels;

import java.util.ArrayList;
import java.util.List;

public class FetchSharingResponseModel {

    int success;
    List<SharingRecipientUser> users = new ArrayList<>();

    public int getSuccess() {
        return success;
    }

    public List<SharingRecipientUser> getUsers() {
        return users;
    }
}

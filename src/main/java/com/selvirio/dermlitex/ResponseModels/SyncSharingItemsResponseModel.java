/*
 * Response wrapper whose only content, the data object, is read through getData.
 */
package com.selvirio.dermlitex.ResponseModels;

public class SyncSharingItemsResponseModel {

    DataSyncSharingItems data;

    public DataSyncSharingItems getData() {
        return data;
    }
}

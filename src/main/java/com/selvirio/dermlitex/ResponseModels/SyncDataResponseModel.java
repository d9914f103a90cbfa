/*
 * Sync reply: an int success and a Data object. setData can replace the data later.
 */
package com.selvirio.dermlitex.ResponseModels;

public class SyncDataResponseModel {

    int success;
    Data data;

    public int getSuccess() {
        return success;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }
}

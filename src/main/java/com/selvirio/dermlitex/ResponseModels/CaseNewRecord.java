/*
 * Pairs a String case id from the device with the int id of the same case on the server, plus a
 * success flag and a sync time, as plain fields with accessors.
 */
package com.selvirio.dermlitex.ResponseModels;

public class CaseNewRecord {

    String device_case_id;
    int server_case_id;
    /**
     * An int rather than a boolean; it starts at 0 and is stored exactly as given.
     */
    int success;
    long syncTime;

    public long getSyncTime() {
        return syncTime;
    }

    public void setSyncTime(long syncTime) {
        this.syncTime = syncTime;
    }

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public String getDevice_case_id() {
        return device_case_id;
    }

    public void setDevice_case_id(String device_case_id) {
        this.device_case_id = device_case_id;
    }

    public int getServer_case_id() {
        return server_case_id;
    }

    public void setServer_case_id(int server_case_id) {
        this.server_case_id = server_case_id;
    }
}

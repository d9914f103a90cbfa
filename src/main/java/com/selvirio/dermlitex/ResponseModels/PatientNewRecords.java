/*
 * Pairs a String patient id from the device with the int id of the same patient on the server,
 * plus a success flag and a sync time; it matches CaseNewRecord field for field, but for patients.
 */
package com.selvirio.dermlitex.ResponseModels;

public class PatientNewRecords {

    String device_patient_id;
    int server_patient_id;
    /**
     * success is an int stored as given, starting at 0.
     */
    int success;
    long syncTime;

    public long getSyncTime() {
        return syncTime;
    }

    public void setSyncTime(long syncTime) {
        this.syncTime = syncTime;
    }

    public String getDevice_patient_id() {
        return device_patient_id;
    }

    public void setDevice_patient_id(String device_patient_id) {
        this.device_patient_id = device_patient_id;
    }

    public int getServer_patient_id() {
        return server_patient_id;
    }

    public void setServer_patient_id(int server_patient_id) {
        this.server_patient_id = server_patient_id;
    }

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }
}

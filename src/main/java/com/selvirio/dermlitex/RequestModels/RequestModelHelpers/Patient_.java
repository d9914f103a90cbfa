/*
 * A mutable record of one new patient, with a getter and setter for each value and no checks. It
 * pairs with ResponseModels.Patient, where patient_id is an int, while here it is a String.
 */
package com.selvirio.dermlitex.RequestModels.RequestModelHelpers;

/**
 * New patient sent in a sync request. patient_id is the device-local id string, not a server id.
 */
public class Patient_ {

    String patient_id;
    /**
     * The two times are longs and default to 0 when unset, which a receiver cannot tell from a
     * real 0 time.
     */
    long created_time;
    String date_of_birth;
    String first_name;
    String gender;
    /**
     * is_archived and is_me are ints, not booleans; both default to 0 when never set.
     */
    int is_archived;
    int is_me;
    String last_name;
    String skin_cancer_history;
    /**
     * skin_type_id defaults to 0 when unset. DataSkinType carries the same skin_type_id name on
     * the reply side.
     */
    int skin_type_id;
    long updated_time;
    /**
     * user_id defaults to 0 when unset, so a sender has to set it. No setter here checks any
     * value.
     */
    int user_id;

    public String getPatient_id() {
        return patient_id;
    }

    public void setPatient_id(String patient_id) {
        this.patient_id = patient_id;
    }

    public long getCreated_time() {
        return created_time;
    }

    public void setCreated_time(long created_time) {
        this.created_time = created_time;
    }

    public String getDate_of_birth() {
        return date_of_birth;
    }

    public void setDate_of_birth(String date_of_birth) {
        this.date_of_birth = date_of_birth;
    }

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public int getIs_archived() {
        return is_archived;
    }

    public void setIs_archived(int is_archived) {
        this.is_archived = is_archived;
    }

    public int getIs_me() {
        return is_me;
    }

    public void setIs_me(int is_me) {
        this.is_me = is_me;
    }

    public String getLast_name() {
        return last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public String getSkin_cancer_history() {
        return skin_cancer_history;
    }

    public void setSkin_cancer_history(String skin_cancer_history) {
        this.skin_cancer_history = skin_cancer_history;
    }

    public int getSkin_type_id() {
        return skin_type_id;
    }

    public void setSkin_type_id(int skin_type_id) {
        this.skin_type_id = skin_type_id;
    }

    public long getUpdated_time() {
        return updated_time;
    }

    public void setUpdated_time(long updated_time) {
        this.updated_time = updated_time;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }
}

/*
 * Write-only holder of one patient's fields, each named after the key it is sent under. Every
 * setter stores its argument unchanged, and the class has no getters.
 */
package com.selvirio.dermlitex.ResponseModels;

/**
 * Already-synced patient sent back in a sync request's updated_records.
 */
public class UpdatedPatient {

    /**
     * Both timestamps are long, so they hold values beyond int range without overflow; the setters
     * accept any value, zero and negatives included.
     */
    long created_time;
    String date_of_birth;
    String first_name;
    String gender;
    /**
     * is_archived and is_me are ints rather than booleans, so whatever number the caller sets is
     * carried as given.
     */
    int is_archived;
    int is_me;
    String last_name;
    int patient_id;
    String skin_cancer_history;
    int skin_type_id;
    long updated_time;
    int user_id;

    public void setCreated_time(long created_time) {
        this.created_time = created_time;
    }

    public void setDate_of_birth(String date_of_birth) {
        this.date_of_birth = date_of_birth;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setIs_archived(int is_archived) {
        this.is_archived = is_archived;
    }

    public void setIs_me(int is_me) {
        this.is_me = is_me;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public void setPatient_id(int patient_id) {
        this.patient_id = patient_id;
    }

    public void setSkin_cancer_history(String skin_cancer_history) {
        this.skin_cancer_history = skin_cancer_history;
    }

    public void setSkin_type_id(int skin_type_id) {
        this.skin_type_id = skin_type_id;
    }

    public void setUpdated_time(long updated_time) {
        this.updated_time = updated_time;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }
}

/*
 * Holds one patient record as plain mutable fields, each read and overwritten through its own
 * accessor pair without checks. The date of birth is kept as a free String, while times and ids
 * are int; the two booleans start false and every String but one starts null.
 */
package com.selvirio.dermlitex.DataModels;

public class Patient {

    int created_time_patient;
    String date_of_birth_patient;
    String first_name;
    String gender;
    boolean is_archived_patient;
    boolean is_me;
    String last_name;
    int patient_id_patient;
    /**
     * Unlike the other String fields this one starts with a literal value, so
     * getSkin_cancer_history returns that text, not null, on an object whose setter was never
     * called.
     */
    String skin_cancer_history = "skin_cancer_history";
    /**
     * A bare int id; this class does not check it against any SkinType record.
     */
    int skin_type_id_patient;
    int updated_time_patient;
    int user_id_patient;

    public int getCreated_time_patient() {
        return created_time_patient;
    }

    public void setCreated_time_patient(int created_time_patient) {
        this.created_time_patient = created_time_patient;
    }

    public String getDate_of_birth_patient() {
        return date_of_birth_patient;
    }

    public void setDate_of_birth_patient(String date_of_birth_patient) {
        this.date_of_birth_patient = date_of_birth_patient;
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

    /**
     * Boolean getters are named after the field itself, is_archived_patient() and is_me(), not
     * getIs_..., so they do not mirror their setIs_ setters by name.
     */
    public boolean is_archived_patient() {
        return is_archived_patient;
    }

    public void setIs_archived_patient(boolean is_archived_patient) {
        this.is_archived_patient = is_archived_patient;
    }

    public boolean is_me() {
        return is_me;
    }

    public void setIs_me(boolean is_me) {
        this.is_me = is_me;
    }

    public String getLast_name() {
        return last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public int getPatient_id_patient() {
        return patient_id_patient;
    }

    public void setPatient_id_patient(int patient_id_patient) {
        this.patient_id_patient = patient_id_patient;
    }

    public String getSkin_cancer_history() {
        return skin_cancer_history;
    }

    public void setSkin_cancer_history(String skin_cancer_history) {
        this.skin_cancer_history = skin_cancer_history;
    }

    public int getSkin_type_id_patient() {
        return skin_type_id_patient;
    }

    public void setSkin_type_id_patient(int skin_type_id_patient) {
        this.skin_type_id_patient = skin_type_id_patient;
    }

    public int getUpdated_time_patient() {
        return updated_time_patient;
    }

    public void setUpdated_time_patient(int updated_time_patient) {
        this.updated_time_patient = updated_time_patient;
    }

    public int getUser_id_patient() {
        return user_id_patient;
    }

    public void setUser_id_patient(int user_id_patient) {
        this.user_id_patient = user_id_patient;
    }
}

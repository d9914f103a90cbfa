/*
 * Holds one case record as plain mutable fields with a getter and setter for each field, so other
 * code fills it and reads it back one field at a time. Server-side ids are ints, while the two
 * transient fields hold String ids. The transient modifier keeps those two out of Java
 * serialization, so any copy rebuilt that way must have them set again.
 */
package com.selvirio.dermlitex.ResponseModels;

public class Case {

    String symptoms;
    /**
     * The time fields in this class are long, while first_noticed is a String. No time is kept in
     * order with another here, so newest_photo_time can be set lower than oldest_photo_time.
     */
    long created_time;
    /**
     * case_id is an int and case_id_local a String; the class keeps no link between them, so
     * setting one leaves the other unchanged.
     */
    int case_id;
    long newest_photo_time;
    String recent_changes_description;
    String doctor_opinion;
    long reminder_time;
    /**
     * The is_ fields are ints, not booleans, and start at 0; nothing here limits them to
     * particular values.
     */
    int is_recently_changed;
    String location;
    long oldest_photo_time;
    long updated_time;
    int is_archived;
    String first_noticed;
    String nickname;
    int is_seen_doctor;
    int patient_id;
    /**
     * Java serialization skips these two fields, so after deserializing they come back null while
     * patient_id and case_id keep their values.
     */
    transient String patient_id_local;
    transient String case_id_local;

    public String getPatient_id_local() {
        return patient_id_local;
    }

    public void setPatient_id_local(String patient_id_local) {
        this.patient_id_local = patient_id_local;
    }

    public String getCase_id_local() {
        return case_id_local;
    }

    public void setCase_id_local(String case_id_local) {
        this.case_id_local = case_id_local;
    }


    public String getSymptoms() {
        return symptoms;
    }

    public void setSymptoms(String symptoms) {
        this.symptoms = symptoms;
    }

    public long getCreated_time() {
        return created_time;
    }

    public void setCreated_time(long created_time) {
        this.created_time = created_time;
    }

    public int getCase_id() {
        return case_id;
    }

    public void setCase_id(int case_id) {
        this.case_id = case_id;
    }

    public long getNewest_photo_time() {
        return newest_photo_time;
    }

    public void setNewest_photo_time(long newest_photo_time) {
        this.newest_photo_time = newest_photo_time;
    }

    public String getRecent_changes_description() {
        return recent_changes_description;
    }

    public void setRecent_changes_description(String recent_changes_description) {
        this.recent_changes_description = recent_changes_description;
    }

    public String getDoctor_opinion() {
        return doctor_opinion;
    }

    public void setDoctor_opinion(String doctor_opinion) {
        this.doctor_opinion = doctor_opinion;
    }

    public long getReminder_time() {
        return reminder_time;
    }

    public void setReminder_time(long reminder_time) {
        this.reminder_time = reminder_time;
    }

    public int getIs_recently_changed() {
        return is_recently_changed;
    }

    public void setIs_recently_changed(int is_recently_changed) {
        this.is_recently_changed = is_recently_changed;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public long getOldest_photo_time() {
        return oldest_photo_time;
    }

    public void setOldest_photo_time(long oldest_photo_time) {
        this.oldest_photo_time = oldest_photo_time;
    }

    public long getUpdated_time() {
        return updated_time;
    }

    public void setUpdated_time(long updated_time) {
        this.updated_time = updated_time;
    }

    public int getIs_archived() {
        return is_archived;
    }

    public void setIs_archived(int is_archived) {
        this.is_archived = is_archived;
    }

    public String getFirst_noticed() {
        return first_noticed;
    }

    public void setFirst_noticed(String first_noticed) {
        this.first_noticed = first_noticed;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public int getIs_seen_doctor() {
        return is_seen_doctor;
    }

    public void setIs_seen_doctor(int is_seen_doctor) {
        this.is_seen_doctor = is_seen_doctor;
    }

    public int getPatient_id() {
        return patient_id;
    }

    public void setPatient_id(int patient_id) {
        this.patient_id = patient_id;
    }

}

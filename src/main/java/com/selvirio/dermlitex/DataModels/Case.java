/*
 * Holds one case record as plain mutable state: each field has a get/set pair that reads or
 * overwrites it with no checks, conversion or side effects, so the object stays whatever its last
 * setters made it. The two String identifiers sit beside int identifiers for the same case and
 * patient, and the class does not keep them in step. Fields have no access modifier, so code in
 * this package can read and write them directly without going through the accessors.
 */
package com.selvirio.dermlitex.DataModels;

public class Case {

    /**
     * Kept as a String, separate from the int case_id_case; nothing here links the two, so setting
     * one leaves the other unchanged.
     */
    String case_id_local;
    String patient_id_local;
    int case_id_case;
    /**
     * Times in this class are long, unlike the int times in the other models of this package;
     * copying one into an int field needs an explicit cast that keeps only the low 32 bits.
     */
    long created_time_case;
    /**
     * String fields such as this start as null, and their getters return null until a setter runs.
     */
    String doctor_opinion;
    String first_noticed;
    /**
     * The three is_ flags are ints rather than booleans, so their setters accept any int value; a
     * fresh object has all of them at 0.
     */
    int is_archived;
    int is_recently_change;
    int is_seen_doctor;
    String location;
    /**
     * The newest and oldest photo times are set independently, so this class does not enforce any
     * order between them.
     */
    long newest_photo_time;
    String nickname;
    long oldest_photo_time;
    int patient_id_case;
    String recent_changes_description;
    long reminder_time;
    String symptoms;
    long updated_time_case;

    public String getCase_id_local() {
        return case_id_local;
    }
    public void setCase_id_local(String case_id_local) {
        this.case_id_local = case_id_local;
    }

    public String getPatient_id_local() {
        return patient_id_local;
    }
    public void setPatient_id_local(String patient_id_local) {
        this.patient_id_local = patient_id_local;
    }

    public int getCase_id_case() {
        return case_id_case;
    }

    public void setCase_id_case(int case_id_case) {
        this.case_id_case = case_id_case;
    }

    public long getCreated_time_case() {
        return created_time_case;
    }

    public void setCreated_time_case(long created_time_case) {
        this.created_time_case = created_time_case;
    }

    public String getDoctor_opinion() {
        return doctor_opinion;
    }

    public void setDoctor_opinion(String doctor_opinion) {
        this.doctor_opinion = doctor_opinion;
    }

    public String getFirst_noticed() {
        return first_noticed;
    }

    public void setFirst_noticed(String first_noticed) {
        this.first_noticed = first_noticed;
    }

    public int getIs_archived() {
        return is_archived;
    }

    public void setIs_archived(int is_archived) {
        this.is_archived = is_archived;
    }

    public int getIs_recently_change() {
        return is_recently_change;
    }

    public void setIs_recently_change(int is_recently_change) {
        this.is_recently_change = is_recently_change;
    }

    public int getIs_seen_doctor() {
        return is_seen_doctor;
    }

    public void setIs_seen_doctor(int is_seen_doctor) {
        this.is_seen_doctor = is_seen_doctor;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public long getNewest_photo_time() {
        return newest_photo_time;
    }

    public void setNewest_photo_time(long newest_photo_time) {
        this.newest_photo_time = newest_photo_time;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public long getOldest_photo_time() {
        return oldest_photo_time;
    }

    public void setOldest_photo_time(long oldest_photo_time) {
        this.oldest_photo_time = oldest_photo_time;
    }

    public int getPatient_id_case() {
        return patient_id_case;
    }

    public void setPatient_id_case(int patient_id_case) {
        this.patient_id_case = patient_id_case;
    }

    public String getRecent_changes_description() {
        return recent_changes_description;
    }

    public void setRecent_changes_description(String recent_changes_description) {
        this.recent_changes_description = recent_changes_description;
    }

    public long getReminder_time() {
        return reminder_time;
    }

    public void setReminder_time(long reminder_time) {
        this.reminder_time = reminder_time;
    }

    public String getSymptoms() {
        return symptoms;
    }

    public void setSymptoms(String symptoms) {
        this.symptoms = symptoms;
    }

    public long getUpdated_time_case() {
        return updated_time_case;
    }

    public void setUpdated_time_case(long updated_time_case) {
        this.updated_time_case = updated_time_case;
    }
}

/*
 * Holds one patient record in which several text fields appear twice, once as plain values and
 * once as fields named Encrypted, alongside counts, ids and times. Every method is a plain getter
 * or setter. Nothing here encrypts, decrypts or keeps the two copies of a value in step, so
 * whatever code fills one copy must fill the other itself.
 */
package com.selvirio.dermlitex.ResponseModels;

public class PatientDecrypted {

    /**
     * caseCount and archivedCasesCount are stored as given; the class counts no cases, so both
     * stay 0 until set.
     */
    int caseCount;
    int skin_type_id;
    int is_me;
    long created_time;
    int user_id;
    long updated_time;
    int is_archived;
    /**
     * Name, birth date and skin history are Strings, so date_of_birth is never parsed or checked
     * as a date here.
     */
    String first_name;
    String skin_cancer_history;
    String date_of_birth;
    String last_name;
    /**
     * patient_id is an int beside the String patient_id_local; the class keeps no link between
     * them.
     */
    int patient_id;
    String gender;
    /**
     * Setting gender does not change genderEncrypted, and the same holds for each plain and
     * Encrypted pair below.
     */
    String genderEncrypted;
    String lastNameEncrypted;
    String dateOfBirthEncrypted;
    String skinCancerHistoryEncrypted;
    String firstNameEncrypted;
    int archivedCasesCount;
    /**
     * Unlike the field of the same name in Case, this one is not transient, so Java serialization
     * keeps it.
     */
    String patient_id_local;

    /**
     * Starts at 0, which is also a valid list index, so a record never given an index reads the
     * same as one placed first.
     */
    int temperoryPatientNewIndexInOurMainDataset = 0;

    public int getTemperoryPatientNewIndexInOurMainDataset() {
        return temperoryPatientNewIndexInOurMainDataset;
    }

    public void setTemperoryPatientNewIndexInOurMainDataset(int temperoryPatientNewIndexInOurMainDataset) {
        this.temperoryPatientNewIndexInOurMainDataset = temperoryPatientNewIndexInOurMainDataset;
    }

    public String getPatient_id_local() {
        return patient_id_local;
    }

    public void setPatient_id_local(String patient_id_local) {
        this.patient_id_local = patient_id_local;
    }

    public int getArchivedCasesCount() {
        return archivedCasesCount;
    }

    public void setArchivedCasesCount(int archivedCasesCount) {
        this.archivedCasesCount = archivedCasesCount;
    }

    public String getFirstNameEncrypted() {
        return firstNameEncrypted;
    }

    public void setFirstNameEncrypted(String firstNameEncrypted) {
        this.firstNameEncrypted = firstNameEncrypted;
    }

    public String getSkinCancerHistoryEncrypted() {
        return skinCancerHistoryEncrypted;
    }

    public void setSkinCancerHistoryEncrypted(String skinCancerHistoryEncrypted) {
        this.skinCancerHistoryEncrypted = skinCancerHistoryEncrypted;
    }

    public String getDateOfBirthEncrypted() {
        return dateOfBirthEncrypted;
    }

    public void setDateOfBirthEncrypted(String dateOfBirthEncrypted) {
        this.dateOfBirthEncrypted = dateOfBirthEncrypted;
    }

    public String getLastNameEncrypted() {
        return lastNameEncrypted;
    }

    public void setLastNameEncrypted(String lastNameEncrypted) {
        this.lastNameEncrypted = lastNameEncrypted;
    }

    public String getGenderEncrypted() {
        return genderEncrypted;
    }

    public void setGenderEncrypted(String genderEncrypted) {
        this.genderEncrypted = genderEncrypted;
    }

    public int getCaseCount() {
        return caseCount;
    }

    public void setCaseCount(int caseCount) {
        this.caseCount = caseCount;
    }

    public int getSkin_type_id() {
        return skin_type_id;
    }

    public void setSkin_type_id(int skin_type_id) {
        this.skin_type_id = skin_type_id;
    }

    public int getIs_me() {
        return is_me;
    }

    public void setIs_me(int is_me) {
        this.is_me = is_me;
    }

    public long getCreated_time() {
        return created_time;
    }

    public void setCreated_time(long created_time) {
        this.created_time = created_time;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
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

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getSkin_cancer_history() {
        return skin_cancer_history;
    }

    public void setSkin_cancer_history(String skin_cancer_history) {
        this.skin_cancer_history = skin_cancer_history;
    }

    public String getDate_of_birth() {
        return date_of_birth;
    }

    public void setDate_of_birth(String date_of_birth) {
        this.date_of_birth = date_of_birth;
    }

    public String getLast_name() {
        return last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public int getPatient_id() {
        return patient_id;
    }

    public void setPatient_id(int patient_id) {
        this.patient_id = patient_id;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }
}

/*
 * Holds one case as a mutable set of fields: plain and encrypted copies of its text, int status
 * flags, timestamps, its area and close-up image lists, and the sharing and chat state shown with
 * it. Each accessor reads or writes a single field directly, with no validation, conversion or
 * derivation, so callers must keep related fields consistent themselves. Lists and the
 * sharing-recipients object are returned by reference, so changes made through a getter change
 * this object's state.
 */
package com.selvirio.dermlitex.HelperDataModels;

import com.selvirio.dermlitex.HelperDataModels.ChatHelperModels.ChatMessageFull;
import com.selvirio.dermlitex.ResponseModels.FetchSharingResponseModel;
import com.selvirio.dermlitex.ResponseModels.Image;
import com.selvirio.dermlitex.ResponseModels.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Fields have package-private access, so other classes in this package can read and write them
 * directly, bypassing the accessors. Unset ints and longs start at 0, and unset strings start at
 * null.
 */
public class CaseModel {
   /**
    * Kept as a String beside the int patient_id_case. Neither is derived from the other, so each
    * must be set on its own.
    */
   String  patient_id_local;
    /**
     * A plain int that callers set. Nothing here recomputes it when cases are inserted, removed or
     * reordered, so it stays stale until it is set again.
     */
    int casePositionInCasesList;
    /**
     * Selection state is kept on the model itself and changed only through setIsSelectedInList. It
     * starts unselected.
     */
    boolean isSelectedInList=false;
    /**
     * The int case_id and the String case_id_case are independent fields, and neither setter
     * touches the other.
     */
    int  case_id;
    String  case_id_case;
    String  nickname;
    /**
     * 0 is both the explicit default and the value an unset reminder reads as. Through this class
     * alone, "no reminder" cannot be told apart from a reminder at time 0.
     */
    long reminder_time=0;
    long  created_time_case;
    String  symptoms;
    String  location;
    long  updated_time_case;
    String recent_changes_description;
    String  doctor_opinion;
    /**
     * These flags are ints, not booleans, and any int is accepted. Each has two getters that
     * return the same field: getIs_archived() and is_archived(), getIs_recently_change() and
     * is_recently_change(), and getIs_seen_doctor() and is_seen_doctor().
     */
    int  is_recently_change;
    int  is_archived;
    int  is_seen_doctor;
    String  first_noticed;
    int  patient_id_case;
    /**
     * Not computed from areaImages or closeupImages. Adding or removing images leaves both times
     * unchanged until they are set explicitly.
     */
    long oldest_photo_time;
    long newest_photo_time;

    public String getPatient_id_local() {
        return patient_id_local;
    }

    public void setPatient_id_local(String patient_id_local) {
        this.patient_id_local = patient_id_local;
    }
    boolean isSynched;
    boolean isNewlyAdded;
    /**
     * Encrypted counterparts of nickname, symptoms, location, recent changes, first noticed and
     * doctor opinion. Setting a plain field never updates its encrypted partner, and the reverse
     * also holds, so when content changes both must be set.
     */
    String  nicknameEncrypted;
String  symptomsEncrypted;
String  locationEncrypted;
String  recent_changes_descriptionEncrypted;
String  firstNoticedEncrypted;

    public boolean isSelectedInList() {
        return isSelectedInList;
    }

    public void setIsSelectedInList(boolean isSelectedInList) {
        this.isSelectedInList = isSelectedInList;
    }

    public int getCasePositionInCasesList() {
        return casePositionInCasesList;
    }

    public void setCasePositionInCasesList(int casePositionInCasesList) {
        this.casePositionInCasesList = casePositionInCasesList;
    }

    String doctorOpinionEncrypted;
    /**
     * Because of the single-type import, Image here resolves to ResponseModels.Image, not to the
     * Image class in this package. Both lists start empty rather than null, but their setters
     * accept null.
     */
    List<Image>  areaImages = new ArrayList<>();
    List<Image>  closeupImages = new ArrayList<>();
    /**
     * Null until a chat message username is set.
     */
    String chatMessageUSername=null;

    public String getChatMessageUSername() {
        return chatMessageUSername;
    }

    public void setChatMessageUSername(String chatMessageUSername) {
        this.chatMessageUSername = chatMessageUSername;
    }

    public ChatMessageFull getChatMessageFull() {
        return chatMessageFull;
    }

    public void setChatMessageFull(ChatMessageFull chatMessageFull) {
        this.chatMessageFull = chatMessageFull;
    }

    ChatMessageFull chatMessageFull;

    public int getShare_case_id() {
        return share_case_id;
    }

    public void setShare_case_id(int share_case_id) {
        this.share_case_id = share_case_id;
    }

    /**
     * Defaults to 0, whereas ShareWithOthersDataModel starts its share-case id at -1. Code moving
     * ids between the two must account for the different unset values.
     */
    int share_case_id;

    public String getSharingStatus() {
        return sharingStatus;
    }

    public void setSharingStatus(String sharingStatus) {
        this.sharingStatus = sharingStatus;
    }

    /**
     * Starts as "Share". The setter accepts any string without checking it.
     */
    String sharingStatus="Share";

    public List<User> getShareCaseUsers() {
        return shareCaseUsers;
    }

    public void setShareCaseUsers(List<User> shareCaseUsers) {
        this.shareCaseUsers = shareCaseUsers;
    }

    /**
     * Holds users independently of sharingRecipients. Updating one never updates the other.
     */
    List<User> shareCaseUsers = new ArrayList<>();

    public FetchSharingResponseModel getSharingRecipients() {
        return sharingRecipients;
    }

    public void setSharingRecipients(FetchSharingResponseModel sharingRecipients) {
        this.sharingRecipients = sharingRecipients;
    }

    /**
     * A new FetchSharingResponseModel is created with every CaseModel, so the getter returns
     * non-null until null is set explicitly.
     */
    FetchSharingResponseModel sharingRecipients = new FetchSharingResponseModel();

    public int getHashMapPatientKeyindex() {
        return hashMapPatientKeyindex;
    }

    public void setHashMapPatientKeyindex(int hashMapPatientKeyindex) {
        this.hashMapPatientKeyindex = hashMapPatientKeyindex;
    }

    /**
     * A plain int defaulting to 0. Nothing here checks it against any map.
     */
    int  hashMapPatientKeyindex;

    public String getNicknameEncrypted() {
        return nicknameEncrypted;
    }

    public void setNicknameEncrypted(String nicknameEncrypted) {
        this.nicknameEncrypted = nicknameEncrypted;
    }

    public String getSymptomsEncrypted() {
        return symptomsEncrypted;
    }

    public void setSymptomsEncrypted(String symptomsEncrypted) {
        this.symptomsEncrypted = symptomsEncrypted;
    }

    public String getLocationEncrypted() {
        return locationEncrypted;
    }

    public void setLocationEncrypted(String locationEncrypted) {
        this.locationEncrypted = locationEncrypted;
    }

    public String getRecent_changes_descriptionEncrypted() {
        return recent_changes_descriptionEncrypted;
    }

    public void setRecent_changes_descriptionEncrypted(String recent_changes_descriptionEncrypted) {
        this.recent_changes_descriptionEncrypted = recent_changes_descriptionEncrypted;
    }

    public String getFirstNoticedEncrypted() {
        return firstNoticedEncrypted;
    }

    public void setFirstNoticedEncrypted(String firstNoticedEncrypted) {
        this.firstNoticedEncrypted = firstNoticedEncrypted;
    }

    public String getDoctorOpinionEncrypted() {
        return doctorOpinionEncrypted;
    }

    public void setDoctorOpinionEncrypted(String doctorOpinionEncrypted) {
        this.doctorOpinionEncrypted = doctorOpinionEncrypted;
    }



    public boolean isNewlyAdded() {
        return isNewlyAdded;
    }

    public void setIsNewlyAdded(boolean isNewlyAdded) {
        this.isNewlyAdded = isNewlyAdded;
    }

    public List<Image> getAreaImages() {
        return areaImages;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through getAreaImages().
     * Passing null makes the getter return null.
     */
    public void setAreaImages(List<Image> areaImages) {
        this.areaImages = areaImages;
    }

    public List<Image> getCloseupImages() {
        return closeupImages;
    }

    public void setCloseupImages(List<Image> closeupImages) {
        this.closeupImages = closeupImages;
    }

    public int getCase_id() {
        return case_id;
    }

    public void setCase_id(int case_id) {
        this.case_id = case_id;
    }

    public int getIs_archived() {
        return is_archived;
    }

    public int getIs_recently_change() {
        return is_recently_change;
    }

    public int getIs_seen_doctor() {
        return is_seen_doctor;
    }

    public String getCase_id_case() {
        return case_id_case;
    }

    public void setCase_id_case(String case_id_case) {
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

    /**
     * Returns the same is_archived value as getIs_archived().
     */
    public int is_archived() {
        return is_archived;
    }

    public void setIs_archived(int is_archived) {
        this.is_archived = is_archived;
    }

    public int is_recently_change() {
        return is_recently_change;
    }

    public void setIs_recently_change(int is_recently_change) {
        this.is_recently_change = is_recently_change;
    }

    public int is_seen_doctor() {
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

    public boolean isSynched() {
        return isSynched;
    }

    public void setIsSynched(boolean isSynched) {
        this.isSynched = isSynched;
    }
}

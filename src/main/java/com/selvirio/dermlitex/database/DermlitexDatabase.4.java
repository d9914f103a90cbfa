package com.selvirio.dermlitex.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.selvirio.dermlitex.ResponseModels.Case;
import com.selvirio.dermlitex.ResponseModels.Patient;
import com.selvirio.dermlitex.ResponseModels.ShareCase;
import com.selvirio.dermlitex.ResponseModels.User;
import com.selvirio.dermlitex.managers.AppManager;

import java.util.ArrayList;
import java.util.List;

public class DermlitexDatabase extends SQLiteOpenHelper {

    private static SQLiteDatabase db = null;

    public static final String User = "User";
    public static final String Patient = "Patient";
    /**
     * An unquoted table named Case would clash with the SQL keyword CASE in these concatenated
     * queries.
     */
    public static final String Case = "Case_";
    public static final String ShareCase = "ShareCase";


    /**
     * Returns an empty list when the case has no share rows.
     */
    public List<ShareCase> getShareCases(int caseID) {
        List<ShareCase> shareCasesList = new ArrayList<ShareCase>();
        String selectQuery = "SELECT * FROM " + ShareCase
                + " WHERE case_id = " + caseID;

        // The query and the cursor walk run under one lock on db, so concurrent callers do not
        // interleave on the shared static handle.
        synchronized (db) {
            Cursor c = db.rawQuery(selectQuery, null);

            // looping through all rows and adding to list
            if (c.moveToFirst()) {
                do {
                    // Share columns are read by position from SELECT *, so indexes 1 to 12 must
                    // follow the ShareCase column order. Columns 0 and 5 are not read, and
                    // reordering the table silently shifts every field.
                    ShareCase shareCase = new ShareCase();
                    shareCase.setAccept_time(c.getInt(1));
                    shareCase.setCancel_time(c.getInt(2));
                    shareCase.setCase_id(c.getInt(3));
                    shareCase.setCreated_time(c.getInt(4));
                    shareCase.setIs_auto_accept_user(c.getInt(6));
                    shareCase.setReject_time(c.getInt(7));
                    shareCase.setRequest_time(c.getInt(8));
                    shareCase.setShare_case_id(c.getInt(9));
                    shareCase.setShared_with_user_id(c.getInt(10));
                    shareCase.setStop_reviewing_time(c.getInt(11));
                    shareCase.setUpdated_time(c.getInt(12));
                    shareCasesList.add(shareCase);

                } while (c.moveToNext());
            }
        }
        Log.d("Getting share cases: ", "shown..");
        return shareCasesList;
    }

    /**
     * Returns the last row with this share_case_id, or null when there is none.
     */
    public ShareCase getShareCaseWithThisUser(int shareCaseID, int userID) {
        ShareCase result = null;
        String selectQuery = "SELECT * FROM " + ShareCase
                + " WHERE ( share_case_id = " + shareCaseID + ")";

        synchronized (db) {
            Cursor c = db.rawQuery(selectQuery, null);

            // looping through all rows, the last one is kept
            if (c.moveToFirst()) {
                do {
                    // Same positional column layout as in getShareCases.
                    result = new ShareCase();
                    result.setAccept_time(c.getInt(1));
                    result.setCancel_time(c.getInt(2));
                    result.setCase_id(c.getInt(3));
                    result.setCreated_time(c.getInt(4));
                    result.setIs_auto_accept_user(c.getInt(6));
                    result.setReject_time(c.getInt(7));
                    result.setRequest_time(c.getInt(8));
                    result.setShare_case_id(c.getInt(9));
                    result.setShared_with_user_id(c.getInt(10));
                    result.setStop_reviewing_time(c.getInt(11));
                    result.setUpdated_time(c.getInt(12));

                } while (c.moveToNext());
            }
        }
        Log.d("Getting share cases: ", "shown..");
        return result;
    }

    /**
     * Returns -1 when the case has no share row.
     */
    public int getShareCaseID(int caseID) {
        int result = -1;
        String selectQuery = "SELECT share_case_id FROM " + ShareCase
                + " WHERE case_id = " + caseID;

        synchronized (db) {
            Cursor c = db.rawQuery(selectQuery, null);

            // looping through all rows, the last one is kept
            if (c.moveToFirst()) {
                do {
                    result = c.getInt(0);
                } while (c.moveToNext());
            }
        }

        return result;
    }

    /**
     * Returns -1 when no share row has this ID.
     */
    public int getCaseIDOfThisShareCase(int shareCaseID) {
        int result = -1;
        String selectQuery = "SELECT case_id FROM " + ShareCase
                + " WHERE share_case_id = " + shareCaseID;

        synchronized (db) {
            Cursor c = db.rawQuery(selectQuery, null);

            // looping through all rows, the last one is kept
            if (c.moveToFirst()) {
                do {
                    result = c.getInt(0);
                } while (c.moveToNext());
            }
        }
        return result;
    }

    //get the user id that the sharecase is related to...
    public int getUSerIDOfThisShareCase(int shareCaseID) {
        int result = -1;
        int case_id = -1;
        int patient_id = -1;
        String selectQuery = "SELECT case_id FROM " + ShareCase
                + " WHERE share_case_id = " + shareCaseID;

        Cursor c = null;
        synchronized (db) {
            c = db.rawQuery(selectQuery, null);

            // looping through all rows, the last one is kept
            if (c.moveToFirst()) {
                do {
                    case_id = c.getInt(0);
                } while (c.moveToNext());
            }
            // The cursor is closed before c is reassigned for the next query, so it is not left
            // open.
            c.close();
        }

        //get the patient id for the case...
        selectQuery = "SELECT patient_id FROM " + Case
                + " WHERE case_id = " + case_id;

        synchronized (db) {
            c = db.rawQuery(selectQuery, null);

            // looping through all rows, the last one is kept
            if (c.moveToFirst()) {
                do {
                    patient_id = c.getInt(0);
                } while (c.moveToNext());
            }
            c.close();
        }

        //get the user id for the patient...
        selectQuery = "SELECT user_id FROM " + Patient
                + " WHERE patient_id = " + patient_id;

        synchronized (db) {
            c = db.rawQuery(selectQuery, null);

            // looping through all rows, the last one is kept
            if (c.moveToFirst()) {
                do {
                    result = c.getInt(0);
                } while (c.moveToNext());
            }
            c.close();
        }

        return result;
    }

    public List<User> getShareCaseUsers(int caseId, int myUserID, String withStatus){
        List<User> result = new ArrayList<>();
        List<ShareCase> shareCasesList = new ArrayList<>();
        String selectQuery = "";
        // Zero is the value that marks a time column as not yet set.
        int zero = 0;
        // A status is told apart only by which time columns are zero and by whether
        // shared_with_user_id equals myUserID. A zero time means that event has not happened. A
        // null withStatus throws NullPointerException here.
        if (withStatus.equalsIgnoreCase("pending")){
            // Pending: requested toward another user and not yet accepted, canceled, rejected or
            // stopped.
            selectQuery = "SELECT * FROM "+ ShareCase + " where " +
                    "(case_id = " +caseId + " AND " +
                    "shared_with_user_id != " + myUserID + " AND " +
                    "request_time != " + zero + " AND " +
                    "accept_time = " + zero + " AND " +
                    "cancel_time = " + zero + " AND " +
                    "reject_time = " + zero + " AND " +
                    "stop_reviewing_time = " + zero + ")";
        }else if (withStatus.equalsIgnoreCase("shared")){
            // Shared: accepted by another user and still active.
            selectQuery =  "SELECT * FROM "+ ShareCase + " where " +
                    "(case_id = " +caseId + " AND " +
                    "shared_with_user_id != " + myUserID + " AND " +
                    "request_time != " + zero + " AND " +
                    "accept_time != " + zero + " AND " +
                    "cancel_time = " + zero + " AND " +
                    "reject_time = " + zero + " AND " +
                    "stop_reviewing_time = " + zero + ")";
        }else if(withStatus.equalsIgnoreCase("accepted")){
            // Accepted: accepted by myUserID and still active.
            selectQuery = "SELECT * FROM "+ ShareCase + " where " +
                    "(case_id = " +caseId + " AND " +
                    "shared_with_user_id = " + myUserID + " AND " +
                    "request_time != " + zero + " AND " +
                    "accept_time != " + zero + " AND " +
                    "cancel_time = " + zero + " AND " +
                    "reject_time = " + zero + " AND " +
                    "stop_reviewing_time = " + zero + ")";
        }else if (withStatus.equalsIgnoreCase("sharingCanceledByMe")){
            // Accepted by another user, then stopped.
            selectQuery = "SELECT * FROM "+ ShareCase + " where " +
                    "(case_id = " +caseId + " AND " +
                    "shared_with_user_id != " + myUserID + " AND " +
                    "request_time != " + zero + " AND " +
                    "accept_time != " + zero + " AND " +
                    "cancel_time = " + zero + " AND " +
                    "reject_time = " + zero + " AND " +
                    "stop_reviewing_time != " + zero + ")";
        }else if(withStatus.equalsIgnoreCase("sharingCanceledByOther")){
            // Accepted by myUserID, then stopped.
            selectQuery = "SELECT * FROM "+ ShareCase + " where " +
                    "(case_id = " +caseId + " AND " +
                    "shared_with_user_id = " + myUserID + " AND " +
                    "request_time != " + zero + " AND " +
                    "accept_time != " + zero + " AND " +
                    "cancel_time = " + zero + " AND " +
                    "reject_time = " + zero + " AND " +
                    "stop_reviewing_time != " + zero + ")";
        }else if(withStatus.equalsIgnoreCase("pendingCanceledByMe")){
            // Canceled while still pending toward another user.
            selectQuery = "SELECT * FROM "+ ShareCase + " where " +
                    "(case_id = " +caseId + " AND " +
                    "shared_with_user_id != " + myUserID + " AND " +
                    "request_time != " + zero + " AND " +
                    "accept_time = " + zero + " AND " +
                    "cancel_time != " + zero + " AND " +
                    "reject_time = " + zero + " AND " +
                    "stop_reviewing_time = " + zero + ")";
        }else if(withStatus.equalsIgnoreCase("pendingCanceledByOther")){
            // Rejected while still pending toward another user.
            selectQuery = "SELECT * FROM "+ ShareCase + " where " +
                    "(case_id = " +caseId + " AND " +
                    "shared_with_user_id != " + myUserID + " AND " +
                    "request_time != " + zero + " AND " +
                    "accept_time = " + zero + " AND " +
                    "cancel_time = " + zero + " AND " +
                    "reject_time != " + zero + " AND " +
                    "stop_reviewing_time = " + zero + ")";
        }

        //get all the share cases
        Cursor c;
        synchronized (db){
            c = db.rawQuery(selectQuery,null);
            // looping through all rows and adding to list
            if (c.moveToFirst()) {
                do {
                    // Same positional column layout as in getShareCases.
                    ShareCase shareCase = new ShareCase();
                    shareCase.setAccept_time(c.getInt(1));
                    shareCase.setCancel_time(c.getInt(2));
                    shareCase.setCase_id(c.getInt(3));
                    shareCase.setCreated_time(c.getInt(4));
                    shareCase.setIs_auto_accept_user(c.getInt(6));
                    shareCase.setReject_time(c.getInt(7));
                    shareCase.setRequest_time(c.getInt(8));
                    shareCase.setShare_case_id(c.getInt(9));
                    shareCase.setShared_with_user_id(c.getInt(10));
                    shareCase.setStop_reviewing_time(c.getInt(11));
                    shareCase.setUpdated_time(c.getInt(12));

                    shareCasesList.add(shareCase);

                } while (c.moveToNext());
            }
            c.close();
        }

        //now we have the all the share cases, next we get their users...
        if (!withStatus.equals("accepted")){
            for (int i=0; i<shareCasesList.size(); i++){
                List<User> tmpList = getUser(shareCasesList.get(i).getShared_with_user_id());
                result.addAll(tmpList);
            }
        }else {
            for (int i=0; i<shareCasesList.size(); i++){
                if (caseId == shareCasesList.get(i).getCase_id()){
                    int patientID = -1;
                    selectQuery = "SELECT patient_id FROM " +
                            Case + " where (case_id = " + shareCasesList.get(i).getCase_id() +
                            ")";
                    synchronized (db){
                        c = db.rawQuery(selectQuery,null);

                        if (c.moveToFirst()) {
                            do {
                                patientID = c.getInt(0);
                            }while (c.moveToNext());
                        }
                        c.close();
                    }
                    // An ID of -1 means the lookup found no row, so the chain stops without adding
                    // a user.
                    if (patientID != -1){
                        int userIDRequested = -1;
                        String usernameRequested = "";

                        selectQuery  = "SELECT user_id FROM " +
                                Patient + " where (patient_id = " + patientID +
                                ")";
                        synchronized (db){
                            c = db.rawQuery(selectQuery,null);

                            if (c.moveToFirst()) {
                                do {
                                    userIDRequested = c.getInt(0);
                                }while (c.moveToNext());
                            }
                            c.close();
                        }

                        if (userIDRequested != -1){
                            selectQuery = "SELECT username FROM " +
                                    User + " where (user_id = " + userIDRequested +
                                    ")";
                            synchronized (db){
                                c = db.rawQuery(selectQuery,null);

                                if (c.moveToFirst()) {
                                    do {
                                        usernameRequested  = c.getString(0);
                                    }while (c.moveToNext());
                                }
                                c.close();

                                // One owner entry is added per matching share row, so several rows
                                // give repeated users. If no username row exists, the name stays
                                // empty.
                                User newAddedUser = new User();
                                newAddedUser.setUser_id(userIDRequested);
                                newAddedUser.setUsername(usernameRequested);

                                result.add(newAddedUser);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Counts the overdue cases of the selected patients. Returns 0 when no patient or case
     * matches.
     */
    public int getCountAllCasesWhichAreOverdueFromUserID(int qID, int isItMyCases) {

        List<Case> casesList = new ArrayList<>();
        List<Patient> patientList = new ArrayList<>();

        String selectQueryPatient = "";
        //get the patients of the user
        if (qID == AppManager.getInstance().getMyUserID()) {
            selectQueryPatient = "SELECT * FROM " + Patient + " where (user_id = " + qID + ")";
        } else {
            selectQueryPatient = "SELECT * FROM " + Patient + " where (patient_id = " + qID + ")";
        }

        Cursor c;
        synchronized (db) {
            c = db.rawQuery(selectQueryPatient, null);

            // looping through all rows and adding to list
            if (c.moveToFirst()) {
                do {
                    // Patient columns are read by position from SELECT *, so indexes 1 to 11 must
                    // follow the table's column order. Column 0 is not read.
                    Patient patient = new Patient();
                    patient.setCreated_time(c.getInt(1));
                    patient.setDate_of_birth(c.getString(2));
                    patient.setFirst_name(c.getString(3));
                    patient.setGender(c.getString(4));
                    patient.setIs_archived(c.getInt(5));
                    patient.setIs_me(c.getInt(6));
                    patient.setLast_name(c.getString(7));
                    patient.setPatient_id(c.getInt(8));
                    patient.setSkin_cancer_history(c.getString(9));
                    patient.setSkin_type_id(c.getInt(10));
                    patient.setUpdated_time(c.getInt(11));

                    patientList.add(patient);

                } while (c.moveToNext());
            }
        }

        //get the cases for each patient
        for (int j = 0; j < patientList.size(); j++) {
            Patient patient = patientList.get(j);
            String selectQueryCases = "SELECT * FROM " + Case + " where (patient_id = " + patient.getPatient_id() + " )";

            synchronized (db) {
                c = db.rawQuery(selectQueryCases, null);
                // looping through all rows and adding to list
                if (c.moveToFirst()) {
                    do {
                        // Case columns are read by position, so indexes 1 to 16 must follow the
                        // table's column order. Column 0 is not read.
                        Case case_ = new Case();
                        case_.setCase_id(c.getInt(1));
                        case_.setCreated_time(c.getInt(2));
                        case_.setDoctor_opinion(c.getString(3));
                        case_.setFirst_noticed(c.getString(4));
                        case_.setIs_archived(c.getInt(5));
                        case_.setIs_recently_changed(c.getInt(6));
                        case_.setIs_seen_doctor(c.getInt(7));
                        case_.setLocation(c.getString(8));
                        case_.setNewest_photo_time(c.getInt(9));
                        case_.setNickname(c.getString(10));
                        case_.setOldest_photo_time(c.getInt(11));
                        case_.setPatient_id(c.getInt(12));
                        case_.setRecent_changes_description(c.getString(13));
                        case_.setReminder_time(c.getInt(14));
                        case_.setSymptoms(c.getString(15));
                        case_.setUpdated_time(c.getInt(16));

                        casesList.add(case_);
                    } while (c.moveToNext());
                }
                c.close();
            }
        }

        List<Case> removedNoOverdueCases = new ArrayList<>();
        for (int i = 0; i < casesList.size(); i++) {

            // Cases with a reminder time of 0 are skipped and never counted as overdue.
            if (casesList.get(i).getReminder_time() == 0) {
                continue;
            } else {
                Case sS = casesList.get(i);
                if (sS.getCase_id() == 4181) {
                    System.out.println();
                }

                // created time is in seconds, reminder time in days
                long dueTime = (casesList.get(i).getCreated_time() * 1000L) + ((casesList.get(i).getReminder_time() * 1000L) * (60 * 60 * 24));

                // Only a due time strictly in the past counts, so a case at exactly its due
                // millisecond is not yet overdue.
                if (System.currentTimeMillis() > dueTime) {
                    removedNoOverdueCases.add(casesList.get(i));
                }
            }
        }

        return removedNoOverdueCases.size();
    }

}

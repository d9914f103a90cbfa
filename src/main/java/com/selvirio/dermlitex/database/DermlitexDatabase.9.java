package com.selvirio.dermlitex.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.selvirio.dermlitex.HelperDataModels.CaseModel;
import com.selvirio.dermlitex.HelperDataModels.ChatHelperModels.ChatMessageFull;
import com.selvirio.dermlitex.MainActivity;
import com.selvirio.dermlitex.RequestModels.RequestModelHelpers.Patient_;
import com.selvirio.dermlitex.ResponseModels.Case;
import com.selvirio.dermlitex.ResponseModels.Image;
import com.selvirio.dermlitex.ResponseModels.Patient;
import com.selvirio.dermlitex.ResponseModels.PatientDecrypted;
import com.selvirio.dermlitex.ResponseModels.ShareCase;
import com.selvirio.dermlitex.ResponseModels.SyncSharingItemsResponseModel;
import com.selvirio.dermlitex.ResponseModels.User;
import com.selvirio.dermlitex.managers.AppManager;
import com.selvirio.dermlitex.managers.DatabaseManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Opens the app's SQLite tables and reads shared cases, images and patients into response and
 * helper models. The case table is named "Case_" because CASE is an SQL keyword and a bare name
 * would need quoting.
 */
public class DermlitexDatabase extends SQLiteOpenHelper {

    /**
     * Shared by every instance, and every query below locks on it. It must be assigned before any
     * method runs, because synchronized on a null reference throws NullPointerException.
     */
    private static SQLiteDatabase db = null;
    public static final String User = "User";
    public static final String Case = "Case_";
    public static final String ShareCase = "ShareCase";
    public static final String Patient = "Patient";
    public static final String Image = "Image";

    /**
     * Counts the cases shared with userID that are accepted and still under review, limited to the
     * given archive state.
     */
    public int getCountAllCasesWhichAreAcceptedForReviewToUserID(int userID, int isArchived, SyncSharingItemsResponseModel syncSharingItemsResponseModel) {
        List<ShareCase> shareCasesList = new ArrayList<>();
        List<Case> casesList = new ArrayList<>();

        // An active accepted share has both request_time and accept_time nonzero, and cancel,
        // reject and stop_reviewing times still zero. A zero time means that step has not
        // happened.
        String selectQuery = "SELECT * FROM " + ShareCase +
                " where (shared_with_user_id = " + userID + " AND request_time != " + 0 +
                " AND accept_time != " + 0 + " AND cancel_time = " + 0 +
                " AND reject_time = " + 0 + " AND stop_reviewing_time = " + 0 + ")";

        Cursor cursor;

        synchronized (db) {
            cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    ShareCase shareCase = new ShareCase();
                    // Columns are read by position from SELECT *, so changing the column order of
                    // the ShareCase table shifts every index here. Indexes 0 and 5 are not read.
                    shareCase.setAccept_time(cursor.getInt(1));
                    shareCase.setCancel_time(cursor.getInt(2));
                    shareCase.setCase_id(cursor.getInt(3));
                    shareCase.setCreated_time(cursor.getInt(4));
                    shareCase.setIs_auto_accept_user(cursor.getInt(6));
                    shareCase.setReject_time(cursor.getInt(7));
                    shareCase.setRequest_time(cursor.getInt(8));
                    shareCase.setShare_case_id(cursor.getInt(9));
                    shareCase.setShared_with_user_id(cursor.getInt(10));
                    shareCase.setStop_reviewing_time(cursor.getInt(11));
                    shareCase.setUpdated_time(cursor.getInt(12));

                    shareCasesList.add(shareCase);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        // This runs one Case query per share row. A case shared through two active rows is found
        // twice and counted once because of the check below.
        for (int i = 0; i < shareCasesList.size(); i++) {

            String selectQueryCases = "SELECT * FROM " + Case +
                    " where (case_id = " + shareCasesList.get(i).getCase_id() + " AND is_archived = " + isArchived + " )"
                    ;


            synchronized (db) {

                // Each case query holds the lock only until its cursor is closed, so other threads
                // can run between share rows.
                cursor = db.rawQuery(selectQueryCases, null);
                if (cursor.moveToFirst()) {
                    do {
                        Case case_ = new Case();
                        // Only case_id is read before the duplicate check, so a case already
                        // collected is skipped without reading its other columns.
                        case_.setCase_id(cursor.getInt(1));
                        if (!checkIfCaseIsAlreadyAddedInList2(case_.getCase_id(), casesList)) {
                            case_.setCreated_time(cursor.getInt(2));
                            case_.setDoctor_opinion(cursor.getString(3));
                            case_.setFirst_noticed(cursor.getString(4));
                            case_.setIs_archived(cursor.getInt(5));
                            case_.setIs_recently_changed(cursor.getInt(6));
                            case_.setIs_seen_doctor(cursor.getInt(7));
                            case_.setLocation(cursor.getString(8));
                            case_.setNewest_photo_time(cursor.getInt(9));
                            case_.setNickname(cursor.getString(10));
                            case_.setOldest_photo_time(cursor.getInt(11));
                            case_.setPatient_id(cursor.getInt(12));
                            case_.setRecent_changes_description(cursor.getString(13));
                            case_.setReminder_time(cursor.getLong(14));
                            case_.setSymptoms(cursor.getString(15));
                            case_.setUpdated_time(cursor.getInt(16));

                            casesList.add(case_);
                        }


                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }


        // This is the number of distinct cases whose is_archived matches isArchived. For example,
        // three share rows on cases 4, 4 and 9 give 2.
        return casesList.size();
    }

    // Returns a list holding the cases map per patient id and the list of distinct patients
    public ArrayList getAllCasesWhichAreAcceptedForReviewToUserID(int userID, int isArchived, SyncSharingItemsResponseModel syncSharingItemsResponseModel) {
        List<ShareCase> shareCasesList = new ArrayList<>();
        List<Case> casesList = new ArrayList<>();
        HashMap<Integer, List<CaseModel>> _listDataChild = new HashMap<>();
        List<Patient> patients = new ArrayList<>();

        String selectQuery = "SELECT * FROM " + ShareCase +
                " where (shared_with_user_id = " + userID + " AND request_time != " + 0 +
                " AND accept_time != " + 0 + " AND cancel_time = " + 0 +
                " AND reject_time = " + 0 + " AND stop_reviewing_time = " + 0 + ")"
                + " ORDER BY " + "accept_time" + " DESC";

        Cursor cursor;

        synchronized (db) {
            cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    ShareCase shareCase = new ShareCase();
                    shareCase.setAccept_time(cursor.getInt(1));
                    shareCase.setCancel_time(cursor.getInt(2));
                    shareCase.setCase_id(cursor.getInt(3));
                    shareCase.setCreated_time(cursor.getInt(4));
                    shareCase.setIs_auto_accept_user(cursor.getInt(6));
                    shareCase.setReject_time(cursor.getInt(7));
                    shareCase.setRequest_time(cursor.getInt(8));
                    shareCase.setShare_case_id(cursor.getInt(9));
                    shareCase.setShared_with_user_id(cursor.getInt(10));
                    shareCase.setStop_reviewing_time(cursor.getInt(11));
                    shareCase.setUpdated_time(cursor.getInt(12));
                    shareCasesList.add(shareCase);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        List<CaseModel> casesListDecrypted = new ArrayList<>();

        for (int i = 0; i < shareCasesList.size(); i++) {

            String selectQueryCases = "SELECT * FROM " + Case +
                    " where (case_id = " + shareCasesList.get(i).getCase_id() + " AND is_archived = " + isArchived + ") "
                    ;


            synchronized (db) {

                cursor = db.rawQuery(selectQueryCases, null);
                if (cursor.moveToFirst()) {
                    do {
                        Case case_ = new Case();
                        case_.setCase_id(cursor.getInt(1));
                        // The duplicate check runs against casesListDecrypted, so each case_id
                        // yields one CaseModel even when several active shares point to it.
                        if (!checkIfCaseIsAlreadyAddedInList(case_.getCase_id(), casesListDecrypted)) {
                            case_.setCreated_time(cursor.getInt(2));
                            case_.setDoctor_opinion(cursor.getString(3));
                            case_.setFirst_noticed(cursor.getString(4));
                            case_.setIs_archived(cursor.getInt(5));
                            case_.setIs_recently_changed(cursor.getInt(6));
                            case_.setIs_seen_doctor(cursor.getInt(7));
                            case_.setLocation(cursor.getString(8));
                            case_.setNewest_photo_time(cursor.getInt(9));
                            case_.setNickname(cursor.getString(10));
                            case_.setOldest_photo_time(cursor.getInt(11));
                            case_.setPatient_id(cursor.getInt(12));
                            case_.setRecent_changes_description(cursor.getString(13));
                            case_.setReminder_time(cursor.getLong(14));
                            case_.setSymptoms(cursor.getString(15));
                            case_.setUpdated_time(cursor.getInt(16));

                            casesList.add(case_);

                            CaseModel newCase = new CaseModel();
                            newCase.setCase_id(case_.getCase_id());
                            newCase.setCreated_time_case(case_.getCreated_time());
                            newCase.setDoctor_opinion(case_.getDoctor_opinion());
                            // A null or empty text column becomes "" on the display field.
                            if (case_.getFirst_noticed() != null && !case_.getFirst_noticed().equals("")) {
                                newCase.setFirst_noticed(case_.getFirst_noticed());
                            }else {
                                newCase.setFirst_noticed("");
                            }

                            newCase.setIs_archived(case_.getIs_archived());
                            newCase.setIs_recently_change(case_.getIs_recently_changed());
                            newCase.setIs_seen_doctor(case_.getIs_seen_doctor());
                            if (case_.getLocation() != null && !case_.getLocation().equals("")) {
                                newCase.setLocation(case_.getLocation());
                            } else {
                                newCase.setLocation("");
                            }

                            newCase.setNewest_photo_time(case_.getNewest_photo_time());
                            if (case_.getNickname() != null && !case_.getNickname().equals("")) {
                                newCase.setNickname(case_.getNickname());
                            }else {
                                newCase.setNickname("");
                            }
                            newCase.setPatient_id_case(case_.getPatient_id());
                            newCase.setUpdated_time_case(case_.getUpdated_time());
                            newCase.setOldest_photo_time(case_.getOldest_photo_time());
                            newCase.setReminder_time(case_.getReminder_time());

                            if (case_.getSymptoms() != null && !case_.getSymptoms().equals("")) {
                                newCase.setSymptoms(case_.getSymptoms());
                            }else {
                                newCase.setSymptoms("");
                            }

                            // The encrypted fields keep the raw column values, including null. The
                            // display fields above turn null or empty into "".
                            newCase.setNicknameEncrypted(case_.getNickname());
                            newCase.setDoctorOpinionEncrypted(case_.getDoctor_opinion());
                            newCase.setFirstNoticedEncrypted(case_.getFirst_noticed());
                            newCase.setSymptomsEncrypted(case_.getSymptoms());
                            if (case_.getLocation() != null && !case_.getLocation().equals("")) {
                                newCase.setLocation(case_.getLocation());
                            } else {
                                newCase.setLocation("");
                            }
                            // The share id is looked up by case id alone, so it is one value per
                            // case whatever the share row that led here.
                            newCase.setShare_case_id(DatabaseManager.getInstance(AppManager.getInstance().getContext()).getShareCaseID(newCase.getCase_id()));
                            // The status stays "Share" unless the "accepted" lookup returns at
                            // least one user.
                            newCase.setSharingStatus("Share");
                            List<User> shareCaseUsers = DatabaseManager.getInstance(AppManager.getInstance().getContext()).getShareCaseUsers(newCase.getCase_id(), AppManager.getInstance().getMyUserID(), "accepted");
                            if (!shareCaseUsers.isEmpty()) {
                                newCase.setSharingStatus("Shared");
                            }

                            newCase.setShareCaseUsers(shareCaseUsers);
                            // No chat message leaves chatMessageFull null. The username is then
                            // not set, and null is stored on the case.
                            ChatMessageFull chatMessageFull = DatabaseManager.getInstance(AppManager.getInstance().getContext()).getLatestChatMessage(newCase.getShare_case_id(), AppManager.getInstance().getMyUserID());
                            if (chatMessageFull != null) {
                                chatMessageFull.setMessage(chatMessageFull.getMessage());
                                newCase.setChatMessageUSername(DatabaseManager.getInstance(AppManager.getInstance().getContext()).getUsername(chatMessageFull.getUser_id_sender()));
                            }
                            newCase.setChatMessageFull(chatMessageFull);

                            List<Image> imagesListArea = new ArrayList<>();
                            List<Image> imagesListCloseup = new ArrayList<>();

                            // Images flagged is_deleted are left out, so the counts shown per case
                            // exclude them.
                            String selectQueryImage = "SELECT * FROM " + Image +
                                    " where ( case_id = " + newCase.getCase_id() + " AND is_deleted == 0)";
                            // This nests inside the outer synchronized (db) block. Java monitors
                            // are reentrant, so the same thread takes the lock again without
                            // blocking.
                            synchronized (db) {
                                Cursor cursorImg = db.rawQuery(selectQueryImage, null);
                                if (cursorImg.moveToFirst()) {
                                    do {
                                        Image image = new Image();
                                        image.setIs_closeup(cursorImg.getInt(1));
                                        image.setArea_image_id(cursorImg.getInt(2));
                                        image.setCase_id(cursorImg.getInt(3));
                                        image.setCreated_time(cursorImg.getInt(4));
                                        image.setImage_id(cursorImg.getInt(5));
                                        image.setImage_name(cursorImg.getString(6));
                                        image.setImage_url(cursorImg.getString(7));
                                        image.setIs_archived_image(cursorImg.getInt(8));
                                        image.setOrigin_x(cursorImg.getInt(9));
                                        image.setOrigin_y(cursorImg.getInt(10));
                                        image.setUpdated_time(cursorImg.getInt(11));
                                        // An is_closeup of 0 goes to the area list, and any other
                                        // value goes to the closeup list.
                                        if (image.getIs_closeup() == 0) {
                                            imagesListArea.add(image);
                                        }else {
                                            imagesListCloseup.add(image);
                                        }
                                    } while (cursorImg.moveToNext());
                                }
                                cursorImg.close();
                            }

                            newCase.setAreaImages(imagesListArea);
                            newCase.setCloseupImages(imagesListCloseup);

                            // If both images have a nonzero updated_time, the newer created_time
                            // comes first; otherwise the higher image_id comes first. For example,
                            // created 200 and 100 with both updated puts 200 first, while ids 9
                            // and 4 with one updated_time of 0 puts 9 first.
                            Collections.sort(imagesListArea, new Comparator<Image>() {
                                @Override
                                public int compare(Image img1, Image img2) {
                                    if (img1.getUpdated_time() != 0 && img2.getUpdated_time() != 0) {
                                        return Long.valueOf(img2.getCreated_time()).compareTo(Long.valueOf(img1.getCreated_time()));
                                    } else {
                                        return Integer.valueOf(img2.getImage_id()).compareTo(Integer.valueOf(img1.getImage_id()));
                                    }
                                }
                            });

                            Collections.sort(imagesListCloseup, new Comparator<Image>() {
                                @Override
                                public int compare(Image img1, Image img2) {
                                    if (img1.getUpdated_time() != 0 && img2.getUpdated_time() != 0) {
                                        return Long.valueOf(img2.getCreated_time()).compareTo(Long.valueOf(img1.getCreated_time()));
                                    } else {
                                        return Integer.valueOf(img2.getImage_id()).compareTo(Integer.valueOf(img1.getImage_id()));
                                    }
                                }
                            });

                            casesListDecrypted.add(newCase);
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }

        // This runs one patient query per case. A patient who owns several cases is fetched once
        // per case, so the patients list can repeat the same patient_id; the loop below removes
        // the repeats.
        for (int i = 0; i < casesListDecrypted.size(); i++) {

            String selectQueryPatients = "SELECT * FROM " + Patient +
                    " where (patient_id = " + casesListDecrypted.get(i).getPatient_id_case() + ")";

            synchronized (db) {
                cursor = db.rawQuery(selectQueryPatients, null);
                if (cursor.moveToFirst()) {
                    do {
                        Patient patient = new Patient();
                        patient.setCreated_time(cursor.getInt(1));
                        patient.setDate_of_birth(cursor.getString(2));
                        patient.setFirst_name(cursor.getString(3));
                        patient.setGender(cursor.getString(4));
                        patient.setIs_archived(cursor.getInt(5));
                        patient.setIs_me(cursor.getInt(6));
                        patient.setLast_name(cursor.getString(7));
                        patient.setPatient_id(cursor.getInt(8));
                        patient.setSkin_cancer_history(cursor.getString(9));
                        patient.setSkin_type_id(cursor.getInt(10));
                        patient.setUpdated_time(cursor.getInt(11));

                        patients.add(patient);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }
        List<PatientDecrypted> distinctPatients = new ArrayList<>();
        for (int i = 0; i < patients.size(); i++) {
            List<CaseModel> casesForEachPatient = new ArrayList<>();

            for (int j = 0; j < casesListDecrypted.size(); j++) {

                // A case is grouped under a patient by matching its patient_id_case against the
                // fetched patient_id.
                if (patients.get(i).getPatient_id() == casesListDecrypted.get(j).getPatient_id_case()) {
                    casesForEachPatient.add(casesListDecrypted.get(j));
                }
            }

            if (!casesForEachPatient.isEmpty()) {
                casesListDecrypted = DatabaseManager.getInstance(AppManager.getInstance().getContext()).getSortedListOfCases(casesListDecrypted);
                // If a patient appears more than once in patients, the same key is put again with
                // an equal list, so the map keeps one entry per patient.
                _listDataChild.put(patients.get(i).getPatient_id(), casesForEachPatient);

                // A linear scan keeps distinctPatients to one entry per patient_id.
                boolean isPatientAlreadyAdded = false;
                for (int k = 0; k < distinctPatients.size(); k++) {
                    if (distinctPatients.get(k).getPatient_id() == patients.get(i).getPatient_id()){
                        isPatientAlreadyAdded = true;
                        break;
                    }

                }

                if (!isPatientAlreadyAdded){
                    PatientDecrypted patientDecrypted = new PatientDecrypted();
                    patientDecrypted.setFirst_name(patients.get(i).getFirst_name());
                    patientDecrypted.setLast_name(patients.get(i).getLast_name());
                    patientDecrypted.setDate_of_birth(patients.get(i).getDate_of_birth());
                    patientDecrypted.setGender(patients.get(i).getGender());
                    patientDecrypted.setIs_me(patients.get(i).getIs_me());
                    patientDecrypted.setPatient_id(patients.get(i).getPatient_id());
                    patientDecrypted.setCreated_time(patients.get(i).getCreated_time());
                    patientDecrypted.setUser_id(patients.get(i).getUser_id());
                    patientDecrypted.setCaseCount(patients.get(i).getCaseCount());
                    patientDecrypted.setUpdated_time(patients.get(i).getUpdated_time());
                    patientDecrypted.setIs_archived(patients.get(i).getIs_archived());
                    patientDecrypted.setSkin_cancer_history(patients.get(i).getSkin_cancer_history());
                    patientDecrypted.setSkin_type_id(patients.get(i).getSkin_type_id());

                    // The encrypted fields are given the same values as the plain ones read from
                    // the table.
                    patientDecrypted.setFirstNameEncrypted(patients.get(i).getFirst_name());
                    patientDecrypted.setLastNameEncrypted(patients.get(i).getLast_name());
                    patientDecrypted.setDateOfBirthEncrypted(patients.get(i).getDate_of_birth());
                    patientDecrypted.setGenderEncrypted(patients.get(i).getGender());
                    patientDecrypted.setSkinCancerHistoryEncrypted(patients.get(i).getSkin_cancer_history());

                    distinctPatients.add(patientDecrypted);

                }

            }
        }
        // Callers read the result by position: index 0 is the map from patient id to its cases,
        // and index 1 is the list of distinct patients.
        ArrayList data = new ArrayList(2);
        data.add(_listDataChild);
        data.add(distinctPatients);

        return data;
    }

    /**
     * When userID is the signed-in user, this returns that user's patients. For any other value,
     * the argument is matched against patient_id instead.
     */
    public List<Patient> getAllPatients(int userID) {
        List<Patient> patientList = new ArrayList<>();

        String selectQueryPatient;

        if (userID == AppManager.getInstance().getMyUserID()) {
            selectQueryPatient = "SELECT * FROM " + Patient + " where (user_id = " + userID + ")";
        } else {
            selectQueryPatient = "SELECT * FROM " + Patient + " where (patient_id = " + userID + ")";
        }
        synchronized (db) {
            Cursor cursor = db.rawQuery(selectQueryPatient, null);
            if (cursor.moveToFirst()) {
                do {
                    Patient patient = new Patient();
                    patient.setCreated_time(cursor.getInt(1));
                    patient.setDate_of_birth(cursor.getString(2));
                    patient.setFirst_name(cursor.getString(3));
                    patient.setGender(cursor.getString(4));
                    patient.setIs_archived(cursor.getInt(5));
                    patient.setIs_me(cursor.getInt(6));
                    patient.setLast_name(cursor.getString(7));
                    patient.setPatient_id(cursor.getInt(8));
                    patient.setSkin_cancer_history(cursor.getString(9));
                    patient.setSkin_type_id(cursor.getInt(10));
                    patient.setUpdated_time(cursor.getInt(11));
                    // user_id is set from the argument, not read from column 12.
                    patient.setUser_id(userID);
                    // Column 13 is read as a string into patient_id_local.
                    patient.setPatient_id_local(cursor.getString(13));
                    // Adding Patient to list
                    patientList.add(patient);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        Log.d("Showing all patients: ", "shown..");

        return patientList;
    }

    /**
     * Returns this user's patients whose patient_id is still 0. Their text fields are passed
     * through MainActivity.encryptIt.
     */
    public List<Patient_> getAllNewPatients(int userID) {
        List<Patient_> patientList = new ArrayList<>();

        // A patient_id of 0 selects rows that have no patient id yet.
        String selectQuery = "SELECT * FROM " + Patient + " where (user_id = " + userID + " AND patient_id = 0)";
        synchronized (db) {
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    Patient_ patient = new Patient_();
                    patient.setCreated_time(cursor.getInt(1));
                    patient.setDate_of_birth(MainActivity.encryptIt(cursor.getString(2)));
                    patient.setFirst_name(MainActivity.encryptIt(cursor.getString(3)));
                    patient.setGender(MainActivity.encryptIt(cursor.getString(4)));
                    patient.setIs_archived(cursor.getInt(5));
                    patient.setIs_me(cursor.getInt(6));
                    patient.setLast_name(MainActivity.encryptIt(cursor.getString(7)));
                    // Skin cancer history goes through encryptIt only when it is non-empty;
                    // otherwise "" is sent. The other text fields are passed as read.
                    if (cursor.getString(9) != null && !cursor.getString(9).equals("")) {
                        patient.setSkin_cancer_history(MainActivity.encryptIt(cursor.getString(9)));
                    }else {
                        patient.setSkin_cancer_history("");
                    }

                    patient.setSkin_type_id(cursor.getInt(10));
                    patient.setUpdated_time(cursor.getInt(11));
                    // Unlike getAllPatients, user_id is taken from column 12 here.
                    patient.setUser_id(cursor.getInt(12));
                    // The string in column 13 becomes the patient id of the Patient_ object,
                    // because column 8 is 0 for every row this query returns.
                    patient.setPatient_id(cursor.getString(13));

                    // Adding Patient to list
                    patientList.add(patient);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        Log.d("Getting new patients: ", "shown..");

        return patientList;
    }

}

package com.selvirio.dermlitex.database;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.selvirio.dermlitex.HelperDataModels.CaseModel;
import com.selvirio.dermlitex.HelperDataModels.ChatHelperModels.ChatMessageFull;
import com.selvirio.dermlitex.ResponseModels.Case;
import com.selvirio.dermlitex.ResponseModels.Image;
import com.selvirio.dermlitex.ResponseModels.Patient;
import com.selvirio.dermlitex.ResponseModels.PatientDecrypted;
import com.selvirio.dermlitex.ResponseModels.ShareCase;
import com.selvirio.dermlitex.ResponseModels.User;
import com.selvirio.dermlitex.managers.AppManager;
import com.selvirio.dermlitex.managers.DatabaseManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class DermlitexDatabase extends SQLiteOpenHelper {
    /**
     * This one connection is shared by all instances and is also the lock for every query below.
     * It must be assigned before these methods run, because synchronizing on null throws
     * NullPointerException.
     */
    private static SQLiteDatabase db = null;
    public static final String User = "User";
    public static final String Patient = "Patient";
    /**
     * The table is named Case_ because CASE is an SQL keyword and would not parse as a bare table
     * name. Queries must use this constant.
     */
    public static final String Case = "Case_";
    public static final String ShareCase = "ShareCase";
    public static final String Image = "Image";

    /**
     * Returns a two-element list. Index 0 is a HashMap from patient_id to that patient's CaseModel
     * list. Index 1 is the list of PatientDecrypted headers. Only patients with at least one
     * matching case appear in either.
     */
    public ArrayList getAllCasesWhichArePendingForReviewFromUserID(int userID, int isArchived, HashMap<Integer, List<CaseModel>> _listDataChild, List<PatientDecrypted> _listDataHeader) {
        ArrayList data = new ArrayList();
        List<ShareCase> shareCasesList = new ArrayList<>();
        List<Case> casesList = new ArrayList<>();
        List<PatientDecrypted> _listDataHeader1 = new ArrayList<>();
        HashMap<Integer, List<CaseModel>> _listDataChild1 = new HashMap<>();

        String selectQueryPatient;
        // For the current user, patients are matched by owner user_id. For any other userID, the
        // value is compared against patient_id instead.
        if (userID == AppManager.getInstance().getMyUserID()) {
            selectQueryPatient = "SELECT * FROM " +  Patient + " where (user_id = " + userID + ")";
        } else {
            selectQueryPatient = "SELECT * FROM " +  Patient + " where (patient_id = " + userID + ")";
        }

        List<Patient> patients = new ArrayList<>();

        synchronized (db) {
            Cursor cursor = db.rawQuery(selectQueryPatient, null);

            // On an empty result moveToFirst returns false and no rows are added. The cursor is
            // still closed below.
            if (cursor.moveToFirst()) {
                do {
                    Patient patient = new Patient();
                    // Column positions follow the Patient table's column order under SELECT *.
                    // Column 0 is never read. Adding or reordering columns shifts every index
                    // here.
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

        for (int i = 0; i < patients.size(); i++) {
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
            // The Encrypted fields receive the same stored values as the plain fields. No
            // decryption happens in this method.
            patientDecrypted.setFirstNameEncrypted(patients.get(i).getFirst_name());
            patientDecrypted.setLastNameEncrypted(patients.get(i).getLast_name());
            patientDecrypted.setDateOfBirthEncrypted(patients.get(i).getDate_of_birth());
            patientDecrypted.setGenderEncrypted(patients.get(i).getGender());
            patientDecrypted.setSkinCancerHistoryEncrypted(patients.get(i).getSkin_cancer_history());
            _listDataHeader1.add(patientDecrypted);
        }

        // Share requests not addressed to this user that are still open (requested, not yet answered or stopped)
        int zero = 0;
        String selectQueryShareCases = "SELECT * FROM " +  ShareCase + " where (shared_with_user_id != " +  userID +
                " AND request_time != " + zero + " AND accept_time = " + zero +" AND cancel_time = " + zero +
                " AND reject_time = " + zero +" AND stop_reviewing_time = " + zero +") ORDER BY request_time DESC";

        synchronized (db) {
            Cursor cursor = db.rawQuery(selectQueryShareCases, null);

            if (cursor.moveToFirst()) {
                do {
                    ShareCase shareCase = new ShareCase();
                    shareCase.setAccept_time(cursor.getInt(1));
                    shareCase.setCancel_time(cursor.getInt(2));
                    shareCase.setCase_id(cursor.getInt(3));
                    shareCase.setCreated_time(cursor.getInt(4));
                    // Column 5 is not read. All indexes depend on the ShareCase table's column
                    // order.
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

        List<CaseModel> casesListDecrypted;
        List<PatientDecrypted> headers = new ArrayList<>();
        for (int j = 0; j < _listDataHeader1.size(); j++) {
            casesListDecrypted = new ArrayList<>();
            PatientDecrypted patient = _listDataHeader1.get(j);

            // One Case query runs per patient per open share row. For example, 3 patients and 10
            // share rows make 30 queries, plus one image query per matched case.
            for (int k = 0; k < shareCasesList.size(); k++) {
                String selectQueryCases = "SELECT * FROM " +  Case + " where (case_id = " + shareCasesList.get(k).getCase_id() +
                        " AND patient_id = " + patient.getPatient_id() +" )";

                synchronized (db) {
                    Cursor cursor = db.rawQuery(selectQueryCases, null);

                    if (cursor.moveToFirst()) {
                        do {
                            Case case_ = new Case();
                            case_.setCase_id(cursor.getInt(1));
                            // Several ShareCase rows can name the same case_id. Only case_id is
                            // read before this check, so a repeated case is skipped and each case
                            // appears once per patient's list.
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

                                CaseModel caseModel = new CaseModel();
                                caseModel.setCase_id(case_.getCase_id());
                                caseModel.setCreated_time_case(case_.getCreated_time());
                                // A null or empty value becomes "", so readers of CaseModel never
                                // see null for this field.
                                if (case_.getFirst_noticed() != null && !case_.getFirst_noticed().equals("")) {
                                    caseModel.setFirst_noticed(case_.getFirst_noticed());
                                } else {
                                    caseModel.setFirst_noticed("");
                                }
                                caseModel.setIs_archived(case_.getIs_archived());
                                caseModel.setIs_recently_change(case_.getIs_recently_changed());
                                caseModel.setIs_seen_doctor(case_.getIs_seen_doctor());
                                if (case_.getLocation() != null && !case_.getLocation().equals("")) {
                                    caseModel.setLocation(case_.getLocation());
                                } else {
                                    caseModel.setLocation("");
                                }
                                caseModel.setNewest_photo_time(case_.getNewest_photo_time());

                                if (case_.getNickname() != null && !case_.getNickname().equals("")) {
                                    caseModel.setNickname(case_.getNickname());
                                } else {
                                    caseModel.setNickname("");
                                }
                                caseModel.setPatient_id_case(case_.getPatient_id());
                                caseModel.setUpdated_time_case(case_.getUpdated_time());
                                caseModel.setOldest_photo_time(case_.getOldest_photo_time());
                                caseModel.setReminder_time(case_.getReminder_time());
                                if (case_.getSymptoms() != null && !case_.getSymptoms().equals("")) {
                                    caseModel.setSymptoms(case_.getSymptoms());
                                } else {
                                    caseModel.setSymptoms("");
                                }
                                // These take the raw column values, which can still be null. The
                                // plain fields above are normalized to "".
                                caseModel.setDoctorOpinionEncrypted(case_.getDoctor_opinion());
                                caseModel.setFirstNoticedEncrypted(case_.getFirst_noticed());
                                caseModel.setSymptomsEncrypted(case_.getSymptoms());
                                if (case_.getLocation() != null && !case_.getLocation().equals("")) {
                                    caseModel.setLocation(case_.getLocation());
                                } else {
                                    caseModel.setLocation("");
                                }
                                caseModel.setShare_case_id(DatabaseManager.getInstance(AppManager.getInstance().getContext()).getShareCaseID(caseModel.getCase_id()));
                                List<User> usersList = DatabaseManager.getInstance(AppManager.getInstance().getContext()).getShareCaseUsers(caseModel.getCase_id(), AppManager.getInstance().getMyUserID(),"pending");
                                // The status is "Pending" if any pending users exist, else
                                // "Shared" if any shared users exist, else it stays "Share". The
                                // user list stored below is whichever list was fetched last and
                                // may be empty.
                                caseModel.setSharingStatus("Share");
                                if (!usersList.isEmpty()) {
                                    caseModel.setSharingStatus("Pending");
                                } else {
                                    usersList = DatabaseManager.getInstance(AppManager.getInstance().getContext()).getShareCaseUsers(caseModel.getCase_id(), AppManager.getInstance().getMyUserID(),"Shared");
                                    if (!usersList.isEmpty()) {
                                        caseModel.setSharingStatus("Shared");
                                    }
                                }
                                caseModel.setShareCaseUsers(usersList);
                                // The chat may be null when the share has no messages. The
                                // sender's username is looked up only when a message exists.
                                ChatMessageFull chat = DatabaseManager.getInstance(AppManager.getInstance().getContext()).getLatestChatMessage(caseModel.getShare_case_id(), AppManager.getInstance().getMyUserID());
                                if (chat != null) {
                                    caseModel.setChatMessageUSername(DatabaseManager.getInstance(AppManager.getInstance().getContext()).getUsername(chat.getUser_id_sender()));
                                }
                                caseModel.setChatMessageFull(chat);

                                List<Image> areaImages = new ArrayList<>();
                                List<Image> closeUpImages = new ArrayList<>();
                                // Images with is_deleted set are excluded. A case with no images
                                // gets two empty lists.
                                String selectQueryImages = "SELECT * FROM " + Image + " where" + " ( case_id = " + caseModel.getCase_id() + " AND is_deleted == 0 " + ")";

                                // This locks the same db monitor already held by the enclosing
                                // block. Java monitors are reentrant, so this does not deadlock.
                                // The outer cursor stays open while this query runs.
                                synchronized (db) {
                                    Cursor cursor1 = db.rawQuery(selectQueryImages, null);

                                    if (cursor1.moveToFirst()) {
                                        do {
                                            Image image = new Image();
                                            image.setIs_closeup(cursor1.getInt(1));
                                            image.setArea_image_id(cursor1.getInt(2));
                                            image.setCase_id(cursor1.getInt(3));
                                            image.setCreated_time(cursor1.getInt(4));
                                            image.setImage_id(cursor1.getInt(5));
                                            image.setImage_name(cursor1.getString(6));
                                            image.setImage_url(cursor1.getString(7));
                                            image.setIs_archived_image(cursor1.getInt(8));
                                            image.setOrigin_x(cursor1.getInt(9));
                                            image.setOrigin_y(cursor1.getInt(10));
                                            image.setUpdated_time(cursor1.getInt(11));

                                            // An is_closeup value of 0 marks an area image. Any
                                            // other value is treated as a close-up.
                                            if (image.getIs_closeup() == 0) {
                                                areaImages.add(image);
                                            }else{
                                                closeUpImages.add(image);
                                            }
                                        } while (cursor1.moveToNext());
                                    }
                                    cursor1.close();
                                }
                                caseModel.setAreaImages(areaImages);
                                Collections.sort(areaImages, new Comparator<Image>() {
                                    @Override
                                    public int compare(Image img1, Image img2) {
                                        // If either image has updated_time 0, the pair is ordered
                                        // by image_id descending. Otherwise it is ordered by
                                        // created_time descending, so the newest image comes first
                                        // either way.
                                        if (img1.getUpdated_time() == 0 || img2.getUpdated_time() == 0) {
                                            return Integer.valueOf(img2.getImage_id()).compareTo(Integer.valueOf(img1.getImage_id()));
                                        }
                                        return Long.valueOf(img2.getCreated_time()).compareTo(Long.valueOf(img1.getCreated_time()));
                                    }
                                });

                                Collections.sort(closeUpImages, new Comparator<Image>() {
                                    @Override
                                    public int compare(Image img1, Image img2) {
                                        if (img1.getUpdated_time() == 0 || img2.getUpdated_time() == 0) {
                                            return Integer.valueOf(img2.getImage_id()).compareTo(Integer.valueOf(img1.getImage_id()));
                                        }
                                        return Long.valueOf(img2.getCreated_time()).compareTo(Long.valueOf(img1.getCreated_time()));
                                    }
                                });
                                caseModel.setCloseupImages(closeUpImages);
                                casesListDecrypted.add(caseModel);
                            }

                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
            }

            // Patients with no open shared cases are left out of both the map and the header list.
            if (!casesListDecrypted.isEmpty()) {
                casesListDecrypted = DatabaseManager.getInstance(AppManager.getInstance().getContext()).getSortedListOfCases(casesListDecrypted);
                _listDataChild1.put(patient.getPatient_id(), casesListDecrypted);
                headers.add(patient);
            }
        }

        // The child map must be added before the headers. Callers read the result by index 0 and
        // 1.
        data.add(_listDataChild1);
        data.add(headers);
        return data;
    }
}

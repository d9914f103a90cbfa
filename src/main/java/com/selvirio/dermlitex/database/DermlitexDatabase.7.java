package com.selvirio.dermlitex.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.selvirio.dermlitex.HelperDataModels.CaseModel;
import com.selvirio.dermlitex.HelperDataModels.ChatHelperModels.ChatMessageFull;
import com.selvirio.dermlitex.MainActivity;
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

/**
 * Helper for the local SQLite store. Every read goes through the shared static handle inside
 * synchronized (db), so the handle must already be open; synchronizing on a null db throws
 * NullPointerException.
 */
public class DermlitexDatabase extends SQLiteOpenHelper {

	private static SQLiteDatabase db = null;
	public static final String User = "User";
	public static final String Image = "Image";

	/**
	 * The table is named with a trailing underscore because CASE is an SQL keyword and would
	 * otherwise need quoting in every query.
	 */
	public static final String Case = "Case_";

	public static final String Patient = "Patient";
	public static final String ShareCase = "ShareCase";

	/**
	 * Returns a two-element list. Index 0 is a HashMap from patient_id to that patient's CaseModel
	 * list, and index 1 is the list of PatientDecrypted headers. Callers must read the elements by
	 * position and cast them. A patient appears in either element only if at least one shared case
	 * matched.
	 */
	public ArrayList getAllCasesWhichAreSharedForReviewFromUserID(int userID, int isArchived, HashMap<Integer, List<CaseModel>> _listDataChild, List<PatientDecrypted> _listDataHeader) {
// Prepare all parents , ie Patients
		List<ShareCase> shareCasesList = new ArrayList<ShareCase>();
		List<Case> casesList = new ArrayList<Case>();
		ArrayList data = new ArrayList();
		List<PatientDecrypted> _listDataHeader1 = new ArrayList<>();
		HashMap<Integer, List<CaseModel>> _listDataChild1 = new HashMap<>();
		String selectQuery;
		List<Patient> patients = new ArrayList<Patient>();
		// For the signed-in user the id selects every patient the user owns; for any other id the
		// value is matched against patient_id instead.
		if (userID == AppManager.getInstance().getMyUserID()) {
			selectQuery = "SELECT * FROM " + Patient + " where (user_id = " + userID + ")";
		} else {
			selectQuery = "SELECT * FROM " + Patient + " where (patient_id = " + userID + ")";
		}
		synchronized (db) {
			Cursor cursor = db.rawQuery(selectQuery, null);
			if (cursor.moveToFirst()) {
				do {
					Patient patient = new Patient();
					// Columns are read by position starting at 1, so column 0 is never read.
					// Adding or reordering table columns silently shifts every field.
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

		for (int i = 0; i < patients.size(); i++){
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
			patientDecrypted.setFirstNameEncrypted(patients.get(i).getFirst_name());
			patientDecrypted.setLastNameEncrypted(patients.get(i).getLast_name());
			patientDecrypted.setDateOfBirthEncrypted(patients.get(i).getDate_of_birth());
			patientDecrypted.setGenderEncrypted(patients.get(i).getGender());
			patientDecrypted.setSkinCancerHistoryEncrypted(patients.get(i).getSkin_cancer_history());
			_listDataHeader1.add(patientDecrypted);
		}
		// A zero timestamp means the event never happened. This filter keeps shares that were
		// requested and accepted, were never cancelled, rejected or stopped, and were shared with
		// someone other than userID.
		int numberZero = 0;
		String selectQuery1 = "SELECT * FROM " + ShareCase + " where (shared_with_user_id != " + userID +
				" AND request_time != " + numberZero + " AND accept_time != " + numberZero + " AND cancel_time = " + numberZero
				+ " AND reject_time = " + numberZero + " AND stop_reviewing_time = " + numberZero + ") ORDER BY accept_time DESC";
		Cursor cursor;
		synchronized (db) {
			cursor = db.rawQuery(selectQuery1, null);
			if (cursor.moveToFirst()) {
				do {
					ShareCase shareCase = new ShareCase();
					shareCase.setAccept_time(cursor.getInt(1));
					shareCase.setCancel_time(cursor.getInt(2));
					shareCase.setCase_id(cursor.getInt(3));
					shareCase.setCreated_time(cursor.getInt(4));
					// Column 5 is skipped here, so the indexes jump from 4 to 6.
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
		List<PatientDecrypted> headers = new ArrayList<>();
		// One Case query runs for every pair of patient and share row. For example, 3 patients and
		// 10 shares give 30 queries.
		for (int j = 0; j < _listDataHeader1.size(); j++) {
			List<CaseModel> casesListDecrypted = new ArrayList<>();
			PatientDecrypted patient = _listDataHeader1.get(j);
			for (int i = 0; i < shareCasesList.size(); i++) {
				// Matching on both case_id and patient_id makes a shared case land only under the
				// patient who owns it.
				String selectQuery2 = "SELECT * FROM " + Case + " where (case_id = " + shareCasesList.get(i).getCase_id() + " AND patient_id = " + patient.getPatient_id() + " )";
				synchronized (db) {
					cursor = db.rawQuery(selectQuery2, null);
					if (cursor.moveToFirst()) {
						do {
							Case case_ = new Case();
							// Only case_id is read first, so a case that already came in through
							// another share row is skipped before the remaining columns are
							// parsed.
							case_.setCase_id(cursor.getInt(1));
							// skip cases that are already in the list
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
								// A null or empty value is stored as "", so the model never holds
								// null for first_noticed, location, nickname or symptoms.
								if (case_.getFirst_noticed() != null && !case_.getFirst_noticed().equals("")) {

									newCase.setFirst_noticed(case_.getFirst_noticed());
								} else {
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
								} else {
									newCase.setNickname("");
								}
								newCase.setPatient_id_case(case_.getPatient_id());
								newCase.setUpdated_time_case(case_.getUpdated_time());
								newCase.setOldest_photo_time(case_.getOldest_photo_time());
								newCase.setReminder_time(case_.getReminder_time());
								if (case_.getSymptoms() != null && !case_.getSymptoms().equals("")) {

									// Symptoms is the only field passed through decryptIt here;
									// the other text fields are copied as stored.
									newCase.setSymptoms(MainActivity.decryptIt(case_.getSymptoms()));
								} else {
									newCase.setSymptoms("");
								}
								// set the encrypted values as well
								newCase.setNicknameEncrypted(case_.getNickname());
								newCase.setDoctorOpinionEncrypted(case_.getDoctor_opinion());
								newCase.setFirstNoticedEncrypted(case_.getFirst_noticed());
								newCase.setSymptomsEncrypted(case_.getSymptoms());
								if (case_.getLocation() != null && !case_.getLocation().equals("")) {
									newCase.setLocation(case_.getLocation());
								} else {
									newCase.setLocation("");
								}
								// The share case id must be set before getLatestChatMessage below,
								// which looks the message up by that id.
								newCase.setShare_case_id(DatabaseManager.getInstance(AppManager.getInstance().getContext()).getShareCaseID(newCase.getCase_id()));
								// add the users who have we shared case with
								List<User> shareCaseUsers = DatabaseManager.getInstance(AppManager.getInstance().getContext()).getShareCaseUsers(newCase.getCase_id(), AppManager.getInstance().getMyUserID(), "pending");
								newCase.setSharingStatus("Share");
								if (shareCaseUsers.isEmpty()) {
									shareCaseUsers = DatabaseManager.getInstance(AppManager.getInstance().getContext()).getShareCaseUsers(newCase.getCase_id(), AppManager.getInstance().getMyUserID(), "shared");
									if (!shareCaseUsers.isEmpty()) {
										newCase.setSharingStatus("Shared");
									}
								} else {

									newCase.setSharingStatus("Pending");
								}
								newCase.setShareCaseUsers(shareCaseUsers);

								// chat message full
								ChatMessageFull chatMessageFull = DatabaseManager.getInstance(AppManager.getInstance().getContext()).getLatestChatMessage(newCase.getShare_case_id(), AppManager.getInstance().getMyUserID());
								if (chatMessageFull != null) {
									newCase.setChatMessageUSername(DatabaseManager.getInstance(AppManager.getInstance().getContext()).getUsername(chatMessageFull.getUser_id_sender()));
								}
								newCase.setChatMessageFull(chatMessageFull);

								List<Image> imagesListArea = new ArrayList<>();
								List<Image> imagesListCloseup = new ArrayList<>();
								// SQLite accepts == as equality, so this behaves the same as
								// is_deleted = 0.
								String selectQueryImage = "SELECT * FROM " + Image + " where ( case_id = " + newCase.getCase_id() + " AND is_deleted == 0 )";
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
											// An is_closeup of 0 means an area image; any other
											// value goes to the close-up list.
											if (image.getIs_closeup() == 0) {
												imagesListArea.add(image);
											} else {
												imagesListCloseup.add(image);
											}
										} while (cursorImg.moveToNext());
									}
									cursorImg.close();
								}
								newCase.setAreaImages(imagesListArea);
								newCase.setCloseupImages(imagesListCloseup);
								// sort the images, newest first
								Collections.sort(imagesListArea, new Comparator<Image>() {
									@Override
									public int compare(Image img1, Image img2) {
										// When both images have a non-zero updated_time, they
										// order by created_time, newest first: created 200 comes
										// before 100. If either updated_time is 0, they order by
										// image_id descending instead: id 7 comes before id 5.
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
				} // sync
			}
			// A patient with no matching cases is left out of both the map and the headers, so the
			// two stay aligned.
			if (!casesListDecrypted.isEmpty()){
			casesListDecrypted = DatabaseManager.getInstance(AppManager.getInstance().getContext()).getSortedListOfCases(casesListDecrypted);
				// lets add this list now in the view list
				_listDataChild1.put(patient.getPatient_id(), casesListDecrypted);
				headers.add(patient);
		}
	}
		data.add(_listDataChild1);
		data.add(headers);
		return data;
}

	// checks if a case with this id is already in the list
	private boolean checkIfCaseIsAlreadyAddedInList(int case_id, List<CaseModel> casesListDecrypted) {
		boolean status = false;
		for (int i = 0; i < casesListDecrypted.size(); i++){
			CaseModel caseModel = casesListDecrypted.get(i);
			if (caseModel.getCase_id() == case_id){
				status = true;
				break;
			}
		}
		return status;
	}

	// checks if a case with this id is already in the list
	private boolean checkIfCaseIsAlreadyAddedInList2(int case_id, List<Case> casesListDecrypted) {
		boolean status = false;
		for (int i = 0; i < casesListDecrypted.size(); i++){
			Case caseModel = casesListDecrypted.get(i);
			if (caseModel.getCase_id() == case_id){
				status = true;
				break;
			}
		}
		return status;
	}

	/**
	 * Counts the shared cases the first method would list, using the same patient and share
	 * filters. There is no ORDER BY because only the total is used.
	 */
	public int getCountAllCasesWhichAreSharedForReviewFromUserID(int userID, int isArchived) {
// Prepare all parents , ie Patients
		List<ShareCase> shareCasesList = new ArrayList<ShareCase>();
		List<Case> casesList = new ArrayList<Case>();
		String selectQuery;
		List<Patient> patientList = new ArrayList<Patient>();
		if (userID == AppManager.getInstance().getMyUserID()) {
			selectQuery = "SELECT * FROM " + Patient + " where (user_id = " + userID + ")";
		} else {
			selectQuery = "SELECT * FROM " + Patient + " where (patient_id = " + userID + ")";
		}
		Cursor cursor;
		synchronized (db) {
			cursor = db.rawQuery(selectQuery, null);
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
					patientList.add(patient);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		int numberZero = 0;
		String selectQuery1 = "SELECT * FROM " + ShareCase + " where (shared_with_user_id != " + userID +
				" AND request_time != " + numberZero + " AND accept_time != " + numberZero + " AND cancel_time = " + numberZero
				+ " AND reject_time = " + numberZero + " AND stop_reviewing_time = " + numberZero + ")";
		synchronized (db) {
			cursor = db.rawQuery(selectQuery1, null);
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
		for (int j = 0; j < patientList.size(); j++) {
			Patient patient = patientList.get(j);
			for (int i = 0; i < shareCasesList.size(); i++) {
				String selectQuery2 = "SELECT * FROM " + Case + " where (patient_id = " + patient.getPatient_id()
						+ " AND case_id = " + shareCasesList.get(i).getCase_id() + ")";
				synchronized (db) {
					cursor = db.rawQuery(selectQuery2, null);
					if (cursor.moveToFirst()) {
						do {
							Case case_ = new Case();
							case_.setCase_id(cursor.getInt(1));
							// skip cases that are already in the list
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
				} // sync
			}
		}
		// Number of distinct case rows found, or 0 when no patient or share row matched.
		return casesList.size();
	}
}

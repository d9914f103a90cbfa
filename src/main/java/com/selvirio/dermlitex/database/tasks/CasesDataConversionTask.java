/*
 * Runs in two phases. doInBackground reads every patient of the cached sync response and converts
 * each one's active and archived cases with convertCases against one shared image list. It
 * collects the results in this task's own list and maps. onPostExecute then copies them into
 * AppManager's collections on the UI thread and asks each screen that has a live static instance
 * to redraw. AppManager's collections change only in that last step, so no screen reads a load
 * that is still being built.
 */
package com.selvirio.dermlitex.database.tasks;

import android.os.AsyncTask;

import com.selvirio.dermlitex.AllCasesActivity;
import com.selvirio.dermlitex.DataModels.Case;
import com.selvirio.dermlitex.HelperDataModels.CaseModel;
import com.selvirio.dermlitex.HelperDataModels.ChatHelperModels.ChatMessageFull;
import com.selvirio.dermlitex.ResponseModels.Image;
import com.selvirio.dermlitex.ResponseModels.Patient;
import com.selvirio.dermlitex.ResponseModels.PatientDecrypted;
import com.selvirio.dermlitex.ResponseModels.User;
import com.selvirio.dermlitex.fragments.HomeFragment;
import com.selvirio.dermlitex.fragments.PatientHomeFragment;
import com.selvirio.dermlitex.fragments.PatientsFragment;
import com.selvirio.dermlitex.managers.AppManager;
import com.selvirio.dermlitex.managers.DatabaseManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Loads the signed-in user's patients and their active and archived cases from the database into
 * AppManager's patient list and case maps, then refreshes the screens that show them. The lists are
 * built off the UI thread and swapped in on it.
 */
public class CasesDataConversionTask extends AsyncTask<String, Void, String> {

	/**
	 * Built in doInBackground and read only in onPostExecute. An AsyncTask instance runs once, so
	 * these hold exactly one load and never need clearing.
	 */
	List<PatientDecrypted> patientsList = new ArrayList<>();
	HashMap<Integer, List<CaseModel>> listDataChild = new HashMap<>();
	HashMap<Integer, List<CaseModel>> listDataChildArchive = new HashMap<>();

	/**
	 * Returns null; the result travels through the three fields instead. The grouping call below
	 * must run before the loop, because the loop reads the maps that call fills.
	 */
	@Override
	protected String doInBackground(String... f_url) {
		DatabaseManager dbManager = DatabaseManager.getInstance(AppManager.getInstance().getContext());
		int myUserID = AppManager.getInstance().getMyUserID();

		// Groups the cases by patient id into the manager's active and archived maps.
		dbManager.getAllCasesFromDBAndSetToOurDataSetMapInDataBaseManager(myUserID);
		List<Patient> patients = dbManager.getSyncDataResponse().getData().getOther_devices_records().getPatients();
		// All images are read once and passed to every convertCases call, which filters them per
		// case instead of querying the database per case.
		List<com.selvirio.dermlitex.HelperDataModels.Image> images = dbManager.getAllImagesInDatabase();

		for (int i = 0; i < patients.size(); i++) {
			Patient patient = patients.get(i);
			// get returns null for a patient with no cases in that map. convertCases turns that
			// into an empty list, so the counts below become 0 and the patient still gets an
			// entry.
			List<CaseModel> cases = convertCases(dbManager.getListDataChild().get(patient.getPatient_id()), images);
			List<CaseModel> casesArchived = convertCases(dbManager.getListDataChildArchive().get(patient.getPatient_id()), images);

			PatientDecrypted patientDecrypted = new PatientDecrypted();
			patientDecrypted.setFirst_name(patient.getFirst_name());
			patientDecrypted.setLast_name(patient.getLast_name());
			patientDecrypted.setDate_of_birth(patient.getDate_of_birth());
			patientDecrypted.setGender(patient.getGender());
			patientDecrypted.setIs_me(patient.getIs_me());
			patientDecrypted.setPatient_id(patient.getPatient_id());
			patientDecrypted.setPatient_id_local(patient.getPatient_id_local());
			patientDecrypted.setCreated_time(patient.getCreated_time());
			patientDecrypted.setUser_id(patient.getUser_id());
			patientDecrypted.setUpdated_time(patient.getUpdated_time());
			patientDecrypted.setIs_archived(patient.getIs_archived());
			patientDecrypted.setSkin_cancer_history(patient.getSkin_cancer_history());
			patientDecrypted.setSkin_type_id(patient.getSkin_type_id());
			// The database holds the plain values; the Encrypted fields get the same ones, as in
			// DermlitexDatabase's list queries.
			patientDecrypted.setFirstNameEncrypted(patient.getFirst_name());
			patientDecrypted.setLastNameEncrypted(patient.getLast_name());
			patientDecrypted.setDateOfBirthEncrypted(patient.getDate_of_birth());
			patientDecrypted.setGenderEncrypted(patient.getGender());
			patientDecrypted.setSkinCancerHistoryEncrypted(patient.getSkin_cancer_history());
			patientDecrypted.setCaseCount(cases.size());
			patientDecrypted.setArchivedCasesCount(casesArchived.size());
			patientsList.add(patientDecrypted);

			// Keyed by the server patient id, which is the key getCurrentDataList uses to look up
			// a patient's cases.
			listDataChild.put(patient.getPatient_id(), dbManager.getSortedListOfCases(cases));
			listDataChildArchive.put(patient.getPatient_id(), dbManager.getSortedListOfCases(casesArchived));
		}
		return null;
	}

	@Override
	protected void onPostExecute(String indicator) {
		// AppManager's list and the two maps are cleared and refilled in place rather than
		// replaced, so adapters holding those same objects see the new content. This runs on the
		// UI thread, so screens never read a half-filled collection.
		AppManager.getInstance().getPatientsListDecrypted().clear();
		AppManager.getInstance().getPatientsListDecrypted().addAll(patientsList);
		AppManager.getInstance().getListDataChildCases().clear();
		AppManager.getInstance().getListDataChildCases().putAll(listDataChild);
		AppManager.getInstance().getListDataChildCasesArchive().clear();
		AppManager.getInstance().getListDataChildCasesArchive().putAll(listDataChildArchive);

		// Every refresh below runs after all three collections are swapped, so each screen redraws
		// from the new data. A null reference is simply skipped.
		if (HomeFragment.homeFragment != null) {
			HomeFragment.homeFragment.refreshDataListAfterAPushIsReceived();
		}
		if (PatientsFragment.patientsFragment != null) {
			PatientsFragment.patientsFragment.notifyDataSetChanged();
		}
		if (PatientHomeFragment.patientHomeFragment != null) {
			PatientHomeFragment.patientHomeFragment.refreshDataListAfterAPushIsReceived();
		}
		if (AllCasesActivity.allCasesActivity != null) {
			AllCasesActivity.allCasesActivity.refreshDataList();
		}
	}

	/**
	 * Builds a CaseModel for each case, the way DermlitexDatabase's list queries do: plain fields
	 * never null, the images that are not deleted split into area and close-up, the sharing status
	 * with its users, and the latest chat message.
	 */
	private List<CaseModel> convertCases(List<Case> cases, List<com.selvirio.dermlitex.HelperDataModels.Image> images) {
		List<CaseModel> caseModels = new ArrayList<>();
		if (cases == null) {
			return caseModels;
		}
		DatabaseManager dbManager = DatabaseManager.getInstance(AppManager.getInstance().getContext());
		int myUserID = AppManager.getInstance().getMyUserID();

		for (int i = 0; i < cases.size(); i++) {
			Case case_ = cases.get(i);
			CaseModel caseModel = new CaseModel();
			// Case_id takes the server id and Case_id_case takes the local id. The image matching
			// below relies on that pairing.
			caseModel.setCase_id(case_.getCase_id_case());
			caseModel.setCase_id_case(case_.getCase_id_local());
			caseModel.setPatient_id_case(case_.getPatient_id_case());
			caseModel.setPatient_id_local(case_.getPatient_id_local());
			caseModel.setCreated_time_case(case_.getCreated_time_case());
			caseModel.setUpdated_time_case(case_.getUpdated_time_case());
			caseModel.setNewest_photo_time(case_.getNewest_photo_time());
			caseModel.setOldest_photo_time(case_.getOldest_photo_time());
			caseModel.setReminder_time(case_.getReminder_time());
			caseModel.setIs_archived(case_.getIs_archived());
			caseModel.setIs_recently_change(case_.getIs_recently_change());
			caseModel.setIs_seen_doctor(case_.getIs_seen_doctor());
			// notNull turns a missing text into "", so screens can show or compare it without null
			// checks. The Encrypted copies below keep the raw value, null included.
			caseModel.setNickname(notNull(case_.getNickname()));
			caseModel.setLocation(notNull(case_.getLocation()));
			caseModel.setSymptoms(notNull(case_.getSymptoms()));
			caseModel.setFirst_noticed(notNull(case_.getFirst_noticed()));
			caseModel.setDoctor_opinion(notNull(case_.getDoctor_opinion()));
			caseModel.setRecent_changes_description(notNull(case_.getRecent_changes_description()));
			// Saving a case writes these fields (addNewCaseWithEncryptedDataMembers), so they carry
			// the same stored values.
			caseModel.setNicknameEncrypted(case_.getNickname());
			caseModel.setLocationEncrypted(case_.getLocation());
			caseModel.setSymptomsEncrypted(case_.getSymptoms());
			caseModel.setFirstNoticedEncrypted(case_.getFirst_noticed());
			caseModel.setDoctorOpinionEncrypted(case_.getDoctor_opinion());
			caseModel.setRecent_changes_descriptionEncrypted(case_.getRecent_changes_description());

			caseModel.setShare_case_id(dbManager.getShareCaseID(caseModel.getCase_id()));
			// The pending query is checked first, so a case with both kinds of users shows as
			// Pending with only its pending users. Example: one pending user and two Shared users
			// give status Pending and a list of one user.
			List<User> usersList = dbManager.getShareCaseUsers(caseModel.getCase_id(), myUserID, "pending");
			if (!usersList.isEmpty()) {
				caseModel.setSharingStatus("Pending");
			} else {
				usersList = dbManager.getShareCaseUsers(caseModel.getCase_id(), myUserID, "Shared");
				if (!usersList.isEmpty()) {
					caseModel.setSharingStatus("Shared");
				}
			}
			// When neither query finds anyone, usersList is the empty result of the Shared query,
			// and the sharing status stays whatever a new CaseModel starts with.
			caseModel.setShareCaseUsers(usersList);
			// The latest message is looked up by share case id, so it comes from the case's shared
			// conversation. A null result leaves the sender name unset and stores null.
			ChatMessageFull chat = dbManager.getLatestChatMessage(caseModel.getShare_case_id(), myUserID);
			if (chat != null) {
				caseModel.setChatMessageUSername(dbManager.getUsername(chat.getUser_id_sender()));
			}
			caseModel.setChatMessageFull(chat);

			// A case the server has not numbered yet (id 0) owns the images saved under its local id.
			List<Image> areaImages = new ArrayList<>();
			List<Image> closeupImages = new ArrayList<>();
			for (int j = 0; j < images.size(); j++) {
				com.selvirio.dermlitex.HelperDataModels.Image stored = images.get(j);
				// Example: a case with server id 12 takes every image whose case id is 12. An
				// unnumbered case with local id Case_x takes images whose case id is 0 and whose
				// local id is Case_x. The null check keeps equals from being called on a missing
				// local id.
				boolean ofThisCase = caseModel.getCase_id() != 0
						? stored.getCase_id() == caseModel.getCase_id()
						: stored.getCase_id() == 0 && stored.getCaser_id_local() != null && stored.getCaser_id_local().equals(caseModel.getCase_id_case());
				// Images whose is_deleted is not 0 are left out of both lists.
				if (ofThisCase && stored.getIs_deleted() == 0) {
					Image image = new Image();
					image.setIs_closeup(stored.getIs_closeup());
					image.setArea_image_id(stored.getArea_image_id());
					image.setCase_id(stored.getCase_id());
					image.setCase_id_local(stored.getCaser_id_local());
					image.setCreated_time(stored.getCreated_time());
					image.setUpdated_time(stored.getUpdated_time());
					image.setImage_id(stored.getImage_id());
					image.setImage_name(stored.getImage_name());
					image.setImage_url(stored.getImage_url());
					image.setImageLocalPath(stored.getImageLocalPath());
					image.setIs_archived_image(stored.getIs_archived_image());
					image.setOrigin_x(stored.getOrigin_x());
					image.setOrigin_y(stored.getOrigin_y());
					// Is_closeup 0 means area; any other value counts as close-up.
					if (image.getIs_closeup() == 0) {
						areaImages.add(image);
					} else {
						closeupImages.add(image);
					}
				}
			}
			Collections.sort(areaImages, newestImageFirst);
			Collections.sort(closeupImages, newestImageFirst);
			caseModel.setAreaImages(areaImages);
			caseModel.setCloseupImages(closeupImages);

			caseModels.add(caseModel);
		}
		return caseModels;
	}

	/**
	 * The image order of DermlitexDatabase's list queries: by image id when either image has no
	 * updated time, otherwise by created time, newest first.
	 */
	private static final Comparator<Image> newestImageFirst = new Comparator<Image>() {
		@Override
		public int compare(Image img1, Image img2) {
			// Example: for images 4 and 7 where one has updated time 0, compare(4, 7) returns 1,
			// so 7 sorts before 4. Created times are compared only when both images have a nonzero
			// updated time.
			if (img1.getUpdated_time() == 0 || img2.getUpdated_time() == 0) {
				return Integer.valueOf(img2.getImage_id()).compareTo(Integer.valueOf(img1.getImage_id()));
			}
			return Long.valueOf(img2.getCreated_time()).compareTo(Long.valueOf(img1.getCreated_time()));
		}
	};

	private static String notNull(String value) {
		return value == null ? "" : value;
	}
}

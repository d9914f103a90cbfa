/*
 * Loads one category of a user's cases from the local database off the main thread and hands the
 * result to the case list screen. The constructor records the user, the archived flag and an
 * action string. onPreExecute shows a progress dialog, and doInBackground runs the query the
 * action selects and caches the case map in AppManager. onPostExecute then hides the dialog and
 * passes the case map, patient headers and action to AllCasesActivity.refreshList. The two
 * collections start empty, so a query that returns null still produces a refresh with empty data.
 */
package com.selvirio.dermlitex.database.tasks;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.selvirio.dermlitex.AllCasesActivity;
import com.selvirio.dermlitex.BaseActivity;
import com.selvirio.dermlitex.HelperDataModels.CaseModel;
import com.selvirio.dermlitex.ResponseModels.PatientDecrypted;
import com.selvirio.dermlitex.managers.AppManager;
import com.selvirio.dermlitex.managers.DatabaseManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PendingReviewsFetchingTask extends AsyncTask<String, Void, String> {

	int userID;
	/**
	 * Passed unchanged to each DatabaseManager query below; its meaning is defined there.
	 */
	int isArchived;
	/**
	 * Static, so every instance shares it; each constructor overwrites it. doInBackground and
	 * onPostExecute use the task's own copy in taskAction.
	 */
	public static String action = "";
	String taskAction;

	BaseActivity context;
	HashMap<Integer, List<CaseModel>> _listDataChild;
	List<PatientDecrypted> _listDataHeader;
	ProgressDialog dialog;

    public PendingReviewsFetchingTask(int userID, int isArchived, String action, BaseActivity context) {
		this.userID = userID;
		this.isArchived = isArchived;
		// Both start empty and are handed to the query, so the screen gets empty collections when
		// no branch matches or the query returns null.
		_listDataChild = new HashMap<Integer, List<CaseModel>>();
		_listDataHeader = new ArrayList<PatientDecrypted>();
		PendingReviewsFetchingTask.action = action;
		this.taskAction = action;
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		showProgress(context, "Loading...");
	}

	/**
	 * Retrieving Patient and cases of this user in background thread
	 * */
	@Override
	protected String doInBackground(String... args) {

        String action = taskAction;
        ArrayList listData = null;
		// Substring matching lets a suffixed action such as "OverdueReminders_Patient" run the
		// same query as "OverdueReminders". The exact-match chain below then picks which
		// AppManager cache receives the result.
		if (action.contains("PendingReviews")) {
			listData = DatabaseManager.getInstance(context).getAllCasesWhichArePendingForReviewFromUserID(userID, isArchived, _listDataChild, _listDataHeader);
		} else if (action.contains("OverdueReminders")) {
			listData = DatabaseManager.getInstance(context).getAllCasesWhichAreOverdueFromUserID(userID, isArchived, _listDataChild, _listDataHeader);
		} else if (action.contains("PreviouslySharedCases")) {
			// checked before "SharedCases", which it also contains
			listData = DatabaseManager.getInstance(context).getAllCasesWhichArePreviouslySharedForReviewFromUserID(userID, isArchived, _listDataChild,
					_listDataHeader);
		} else if (action.contains("SharedCases")) {
			listData = DatabaseManager.getInstance(context).getAllCasesWhichAreSharedForReviewFromUserID(userID, isArchived, _listDataChild, _listDataHeader);
		} else if (action.contains("AcceptedCases")) {
			listData = DatabaseManager.getInstance(context).getAllSharedCasesWhichAreAcceptedForReviewToUserID(userID, isArchived, _listDataChild, _listDataHeader);

			// Cleared from the background thread once accepted cases have been loaded.
			BaseActivity.shouldMoveToAcceptedCases = false;
		}

        if (listData != null) {
			// The query's list holds the case map at index 0 and the patient headers at index 1.
			// Further entries are ignored, and a missing entry leaves the initial empty collection
			// in place.
			for (int i = 0; i < listData.size(); i++) {
				if (i == 0) {
					_listDataChild = (HashMap<Integer, List<CaseModel>>) listData.get(i);

					// Only exact matches count here, so "AcceptedCases_Archive" fills its own
					// cache rather than the "AcceptedCases" one. An action matching none of these
					// strings caches nothing, but its data is still sent to refreshList.
					if (action.equals("PendingReviews"))
						AppManager.getInstance().setListDataChildCasesPending(_listDataChild);
					else if (action.equals("PendingReviews_Patient"))
						AppManager.getInstance().setListDataChildCasesPendingPatient(_listDataChild);
					else if (action.equals("OverdueReminders"))
						AppManager.getInstance().setListDataChildCasesOverdue(_listDataChild);
					else if (action.equals("OverdueReminders_Patient"))
						AppManager.getInstance().setListDataChildCasesOverduePatient(_listDataChild);
					else if (action.equals("SharedCases"))
						AppManager.getInstance().setListDataChildCasesShared(_listDataChild);
					else if (action.equals("SharedCases_Patient"))
						AppManager.getInstance().setListDataChildCasesSharedPatient(_listDataChild);
					else if (action.equals("PreviouslySharedCases"))
						AppManager.getInstance().setListDataChildCasesPreviouslyShared(_listDataChild);
					else if (action.equals("PreviouslySharedCases_Patient"))
						AppManager.getInstance().setListDataChildCasesPreviouslySharedPatient(_listDataChild);
					else if (action.equals("AcceptedCases"))
						AppManager.getInstance().setListDataChildCasesAccepted(_listDataChild);
					else if (action.equals("AcceptedCases_Archive"))
						AppManager.getInstance().setListDataChildCasesAcceptedArchive(_listDataChild);
				}
				if (i == 1) {
					_listDataHeader = (List<PatientDecrypted>) listData.get(i);
				}
			}
		}
		return null;
	}

	/**
	 * On Post Execute Callback
	 * */
	@Override
	protected void onPostExecute(String indicator) {

		System.out.println("In onPostExecute(): PendingReviewsFetchingTask");
		String action = taskAction;

		if (action.equals("PendingReviews")) {
			if (userID == AppManager.getInstance().getMyUserID()) {
			} else {
			}
		} else if (action.equals("OverdueReminders")) {
			if (userID == AppManager.getInstance().getMyUserID()) {
			} else {
			}
		} else if (action.equals("SharedCases")) {
			if (userID == AppManager.getInstance().getMyUserID()) {
			} else {
			}
		} else if (action.equals("PreviouslySharedCases")) {
			if (userID == AppManager.getInstance().getMyUserID()) {
			} else {
			}
		} else if (action.equals("AcceptedCases")) {
			if (userID == AppManager.getInstance().getMyUserID()) {
			} else {
			}
		}

		// Runs on the main thread. The dialog is dismissed before the list refresh, which receives
		// the full action string including any suffix.
		hideProgress();

		AllCasesActivity.refreshList(_listDataChild, _listDataHeader, action);
	}

	public void showProgress(BaseActivity context, String message) {
		// A dialog already open is reused rather than stacked.
		if (dialog == null) {
			dialog = ProgressDialog.show(context, "", message);
		}
	}

	public void hideProgress() {
		if (dialog != null) {
			dialog.dismiss();
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// Reset to null so a later showProgress call on this task can open a new dialog.
			dialog = null;
		}
	}
}

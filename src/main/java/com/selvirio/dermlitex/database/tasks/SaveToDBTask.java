package com.selvirio.dermlitex.database.tasks;

import android.os.AsyncTask;

import com.selvirio.dermlitex.BaseActivity;
import com.selvirio.dermlitex.managers.DatabaseManager;

/**
 * Saves the sync response cached in DatabaseManager to the database off the UI thread, then lets
 * the activity start the image uploads and reminders.
 */
public class SaveToDBTask extends AsyncTask<String, Void, String> {

	BaseActivity baseActivity;

	public SaveToDBTask(BaseActivity baseActivity) {
		this.baseActivity = baseActivity;
	}

	@Override
	protected String doInBackground(String... f_url) {
		DatabaseManager.getInstance(baseActivity).saveDataToDB();
		return "";
	}

	@Override
	protected void onPostExecute(String indicator) {
		baseActivity.startImageUploadingAndRemindersTasksAfterSavingData();
	}
}

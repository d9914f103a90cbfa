/*
 * Saves a sync-sharing response into the local database off the main thread and records the
 * current time as the user's last "SYNC_SHARE_CASE" sync. It then calls back the activity on the
 * main thread. The response is stored before the sync time is updated, and the callback runs only
 * after both writes finish.
 */
package com.selvirio.dermlitex.database.tasks;

import android.os.AsyncTask;

import com.selvirio.dermlitex.BaseActivity;
import com.selvirio.dermlitex.ResponseModels.SyncSharingItemsResponseModel;
import com.selvirio.dermlitex.managers.AppManager;
import com.selvirio.dermlitex.managers.DatabaseManager;

public class SaveSyncShareDataToDBTask extends AsyncTask<String, Void, String> {

	BaseActivity baseActivity;
	SyncSharingItemsResponseModel syncSharingResponseModel;
	public SaveSyncShareDataToDBTask(BaseActivity baseActivity, SyncSharingItemsResponseModel syncSharingResponseModel) {
		this.baseActivity = baseActivity;
		this.syncSharingResponseModel = syncSharingResponseModel;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	/**
	 * Updating in background thread
	 * */
	@Override
	protected String doInBackground(String... f_url) {

		DatabaseManager.getInstance(baseActivity).setSyncSharingResponseAndSaveToDatabase(syncSharingResponseModel);
		DatabaseManager.getInstance(baseActivity).updateSyncTimeUser(AppManager.getInstance().getMyUserID(), AppManager.getInstance().getCurrentTime(),
				"SYNC_SHARE_CASE");

		// onPostExecute ignores this value.
		return "";
	}

	/**
	 * After completing background task notify the activity
	 * **/
	@Override
	protected void onPostExecute(String indicator) {

		baseActivity.performActionsAfterSavingSyncSharingApiResponseToDB();
	}

}

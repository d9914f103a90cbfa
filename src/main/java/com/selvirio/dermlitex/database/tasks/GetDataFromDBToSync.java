package com.selvirio.dermlitex.database.tasks;

import android.os.AsyncTask;

import com.selvirio.dermlitex.BaseActivity;
import com.selvirio.dermlitex.RequestModels.RequestModelHelpers.RequestData;
import com.selvirio.dermlitex.managers.AppManager;
import com.selvirio.dermlitex.managers.DatabaseManager;

/**
 * Gathers the local changes to sync off the UI thread, then hands them to the activity's
 * syncData.
 */
public class GetDataFromDBToSync extends AsyncTask<String, Void, RequestData> {

	BaseActivity baseActivity;

	public GetDataFromDBToSync(BaseActivity baseActivity) {
		this.baseActivity = baseActivity;
	}

	@Override
	protected RequestData doInBackground(String... f_url) {
		return DatabaseManager.getInstance(baseActivity).gatherDataToSyncFromDatabase(AppManager.getInstance().getMyUserID());
	}

	@Override
	protected void onPostExecute(RequestData data) {
		baseActivity.syncData(data);
	}
}

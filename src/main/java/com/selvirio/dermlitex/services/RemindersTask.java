/*
 * Reschedules per-case reminder alarms on a background thread from a sync response. The caller
 * must set syncDataResponse before execute. For each case in the other-devices records, the case's
 * alarm is cancelled and, if its reminder time is nonzero, set again to fire AlarmReceiver. The
 * task returns an empty string and does nothing afterwards.
 */
package com.selvirio.dermlitex.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.selvirio.dermlitex.ResponseModels.Case;
import com.selvirio.dermlitex.ResponseModels.SyncDataResponseModel;
import com.selvirio.dermlitex.broadcast_receivers.AlarmReceiver;
import com.selvirio.dermlitex.managers.AppManager;

public class RemindersTask extends AsyncTask<String, Void, String> {

    public SyncDataResponseModel syncDataResponse;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();


    }

    @Override
    protected String doInBackground(String... f_url) {

        if (syncDataResponse != null) {
            if (syncDataResponse.getData() != null) {
                // getOther_devices_records() is dereferenced without a check, so the response must
                // carry it whenever data is present.
                for (int i = 0; i < syncDataResponse.getData().getOther_devices_records().getCases().size(); i++) {
                    Case _case = (Case) syncDataResponse.getData().getOther_devices_records().getCases().get(i);


                    Intent myIntent = new Intent(AppManager.getInstance().getContext(), AlarmReceiver.class);
                    // The data URI, the action and the request code all carry the case id, so each
                    // case gets its own PendingIntent and cancelling one leaves the others in
                    // place.
                    myIntent.setData(Uri.parse("custom://" + _case.getCase_id()));

                    myIntent.setAction(String.valueOf(_case.getCase_id()));

                        PendingIntent pendingIntent = PendingIntent.getBroadcast(AppManager.getInstance().getContext(),
                                _case.getCase_id(), myIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                        // Cancel any earlier reminder for this case before rescheduling
                        AlarmManager alarmManager = (AlarmManager) AppManager.getInstance().getContext().getSystemService(Context.ALARM_SERVICE);
                        alarmManager.cancel(pendingIntent);

                    // A zero reminder time means no reminder, so the alarm cancelled above stays
                    // cancelled.
                    if (_case.getReminder_time() != 0) {


                            alarmManager.set(AlarmManager.RTC_WAKEUP, AppManager.getInstance().getCalendarForReminder("" + _case.getReminder_time()).getTimeInMillis(), pendingIntent);

                        }

                }

            }

        }
        return "";
    }

    @Override
    protected void onPostExecute(String indicator) {
    }
}

package com.selvirio.dermlitex.broadcast_receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;

import com.selvirio.dermlitex.HelperDataModels.CaseModel;
import com.selvirio.dermlitex.HomeActivity;
import com.selvirio.dermlitex.LoginActivity;
import com.selvirio.dermlitex.R;
import com.selvirio.dermlitex.managers.AppManager;
import com.selvirio.dermlitex.managers.DatabaseManager;

import java.util.List;

/**
 * Fires when a case's reminder alarm (set by RemindersTask or AppManager) is due. The intent's
 * action is the case id. Posts a notification that opens the app and asks for a sync.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int caseID = Integer.parseInt(intent.getAction());

        // A case deleted since its alarm was set is no longer in the database.
        int patientID = DatabaseManager.getInstance(context).getPatientIDOfGivenCase(caseID);
        if (patientID == -1) {
            return;
        }

        String caseName = "Case " + caseID;
        List<CaseModel> cases = AppManager.getInstance().getCurrentDataList("", patientID);
        for (int i = 0; i < cases.size(); i++) {
            if (cases.get(i).getCase_id() == caseID && !cases.get(i).getNickname().equals("")) {
                caseName = cases.get(i).getNickname() + " (Case " + caseID + ")";
            }
        }

        Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
        if (!AppManager.getInstance().isLoggedIn()) {
            notificationIntent.setClass(context, LoginActivity.class);
        } else {
            notificationIntent.setClass(context, HomeActivity.class);
        }
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, caseID, notificationIntent, 0);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("DermLitex")
                .setContentText(caseName + " is due")
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentIntent(pendingIntent);

        // One notification per case, so several due cases do not replace each other.
        notificationManager.notify(caseID, notificationBuilder.build());

        AppManager.getInstance().setDoSync(true);
    }
}

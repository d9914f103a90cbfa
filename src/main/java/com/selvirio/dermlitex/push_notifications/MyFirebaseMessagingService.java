/*
 * Turns incoming Firebase pushes into system notifications and background refreshes. A
 * notification payload is shown as is. Otherwise the data payload is parsed into a message text, a
 * type string and a share case id, and the type picks the path: review-request and unknown types
 * notify directly, chat messages first resolve the case and stage it in ChatActivity's static
 * fields, and sync only requests a sync. sendNotification picks the activity to open from the
 * login state and the type, posts the notification, then asks BaseActivity.context for a fetch or
 * a sync. AppManager's doSync flag is set on every data push.
 */
package com.selvirio.dermlitex.push_notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.selvirio.dermlitex.BaseActivity;
import com.selvirio.dermlitex.ChatActivity;
import com.selvirio.dermlitex.HelperDataModels.CaseModel;
import com.selvirio.dermlitex.HomeActivity;
import com.selvirio.dermlitex.LoginActivity;
import com.selvirio.dermlitex.R;
import com.selvirio.dermlitex.ReviewRequestsActivity;
import com.selvirio.dermlitex.managers.AppManager;
import com.selvirio.dermlitex.managers.DatabaseManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

   @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {


        // These are the defaults when a key is missing. With an empty type every contains check
        // below fails, so the last else posts the raw message, and a missing share case id stays
        // 0.
        String notification_value = "";
        String notification_values = "";
        int _share_case_id = 0;

        // If notification has message in it
        if (remoteMessage.getNotification() != null) {
            // When a notification payload exists, any data payload is ignored. The empty type
            // makes sendNotification open HomeActivity for a logged-in user.
            sendNotification(remoteMessage.getNotification().getBody(), "");
        } else if (remoteMessage.getData() != null) {
            // Check if message contains a data payload.
            if (remoteMessage.getData() != null) {
                Map<String, String> data = remoteMessage.getData();
                // The flag is set before the type is known, so even a chat push that posts nothing
                // because the chat window is active still flags a sync.
                AppManager.getInstance().setDoSync(true);

                // Keys are matched loosely: only "message" must match exactly, any key containing
                // "name" supplies the type, and any key containing "share_case_id" supplies the
                // id. If several keys match, the one iterated last wins.
                for (Map.Entry<String, String> entry : data.entrySet()) {
                    System.out.println(entry.getKey() + ", AND NOTIFICATION_VALUE: " + entry.getValue());

                    if (entry.getKey().equals("message")) {
                        notification_value = entry.getValue();
                    } else if (entry.getKey().contains("name")){
                        notification_values = entry.getValue();
                    } else if (entry.getKey().contains("share_case_id")){
                        // A non-numeric value throws NumberFormatException, which leaves the
                        // handler before any notification is posted.
                        _share_case_id = Integer.parseInt(entry.getValue());
                    }
                }
                // The type is tested with contains here but with equals in sendNotification. So
                // only the exact "send_review_request" opens ReviewRequestsActivity, while
                // responses and stops open HomeActivity.
                if (notification_values.contains("send_review_request")) {
                    sendNotification(notification_value, notification_values);
                }else
                if (notification_values.contains("respond_review_request")) {
                    sendNotification(notification_value, notification_values);
                }else if (notification_values.contains("stop_review_request")) {
                    sendNotification(notification_value, notification_values);
                }else if (notification_values.contains("chat_message")) {

                    // While ChatActivity reports its window as active, the push posts no
                    // notification and stages nothing.
                    if (!ChatActivity.isWindowActive){

                        // The sender is the user id recorded for the share case; when the id key
                        // was missing, the lookup uses 0.
                        int _user_id = DatabaseManager.getInstance(MyFirebaseMessagingService.this)
                                .getUserIDOfThisShareCase(_share_case_id);
                        String _name = DatabaseManager.getInstance(MyFirebaseMessagingService.this)
                                .getUsername(_user_id);

                        // A null name becomes empty, so the body text built below never reads
                        // "null".
                        if (_name == null){
                            _name = "";
                        }

                        HashMap<Integer, List<CaseModel>> _listDataChild = AppManager.getInstance().getListDataChildCases();

                        // Without the cached case lists no case lookup is done, so the raw message
                        // is posted and ChatActivity keeps whatever statics an earlier push left.
                        if (_listDataChild == null){
                            sendNotification(notification_value, notification_values);
                        }else{

                            int case_id = DatabaseManager.getInstance(MyFirebaseMessagingService.this)
                                    .getCaseIDOfThisShareCase(_share_case_id);

                            // There is no break, so if several cases share the id, the last match
                            // wins. The statics set here prepare ChatActivity for the tap; the
                            // case of an earlier push is dropped first.
                            ChatActivity.caseModel = null;
                            for (Map.Entry<Integer, List<CaseModel>> entry : _listDataChild.entrySet()) {
                                System.out.println(entry.getKey() + ", AND NOTIFICATION_VALUE: " + entry.getValue());

                                List<CaseModel> _caseModels = entry.getValue();

                                for (int j = 0; j < _caseModels.size(); j++) {

                                    if (_caseModels.get(j).getCase_id() == case_id) {
                                        ChatActivity.caseModel = _caseModels.get(j);
                                        ChatActivity.userIDSender = _user_id;
                                        ChatActivity.userIDReciver = AppManager.getInstance().getMyUserID();
                                        ChatActivity.usernameReceiver = _name;
                                    }

                                }

                            }

                            // No cached case matched, so the same search repeats over the incoming
                            // cases accepted for review by this user, read from the database.
                            if (ChatActivity.caseModel == null) {

                                // Get All cases which are incoming review cases
                                ArrayList _listObjects = DatabaseManager.getInstance(MyFirebaseMessagingService.this).getAllSharedCasesWhichAreAcceptedForReviewToUserID(AppManager.getInstance().getMyUserID(), 0, null, null);

                                if (_listObjects != null) {

                                    // Only element 0 is used, cast to the case map. When the list
                                    // is empty, the cached map from AppManager is searched again.
                                    for (int i = 0; i < _listObjects.size(); i++) {
                                        if (i == 0) {
                                            _listDataChild = (HashMap<Integer, List<CaseModel>>) _listObjects.get(i);
                                        }
                                    }

                                    for (Map.Entry<Integer, List<CaseModel>> entry : _listDataChild.entrySet()) {
                                        System.out.println(entry.getKey() + ", AND NOTIFICATION_VALUE: " + entry.getValue());

                                        List<CaseModel> _caseModels = entry.getValue();

                                        for (int j = 0; j < _caseModels.size(); j++) {

                                            if (_caseModels.get(j).getCase_id() == case_id) {
                                                ChatActivity.caseModel = _caseModels.get(j);
                                                ChatActivity.userIDSender = _user_id;
                                                ChatActivity.userIDReciver = AppManager.getInstance().getMyUserID();
                                                ChatActivity.usernameReceiver = _name;
                                            }

                                        }

                                    }
                                }

                            }


                            String _notification_body = "";
                            // Example: nickname "Arm", case 12 and an unknown sender give "'Arm
                            // (12)'has a new comment from ''". With no match, the raw message is
                            // used instead.
                            if (ChatActivity.caseModel != null) {
                                _notification_body = "'" + ChatActivity.caseModel.getNickname() + " (" + ChatActivity.caseModel.getCase_id() + ")'" + "has a new comment from '" + _name + "'";
                            } else {
                                _notification_body = notification_value;
                            }

                            sendNotification(_notification_body, notification_values);

                        }
                    }

                }else if (notification_values.contains("sync")) {
                    // Sync pushes show nothing. The request is made only while an activity context
                    // exists; otherwise only the flag is set.
                    AppManager.getInstance().setDoSync(true);

                    if (BaseActivity.context != null) {
                        BaseActivity.context.createSyncRequest();
                    }
                }else{
                    // Any other type, including an empty one, is posted with the raw message.
                    sendNotification(notification_value, notification_values);
                }



            }


        }
    }

   /**
    * Builds the tap intent, posts the notification, then triggers a follow-up request. messageBody
    * becomes the shown text and notification_value chooses the target activity.
    */
   private void sendNotification(String messageBody, String notification_value) {

       Intent intent = new Intent(Intent.ACTION_VIEW);

       // A logged-out user always lands on LoginActivity, without the ComingFrom extra.
       if (!AppManager.getInstance().isLoggedIn()) {
           intent.setClass(this, LoginActivity.class);
       } else {

           if (notification_value.equals("send_review_request")) {
               intent.setClass(this, ReviewRequestsActivity.class);
           }else if (notification_value.equals("chat_message")) {
               intent.setClass(this, ChatActivity.class);
           }else {
               intent.setClass(this, HomeActivity.class);
           }

           intent.putExtra("ComingFrom", "PushNotification");
       }

       // With request code 0 and no flags, a matching PendingIntent that already exists is reused
       // as is rather than rebuilt.
       PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);

       Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("DermLiteX")
               .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(Notification.PRIORITY_HIGH)
                .setColor(Color.parseColor("#ffffff"))
                .setContentIntent(pendingIntent);

       NotificationManager notificationManager =
               (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

       // The fixed id 0 means each new notification replaces the one before it.
       notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());

       // The follow-up requests need BaseActivity.context, so they run only while an activity
       // is alive.
       if (BaseActivity.context != null) {
           AppManager.getInstance().setDoSync(true);

           if (BaseActivity.context != null) {

               // A body mentioning "shared cases with you" fetches review requests; every other
               // body, null included, triggers a sync.
               if (messageBody != null && messageBody.contains("shared cases with you")) {
                   BaseActivity.context.createFetchReviewRequest();
               } else {
                   BaseActivity.context.createSyncRequest();
               }
           }
       }

    }
}

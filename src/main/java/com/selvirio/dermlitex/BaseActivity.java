/*
 * Base screen for the app's activities. It keeps portrait orientation, tracks internet state, and
 * asks for the login screen again when the app comes back from the background. It also runs the
 * data sync chain: createSyncRequest gates a DB read, syncData builds the request, and syncRequest
 * posts it. On success, shared cases sync and reviews are fetched; after the sharing data is
 * saved, performActionsAfterSavingSyncSharingApiResponseToDB either refreshes the home lists or
 * finishes a logout. Static flags carry the chain's state between screens and callbacks, and one
 * static progress dialog is shared by every screen.
 */
package com.selvirio.dermlitex;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.github.pwittchen.reactivenetwork.library.ReactiveNetwork;
import com.google.gson.Gson;
import com.selvirio.dermlitex.RequestModels.FetchReviewRequestModel;
import com.selvirio.dermlitex.RequestModels.LogoutRequestModel;
import com.selvirio.dermlitex.RequestModels.RequestModelHelpers.FetchReviewRequest;
import com.selvirio.dermlitex.RequestModels.RequestModelHelpers.RequestData;
import com.selvirio.dermlitex.RequestModels.RequestModelHelpers.ShareCase;
import com.selvirio.dermlitex.RequestModels.SyncDataRequestModel;
import com.selvirio.dermlitex.RequestModels.SyncSharingItemsRequestModel;
import com.selvirio.dermlitex.ResponseModels.FetchReviewResponseModel;
import com.selvirio.dermlitex.ResponseModels.LogoutResponseModel;
import com.selvirio.dermlitex.ResponseModels.SyncDataResponseModel;
import com.selvirio.dermlitex.ResponseModels.SyncSharingItemsResponseModel;
import com.selvirio.dermlitex.Utils.Foreground;
import com.selvirio.dermlitex.Utils.RequestUtils;
import com.selvirio.dermlitex.constants.Constants;
import com.selvirio.dermlitex.database.tasks.CasesDataConversionTask;
import com.selvirio.dermlitex.database.tasks.GetDataFromDBToSync;
import com.selvirio.dermlitex.database.tasks.PendingReviewsFetchingTask;
import com.selvirio.dermlitex.database.tasks.SaveSyncShareDataToDBTask;
import com.selvirio.dermlitex.database.tasks.SaveToDBTask;
import com.selvirio.dermlitex.fragments.HomeFragment;
import com.selvirio.dermlitex.fragments.PatientHomeFragment;
import com.selvirio.dermlitex.fragments.SettingsFragment;
import com.selvirio.dermlitex.managers.AppManager;
import com.selvirio.dermlitex.managers.DatabaseManager;
import com.selvirio.dermlitex.services.RemindersTask;

import retrofit.RetrofitError;
import retrofit.client.Response;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public abstract class BaseActivity extends FragmentActivity implements
        Foreground.Listener {
    /**
     * Set to the most recently created screen in onCreate. Sync callbacks use it for
     * DatabaseManager and the DB tasks, so they act on that screen even if a different one started
     * the sync.
     */
    public static BaseActivity context;

    /**
     * Set when a foreground event starts LoginActivity. Nothing in this class clears it.
     */
    public static boolean alreadyOnLoginScreen = false;
    /**
     * Read only in performActionsAfterSavingSyncSharingApiResponseToDB. When true, it also starts
     * loading the accepted cases.
     */
    public static boolean shouldMoveToAcceptedCases = false;
    /**
     * Written on the main thread by the connectivity subscription. createSyncRequest reads it as
     * the first condition for starting a sync.
     */
    public static boolean isConnectedToInternet = false;
    /**
     * Guards against overlapping syncs. createSyncRequest sets it, and the sync failure handlers,
     * the sharing failure handlers and the end of
     * performActionsAfterSavingSyncSharingApiResponseToDB each clear it. A successful sync or
     * sharing response leaves it set.
     */
    public static boolean isSynchingAlreadyInProcess = false;
    /**
     * Lets plain network errors be retried up to three times. It is cleared once the sharing data
     * from a normal sync has been saved.
     */
    public static boolean isCalledAfterLogin = false;
    /**
     * Switches the whole sync chain into logout mode. Failures then show a message, the review
     * fetch and the follow-up tasks are skipped, and the last step sends the user to
     * LoginActivity. Every branch that ends a logout sync resets it to false.
     */
    public static boolean isFromLogout = false;

    protected static final String TAG = BaseActivity.class.getName();
    /**
     * Static, so all screens share a single progress dialog. Each show or hide call first closes
     * whichever dialog is currently stored here.
     */
    static ProgressDialog dialog = null;

    /**
     * Counts failed sync attempts that were retried, per screen instance. A successful sync resets
     * it to zero.
     */
    int numberOfRetries = 0;
    /**
     * Set on a background event only when the lock applies. It is consumed and cleared by the next
     * foreground event.
     */
    public boolean wasInBackground = false;

    private Subscription connectivitySubscription;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Each new screen replaces the static reference, so it always points at the last one
        // created.
        context = this;

        // Connectivity is watched on an IO thread and delivered on the main thread. Each state
        // change overwrites the shared flag; the subscription is held so onDestroy can end it.
        connectivitySubscription = ReactiveNetwork.observeInternetConnectivity()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean isConnected) {
                        BaseActivity.isConnectedToInternet = isConnected;
                    }
                });

        // Every live screen registers, so each one receives the foreground and background events.
        // The listener is removed in onDestroy.
        Foreground.get(this.getApplication()).addListener(this);
    }

    @Override
    public void onBecameForeground() {
        Log.i(Foreground.TAG, getClass().getName() + " became foreground");

        System.out.println("AppManager.getInstance().isGalleryOpened(): " + AppManager.getInstance().isGalleryOpened());
        System.out.println("PermissionActivity.isPermissionActivityOnTop: " + PermissionActivity.isPermissionActivityOnTop);
        System.out.println("AppManager.getInstance().isDropboxActivityOpened(): " + AppManager.getInstance().isDropboxActivityOpened());

        System.out.println("............................");

        // alreadyOnLoginScreen stops a second login screen from being stacked on one already
        // showing: it is set as soon as one screen starts the login screen, so the other open
        // screens, which get the same event, start none. Clearing wasInBackground stops the next
        // foreground event from launching it again.
        if (wasInBackground && !alreadyOnLoginScreen) {
            // The extra is the string "true", not a boolean.
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("FromLogout", "true");
            startActivity(intent);
            alreadyOnLoginScreen = true;
        }
        // Cleared even when the login screen was not started, so a lock owed on this return is not
        // carried over to a later one.
        wasInBackground = false;

    }

    @Override
    public void onBecameBackground() {
        Log.i(Foreground.TAG, getClass().getName() + " became background");
        System.out.println("AppManager.getInstance().isGalleryOpened(): " + AppManager.getInstance().isGalleryOpened());
        System.out.println("PermissionActivity.isPermissionActivityOnTop: " + PermissionActivity.isPermissionActivityOnTop);
        System.out.println("AppManager.getInstance().isDropboxActivityOpened(): " + AppManager.getInstance().isDropboxActivityOpened());

        System.out.println("............................");

        // Lock on return unless the app was left for the gallery, a permission prompt, Dropbox or e-mail
        if (SettingsFragment.lockOnExit && !AppManager.getInstance().isGalleryOpened()
                && !PermissionActivity.isPermissionActivityOnTop
                && !AppManager.getInstance().isDropboxActivityOpened()
                && !AppManager.getInstance().isEmailOpened()) {
            wasInBackground = true;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Ends both the listener registration and the connectivity updates, so a destroyed screen
        // stops receiving events.
        Foreground.get(this.getApplication()).removeListener(this);
        if (connectivitySubscription != null) {
            connectivitySubscription.unsubscribe();
        }
    }

    /**
     * Assembles the sync request around the local changes passed in and posts it through
     * syncRequest. A stored sync time of 0 for the user is sent with the flag set to 0. Any other
     * time, for example 1700, sends flag 1 plus that time, so the server can tell a first sync
     * from an incremental one.
     */
    public void syncData(RequestData data){
        String deviceUdid = AppManager.getInstance().getSerialNo();
        String apiKey = Constants.apiKey;

        SyncDataRequestModel syncDataRequestModel = new SyncDataRequestModel();

        syncDataRequestModel.setApi_key(AppManager.getInstance().getAuthToken());
        syncDataRequestModel.setApi_key(apiKey);
        // The "SYNC" key keeps this timestamp apart from the one stored under "SYNC_SHARE_CASE"
        // for shared items.
        long syncTime = DatabaseManager.getInstance(BaseActivity.this).getLastSyncTimeOfCurrentUser(AppManager.getInstance().getMyUserID(),"SYNC");

        if (syncTime == 0) {
            syncDataRequestModel.setIs_logged_in_user_exist_in_local_db(0);
        } else {
            syncDataRequestModel.setIs_logged_in_user_exist_in_local_db(1);
        }
        syncDataRequestModel.setSync_time(syncTime);
        syncDataRequestModel.setDevice_udid(deviceUdid);
        syncDataRequestModel.setAuth_token(apiKey);
        syncDataRequestModel.setUser_id(AppManager.getInstance().getMyUserID());
        syncDataRequestModel.setData(data);

        // The JSON is built only to be logged; syncRequest is handed the model object itself.
        Gson gson = new Gson();
        String json = gson.toJson(syncDataRequestModel);
        System.out.println("syncDataRequestModel Json: " + json);

        syncRequest(syncDataRequestModel, syncTime);
    }

    /**
     * Entry point for a sync. It does nothing unless the device is online, no sync is running and
     * AppManager's sync flag is true. The running flag is set before the DB task starts, so a
     * second call made while that task runs is ignored.
     */
    public void createSyncRequest() {

        System.out.println("isConnectedToInternet: " + isConnectedToInternet);
        System.out.println("isSynchingAlreadyInProcess: " + isSynchingAlreadyInProcess);
        System.out.println("AppManager.getInstance().getIsDoSync(): " + AppManager.getInstance().getIsDoSync());
        System.out.println("shouldMoveToAcceptedCases: " + shouldMoveToAcceptedCases);
        if (isConnectedToInternet && !isSynchingAlreadyInProcess && AppManager.getInstance().getIsDoSync()) {

            isSynchingAlreadyInProcess = true;

            GetDataFromDBToSync getDataFromDBToSync = new GetDataFromDBToSync(BaseActivity.this);
            getDataFromDBToSync.execute();
        }
    }

    public void syncRequest(SyncDataRequestModel request, long syncTime) {
        // Handles the server's answer and drives the rest of the chain.
        RequestUtils.syncDataRequest(request, new RequestUtils.onSyncDataCallback() {
            @Override
            public void onSyncDataSuccess(SyncDataResponseModel syncDataResponse) {

                // A success ends any retry sequence, so later failures get a full three retries
                // again.
                numberOfRetries = 0;
                // The response is parked in DatabaseManager before the save task starts.
                // startImageUploadingAndRemindersTasksAfterSavingData later reads it from there
                // for RemindersTask.
                DatabaseManager.getInstance(BaseActivity.context).setSyncDataResponse(syncDataResponse);
                SaveToDBTask task = new SaveToDBTask(BaseActivity.context);
                task.execute();

                // The sharing sync starts right away, without waiting for SaveToDBTask. Reviews
                // are not fetched while logging out.
                createSyncShareCases();
                if(!isFromLogout){
                    createFetchReviewRequest();
                }
            }

            @Override
            public void onSyncDataFailed(Response response) {
                // An HTTP error response is never retried, and the sync flag in AppManager is left
                // as it was.
                System.out.println("fail in sync data: " + response.getReason());

                hideProgress();
                // The guard must be cleared here, or every later createSyncRequest call would be
                // ignored.
                isSynchingAlreadyInProcess = false;
                if (isFromLogout) {
                    hideProgress();
                    showMessage(BaseActivity.this, response.getReason());
                    isFromLogout = false;
                }
            }

            @Override
            public void onSyncDataFailed(RetrofitError error) {
                System.out.println("failure in sync data: " + error.getMessage());
                hideProgress();
                isSynchingAlreadyInProcess = false;
                // Setting the flag to true lets the retry below get past the gate in
                // createSyncRequest. That retry still needs the device to be online.
                AppManager.getInstance().setDoSync(true);
                // Server errors are retried up to three times
                if (error.getMessage() !=null && error.getMessage().toLowerCase().contains("internal server error")) {

                    // Retries happen while the counter is 0, 1 or 2, which makes three retries. A
                    // fourth failure finds the counter at 3, makes no further attempt, and shows a
                    // message only during logout.
                    if (numberOfRetries < 3) {
                        numberOfRetries ++;
                        createSyncRequest();
                    } else if (isFromLogout) {
                        showMessage(BaseActivity.this, "Please check your internet and try again");
                        isFromLogout = false;
                    }

                } else if (isFromLogout) {
                    // Other network errors are never retried during logout; the user is asked to
                    // check the connection.
                    showMessage(BaseActivity.this, "Please check your internet and try again");
                    isFromLogout = false;
                } else if (isCalledAfterLogin) {
                    // This shares the retry counter with the server-error branch. When neither
                    // logout nor after-login applies, other network errors are dropped silently.
                    if (numberOfRetries < 3) {
                        numberOfRetries ++;
                        createSyncRequest();
                    } else {
                        showMessage(BaseActivity.this, "Please check your internet and try again");
                    }
                }

            }
        });
    }

    /**
     * Syncs shared cases from the last time stored under "SYNC_SHARE_CASE". On success, the
     * response is handed to SaveSyncShareDataToDBTask.
     */
    public void createSyncShareCases(){
        SyncSharingItemsRequestModel model = new SyncSharingItemsRequestModel();
        ShareCase shareCase = new ShareCase();
        shareCase.setAuth_token(Constants.auth_token);
        shareCase.setUser_id(AppManager.getInstance().getMyUserID());
        shareCase.setApi_key(Constants.apiKey);
        shareCase.setDevice_udid(AppManager.getInstance().getSerialNo());
        long lastSyncTime = DatabaseManager.getInstance(BaseActivity.this).getLastSyncTimeOfCurrentUser(AppManager.getInstance().getMyUserID(),"SYNC_SHARE_CASE");
        shareCase.setSharing_items_sync_time(lastSyncTime);
        model.setShare_case(shareCase);

        System.out.println("SyncShareCase request");

        RequestUtils.syncSharingRequest(model, BaseActivity.this, new RequestUtils.onSyncSharingRequestCallback() {
            @Override
            public void onSyncSharingRequestSuccess(SyncSharingItemsResponseModel syncSharingResponseModel) {
                System.out.println("In sync share response block");
                // isSynchingAlreadyInProcess stays set on this path. In this class it is cleared
                // at the end of performActionsAfterSavingSyncSharingApiResponseToDB.
                SaveSyncShareDataToDBTask saveSyncShareDataToDBTask = new SaveSyncShareDataToDBTask(BaseActivity.context, syncSharingResponseModel);
                saveSyncShareDataToDBTask.execute();
            }

            @Override
            public void onSyncSharingRequestFailed(Response response) {
                System.out.println();
                // A failure here ends the chain. With AppManager's sync flag set to false,
                // createSyncRequest does nothing until that flag becomes true again.
                isSynchingAlreadyInProcess = false;
                if (isFromLogout) {
                    hideProgress();
                    showMessage(BaseActivity.this, response.getReason());
                    isFromLogout = false;
                }

                AppManager.getInstance().setDoSync(false);
            }

            @Override
            public void onSyncSharingRequestFailed(RetrofitError error) {
                System.out.println();
                isSynchingAlreadyInProcess = false;
                if (isFromLogout) {
                    hideProgress();
                    showMessage(BaseActivity.this, "Please check your internet and try again");
                    isFromLogout = false;
                }

                AppManager.getInstance().setDoSync(false);
            }
        });
    }

    /**
     * Fetches reviews for the current user and stores them, then refreshes whichever home lists
     * are alive. Failures are only logged.
     */
    public void createFetchReviewRequest(){
        FetchReviewRequestModel model = new FetchReviewRequestModel();
        FetchReviewRequest request = new FetchReviewRequest();
        request.setApi_key(Constants.apiKey);
        request.setAuth_token(Constants.auth_token);
        request.setUser_id(AppManager.getInstance().getMyUserID());

        model.setRequests(request);

        RequestUtils.fetchReviewRequest(model, BaseActivity.this, new RequestUtils.onFetchReviewRequestCallback() {
            @Override
            public void onFetchReviewRequestSuccess(FetchReviewResponseModel fetchReviewResponse) {
                DatabaseManager.getInstance(BaseActivity.context).saveFetchReviewResponse(fetchReviewResponse);

                // The static fragment references are checked for null because either home screen
                // may not exist at this point.
                if(HomeFragment.homeFragment != null){
                    HomeFragment.homeFragment.refreshDataListAfterAPushIsReceived();
                }

                if (PatientHomeFragment.patientHomeFragment != null) {
                    PatientHomeFragment.patientHomeFragment.refreshDataListAfterAPushIsReceived();
                }
                System.out.println();
            }

            @Override
            public void onFetchReviewRequestFailed(Response response) {
                System.out.println();
            }

            @Override
            public void onFetchReviewRequestFailed(RetrofitError error) {
                System.out.println();
            }
        });
    }

    /**
     * Skipped while logging out. Otherwise it starts the reminders refresh and then the image
     * upload and deletion tasks.
     */
    public void startImageUploadingAndRemindersTasksAfterSavingData(){
        if(!isFromLogout) {
            RemindersTask refreshRemindersTask = new RemindersTask();
            // Uses the sync response that syncRequest stored in DatabaseManager.
            refreshRemindersTask.syncDataResponse = DatabaseManager.getInstance(AppManager.getInstance().getContext()).getSyncDataResponse();
            refreshRemindersTask.execute();


            // Both tasks are taken from the image manager held by AppManager and started one after
            // the other.
            AppManager.getInstance().getImageUploadingAndDeletionManagerInstance().getUploadAllNewImagesOneByOneTask().execute();
            AppManager.getInstance().getImageUploadingAndDeletionManagerInstance().getDeleteImageFromAWSAndDropboxTask().execute();
        }
    }

    /**
     * Last step of the sync chain, run after the sharing data is saved. A normal sync refreshes
     * the data and lists; a logout sync closes the progress dialog and opens the login screen.
     */
    public void performActionsAfterSavingSyncSharingApiResponseToDB(){
        System.out.println("In performActionsAfterSavingSyncSharingApiResponseToDB(): " + isFromLogout);
        if (!isFromLogout) {
            CasesDataConversionTask dataConversionTask = new CasesDataConversionTask();
            dataConversionTask.execute();

            // Cleared so that later network failures are no longer retried as if the app had just
            // logged in.
            isCalledAfterLogin = false;

            System.out.println("shouldMoveToAcceptedCases in BaseActivity: " + shouldMoveToAcceptedCases);
            if (shouldMoveToAcceptedCases) {
                // Starts loading the "AcceptedCases" list for the current user, with this screen
                // passed to the task.
                PendingReviewsFetchingTask task = new PendingReviewsFetchingTask(AppManager.getInstance().getMyUserID(), 0, "AcceptedCases", this);
                task.execute();
            }
            if (HomeFragment.homeFragment != null) {
                HomeFragment.homeFragment.refreshDataListAfterAPushIsReceived();
            }
            if (PatientHomeFragment.patientHomeFragment != null) {
                PatientHomeFragment.patientHomeFragment.refreshDataListAfterAPushIsReceived();
            }
        }else{

            // Logout path: the progress dialog is closed and the app returns to login only once
            // the final sync has been saved. The backend is told at the same time.
            LogoutRequestModel logoutRequestModel = new LogoutRequestModel();
            logoutRequestModel.getLog_out().setUser_id(AppManager.getInstance().getMyUserID());
            // The logout call runs without blocking. Its result is only logged, and the navigation
            // below happens whatever the outcome.
            RequestUtils.logoutRequest(logoutRequestModel, new RequestUtils.onLogoutCallback() {
                @Override
                public void onLogoutSuccess(LogoutResponseModel response) {
                    System.out.println("Logged out");
                }

                @Override
                public void onLogoutFailed(RetrofitError error) {
                    System.out.println("failure in logout: " + error.getMessage());
                }

                @Override
                public void onLogoutFailed(Response response) {
                    System.out.println("fail in logout: " + response.getReason());
                }
            });
            hideProgress();
            Intent intent = new Intent(BaseActivity.this, LoginActivity.class);
            intent.putExtra("FromLogout", "true");
            startActivity(intent);

            // Reset so the next sync takes the normal path.
            isFromLogout = false;
        }



        // Ends the chain in both branches. With AppManager's sync flag set to false,
        // createSyncRequest stays idle until the flag is turned on again.
        isSynchingAlreadyInProcess = false;
        AppManager.getInstance().setDoSync(false);
    }

    /**
     * Posts a high-priority notification with the given text. Tapping it opens LoginActivity when
     * no user is logged in, and ChatActivity otherwise.
     */
    public void sendNotification(String messageBody) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        if (!AppManager.getInstance().isLoggedIn()) {
            intent.setClass(BaseActivity.this, LoginActivity.class);
        } else {
            intent.setClass(BaseActivity.this, ChatActivity.class);
        }

        // The pending intent uses request code 0 and no flags.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                intent, 0);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(BaseActivity.this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("DermLitex")
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(Notification.PRIORITY_HIGH)

                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Every call uses notification id 0, so a new notification replaces the previous one
        // instead of adding another.
        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * Closes any dialog already shown, then opens a new one on the static context, which is the
     * last created screen and not necessarily this one. Any exception is swallowed, so no dialog
     * appears in that case.
     */
    public void showProgress(String msg) {
        try {
            if (dialog != null) {
                dialog.dismiss();
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                dialog = null;
            }
            dialog = ProgressDialog.show(context, "", msg);
        } catch (Exception e) {

        }
    }

    /**
     * Shows the dialog on the given context, but only if this screen is not finishing. If it is
     * finishing, the old dialog is still closed and none replaces it.
     */
    public void showProgress(Context context, String msg) {
        try {
            if (dialog != null) {
                dialog.dismiss();
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                dialog = null;
            }
            if (!BaseActivity.this.isFinishing()) {
                dialog = ProgressDialog.show(context, "", msg);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Does nothing when no dialog is stored, so it can be called more than once, as the failure
     * handlers do.
     */
    public void hideProgress() {
        try {
            if (dialog != null) {
                dialog.dismiss();
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                dialog = null;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Shows a dialog that cannot be cancelled and closes only through its OK button. Any exception
     * while building or showing it is swallowed.
     */
    public void showMessage(Context context, String msg) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(msg).setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();

        } catch (Exception e) {

        }

    }
}

/*
 * Shows the signed-in user the review requests other users have sent, and lets them accept or
 * decline those requests. On creation it shows a request count cached in the database manager,
 * then calls the fetch API. A successful fetch is saved and kept in fetchReviewResponse, then
 * PendingReviewsFetchingTask decrypts the patient fields before handing the list to the adapter.
 * The Accept button opens a dialog whose buttons call createRequestToAcceptRequest with 1 or 0.
 * That call checks the typed password, groups the adapter's requests by requesting user, sends one
 * entry per user and then triggers a sync.
 */
package com.selvirio.dermlitex;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvirio.dermlitex.RequestModels.FetchReviewRequestModel;
import com.selvirio.dermlitex.RequestModels.RequestModelHelpers.FetchReviewRequest;
import com.selvirio.dermlitex.RequestModels.RequestModelHelpers.RespondReviewRequest;
import com.selvirio.dermlitex.RequestModels.RespondReviewRequestData;
import com.selvirio.dermlitex.RequestModels.RespondReviewRequestsModel;
import com.selvirio.dermlitex.ResponseModels.FetchReviewResponse;
import com.selvirio.dermlitex.ResponseModels.FetchReviewResponseModel;
import com.selvirio.dermlitex.ResponseModels.RespondReviewRequestResponseModel;
import com.selvirio.dermlitex.Utils.RequestUtils;
import com.selvirio.dermlitex.adapters.ReviewRequestsListAdapter;
import com.selvirio.dermlitex.constants.Constants;
import com.selvirio.dermlitex.managers.AppManager;
import com.selvirio.dermlitex.managers.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ReviewRequestsActivity extends BaseActivity {

    /**
     * Rows come from reviewRequestsAdapter, which holds the selection state; the activity reads it
     * back through getDataList and getReviewRequestCount.
     */
    ListView lvReviewRequests;
    ReviewRequestsListAdapter reviewRequestsAdapter;

    /**
     * Held as a field so the respond callbacks can dismiss it and createRequestToAcceptRequest can
     * read the password field and switches from it.
     */
    Dialog dialogShareWith;
    /**
     * Set only by a successful fetch; null until then, which is why the Select All handler checks
     * it before using it.
     */
    FetchReviewResponseModel fetchReviewResponse;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review_requests);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Keep the soft keyboard hidden.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // setStatusBarColor exists only from API 21, so older devices keep the default status bar.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = this.getWindow();

            // Let the window draw the status bar background so its color can be set
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#EA118E"));
        }

        TextView tvBtnBack = (TextView) findViewById(R.id.tv_btn_back);
        TextView tvSelectAll = (TextView) findViewById(R.id.tv_select_all);
        final TextView tvAccept = (TextView) findViewById(R.id.tv_accept);
        TextView tvCounter = (TextView) findViewById(R.id.tv_counter);

        lvReviewRequests = (ListView) findViewById(R.id.lv_cases_list);
        // A row tap toggles that row's checked state; the adapter is expected to report the new
        // selection back through updateSelectedRequestsCount.
        lvReviewRequests.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
               reviewRequestsAdapter.updateToggleButtonCheckedState(view, position);
            }
        });

        // Reads the response saved by the last fetch, so a count can be shown before the network
        // call returns.
        FetchReviewResponseModel responseModel = DatabaseManager.getInstance(this).getFetchReviewResponseModel();

        // Picks singular or plural wording, for example 0 gives "0 Requests", 1 gives "1 Request"
        // and 3 gives "3 Requests".
        int reviewRequestsCount = responseModel.getRequest().size();
        if (reviewRequestsCount == 0) {
            tvCounter.setText("0 Requests");
        } else if (reviewRequestsCount == 1) {
            tvCounter.setText(reviewRequestsCount + " Request");
        } else {
            tvCounter.setText(reviewRequestsCount + " Requests");
        }

        FetchReviewResponseModel responseModel1 = new FetchReviewResponseModel();

        // The adapter starts with the request list of a freshly built model; the real rows arrive
        // later through setData in PendingReviewsFetchingTask.onPostExecute.
        reviewRequestsAdapter = new ReviewRequestsListAdapter(this, responseModel1.getRequest());
        lvReviewRequests.setAdapter(reviewRequestsAdapter);

        tvBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        tvAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show the accept review requests dialog if any request is selected,
                // otherwise ask the user to select one

                if (!tvAccept.getText().toString().equals("Accept")) {
                   // updateSelectedRequestsCount sets the label to exactly "Accept" only when the
                   // selected count is 0, so any other label, such as "Accept 2", means something
                   // is selected.
                   showReviewRequestsDialog();
                } else {
                    showMessage(ReviewRequestsActivity.this, "Please select atleast one Review Request to accept");
                }
            }
        });

        tvSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mark all cases checked
                if (fetchReviewResponse != null) {
                  // The count is passed both as the selected count and as the total, so with 5
                  // fetched requests the button reads "Accept 5" and the counter "5 Requests".
                  ReviewRequestsActivity.this.updateSelectedRequestsCount(fetchReviewResponse.getRequest().size(), fetchReviewResponse.getRequest().size());
                }
                // Runs even when no fetch has completed, in which case the labels stay as they
                // were.
                reviewRequestsAdapter.selectAllCases();
            }
        });

        // Started last, after the adapter exists, because the fetch result is handed to the
        // adapter.
        createFetchReviewRequestsRequest();
    }

    /**
     * createFetchReviewRequest is called before the activity finishes.
     */
    @Override
    public void onBackPressed() {
        createFetchReviewRequest();
        super.onBackPressed();
    }

    /**
     * Refreshes both labels together; selectedCasesCount drives the Accept button text that the
     * Accept click handler tests, and requestsCount drives the counter.
     */
    public void updateSelectedRequestsCount(int selectedCasesCount, int requestsCount) {

        if (selectedCasesCount == 0) {
            ((TextView) findViewById(R.id.tv_accept)).setText("Accept");
        } else {
            ((TextView) findViewById(R.id.tv_accept)).setText("Accept " + selectedCasesCount);
        }

        if (requestsCount == 0) {
            ((TextView) findViewById(R.id.tv_counter)).setText("0 Requests");
        } else if (requestsCount == 1 ) {
            ((TextView) findViewById(R.id.tv_counter)).setText(requestsCount + " Request");
        } else {
            ((TextView) findViewById(R.id.tv_counter)).setText(requestsCount + " Requests");
        }
    }

    /**
     * isAccepted is 1 from the dialog's Accept button and 0 from Decline, and the same value is
     * written into every per-user entry.
     */
    public void createRequestToAcceptRequest(final int isAccepted) {

        // Building request model

        RespondReviewRequestsModel model = new RespondReviewRequestsModel();

        RespondReviewRequest request = new RespondReviewRequest();
        request.setApi_key(Constants.apiKey);
        request.setAuth_token(Constants.auth_token);
        request.setUser_id(AppManager.getInstance().getMyUserID());

        // Get data from dialog
        final TextView etPassword = (TextView) dialogShareWith.findViewById(R.id.et_password);
        SwitchCompat swAutoAccept = (SwitchCompat) dialogShareWith.findViewById(R.id.sw_auto_accept);
        SwitchCompat swBlockUser = (SwitchCompat) dialogShareWith.findViewById(R.id.sw_block_this_user);

        // The typed password is hashed and compared with the stored user code; on a mismatch no
        // request is built and only "Invalid Password" is shown.
        String md5Password  = AppManager.getInstance().MD5_Hash(etPassword.getText().toString());

        if (md5Password.equals(AppManager.getInstance().getCurrentUserCode())) {

            request.setPassword(md5Password);

            // The progress shown here is hidden only in the respond callbacks.
            showProgress(this, "Loading...");

            // Get data from the review request list and pick an array of users
            List<FetchReviewResponse> dataList = reviewRequestsAdapter.getDataList();

            // With an empty list no request is sent and nothing further happens.
            if (!dataList.isEmpty()) {

                // Collects each distinct requesting user id in first-seen order; for rows from
                // users 7, 9, 7 it ends as [7, 9].
                List<Integer> allRequestingUserIds = new ArrayList<>();
                for (int i = 0; i < dataList.size(); i++) {

                    FetchReviewResponse responseTmp = dataList.get(i);

                    boolean userCasesAlreadySelected = false;

                    // A linear scan keeps the id list free of duplicates, so each requesting user
                    // gets exactly one entry in the request.
                    for (int j = 0; j < allRequestingUserIds.size(); j++) {
                        if (allRequestingUserIds.get(j) == responseTmp.getUser_id()) {
                            userCasesAlreadySelected = true;
                            break;
                        }
                    }
                    if (!userCasesAlreadySelected) {
                        allRequestingUserIds.add(responseTmp.getUser_id());
                    }
                }

                // Put the user model data into arrays

                List<RespondReviewRequestData> requestDataList = request.getRequest_data();

                // One RespondReviewRequestData is built per distinct user, gathering the case ids
                // of all that user's rows.
                for (int i = 0; i < allRequestingUserIds.size(); i++) {

                    int userID = allRequestingUserIds.get(i);

                    RespondReviewRequestData requestData = new RespondReviewRequestData();

                    List<String> caseIDs = new ArrayList<>();

                    for (int j = 0; j < dataList.size(); j++) {

                        FetchReviewResponse responseTmp = dataList.get(j);

                        if (responseTmp.getUser_id() == userID) {

                            // Each row stores its cases as one comma-separated string; rows "3,4"
                            // and "8" for the same user give the case ids ["3", "4", "8"].
                            String[] splits = responseTmp.getCase_ids().split(",");

                            for (int k = 0; k < splits.length; k++) {
                                caseIDs.add(splits[k]);
                            }

                            // The same list object is set on every match, so after the inner loop
                            // it holds the case ids of all the user's rows.
                            requestData.setCase_ids(caseIDs);
                        }
                    }

                    requestData.setIs_accepted(isAccepted);

                    // The two dialog switches become 0 or 1 flags and apply alike to every
                    // requesting user in this response.
                    int autoAccept = 0;

                    if (swAutoAccept.isChecked()) {
                        autoAccept = 1;
                    }

                    int autoBlockUser = 0;

                    if (swBlockUser.isChecked()) {
                        autoBlockUser = 1;
                    }

                    requestData.setIs_auto_accept_user(autoAccept);
                    requestData.setIs_block_this_user(autoBlockUser);

                    requestData.setRequesting_user_id(allRequestingUserIds.get(i));

                    requestDataList.add(requestData);
                }

                // Every user entry is sent in one call, so the server answers them together.
                request.setRequest_data(requestDataList);

                //  Add main request into request parent model
                model.setRequests(request);

                // Respond to the request
                RequestUtils.respondReviewRequests(model, ReviewRequestsActivity.this, new RequestUtils.onRespondReviewRequestCallback() {
                    @Override
                    public void onRespondReviewRequestSuccess(RespondReviewRequestResponseModel respondReviewRequestResponseModel) {
                        System.out.println();

                        // Runs only after a successful response: the progress and dialog are
                        // closed first, then the adapter drops the answered rows.
                        ReviewRequestsActivity.this.hideProgress();
                        if (dialogShareWith != null) {
                            dialogShareWith.dismiss();
                        }
                        reviewRequestsAdapter.removeAcceptedCasesFromOurListAndRefresh();

                        // Only an accept moves the user on; it sets the inherited
                        // shouldMoveToAcceptedCases flag and opens AllCasesActivity with the
                        // "AcceptedCases" extra.
                        if (isAccepted == 1) {
                            shouldMoveToAcceptedCases = true;

                            Intent intent = new Intent(ReviewRequestsActivity.this, AllCasesActivity.class);
                            intent.putExtra("ComingFrom", "AcceptedCases");
                            startActivity(intent);
                        }

                        // Marks that a sync is needed and starts it, so cases changed by this
                        // answer can be loaded.
                        AppManager.getInstance().setDoSync(true);
                        createSyncRequest();

                        TextView tvCounter = (TextView) ReviewRequestsActivity.this.findViewById(R.id.tv_counter);

                        // The counter is recomputed from the adapter after the removal, so
                        // answering 2 of 3 requests leaves "1 Request".
                        int reviewRequestsCount = reviewRequestsAdapter.getReviewRequestCount();

                        if (reviewRequestsCount == 0) {
                            tvCounter.setText("0 Requests");
                        } else if (reviewRequestsCount == 1) {
                            tvCounter.setText(reviewRequestsCount + " Request");
                        } else {
                            tvCounter.setText(reviewRequestsCount + " Requests");
                        }
                    }

                    @Override
                    public void onRespondReviewRequestFailed(Response response) {
                         System.out.println();

                                // Nothing was answered, so the counter, kept by the adapter, stays.
                                hideProgress();
                                if (dialogShareWith != null) {
                                    dialogShareWith.dismiss();
                                }
                    }

                    @Override
                    public void onRespondReviewRequestFailed(RetrofitError error) {
                         System.out.println();
                                hideProgress();
                                if (dialogShareWith != null) {
                                    dialogShareWith.dismiss();
                                }
                    }
                });
            }

        } else {
            showMessage(this, "Invalid Password");
        }
    }

    /**
     * Fetches the user's pending review requests; the progress shown here is hidden either in a
     * failure callback or at the end of PendingReviewsFetchingTask.
     */
    void createFetchReviewRequestsRequest() {

        FetchReviewRequestModel model = new FetchReviewRequestModel();

        FetchReviewRequest request = new FetchReviewRequest();
        request.setApi_key(Constants.apiKey);
        request.setAuth_token(Constants.auth_token);
        request.setUser_id(AppManager.getInstance().getMyUserID());

        model.setRequests(request);

        showProgress(this, "Loading");


            RequestUtils.fetchReviewRequest(model, ReviewRequestsActivity.this, new RequestUtils.onFetchReviewRequestCallback() {
                @Override
                public void onFetchReviewRequestSuccess(FetchReviewResponseModel fetchReviewResponse) {

                            // The response is saved before the background task decrypts its
                            // fields.
                            DatabaseManager.getInstance(ReviewRequestsActivity.this).saveFetchReviewResponse(fetchReviewResponse);


                            // The field is assigned before execute, because the task reads
                            // fetchReviewResponse from the activity.
                            ReviewRequestsActivity.PendingReviewsFetchingTask pendingReviewsFetchingTask = new ReviewRequestsActivity.PendingReviewsFetchingTask();
                            ReviewRequestsActivity.this.fetchReviewResponse = fetchReviewResponse;
                            pendingReviewsFetchingTask.execute();

                }

                @Override
                public void onFetchReviewRequestFailed(Response response) {

                                // On either kind of failure a freshly built model is saved in
                                // place of the cached response, and the adapter keeps the rows it
                                // already has.
                                FetchReviewResponseModel fetchReviewResponse = new FetchReviewResponseModel();
                                DatabaseManager.getInstance(ReviewRequestsActivity.this).saveFetchReviewResponse(fetchReviewResponse);
                                System.out.println();
                                hideProgress();
                }

                @Override
                public void onFetchReviewRequestFailed(RetrofitError error) {

                                FetchReviewResponseModel fetchReviewResponse = new FetchReviewResponseModel();
                                DatabaseManager.getInstance(ReviewRequestsActivity.this).saveFetchReviewResponse(fetchReviewResponse);
                                System.out.println();
                                hideProgress();
                }
            });
    }

    /**
     * A new dialog is built on each call and replaces the reference in dialogShareWith, which the
     * respond callbacks later dismiss.
     */
    void showReviewRequestsDialog() {
        dialogShareWith = new Dialog(this);
        dialogShareWith.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialogShareWith.setContentView(R.layout.accept_incoming_review_request_dialog);

        final TextView btnDecline = (TextView) dialogShareWith.findViewById(R.id.tv_decline);
        final RelativeLayout rlBtnShareWith = (RelativeLayout) dialogShareWith.findViewById(R.id.rl_accept);
        final TextView btnAccept = (TextView) dialogShareWith.findViewById(R.id.tv_accept);


        // Declining goes through the same password check and request building as accepting, with
        // isAccepted set to 0.
        btnDecline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Handle decline click
                // Call Respond to request API
                ReviewRequestsActivity.this.createRequestToAcceptRequest(0);
            }
        });

        rlBtnShareWith.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Open the sharing recipient screen

                Intent intent = new Intent(ReviewRequestsActivity.this, SharingRecipientActivity.class);
                // Opens the recipient screen with request code 1 and leaves the dialog open.
                startActivityForResult(intent, 1);
            }
        });

        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReviewRequestsActivity.this.createRequestToAcceptRequest(1);
            }
        });

        dialogShareWith.show();
    }

    /**
     * Shows a dialog that can only be closed with OK; any exception while building or showing it
     * is swallowed, so the message is simply not shown.
     */
    @Override
    public void showMessage(Context context, String message) {

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alert = builder.create();

            alert.show();
        } catch (Exception e) {

        }
    }

    /**
     * Decrypts first name, last name and date of birth of each fetched request off the main
     * thread, then updates the list and counter on it.
     */
    public class PendingReviewsFetchingTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
          // Fields are replaced in place on the objects of fetchReviewResponse, so the adapter
          // later receives the same objects, now decrypted.
          for (int i=0;i<ReviewRequestsActivity.this.fetchReviewResponse.getRequest().size();i++){
              (ReviewRequestsActivity.this.fetchReviewResponse.getRequest().get(i)).setFirst_name(MainActivity.decryptIt((ReviewRequestsActivity.this.fetchReviewResponse.getRequest().get(i)).getFirst_name()));
              (ReviewRequestsActivity.this.fetchReviewResponse.getRequest().get(i)).setDate_of_birth(MainActivity.decryptIt((ReviewRequestsActivity.this.fetchReviewResponse.getRequest().get(i)).getDate_of_birth()));
              (ReviewRequestsActivity.this.fetchReviewResponse.getRequest().get(i)).setLast_name(MainActivity.decryptIt((ReviewRequestsActivity.this.fetchReviewResponse.getRequest().get(i)).getLast_name()));
          }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // The adapter gets the list only after decryption has finished, so rows are never
            // shown with encrypted values.
            reviewRequestsAdapter.setData(fetchReviewResponse.getRequest());


            TextView tvCounter = (TextView) findViewById(R.id.tv_counter);

            int reviewRequestsCount = reviewRequestsAdapter.getReviewRequestCount();

            if (reviewRequestsCount == 0) {
                tvCounter.setText("0 Requests");
            } else if (reviewRequestsCount == 1) {
                tvCounter.setText(reviewRequestsCount + " Request");
            } else {
                tvCounter.setText(reviewRequestsCount + " Requests");
            }

            // Closes the progress opened in createFetchReviewRequestsRequest, which ends the
            // success path of the fetch.
            hideProgress();

        }
    }
}

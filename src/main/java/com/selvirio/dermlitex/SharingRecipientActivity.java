/*
 * Shows the user's sharing recipients, fetched from the server, and returns one to the calling
 * screen. The user either taps a listed row or types a username or email that the server
 * validates. Either way the activity sets result code 1 with MESSAGE (the name) and UserID extras
 * and finishes. Users from a successful fetch or a successful validation are also cached through
 * DatabaseManager. The fetched response is kept in a field so the list click handler can map a row
 * position back to a user ID.
 */
package com.selvirio.dermlitex;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvirio.dermlitex.RequestModels.FetchSharingRecipientsRequestModel;
import com.selvirio.dermlitex.RequestModels.IsValidSharingRecipientRequestModel;
import com.selvirio.dermlitex.RequestModels.RequestModelHelpers.Sharing;
import com.selvirio.dermlitex.RequestModels.RequestModelHelpers.ValidSharing;
import com.selvirio.dermlitex.ResponseModels.FetchSharingResponseModel;
import com.selvirio.dermlitex.ResponseModels.IsValidSharingRecipientResponseModel;
import com.selvirio.dermlitex.ResponseModels.SharingRecipientUser;
import com.selvirio.dermlitex.Utils.RequestUtils;
import com.selvirio.dermlitex.adapters.SharingRecipientsListAdapter;
import com.selvirio.dermlitex.managers.AppManager;
import com.selvirio.dermlitex.managers.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class SharingRecipientActivity extends BaseActivity {
    
    ListView lvSharingRecipients;
    SharingRecipientsListAdapter adapter;
    ImageView btnAddRecipient;
    TextView btnBack;
    /**
     * Holds the most recent add-recipient dialog; each tap on the add icon replaces it, and
     * requestIsValidRecipient dismisses it if it is still showing.
     */
    Dialog dialogAddRecipient;
    EditText etUsername;
    TextView btnSave;
    /**
     * Set by the fetch callback and read by the list click handler, which indexes its user list by
     * row position; stays null until the first fetch returns, whether or not that fetch reports
     * success.
     */
    FetchSharingResponseModel fetchSharingResponse = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sharing_recipients);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Status bar colouring uses Window methods that exist only from Lollipop on, so older
        // devices keep the default bar.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#EA118E"));
        }

        btnAddRecipient = (ImageView)findViewById(R.id.iv_add_recipient);
        btnBack = (TextView)findViewById(R.id.tv_btn_back);
        etUsername = (EditText)findViewById(R.id.et_username_email);

        // With onBackPressed empty, this button is the only way out without a choice; finishing
        // here sets no result, so the caller gets the default cancelled code and no extras.
        btnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnAddRecipient.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // A new non-cancelable dialog is built on every tap, so neither the back key nor
                // an outside touch closes it; only Cancel, or a Save with text that starts
                // validation, does.
                dialogAddRecipient = new Dialog(SharingRecipientActivity.this);
                dialogAddRecipient.setCancelable(false);
                dialogAddRecipient.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                dialogAddRecipient.setContentView(R.layout.add_username_sharing_recipients_dialogbox);
                TextView btnCancel = (TextView)dialogAddRecipient.findViewById(R.id.tv_btn_cancel_2);
                btnSave = (TextView)dialogAddRecipient.findViewById(R.id.tv_btn_save);
                // This local variable shadows the activity's etUsername field; the watcher and the
                // Save handler both work on the dialog's own text box.
                final EditText etUsername = (EditText)dialogAddRecipient.findViewById(R.id.et_username_email);

                etUsername.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    // Only recolours Save to show whether any text is present; it does not disable
                    // the button, so the Save handler repeats the empty check.
                    @Override
                    public void afterTextChanged(Editable s) {
                        if(etUsername.getText().toString().equals(""))
                        {
                            btnSave.setTextColor(Color.parseColor("#CFCFCF"));
                        }
                        else
                        {
                            btnSave.setTextColor(Color.parseColor("#595df0"));
                        }
                    }
                });


                btnCancel.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogAddRecipient.dismiss();
                    }
                });

                btnSave.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditText etUsername = (EditText)dialogAddRecipient.findViewById(R.id.et_username_email);
                        String usernameOrEmail = etUsername.getText().toString();
                        // Empty input is ignored and the dialog stays open; any other text,
                        // username or email, is sent to the server untrimmed.
                        if(!usernameOrEmail.equals(""))
                        {
                            requestIsValidRecipient(usernameOrEmail);
                        }
                    }
                });

                dialogAddRecipient.show();
            }
        });
        
        lvSharingRecipients = (ListView)findViewById(R.id.lv_sharing_recipients);
        lvSharingRecipients.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The name comes from the row's view, while the ID comes from the response list at
                // the same position, so both rely on the adapter keeping getUsers() order. For
                // example, tapping the third row returns that row's text and getUsers().get(2)'s
                // ID.
                TextView tvRecipientName = (TextView)view.findViewById(R.id.tv_recipient_name);
                String name = tvRecipientName.getText().toString();
                Intent intent = new Intent();
                // If no fetch has returned yet, the result still carries code 1 but has no MESSAGE
                // or UserID extras.
                if(fetchSharingResponse != null)
                {
                    intent.putExtra("MESSAGE", name);
                    intent.putExtra("UserID", ""+fetchSharingResponse.getUsers().get(position).getUser_id());
                }
                setResult(1, intent);
                finish();
            }
        });
        
        fetchRecipientsRequest();
    }

    @Override
    public void onBackPressed() {
    }

    /**
     * Builds the fetch request from the signed-in user's ID and token held by AppManager. The
     * reply arrives through the callback, which stores it, caches its users on success and fills
     * the list.
     */
    void fetchRecipientsRequest()
    {
       FetchSharingRecipientsRequestModel fetchSharingReq = new FetchSharingRecipientsRequestModel();
       Sharing sharingRequestHelper = new Sharing();
       sharingRequestHelper.setUser_id(AppManager.getInstance().getMyUserID());
       sharingRequestHelper.setApi_key(AppManager.getInstance().getAuthToken());
       sharingRequestHelper.setAuth_token(AppManager.getInstance().getAuthToken());
       fetchSharingReq.setSharing(sharingRequestHelper);

        RequestUtils.fetchRecipientsRequest(fetchSharingReq, this, new RequestUtils.onFetchRecipientsCallback() {
            @Override
            public void onFetchRecipientsSuccess( FetchSharingResponseModel fetchSharingResponse) {
                SharingRecipientActivity.this.fetchSharingResponse = fetchSharingResponse;
                // Only a success flag of 1 caches the users locally, but the response is stored
                // and the adapter built from its user list in every case.
                if(fetchSharingResponse.getSuccess() == 1)
                {
                    DatabaseManager.getInstance(SharingRecipientActivity.this).addSharingRecipientsToOurUsers(fetchSharingResponse.getUsers());
                }
                adapter = new SharingRecipientsListAdapter(getApplicationContext(),fetchSharingResponse.getUsers());
                lvSharingRecipients.setAdapter(adapter);
            }

            @Override
            public void onFetchRecipientsFailed(Response response) {
                // Both failure variants, the HTTP response and the Retrofit error, show the same
                // retry message and leave the list unchanged.
                context.showMessage(SharingRecipientActivity.this, "Could not load sharing recipients. Please try again.");
            }

            @Override
            public void onFetchRecipientsFailed(RetrofitError error) {
                context.showMessage(SharingRecipientActivity.this, "Could not load sharing recipients. Please try again.");
            }
        });

    }

    /**
     * Validates a typed username or email with the server. The dialog is dismissed first and a
     * progress indicator is shown, so each callback below hides it.
     */
    void requestIsValidRecipient(String username)
    {
        IsValidSharingRecipientRequestModel isValidRecipientRequest = new IsValidSharingRecipientRequestModel();
        if(dialogAddRecipient != null && dialogAddRecipient.isShowing())
        {
            dialogAddRecipient.dismiss();
        }
        ValidSharing validSharingRequest = new ValidSharing();
        validSharingRequest.setAuth_token(AppManager.getInstance().getAuthToken());
        validSharingRequest.setApi_key(AppManager.getInstance().getAuthToken());
        validSharingRequest.setUser_id(AppManager.getInstance().getMyUserID());
        validSharingRequest.setUsername(username);
        isValidRecipientRequest.setValid_sharing(validSharingRequest);
        showProgress("Validating...");
        RequestUtils.isValidRecipientRequest(isValidRecipientRequest, this, new RequestUtils.onIsValidRecipientCallback() {
            @Override
            public void onIsValidRecipientSuccess(IsValidSharingRecipientResponseModel isValidSharingRecipientResponseModel) {
                System.out.println();
                Intent intent = new Intent();
                hideProgress();
                // On success the returned user is copied field by field into a
                // SharingRecipientUser and cached as a one-item list, the same shape the fetch
                // path caches. It is then returned with result code 1, just as a list pick is.
                if(isValidSharingRecipientResponseModel.getSuccess() == 1) {
                    SharingRecipientUser user = new SharingRecipientUser();
                    user.setUser_id(isValidSharingRecipientResponseModel.getUser().getUser_id());
                    user.setUsername(isValidSharingRecipientResponseModel.getUser().getUsername());
                    user.setDate_of_birth(isValidSharingRecipientResponseModel.getUser().getDate_of_birth());
                    user.setEmail(isValidSharingRecipientResponseModel.getUser().getEmail());
                    user.setFirst_name(isValidSharingRecipientResponseModel.getUser().getFirst_name());
                    user.setLast_name(isValidSharingRecipientResponseModel.getUser().getLast_name());
                    user.setGender(isValidSharingRecipientResponseModel.getUser().getGender());
                    List<SharingRecipientUser> users = new ArrayList<SharingRecipientUser>();
                    users.add(user);
                    DatabaseManager.getInstance(SharingRecipientActivity.this).addSharingRecipientsToOurUsers(users);
                    intent.putExtra("MESSAGE", isValidSharingRecipientResponseModel.getUser().getUsername());
                    intent.putExtra("UserID", ""+isValidSharingRecipientResponseModel.getUser().getUser_id());
                    setResult(1, intent);
                    finish();
                }
                else
                {
                    // A rejection shows the server's message; the dialog is already gone, so the
                    // user must tap add again to retry.
                    context.showMessage(SharingRecipientActivity.this, isValidSharingRecipientResponseModel.getMessage());
                }
            }

            @Override
            public void onIsValidRecipientFailed(Response response) {
                // Network failures only hide the progress indicator; no message is shown.
                hideProgress();
            }

            @Override
            public void onIsValidRecipientFailed(RetrofitError error) {
                hideProgress();
            }
        });
    }
 }

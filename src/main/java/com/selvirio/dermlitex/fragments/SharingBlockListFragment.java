/*
 * Shows the signed-in user's block list and lets them add a username to it. The list is fetched
 * when the fragment becomes visible while resumed, or on resume while visible with the settings
 * block-list flag set. A successful add fetches the list again. The add dialog and a single
 * progress dialog live in fields that the request callbacks close. The Edit/Cancel button switches
 * the adapter's editing mode.
 */
package com.selvirio.dermlitex.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selvirio.dermlitex.HomeActivity;
import com.selvirio.dermlitex.R;
import com.selvirio.dermlitex.RequestModels.AddUserToBlockListRequestModel;
import com.selvirio.dermlitex.RequestModels.FetchBlockedUsersRequest;
import com.selvirio.dermlitex.RequestModels.RequestModelHelpers.BlockUserList;
import com.selvirio.dermlitex.RequestModels.RequestModelHelpers.GetBlockUsers;
import com.selvirio.dermlitex.ResponseModels.AddUsersToBlockResponceModel;
import com.selvirio.dermlitex.ResponseModels.FetchBlockedUsersResponseModel;
import com.selvirio.dermlitex.Utils.RequestUtils;
import com.selvirio.dermlitex.adapters.BlockedUsersAdapters;
import com.selvirio.dermlitex.managers.AppManager;

import java.util.ArrayList;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class SharingBlockListFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Set in onCreateView to whichever instance most recently inflated its view.
     */
    public static SharingBlockListFragment sharingBlockListFragment;

    /**
     * Copied from the arguments in onCreate; newInstance stores them under ARG_PARAM1 and
     * ARG_PARAM2.
     */
    private String mParam1;
    private String mParam2;

    ListView lvBlockedUsers;
    BlockedUsersAdapters blockedUsersAdapter;
    TextView btnEdit;
    /**
     * Rebuilt on every tap of the add icon. The add-request callbacks cancel whichever dialog this
     * field holds when they run.
     */
    Dialog dialogAddRecipient;

    /**
     * Created on the first showProgress call and reused for every later request.
     */
    ProgressDialog progress;

    /**
     * The hint can arrive before the fragment is resumed. In that case no fetch happens here, and
     * onResume loads the list instead.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed()) {
            getBlockedUsers();
        }
    }

    /**
     * The strings go into the arguments bundle rather than fields, because the framework keeps
     * arguments when it recreates the fragment and onCreate reads them back.
     */
    public static SharingBlockListFragment newInstance(String param1, String param2) {
        SharingBlockListFragment fragment = new SharingBlockListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public SharingBlockListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is built with the bare constructor, and both params
        // then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_sharing_block_list, container, false);

        sharingBlockListFragment = this;

        //Adapter For Recipient Blocklist ListView
        lvBlockedUsers = (ListView) view.findViewById(R.id.lv_sharing_recipients);
        // Starts empty; getBlockedUsers fills it through setData once the server answers.
        blockedUsersAdapter = new BlockedUsersAdapters(getContext(), new ArrayList<>());
        lvBlockedUsers.setAdapter(blockedUsersAdapter);

        TextView tvBack = (TextView) view.findViewById(R.id.tv_btn_back);
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the flag stops onResume from fetching the list while the settings
                // screen is shown.
                SettingsFragment.isShowingBlockListFragment = false;
                HomeActivity.context.showSettingsFragment();
            }
        });

        btnEdit = (TextView) view.findViewById(R.id.btn_edit);
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The editing state is held only in the button label, so label and adapter mode
                // change together. For example, the text "Edit" means not editing, and a tap sets
                // the text to "Cancel" and turns editing on.
                if (btnEdit.getText().toString().equals("Edit")) {
                    btnEdit.setText("Cancel");
                    blockedUsersAdapter.setEditingMode(true);
                } else {
                    btnEdit.setText("Edit");
                    blockedUsersAdapter.setEditingMode(false);
                }
            }
        });

        //Add Recipient OnClick Listener
        view.findViewById(R.id.iv_add_recipient).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogAddRecipient = new Dialog(getContext());
                // Not cancelable, so Back does not close it. Only the Cancel button, an empty
                // save, or an add-request callback closes it.
                dialogAddRecipient.setCancelable(false);
                // Window features must be requested before content is set, so this has to come
                // before setContentView.
                dialogAddRecipient.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                dialogAddRecipient.setContentView(R.layout.add_username_blocklist_dialogbox);

                TextView btnCancel = (TextView) dialogAddRecipient.findViewById(R.id.tv_btn_cancel_2);
                TextView btnSave = (TextView) dialogAddRecipient.findViewById(R.id.tv_btn_save);

                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogAddRecipient.dismiss();
                    }
                });

                btnSave.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        EditText etUsername = (EditText)dialogAddRecipient.findViewById(R.id.et_username);
                        String username = etUsername.getText().toString();
                        // Only an exactly empty string skips the request and just closes the
                        // dialog. A single space is not empty and is sent as the username.
                        if (!username.equals(""))
                        {
                            // The dialog stays open while the request runs, and each callback of
                            // addUserToBlockList cancels it.
                            addUserToBlockList(username);
                        }else {
                            dialogAddRecipient.dismiss();
                        }
                    }
                });

                dialogAddRecipient.show();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both conditions must hold. Becoming visible while already resumed is handled in
        // setUserVisibleHint instead.
        if (getUserVisibleHint() && SettingsFragment.isShowingBlockListFragment) {
            getBlockedUsers();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Sends one username to be blocked. api_key and auth_token are both filled from
     * getAuthToken(), and unblock_ids is an empty list. All three callbacks hide the progress
     * dialog and cancel the add dialog. Only a response with success 1 refreshes the list.
     */
    public void addUserToBlockList(String username) {

        AddUserToBlockListRequestModel addUserToBlockListRequestModel = new AddUserToBlockListRequestModel();

        BlockUserList blockUser = new BlockUserList();
        blockUser.setApi_key(AppManager.getInstance().getAuthToken());
        blockUser.setAuth_token(AppManager.getInstance().getAuthToken());
        blockUser.setUser_id(AppManager.getInstance().getMyUserID());
        blockUser.setUsername(username);
        blockUser.setUnblock_ids(new ArrayList<>());
        addUserToBlockListRequestModel.setBlock_user(blockUser);

        showProgress("Blocking in progress...", getContext());

        RequestUtils.addUsersToBlockListRequest(addUserToBlockListRequestModel, getContext(), new RequestUtils.onAddUsersToBlockListRequestCallback() {
            @Override
            public void addUsersToBlockList(AddUsersToBlockResponceModel addUsersToBlockResponceModel) {
                hideProgress();
                // A success code of 1 means the add went through. Any other value shows the
                // server's message, and the list is left as it was.
                if (addUsersToBlockResponceModel.getSuccess() == 1) {
                    getBlockedUsers();
                } else {
                    showMessage(getContext(), addUsersToBlockResponceModel.getMessage());
                }

                // Runs after either branch, so the add dialog closes even when the server refuses
                // the username.
                dialogAddRecipient.cancel();
            }

            @Override
            public void addUsersToBlockList(Response response) {
                hideProgress();
                dialogAddRecipient.cancel();
            }

            @Override
            public void addUsersToBlockList(RetrofitError error) {
                hideProgress();
                showMessage(getContext(), "Please try again later");
                dialogAddRecipient.cancel();
            }
        });
    }

    /**
     * Requests the blocked users for the current user id, again with the auth token as both
     * api_key and auth_token. On success 1 the adapter's data is replaced. Any other code shows
     * the server message. Both failure overloads do nothing, so the list keeps its previous
     * content.
     */
    public void getBlockedUsers() {

        FetchBlockedUsersRequest fetchBlockedUsersRequest = new FetchBlockedUsersRequest();

        GetBlockUsers getUsers = new GetBlockUsers();
        getUsers.setAuth_token(AppManager.getInstance().getAuthToken());
        getUsers.setApi_key(AppManager.getInstance().getAuthToken());
        getUsers.setBlockeduser_user_id(AppManager.getInstance().getMyUserID());

        fetchBlockedUsersRequest.setGet_users(getUsers);

        RequestUtils.fetchBlockedUsers(fetchBlockedUsersRequest, getContext(), new RequestUtils.onFetchBlockedUsersRequestCallback() {
            @Override
            public void onFetchBlockedUsersSuccess(FetchBlockedUsersResponseModel fetchBlockedUsersResponseModel) {
                if (fetchBlockedUsersResponseModel.getSuccess() == 1) {

                    blockedUsersAdapter.setData(fetchBlockedUsersResponseModel.getUsers());
                } else {
                    showMessage(getContext(), fetchBlockedUsersResponseModel.getMessage());
                }
            }

            @Override
            public void onFetchBlockedUsersFailed(Response response) {

            }

            @Override
            public void onFetchBlockedUsersFailed(RetrofitError error) {

            }
        });
    }

    /**
     * Builds a non-cancelable alert whose OK button cancels it. Any exception while building or
     * showing it is swallowed, so a failed alert is skipped without a crash.
     */
    private void showMessage(Context context, String message) {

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
     * The dialog is created with the context from the first call only. Later calls reuse it and
     * just replace the message before showing it again.
     */
    void showProgress(String message, Context context) {
        if (progress == null) {
            progress = new ProgressDialog(context);
        }
        progress.setCancelable(false);
        progress.setMessage(message);
        progress.show();
    }

    /**
     * Does nothing if showProgress has never run.
     */
    public void hideProgress() {
        if (progress != null) {
            // dismiss keeps the dialog object so showProgress can show it again.
            progress.dismiss();
        }
    }
}

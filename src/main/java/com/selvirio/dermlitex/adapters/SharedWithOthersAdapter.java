/*
 * Lists the users a case is shared with inside EditCaseActivity, showing a status message per
 * share and, for accepted cases, a Stop Review action. Tapping a shared or accepted row hands the
 * case and both user ids to ChatActivity through its static fields, then starts it. On an accepted
 * case the stop action goes through a confirmation dialog, builds a StopReviewingRequestModel and
 * sends it via RequestUtils; otherwise it defers to the activity's password dialog. On success the
 * adapter triggers a sync, drops the case from AppManager's accepted cases for its patient and
 * leaves the screen, while one ProgressDialog is reused across requests.
 */
package com.selvirio.dermlitex.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selvirio.dermlitex.BaseActivity;
import com.selvirio.dermlitex.ChatActivity;
import com.selvirio.dermlitex.EditCaseActivity;
import com.selvirio.dermlitex.HelperDataModels.CaseModel;
import com.selvirio.dermlitex.HelperDataModels.ShareWithOthersDataModel;
import com.selvirio.dermlitex.R;
import com.selvirio.dermlitex.RequestModels.RequestModelHelpers.StopReviewRespondRequest;
import com.selvirio.dermlitex.RequestModels.StopReviewingRequestModel;
import com.selvirio.dermlitex.ResponseModels.StopReviewingResponseModel;
import com.selvirio.dermlitex.Utils.RequestUtils;
import com.selvirio.dermlitex.managers.AppManager;

import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class SharedWithOthersAdapter extends BaseAdapter {

	/**
	 * The inflater is created from the activity when the adapter is constructed.
	 */
	private LayoutInflater inflater = null;
	EditCaseActivity context;
	List<ShareWithOthersDataModel> dataList;
	/**
	 * True makes each row show a grey Stop Review action; false hides that action and its divider
	 * line.
	 */
	boolean isAcceptedCase = false;
	CaseModel selectedCase;
	/**
	 * Passed on to ChatActivity, and whether its lowercase form contains "accepted" becomes the
	 * chat intent's extra.
	 */
	String comingFrom;

	public SharedWithOthersAdapter(EditCaseActivity context, List<ShareWithOthersDataModel> shareWithOthersDataModelList, boolean isAcceptedCase, CaseModel selectedCase, String comingFrom) {
		this.context = context;
		dataList = shareWithOthersDataModelList;
		inflater = (LayoutInflater) LayoutInflater.from(this.context);
		this.isAcceptedCase = isAcceptedCase;
		this.selectedCase = selectedCase;
		this.comingFrom = comingFrom;
	}

	public void setData(List<ShareWithOthersDataModel> dataList) {
		this.dataList = dataList;
		notifyDataSetChanged();
	}


	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = inflater.inflate(R.layout.list_item_share_with_others_including_stop_review, parent, false);
		TextView tvUsername = (TextView) view.findViewById(R.id.tv_user_name);
		TextView tvLastMessage = (TextView) view.findViewById(R.id.tv_last_message);
		TextView tvStopSharingReviewing = (TextView) view.findViewById(R.id.tv_stop_sharing_reviewing);
		TextView tvLine = (TextView) view.findViewById(R.id.line);

		if (isAcceptedCase) {
			tvStopSharingReviewing.setTextColor(Color.parseColor("#BCBCBC"));
			tvStopSharingReviewing.setText("Stop Review");
		} else {
			tvLine.setVisibility(View.GONE);
			tvStopSharingReviewing.setVisibility(View.GONE);
		}
		tvStopSharingReviewing.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// if case is not archived
				if (selectedCase.is_archived() != 1) {
					if (isAcceptedCase) {
						stopReviewRequestConfirmationDialog();
					} else {
						createSendReviewRequestToStopSharing(dataList.get(position).getUser().getUser_id());
					}
				}
			}
		});

		tvUsername.setText(dataList.get(position).getUser().getUsername());
		// Shared and accepted are compared lowercased, so "Shared" matches too, and such a share
		// with no latest message shows the placeholder. The canceled statuses below are matched
		// with exact casing, and a status matching no branch leaves the layout's text as it is.
		if ((dataList.get(position).getSharingStatus().toLowerCase().equals("shared") || dataList.get(position).getSharingStatus().toLowerCase().equals("accepted")) && dataList.get(position).getLatestChatMessage() == null) {
			tvLastMessage.setText("(no messages yet)");
		} else if (dataList.get(position).getSharingStatus().toLowerCase().equals("shared") || dataList.get(position).getSharingStatus().toLowerCase().equals("accepted")) {
			tvLastMessage.setText(dataList.get(position).getLatestChatMessage().getMessage());
		} else if (dataList.get(position).getSharingStatus().toLowerCase().equals("pending")) {
			tvLastMessage.setText("has not yet accepted your share request");
		} else if (dataList.get(position).getSharingStatus().equals("sharingCanceledByOther")) {
			tvLastMessage.setText("has canceled your share request");
		} else if (dataList.get(position).getSharingStatus().equals("sharingCanceledByMe")) {
			tvLastMessage.setText("You canceled this share request");

		} else if (dataList.get(position).getSharingStatus().equals("pendingCanceledByMe")) {
			tvLastMessage.setText("You canceled this share request");

		} else if (dataList.get(position).getSharingStatus().equals("pendingCanceledByOther")) {
			tvLastMessage.setText("has rejected your share request");

		}
		// A shared or accepted row opens the chat with its user, as a case row's chat section does.
		if (dataList.get(position).getSharingStatus().toLowerCase().equals("shared") || dataList.get(position).getSharingStatus().toLowerCase().equals("accepted")) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The chat runs on this row's share, not on the case's last one.
					selectedCase.setShare_case_id(dataList.get(position).getShareCaseID());
					// ChatActivity receives the case and both user ids through these static
					// fields, so all of them are set before the activity is started.
					ChatActivity.caseModel = selectedCase;
					ChatActivity.userIDSender = AppManager.getInstance().getMyUserID();
					ChatActivity.userIDReciver = dataList.get(position).getUser().getUser_id();
					ChatActivity.usernameReceiver = dataList.get(position).getUser().getUsername();
					ChatActivity.comingFrom = comingFrom;
					Intent intent = new Intent(context, ChatActivity.class);
					// The extra is the string "true" or "false", not a boolean.
					intent.putExtra("isComingFromAcceptedCases", "" + comingFrom.toLowerCase().contains("accepted"));
					context.startActivity(intent);
				}
			});
		}
		return view;
	}

	/**
	 * Only the Stop button goes on to build and send the request; Cancel just lets the dialog
	 * close.
	 */
	private void stopReviewRequestConfirmationDialog() {
		new AlertDialog.Builder(context)
				.setTitle("Stop Review?")
				.setMessage("Are you sure to Stop Reviewing Case ")


				// Specifying a listener allows you to take an action before dismissing the dialog.
				// The dialog is automatically dismissed when a dialog button is clicked.
				.setPositiveButton("Stop", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						createStopReviewingRequest();
					}
				})

				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				})
				.show();

	}


	/**
	 * Forwards the user id to the activity's password dialog along with the fixed arguments 0 and
	 * 1; nothing is sent from this adapter.
	 */
	public void createSendReviewRequestToStopSharing(int userIdToStopSharingWith) {
		context.showPasswordDialogForStopSharingRequest(0, userIdToStopSharingWith, 1);
	}

	public void createStopReviewingRequest() {
		StopReviewingRequestModel stopReviewingRequestModel = new StopReviewingRequestModel();
		StopReviewRespondRequest respondRequest = new StopReviewRespondRequest();

		respondRequest.setApi_key(AppManager.getInstance().getAuthToken());
		respondRequest.setAuth_token(AppManager.getInstance().getAuthToken());
		respondRequest.setUser_id(AppManager.getInstance().getMyUserID());
		respondRequest.setCase_id(selectedCase.getCase_id());
		respondRequest.setIs_archive_case(selectedCase.getIs_archived());

		stopReviewingRequestModel.setRespond_request(respondRequest);
		stopReviewingRequest(stopReviewingRequestModel);
	}


	public void stopReviewingRequest(StopReviewingRequestModel request) {

		// The progress dialog is shown before the call, and each of the three callbacks hides it
		// before showing its message.
		showProgress("Stopping...");
		RequestUtils.stopReviewRequest(request, context, new RequestUtils.onStopReviewCallback() {
			@Override
			public void onStopReviewSuccess(StopReviewingResponseModel addUsersToBlockResponceModel) {


				hideProgress();
				showMessage(context, "Case reviewing has been stopped successfully");
				// Marks that a sync is needed and starts one through BaseActivity's static
				// context.
				AppManager.getInstance().setDoSync(true);
				BaseActivity.context.createSyncRequest();
				if (isAcceptedCase) {
					// Accepted cases are grouped by patient id in AppManager; the entry with this
					// case's id is removed from that stored list in place.
					List<CaseModel> cases = AppManager.getInstance().getListDataChildCasesAccepted().get(selectedCase.getPatient_id_case());
					if (cases != null && !cases.isEmpty()) {
						for (int i = 0; i < cases.size(); i++) {

							if (cases.get(i).getCase_id() == selectedCase.getCase_id()) {
								cases.remove(i);
							}
						}
					}


					// Leaves the edit screen once reviewing has stopped; for a case that is not
					// accepted the screen stays open.
					context.onBackPressed();

				}


			}

			@Override
			public void onStopReviewFailure(Response response) {

				hideProgress();
				// The server's reason phrase is shown as is.
				showMessage(context, response.getReason());
			}

			@Override
			public void onStopReviewFailure(RetrofitError error) {

				hideProgress();
				// A RetrofitError gets a generic message instead of its details.
				showMessage(context, "Please try again later");
			}
		});
	}

	/**
	 * Any exception from building or showing the dialog is dropped, so a failed alert does not
	 * break the request callback that called it.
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
	 * Created on first use, then reused by every later showProgress call.
	 */
	ProgressDialog progress;

	public void showProgress(String message) {

		if (progress == null) {
			progress = new ProgressDialog(this.context);
		}

		// Not cancelable, so the user cannot back out of the dialog while the request runs.
		progress.setCancelable(false);
		progress.setMessage(message);
		progress.show();
	}

	/**
	 * dismiss() keeps the dialog instance so showProgress can reuse it.
	 */
	public void hideProgress() {
		if (progress != null) {
			progress.dismiss();
		}
	}

}

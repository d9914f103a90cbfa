/*
 * Adapter that binds a list of User objects to rows, recycling row views through convertView.
 * Editing mode is a single flag: setEditingMode flips it and getView reads it for every row, so a
 * toggle redraws all rows at once. An unblock click goes through unblockUser to RequestUtils. The
 * result comes back in one of three callbacks, and only the one carrying a response model acts.
 */
package com.selvirio.dermlitex.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selvirio.dermlitex.R;
import com.selvirio.dermlitex.RequestModels.AddUserToBlockListRequestModel;
import com.selvirio.dermlitex.RequestModels.RequestModelHelpers.BlockUserList;
import com.selvirio.dermlitex.ResponseModels.AddUsersToBlockResponceModel;
import com.selvirio.dermlitex.ResponseModels.User;
import com.selvirio.dermlitex.Utils.RequestUtils;
import com.selvirio.dermlitex.fragments.SharingBlockListFragment;
import com.selvirio.dermlitex.managers.AppManager;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Lists blocked users by username. In editing mode each row shows "Unblock", which sends the
 * user's id in unblock_ids and then reloads the block list.
 */
public class BlockedUsersAdapters extends BaseAdapter {

    Context context;
    /**
     * Held by reference, not copied. setData replaces it, and getCount throws if it is null.
     */
    List<User> users;
    /**
     * Starts false, so rows hide Unblock until setEditingMode(true).
     */
    boolean isEditingMode = false;

    public BlockedUsersAdapters(Context context, List<User> users) {
        this.context = context;
        this.users = users;
    }

    /**
     * notifyDataSetChanged makes the list call getCount and getView again for the new list.
     */
    public void setData(List<User> users) {
        this.users = users;
        notifyDataSetChanged();
    }

    public void setEditingMode(boolean isEditingMode) {
        this.isEditingMode = isEditingMode;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids are not stable across setData.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A new row is inflated only when there is no recycled view to reuse.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_item_blocked_user, parent, false);
        }

        ((TextView) view.findViewById(R.id.tv_username)).setText(users.get(position).getUsername());

        // Visibility and listener are set on every bind, because a recycled row may still carry
        // another position's state and listener.
        TextView tvUnblock = (TextView) view.findViewById(R.id.tv_unblock);
        tvUnblock.setVisibility(isEditingMode ? View.VISIBLE : View.GONE);
        tvUnblock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user is looked up when the click happens. If setData has replaced the list
                // since this row was bound, the id comes from the new list at the same index.
                unblockUser(users.get(position).getUser_id());
            }
        });
        return view;
    }

    /**
     * The same block_users request SharingBlockListFragment sends, with no username and this
     * user's id as the only entry of unblock_ids.
     */
    void unblockUser(int userID) {
        AddUserToBlockListRequestModel addUserToBlockListRequestModel = new AddUserToBlockListRequestModel();

        BlockUserList blockUser = new BlockUserList();
        // The auth token is sent both as api_key and as auth_token.
        blockUser.setApi_key(AppManager.getInstance().getAuthToken());
        blockUser.setAuth_token(AppManager.getInstance().getAuthToken());
        // user_id is the signed-in user's own id, the one doing the unblocking.
        blockUser.setUser_id(AppManager.getInstance().getMyUserID());
        List<Integer> unblockIDs = new ArrayList<>();
        unblockIDs.add(userID);
        blockUser.setUnblock_ids(unblockIDs);
        addUserToBlockListRequestModel.setBlock_user(blockUser);

        RequestUtils.addUsersToBlockListRequest(addUserToBlockListRequestModel, context, new RequestUtils.onAddUsersToBlockListRequestCallback() {
            @Override
            public void addUsersToBlockList(AddUsersToBlockResponceModel addUsersToBlockResponceModel) {
                // A success of 1 triggers the reload. Any other value shows the message the server
                // sent.
                if (addUsersToBlockResponceModel.getSuccess() == 1) {
                    // Reloads through the fragment's static instance, which must be set while this
                    // adapter is in use or this call throws.
                    SharingBlockListFragment.sharingBlockListFragment.getBlockedUsers();
                } else {
                    showMessage(addUsersToBlockResponceModel.getMessage());
                }
            }

            // This callback and the error callback below do nothing, so a failed request leaves
            // the row as it is and shows no message.
            @Override
            public void addUsersToBlockList(Response response) {
            }

            @Override
            public void addUsersToBlockList(RetrofitError error) {
            }
        });
    }

    private void showMessage(String message) {
        // Any exception while building or showing the dialog is swallowed, so the message is
        // simply not shown.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // Back cannot dismiss it; only OK closes the dialog.
            builder.setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            builder.create().show();
        } catch (Exception e) {

        }
    }
}

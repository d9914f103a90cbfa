/*
 * Lists sharing recipients by username, each with a grey info icon that opens ViewUserActivity for
 * that recipient.
 */
package com.selvirio.dermlitex.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvirio.dermlitex.R;
import com.selvirio.dermlitex.ResponseModels.SharingRecipientUser;
import com.selvirio.dermlitex.ViewUserActivity;

import java.util.List;

public class SharingRecipientsListAdapter extends BaseAdapter {


    Context context;
    List<SharingRecipientUser> users;
    private LayoutInflater inflater = null;

    public SharingRecipientsListAdapter(Context context, List<SharingRecipientUser> users) {
        this.context = context;
        this.users = users;
        inflater = (LayoutInflater) LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Every call inflates a new row, so the click listener below is bound to this row's own
        // position.
        View view = inflater.inflate(R.layout.listview_sharing_recipients, parent, false);

        TextView recipientName = (TextView) view.findViewById(R.id.tv_recipient_name);
        ImageView btnInfo = (ImageView) view.findViewById(R.id.iv_info);
        recipientName.setText(users.get(position).getUsername());

        btnInfo.setImageResource(R.drawable.icon_info_grey);

        btnInfo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // ViewUserActivity gets the recipient through this static field, which is set
                // before the activity is started.
                ViewUserActivity.sharingRecipientUser = users.get(position);
                Intent intent = new Intent(context, ViewUserActivity.class);
                // NEW_TASK is set because context may be any Context, and starting an activity
                // from outside an Activity requires this flag.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
        return view;
    }
}

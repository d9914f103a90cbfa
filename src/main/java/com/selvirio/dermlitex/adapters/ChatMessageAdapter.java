/*
 * Feeds a RecyclerView that shows a shared case's conversation. Four fixed rows about the share
 * request and its acceptance come first, then one row per chat message. getItemViewType maps a
 * position to one of six row kinds; onCreateViewHolder inflates the matching layout and records
 * the kind in the viewType field, which the ViewHolder constructor reads to style message bubbles.
 * onBindViewHolder fills the header rows from shareCase and the names, and message rows from the
 * list entry at position minus four. Timestamps are seconds, converted to milliseconds and
 * formatted through AppManager, then split into date and time.
 */
package com.selvirio.dermlitex.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvirio.dermlitex.HelperDataModels.ChatHelperModels.ChatMessageFull;
import com.selvirio.dermlitex.R;
import com.selvirio.dermlitex.ResponseModels.ShareCase;
import com.selvirio.dermlitex.interfaces.ChildItemClickListener;
import com.selvirio.dermlitex.managers.AppManager;

import java.util.List;

public class ChatMessageAdapter extends RecyclerView.Adapter<ChatMessageAdapter.ViewHolder> {
    /**
     * The caller's list is stored as is, not copied. getItemCount and binding read it directly, so
     * the RecyclerView must be notified after the caller changes it.
     */
    private List<ChatMessageFull> mMessages;
    Context context;
    String senderName, receiverName;
    ShareCase shareCase;
    /**
     * Last view type passed to onCreateViewHolder; the ViewHolder constructor reads it right after
     * it is set.
     */
    int viewType;
    /**
     * Called when a row's rl_parent layout is tapped; it must be non-null whenever a layout with
     * that id is inflated.
     */
    private ChildItemClickListener listener;


    /**
     * shareCase may be null; the request and accept date rows are then left with the text their
     * layouts define.
     */
    public ChatMessageAdapter(Context context, List<ChatMessageFull> messages, String senderName, String receiverName, ShareCase shareCase, ChildItemClickListener listener) {
        mMessages = messages;
        this.context = context;
        this.senderName = senderName;
        this.receiverName = receiverName;
        this.shareCase = shareCase;
        this.listener = listener;
    }

    // The first four rows are the request/accept header rows, the rest are chat messages
    @Override
    public int getItemViewType(int position) {
        // Positions 0 to 3 map straight to types 0 to 3. From position 4 on, the message at
        // position minus four is type 4 when its sender id equals the logged-in user's id, and
        // type 5 otherwise; position 6, for example, reads the third message. An empty message
        // list still yields the four header rows.
        if (position == 0)
            return 0;
        else if (position == 1)
            return 1;
        else if (position == 2)
            return 2;
        else if (position == 3)
            return 3;
        else if (mMessages.get(position - 4).getUser_id_sender() == AppManager.getInstance().getMyUserID())
            return 4;
        else
            return 5;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Must be stored before the new ViewHolder below is built, because the constructor reads
        // this field to choose the bubble background and name. Setting it afterwards would style
        // the holder for the previous type.
        this.viewType = viewType;
        // -1 is kept only for types outside 0 to 5, which getItemViewType never returns.
        int layout = -1;
        switch (viewType) {
            case 0:
                layout = R.layout.list_item_request_by;
                break;
            case 1:
                layout = R.layout.list_item_request_date;
                break;
            case 2:
                layout = R.layout.list_item_accepted_by;
                break;
            case 3:
                layout = R.layout.list_item_accept_date;
                break;
            case 4:
                layout = R.layout.item_message_out;
                break;
            case 5:
                layout = R.layout.item_message_in;
                break;
        }

        // Inflated with the parent so layout params apply, but not attached, since RecyclerView
        // attaches rows itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        System.out.println("Inflating item: " + position);

        if (position == 0) {
            // The request row always shows the current user's name from AppManager, not
            // senderName.
            viewHolder.tvSharedRequestUsername.setText(AppManager.getInstance().getCurrentUserName());
        } else if (position == 1) {

            if (shareCase != null) {
                // Shows request_time moved back by 1800 seconds (30 minutes). split treats " | "
                // as a regex meaning one space or one space, so it cuts at every single space. The
                // pattern dd MMM yyyy | hh:mm aa therefore gives six pieces: dd, MMM, yyyy, |,
                // hh:mm, aa. The first three form the date and the last two the time, which skips
                // the bar.
                String[] splits = AppManager.getInstance().getDate(AppManager.getInstance().convertSecondsToMilliSeconds(shareCase.getRequest_time() - 1800L), "dd MMM yyyy | hh:mm aa").split(" | ");
                viewHolder.tvRequestDate.setText(splits[0] + " " + splits[1] + " " + splits[2]);
                viewHolder.tvRequestTime.setText(splits[splits.length - 2] + " " + splits[splits.length - 1]);
            }

        } else if (position == 2) {
            // The name is set first and then blanked below while accept_time is 0, so it shows
            // only once the case has an acceptance time.
            viewHolder.tvAcceptingSharedRequestUsername.setText(receiverName);

            if (shareCase != null) {
                if (shareCase.getAccept_time() == 0) {
                    // These checks skip views that the inflated layout lacks.
                    if (viewHolder.tvAcceptingSharedRequestUsername != null) {
                        viewHolder.tvAcceptingSharedRequestUsername.setText("");
                    }

                    if (viewHolder.tvAcceptedSharedRequest != null) {
                        viewHolder.tvAcceptedSharedRequest.setText("");
                    }

                }
            }

        } else if (position == 3) {

            if (shareCase != null) {

                if (shareCase.getAccept_time() == 0) {
                    // Cleared while accept_time is 0; otherwise formatted like the request row,
                    // including the 1800-second shift.
                    viewHolder.tvAcceptDate.setText("");
                    viewHolder.tvAcceptTime.setText("");
                } else {
                    String[] splitsAccept = AppManager.getInstance().getDate(AppManager.getInstance().convertSecondsToMilliSeconds(shareCase.getAccept_time() - 1800L), "dd MMM yyyy | hh:mm aa").split(" | ");
                    viewHolder.tvAcceptDate.setText(splitsAccept[0] + " " + splitsAccept[1] + " " + splitsAccept[2]);
                    viewHolder.tvAcceptTime.setText(splitsAccept[splitsAccept.length - 2] + " " + splitsAccept[splitsAccept.length - 1]);
                }


            }

        } else {
            // Message rows index the list at position minus four, skipping the header rows.
            ChatMessageFull message = mMessages.get(position - 4);
            viewHolder.setMessage(message.getMessage());
            // created_time is turned into text and parsed back into a long inside each setter;
            // each setter does nothing when the layout lacks its view.
            viewHolder.setDateSeparator1(mMessages.get(position - 4).getCreated_time() + "");
            viewHolder.setDateSeparator2(mMessages.get(position - 4).getCreated_time() + "");
            viewHolder.setMessageDate(mMessages.get(position - 4).getCreated_time() + "");
            viewHolder.setMessageTime(mMessages.get(position - 4).getCreated_time() + "");
            // Both separators are filled and then hidden, so only the message's own date and time
            // stay visible.
            viewHolder.mDateSeparator1.setVisibility(View.GONE);
            viewHolder.mDateSeparator2.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        // The four header rows are always counted, so an empty list still gives four rows.
        return mMessages.size() + 4;
    }

    /**
     * An inner, non-static class, so the constructor can reach the adapter's viewType, names and
     * listener. findViewById returns null for ids missing from the inflated layout, so each holder
     * fills only the fields its row kind has.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView mUsernameView;
        private TextView mMessageView;
        private TextView mDateSeparator1;
        private TextView mDateSeparator2;
        private TextView mMessageDate;
        private TextView mMessageTime;
        private RelativeLayout rlMessageBody;
        private RelativeLayout rlParent;


        TextView tvSharedRequestUsername, tvAcceptingSharedRequestUsername, tvAcceptedSharedRequest, tvRequestDate,
                tvRequestTime, tvAcceptDate, tvAcceptTime;

        public ViewHolder(View itemView) {
            super(itemView);
            mUsernameView = (TextView) itemView.findViewById(R.id.username);
            mMessageView = (TextView) itemView.findViewById(R.id.message);
            mDateSeparator1 = (TextView) itemView.findViewById(R.id.tv_date_separator_1);
            mDateSeparator2 = (TextView) itemView.findViewById(R.id.tv_date_separator_2);
            mMessageDate = (TextView) itemView.findViewById(R.id.tv_message_date);
            mMessageTime = (TextView) itemView.findViewById(R.id.tv_message_time);
            rlMessageBody = (RelativeLayout) itemView.findViewById(R.id.rl_message_body);


            rlParent = (RelativeLayout) itemView.findViewById(R.id.rl_parent);

            // Only layouts that contain rl_parent get a tap handler, and it calls the listener
            // without passing the row position.
            if (rlParent != null)
                rlParent.setOnClickListener(new View.OnClickListener() {

                    @Override

                    public void onClick(View v) {
                        System.out.println("Tapping on parentlayout in adapter");

                        listener.onClick();    //call the onClick of interface
                    }
                });

            tvSharedRequestUsername = (TextView) itemView.findViewById(R.id.tv_shared_request_username);
            tvAcceptingSharedRequestUsername = (TextView) itemView.findViewById(R.id.tv_accepting_shared_request_username);
            tvAcceptedSharedRequest = (TextView) itemView.findViewById(R.id.tv_accepted_shared_request);
            tvRequestDate = (TextView) itemView.findViewById(R.id.tv_request_date);
            tvRequestTime = (TextView) itemView.findViewById(R.id.tv_request_time);
            tvAcceptDate = (TextView) itemView.findViewById(R.id.tv_accept_date);
            tvAcceptTime = (TextView) itemView.findViewById(R.id.tv_accept_time);


            // Styling happens once per holder, at creation. RecyclerView reuses a holder only for
            // rows of the same view type, so an outgoing bubble is never rebound as an incoming
            // one.
            if (viewType == 4) {
                rlMessageBody.setBackgroundResource(R.drawable.bg_round_normal);
                mUsernameView.setText(senderName);
            } else if (viewType == 5) {
                rlMessageBody.setBackgroundResource(R.drawable.bg_round_orange);
                mUsernameView.setText(receiverName);
            }
        }

        public void setUsername(String username) {
            if (null != mUsernameView) {
                mUsernameView.setText(username);
            }
        }

        public void setMessage(String message) {
            if (null != mMessageView) {
                mMessageView.setText(message);
            }
        }

        /**
         * Keeps the first three split pieces, the date, as traced for the request row. dateTime
         * must be a decimal number of seconds, or parseLong throws NumberFormatException.
         */
        public void setDateSeparator1(String dateTime) {
            if (null != mDateSeparator1) {
                String[] splits = AppManager.getInstance().getDate(AppManager.getInstance().convertSecondsToMilliSeconds(Long.parseLong(dateTime)), "dd MMM yyyy | hh:mm aa").split(" | ");
                mDateSeparator1.setText(splits[0] + " " + splits[1] + " " + splits[2]);
            }
        }

        /**
         * Keeps the last two split pieces: the time and the AM/PM marker.
         */
        public void setDateSeparator2(String dateTime) {
            if (null != mDateSeparator2) {
                String[] splits = AppManager.getInstance().getDate(AppManager.getInstance().convertSecondsToMilliSeconds(Long.parseLong(dateTime)), "dd MMM yyyy | hh:mm aa").split(" | ");
                mDateSeparator2.setText(splits[splits.length - 2] + " " + splits[splits.length - 1]);
            }
        }

        public void setMessageDate(String Time) {

            if (null != mMessageDate) {
                String[] splits = AppManager.getInstance().getDate(AppManager.getInstance().convertSecondsToMilliSeconds(Long.parseLong(Time)), "dd MMM yyyy | hh:mm aa").split(" | ");

                mMessageDate.setText(splits[0] + " " + splits[1] + " " + splits[2]);
            }
        }

        /**
         * Works like setDateSeparator2, but checks that the split gave at least two pieces before
         * indexing from the end.
         */
        public void setMessageTime(String Time) {

            if (null != mMessageTime) {
                String[] splits = AppManager.getInstance().getDate(AppManager.getInstance().convertSecondsToMilliSeconds(Long.parseLong(Time)), "dd MMM yyyy | hh:mm aa").split(" | ");

                if (splits.length > 1)
                    mMessageTime.setText(splits[splits.length - 2] + " " + splits[splits.length - 1]);

            }
        }
    }
}

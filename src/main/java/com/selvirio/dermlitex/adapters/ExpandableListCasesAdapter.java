/*
 * Feeds an ExpandableListView with patients as groups and their cases as child rows, mapping each
 * group's patient id to a list of case models. Every child row shows the case's name, date,
 * sharing status, last chat message, reminder countdown and two thumbnails. Taps on a row lead to
 * editing, sharing, chat, image viewers, reminders, archiving, deleting or recovering. Selection
 * is held twice: per-group Boolean lists that draw the checkboxes, and the selectedCases list that
 * the bulk methods act on. setData, editList and setCheckStates reset these together. The screen
 * name passed in as comingFrom decides which widgets appear and which branch each action takes,
 * and most actions also write to AppManager's shared lists, the DatabaseManager store and the sync
 * flag.
 */
package com.selvirio.dermlitex.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.selvirio.dermlitex.AllCasesActivity;
import com.selvirio.dermlitex.AreaImageDisplayActivity;
import com.selvirio.dermlitex.ChatActivity;
import com.selvirio.dermlitex.CloseupImageDisplayActivity;
import com.selvirio.dermlitex.EditCaseActivity;
import com.selvirio.dermlitex.EditPatientActivity;
import com.selvirio.dermlitex.HelperDataModels.CaseModel;
import com.selvirio.dermlitex.HomeActivity;
import com.selvirio.dermlitex.R;
import com.selvirio.dermlitex.ResponseModels.Image;
import com.selvirio.dermlitex.ResponseModels.PatientDecrypted;
import com.selvirio.dermlitex.ResponseModels.User;
import com.selvirio.dermlitex.fragments.PatientHomeFragment;
import com.selvirio.dermlitex.fragments.SettingsFragment;
import com.selvirio.dermlitex.managers.AppManager;
import com.selvirio.dermlitex.managers.DatabaseManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps the patient list and case map it is handed without copying them, so removals made here
 * also change the caller's structures.
 */
public class ExpandableListCasesAdapter extends BaseExpandableListAdapter {
    /**
     * Held as the concrete activity because rows call its showMessage, shareCase,
     * createSyncRequest and finish as well as startActivity.
     */
    private AllCasesActivity _context;
    private List<PatientDecrypted> _listDataHeader; // header patients
    // child data: cases keyed by patient id
    private HashMap<Integer, List<CaseModel>> _listDataChild;
    private DisplayImageOptions options;
    /**
     * Check flags keyed by group position, not patient id, with one Boolean per child in row
     * order; getChildView reads the group's list to draw each checkbox and both toggle listeners
     * write into it.
     */
    private HashMap<Integer, List<Boolean>> _listCheckStates;
    /**
     * Pixel width of the screen, halved in getChildView so the area and closeup panes share one
     * row.
     */
    int screenWidth;
    /**
     * Static flag read by the archive listener; when true, archiving also takes the case out of
     * the visible list and out of AppManager's main case list.
     */
    public static boolean isAllCasesScreen = false;
    /**
     * Name of the screen this adapter serves; substring tests on it ("Archive", "accepted",
     * "patient", "pending", "ArchiveTo", "archivefrom") pick the visible buttons and each action's
     * branch.
     */
    String activityName;
    /**
     * Selection mode, set only by editList; it controls whether the checkbox and cover overlay
     * show on each row.
     */
    boolean showSelectCase = false;
    /**
     * Cases ticked by the user, in tap order; getSelectedCases hands out this same list, and the
     * bulk methods below act on it.
     */
    List<CaseModel> selectedCases = new ArrayList<>();
    /**
     * Confirm-dialog text and positive-button label, written by the archive and recover listeners
     * just before each dialog is built.
     */
    String message;
    String positiveButtonName;

    public ExpandableListCasesAdapter(AllCasesActivity context, List<PatientDecrypted> listDataHeader,
                                      HashMap<Integer, List<CaseModel>> listChildData, String comingFrom) {
        this._context = context;
        this._listDataChild = listChildData;
        this._listDataHeader = listDataHeader;
        this.activityName = comingFrom;
        // Thumbnail options: the view is cleared before each load, files are cached on disk,
        // images scale exactly to the view, decode as RGB_565 with EXIF orientation applied, and
        // fade in over 300 ms.
        options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(300)).build();
        _listCheckStates = new HashMap<>();
        DisplayMetrics displayMetrics = AppManager.getInstance().getScreenSize(context);
        screenWidth = displayMetrics.widthPixels;
        // Must run before the first draw because getChildView fetches _listCheckStates for every
        // row; it expects a case list in the map for every header patient.
        setCheckStates();
    }

    /**
     * Swaps in new patients and cases, drops any selection and rebuilds the check flags before the
     * redraw, so flag lists match the new group and child counts.
     */
    public void setData(List<PatientDecrypted> patientsList,
                        HashMap<Integer, List<CaseModel>> listDataChild) {
        this._listDataChild = listDataChild;
        this._listDataHeader = patientsList;
        selectedCases.clear();
        setCheckStates();
        notifyDataSetChanged();
    }

    /**
     * Sums the sizes of every case list in the map, including patients not among the headers, and
     * skips null lists; for example {1:[a,b], 2:null, 3:[c]} gives 3.
     */
    public int getCountAllCases() {
        int listSize = 0;
        Set hmSet = _listDataChild.entrySet();
        Iterator i = hmSet.iterator();
        while (i.hasNext()) {
            Map.Entry me = (Map.Entry) i.next();
            int patientId = (int) me.getKey();
            List<CaseModel> cases = (List<CaseModel>) me.getValue();
            if (cases != null) {
                listSize = listSize + cases.size();
            }
        }
        return listSize;
    }

    /**
     * Turns selection mode on or off; in both directions the selection and every check flag are
     * reset first, so switching modes never carries old ticks over.
     */
    public void editList(boolean showCheckBox) {
        if (selectedCases == null) {
            selectedCases = new ArrayList<>();
        } else {
            selectedCases.clear();
        }
        setCheckStates();
        this.showSelectCase = showCheckBox;
        notifyDataSetChanged();
    }

    /**
     * For each header position i, stores a list of false flags as long as that patient's case
     * list, so a patient with 3 cases at group 0 gets [false, false, false] under key 0.
     */
    public void setCheckStates() {
        for (int i = 0; i < _listDataHeader.size(); i++) {
            int patientId = _listDataHeader.get(i).getPatient_id();
            List<CaseModel> casesList = _listDataChild.get(patientId);
            List<Boolean> checkedStatesTempList = new ArrayList<>();
            for (int j = 0; j < casesList.size(); j++) {
                checkedStatesTempList.add(false);
            }
            _listCheckStates.put(i, checkedStatesTempList);
        }
    }

    /**
     * Returns the live list rather than a copy, so callers read and change the adapter's own
     * selection.
     */
    public List<CaseModel> getSelectedCases() {
        return selectedCases;
    }

    /**
     * Removes every selected case from its patient's list by equality, then drops headers whose
     * patient has no cases left; with an empty selection nothing changes and no redraw happens.
     */
    public void removeSelectedCasesAndUpdateList() {
        if (!selectedCases.isEmpty()) {
            for (int i = 0; i < selectedCases.size(); i++) {
                // The list is found through the case's own patient id, so a selected case is
                // removed even when its group has moved.
                _listDataChild.get(selectedCases.get(i).getPatient_id_case()).remove(selectedCases.get(i));
            }
            //Now removing patients with no cases
            for (int k = 0; k < _listDataHeader.size(); k++) {
                // A patient whose id has no entry in the map is kept as a header.
                if (_listDataChild.get(_listDataHeader.get(k).getPatient_id()) != null) {
                    if (_listDataChild.get(_listDataHeader.get(k).getPatient_id()).isEmpty()) {
                        _listDataHeader.remove(_listDataHeader.get(k));
                        // Stepping k back after a removal stops the next header being skipped:
                        // with headers [A,B,C] and B emptied, k goes from 1 to 0, then the loop
                        // moves to 1, which now holds C.
                        k--;
                    }
                }
            }
            // Groups may have shifted above, so check states are rebuilt and the selection is
            // emptied before the list is redrawn.
            setCheckStates();
            selectedCases.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Applies a reminder delay of time days to every selected case in four places: AppManager's
     * list for this screen, the list AppManager returns for an empty screen name, the database,
     * and this adapter's own map. Entries are matched by case id, so every entry with that id gets
     * the new values. With nothing selected the method does nothing, and the selection is left as
     * it was afterwards.
     */
    public void updateReminderTimes(int time) {
        if (!selectedCases.isEmpty()) {
            // On the overdue screen a delay of 0 clears the reminder, so the cases leave the shown
            // lists first; their models are still updated and saved by the loops below.
            if (activityName.contains("OverdueReminders") && time == 0) {
                for (int i = 0; i < selectedCases.size(); i++) {
                    _listDataChild.get(selectedCases.get(i).getPatient_id_case()).remove(selectedCases.get(i));
                }
            }
            //Updating reminders in the current screen's data list

            for (int i = 0; i < selectedCases.size(); i++) {
                // Reads the list AppManager keeps for this screen name and the case's patient.
                List<CaseModel> cases = AppManager.getInstance().getCurrentDataList(activityName,
                        selectedCases.get(i).getPatient_id_case());
                for (int k = 0; k < cases.size(); k++) {
                    if (cases.get(k).getCase_id() == selectedCases.get(i).getCase_id()) {
                        cases.get(k).setReminder_time(time);
                        cases.get(k).setUpdated_time_case(AppManager.getInstance().getCurrentTime());
                    }
                }
            }

            for (int i = 0; i < selectedCases.size(); i++) {
                // Same update with an empty screen name, reaching the list AppManager returns for
                // that name.
                List<CaseModel> cases = AppManager.getInstance().getCurrentDataList("",
                        selectedCases.get(i).getPatient_id_case());
                for (int k = 0; k < cases.size(); k++) {
                    if (cases.get(k).getCase_id() == selectedCases.get(i).getCase_id()) {
                        cases.get(k).setReminder_time(time);
                        cases.get(k).setUpdated_time_case(AppManager.getInstance().getCurrentTime());
                    }
                }
            }
            //Permanently updating reminders
            for (int i = 0; i < selectedCases.size(); i++) {
                // The setters run before the save, so the stored record carries the new reminder
                // and update time.
                selectedCases.get(i).setReminder_time(time);
                selectedCases.get(i).setUpdated_time_case(AppManager.getInstance().getCurrentTime());
                DatabaseManager.getInstance(_context).addNewCaseWithEncryptedDataMembers(selectedCases.get(i));
            }

            //Updating in data List too (specific position)
            for (int i = 0; i < selectedCases.size(); i++) {
                // Finally the adapter's own list for the patient, which the redraw below reads.
                List<CaseModel> cases = _listDataChild.get(selectedCases.get(i).getPatient_id_case());
                for (int k = 0; k < cases.size(); k++) {
                    if (cases.get(k).getCase_id() == selectedCases.get(i).getCase_id()) {
                        cases.get(k).setReminder_time(time);
                        cases.get(k).setUpdated_time_case(AppManager.getInstance().getCurrentTime());
                    }
                }
            }
            notifyDataSetChanged();
        }
    }


    /**
     * Marks the case at the given group and child positions as "Pending" and redraws; both
     * positions must still be valid in the current lists.
     */
    public void shareCaseStatus(int caseID, int childPosition, int groupPosition) {
        int patientId = _listDataHeader.get(groupPosition).getPatient_id();
        _listDataChild.get(patientId).get(childPosition).setSharingStatus("Pending");
        notifyDataSetChanged();
    }

    /**
     * Sets "Pending" on the selected cases in their patients' lists, then clears the
     * selection.
     */
    public void shareCaseStatus() {
        if (!selectedCases.isEmpty()) {
            for (int i = 0; i < selectedCases.size(); i++) {
                List<CaseModel> cases = _listDataChild.get(selectedCases.get(i).getPatient_id_case());
                for (int k = 0; k < cases.size(); k++) {
                    // Matched by case id within the patient's list, so the entry shown in the row
                    // is marked even if it is a different object from the selected one.
                    if (cases.get(k).getCase_id() == selectedCases.get(i).getCase_id()) {
                        cases.get(k).setSharingStatus("Pending");
                    }
                }
            }
            // Emptying the selection afterwards means the next bulk action starts from nothing.
            selectedCases.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Empties the selection and redraws, but only when something was selected.
     */
    public void clearCheckboxes() {
        if (!selectedCases.isEmpty()) {
            selectedCases.clear();
            notifyDataSetChanged();
        }
    }


    /**
     * Finds the case through the group's patient id and then the child index.
     */
    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        int patientId = _listDataHeader.get(groupPosition).getPatient_id();
        return this._listDataChild.get(patientId).get(childPosititon);
    }

    /**
     * Returns the live case list of the group's patient, not a copy.
     */
    public Object getChildren(int groupPosition) {
        int patientId = _listDataHeader.get(groupPosition).getPatient_id();
        return this._listDataChild.get(patientId);
    }

    /**
     * Ids are plain positions, which is why hasStableIds reports false.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Builds a complete row for one case on every call: a new layout is inflated without using
     * convertView, every view is found into a new ViewHolder, filled, and given fresh listeners.
     * Listeners read the row's positions back from view tags holding "group,child" strings and
     * look the case up again when clicked.
     */
    @Override
    public View getChildView(final int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        final CaseModel child = (CaseModel) getChild(groupPosition, childPosition);

        // The holder is never attached to the view; it only lets the listeners below share this
        // row's views and its chosen image indexes.
        final ViewHolder holder = new ViewHolder();
        LayoutInflater infalInflater = (LayoutInflater) LayoutInflater.from(_context);
        convertView = infalInflater.inflate(R.layout.list_item_case, null);

        holder.tvCaseName = (TextView) convertView.findViewById(R.id.tv_patient_name);
        holder.tvCreationDate = (TextView) convertView.findViewById(R.id.tv_patient_dob);
        holder.ivArea = (ImageView) convertView.findViewById(R.id.iv_add_area);
        holder.ivCloseup = (ImageView) convertView.findViewById(R.id.iv_add_closeup);
        holder.ivShowSelectCase = (Button) convertView.findViewById(R.id.iv_patient);
        holder.ivFooter = (ImageView) convertView.findViewById(R.id.iv_footer);
        holder.ivCover = (ImageView) convertView.findViewById(R.id.iv_cover);
        holder.ivArchive = (ImageView) convertView.findViewById(R.id.iv_delete_case);
        holder.ivRecover = (ImageView) convertView.findViewById(R.id.iv_recover_case);
        holder.rlEditCase = (RelativeLayout) convertView.findViewById(R.id.rl_header);
        holder.rlReminder = (RelativeLayout) convertView.findViewById(R.id.rl_reminder);
        holder.tvReminder = (TextView) convertView.findViewById(R.id.tv_reminder);
        holder.pbArea = (ProgressBar) convertView.findViewById(R.id.pb_area);
        holder.pbCloseup = (ProgressBar) convertView.findViewById(R.id.pb_closeup);
        holder.rlArea = (RelativeLayout) convertView.findViewById(R.id.rl_area);
        holder.rlCloseup = (RelativeLayout) convertView.findViewById(R.id.rl_closeup);
        holder.tvSharingRepresenter = (TextView) convertView.findViewById(R.id.tv_sharing_representer);
        holder.rlSharingStatus = (RelativeLayout) convertView.findViewById(R.id.rl_sharing_status);
        holder.rlChatSection = (RelativeLayout) convertView.findViewById(R.id.rl_chat_section);
        holder.tvChatUsername = (TextView) convertView.findViewById(R.id.tv_chat_username);
        holder.tvChatMessage = (TextView) convertView.findViewById(R.id.tv_chat_message);
        holder.tvChatDate = (TextView) convertView.findViewById(R.id.tv_date);

        // Both image panes and their containers take half the screen width, for example 540 px
        // each on a 1080 px screen.
        holder.rlArea.getLayoutParams().width = screenWidth / 2;
        holder.ivArea.getLayoutParams().width = screenWidth / 2;
        holder.rlCloseup.getLayoutParams().width = screenWidth / 2;
        holder.ivCloseup.getLayoutParams().width = screenWidth / 2;

        // Only the last row of a group keeps its footer; every earlier row hides it.
        if (childPosition < getChildrenCount(groupPosition) - 1) {
            holder.ivFooter.setVisibility(View.GONE);
        }
        // Accepted-case screens offer neither archive nor recover on their rows.
        if (activityName.equals("AcceptedCases") || activityName.contains("AcceptedCases_Archive")) {
            holder.ivArchive.setVisibility(View.GONE);
            holder.ivRecover.setVisibility(View.GONE);
        }
        // "Share" and "Pending" are shown as they are; "Shared" lists the sharing usernames joined
        // by ", ", so users u1 and u2 give "u1, u2", or shows the word "Shared" if the list is
        // empty. Other statuses keep the layout's text, and a null status is not handled.
        if (child.getSharingStatus().equals("Share")) {
            holder.tvSharingRepresenter.setText("Share");
        } else if (child.getSharingStatus().equals("Pending")) {
            holder.tvSharingRepresenter.setText("Pending");
        } else if (child.getSharingStatus().equals("Shared")) {
            String usersList = "Shared";
            if (!child.getShareCaseUsers().isEmpty()) {
                usersList = "";
                for (int i = 0; i < child.getShareCaseUsers().size(); i++) {
                    if (usersList.equals("")) {
                        usersList = child.getShareCaseUsers().get(i).getUsername();
                    } else {
                        usersList = usersList + ", " + child.getShareCaseUsers().get(i).getUsername();
                    }
                }
            }
            holder.tvSharingRepresenter.setText(usersList);
        }

        // The chat strip shows only when the case carries a last message; tapping it fills
        // ChatActivity's static fields and then starts it.
        if (child.getChatMessageFull() == null) {
            holder.rlChatSection.setVisibility(View.GONE);
        } else {
            holder.rlChatSection.setVisibility(View.VISIBLE);
            holder.tvChatUsername.setText(child.getChatMessageUSername());
            holder.tvChatMessage.setText(child.getChatMessageFull().getMessage());
            holder.rlChatSection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ChatActivity takes its case and both user ids from static fields, so they
                    // must be set before startActivity.
                    ChatActivity.caseModel = child;
                    ChatActivity.userIDSender = AppManager.getInstance().getMyUserID();
                    // With no share users on the model, the partner comes from the database. Users
                    // for this case in seven share states are joined in a fixed order: pending,
                    // shared, canceled by me, canceled by the other side, pending canceled by me,
                    // pending canceled by the other side, accepted. The first user in that order
                    // is chosen. If every list is empty, the receiver fields keep the values they
                    // already held.
                    if (child.getShareCaseUsers() == null || child.getShareCaseUsers().isEmpty()) {
                        //Check pending
                        List<User> pendingCasesUsers = DatabaseManager.getInstance(AppManager.getInstance().getContext())
                                .getShareCaseUsers(child.getCase_id(),
                                        AppManager.getInstance().getMyUserID(), "pending");
                        List<User> usersList = new ArrayList<User>();
                        //Check accepted shares
                        List<User> shareCaseUsers = DatabaseManager.getInstance(AppManager.getInstance().getContext())
                                .getShareCaseUsers(child.getCase_id(),
                                        AppManager.getInstance().getMyUserID(), "shared");

                        //If shared with some users and I CANCELED THEM
                        List<User> usersWithsharingCanceledByMe = DatabaseManager.getInstance(AppManager.getInstance().getContext())
                                .getShareCaseUsers(child.getCase_id(),
                                        AppManager.getInstance().getMyUserID(), "sharingCanceledByMe");
                        //If shared with some users and MEMBERS WHO SHARED CANCELED
                        List<User> usersWhoCanceledSharingWithMe = DatabaseManager.getInstance(AppManager.getInstance().getContext())
                                .getShareCaseUsers(child.getCase_id(),
                                        AppManager.getInstance().getMyUserID(), "sharingCanceledByOther");

                        //If I SENT PENDING REQUEST BUT CANCELED
                        List<User> usersWithWhomPendingRequestIsCanceledByMe = DatabaseManager.getInstance(AppManager.getInstance().getContext())
                                .getShareCaseUsers(child.getCase_id(),
                                        AppManager.getInstance().getMyUserID(), "pendingCanceledByMe");
                        //If MEMBERS WHO SENT PENDING CASE CANCELED THEIR REQUEST
                        List<User> usersWithWhomPendingRequestIsCanceledByOther = DatabaseManager.getInstance(AppManager.getInstance().getContext())
                                .getShareCaseUsers(child.getCase_id(),
                                        AppManager.getInstance().getMyUserID(), "pendingCanceledByOther");

                        //ACCEPTED CASES DETAILS
                        List<User> acceptedCaseUsers = DatabaseManager.getInstance(AppManager.getInstance().getContext())
                                .getShareCaseUsers(child.getCase_id(),
                                        AppManager.getInstance().getMyUserID(), "accepted");

                        //Now add all to last list
                        usersList.addAll(pendingCasesUsers);
                        usersList.addAll(shareCaseUsers);
                        usersList.addAll(usersWithsharingCanceledByMe);
                        usersList.addAll(usersWhoCanceledSharingWithMe);
                        usersList.addAll(usersWithWhomPendingRequestIsCanceledByMe);
                        usersList.addAll(usersWithWhomPendingRequestIsCanceledByOther);
                        usersList.addAll(acceptedCaseUsers);
                        if (!usersList.isEmpty()) {
                            ChatActivity.userIDReciver = usersList.get(0).getUser_id();
                            ChatActivity.usernameReceiver = usersList.get(0).getUsername();
                        }
                    } else {
                        // The partner is the user on the other side of the message this section shows.
                        int senderID = child.getChatMessageFull().getUser_id_sender();
                        ChatActivity.userIDReciver = senderID == AppManager.getInstance().getMyUserID()
                                ? child.getChatMessageFull().getUser_id_receiver() : senderID;
                        // The partner's name is looked up in the database by the id chosen above.
                        ChatActivity.usernameReceiver = DatabaseManager.getInstance(AppManager.getInstance().getContext())
                                .getUsername(ChatActivity.userIDReciver);
                    }
                    ChatActivity.comingFrom = activityName;
                    Intent intent = new Intent(_context, ChatActivity.class);
                    // The flag is "true" whenever the lower-cased screen name contains "accepted",
                    // and "false" otherwise.
                    if (activityName.toLowerCase().contains("accepted")) {
                        intent.putExtra("isComingFromAcceptedCases", "true");
                    } else {
                        intent.putExtra("isComingFromAcceptedCases", "false");
                    }
                    // "PendingCases" carries "pending" when the model has no share users and the
                    // screen name on pending screens; in every other case it is not set.
                    if (child.getShareCaseUsers() == null || child.getShareCaseUsers().isEmpty()) {
                        intent.putExtra("PendingCases", "pending");
                    } else if (activityName.toLowerCase().contains("pending")) {
                        intent.putExtra("PendingCases", activityName);
                    }
                    _context.startActivity(intent);
                }
            });
        }

        // Every status other than "Share" is drawn in the highlight colour, including the "Shared"
        // username list.
        if (!child.getSharingStatus().equals("Share")) {
            holder.tvSharingRepresenter.setTextColor(Color.parseColor("#EA118E"));
        }
        // Turns a null nickname into "" so the title checks further down can call contains and
        // equals on it.
        if (child.getNickname() != null && !child.getNickname().equals("")) {
            child.setNickname(child.getNickname());
        } else {
            child.setNickname("");
        }

        // The tag holds "group,child", for example "2,5"; the listener splits and parses it to
        // find the case at click time.
        holder.rlSharingStatus.setTag(groupPosition + "," + childPosition);
        holder.rlSharingStatus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String[] values = view.getTag().toString().split(",");
                int groupPosition = Integer.parseInt(values[0]);
                int childPosition = Integer.parseInt(values[1]);
                CaseModel child = (CaseModel) getChild(groupPosition, childPosition);
                // On accepted or archive screens, or for an archived case, the status area opens
                // the case editor instead of sharing.
                if (activityName.toLowerCase().contains("accepted") || activityName.toLowerCase().contains("archive") ||
                        child.getIs_archived() == 1) {
                    child.setCasePositionInCasesList(childPosition);
                    EditCaseActivity.caseModel = child;
                    if (activityName.equals("AcceptedCases")) {
                        EditCaseActivity.isComingFromAcceptedCases = true;
                    } else {
                        EditCaseActivity.isComingFromAcceptedCases = false;
                    }
                    EditCaseActivity.comingFrom = activityName;
                    Intent intent = new Intent(_context, EditCaseActivity.class);
                    _context.startActivity(intent);
                } else if (child.getCase_id() == 0) {
                    _context.showMessage(_context, "Your case has not been synched yet");
                } else {
                    _context.shareCase(child.getCase_id(), childPosition, groupPosition);
                }
            }
        });


        // The group's check list is captured once here and shared by both toggle listeners below.
        final List<Boolean> allItemsChecks = _listCheckStates.get(groupPosition);
        // The list was sized when setCheckStates last ran, so a row past its end keeps the
        // layout's default checkbox background.
        if (childPosition < allItemsChecks.size()) {
            if (allItemsChecks.get(childPosition)) {
                holder.ivShowSelectCase.setBackgroundResource(R.drawable.btn_checkmark_selected);
            } else {
                holder.ivShowSelectCase.setBackgroundResource(R.drawable.btn_checkmark);
            }
        }

        if (child.getReminder_time() == 0) {
            holder.tvReminder.setText("Remind");
        } else if (SettingsFragment.tvReminderIn != null) {
            String[] values = SettingsFragment.tvReminderIn.getText().toString().split(" ");
            Calendar fireCalendar = AppManager.getInstance().getCalendarForReminder(values[0]);
            Date startDate = new Date(System.currentTimeMillis());
            Date endDate = new Date(fireCalendar.getTimeInMillis());
            long days = AppManager.getInstance().daysBetween(startDate, endDate);
            holder.tvReminder.setText("-" + days + "d");
        }

        // The header area opens the case editor; the case records its row position, and the static
        // comingFrom tells the editor which screen opened it.
        holder.rlEditCase.setTag(groupPosition + "," + childPosition);
        holder.rlEditCase.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String[] values = view.getTag().toString().split(",");
                int groupPosition = Integer.parseInt(values[0]);
                int childPosition = Integer.parseInt(values[1]);
                CaseModel child = (CaseModel) getChild(groupPosition, childPosition);

                child.setCasePositionInCasesList(childPosition);
                EditCaseActivity.caseModel = child;
                if (activityName.equals("AcceptedCases")) {
                    EditCaseActivity.isComingFromAcceptedCases = true;
                } else {
                    EditCaseActivity.isComingFromAcceptedCases = false;
                }
                EditCaseActivity.comingFrom = activityName;
                Intent intent = new Intent(_context, EditCaseActivity.class);
                _context.startActivity(intent);
            }
        });

        // Countdown: created_time_case is in seconds and reminder_time in days. For example, a
        // case created at 1,000,000 s with a 7-day reminder fires at 1,000,000,000 + 604,800,000
        // ms. A negative day count from now shows "Overdue", and zero or more shows, for example,
        // "3d".
        final Calendar fireDateCalendar = Calendar.getInstance();
        if (child.getReminder_time() > 0) {
            if (child.getCase_id() == 4181) {
                System.out.println();
            }
            // The L suffix makes the seconds-to-milliseconds product a long.
            long creationTime = (child.getCreated_time_case()) * 1000L;
            long timeDiff = 86400 * 1000 * child.getReminder_time();
            fireDateCalendar.setTimeInMillis(creationTime + timeDiff);
            Date startDate = new Date(System.currentTimeMillis());
            Date endDate = new Date(fireDateCalendar.getTimeInMillis());
            long daysRemaining = AppManager.getInstance().daysBetween(startDate, endDate);

            if (daysRemaining < 0) {
                holder.tvReminder.setText("Overdue");
            } else {
                holder.tvReminder.setText(daysRemaining + "d");
            }
        } else {
            holder.tvReminder.setText("Remind");
        }

        // The reminder area acts only while the settings screen's reminder text view exists; the
        // first word of its text is the delay in days, so "7 days" gives 7.
        holder.rlReminder.setTag(groupPosition + "," + childPosition);
        holder.rlReminder.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String[] values = view.getTag().toString().split(",");
                final int groupPosition = Integer.parseInt(values[0]);
                final int childPosition = Integer.parseInt(values[1]);
                final CaseModel caseModel = (CaseModel) getChild(groupPosition, childPosition);
                if (SettingsFragment.tvReminderIn == null) {

                } else {
                    final String[] splits = SettingsFragment.tvReminderIn.getText().toString().split(" ");
                    new AlertDialog.Builder(_context)
                            .setTitle("Reminder in " + splits[0] + " days?")
                            .setMessage("The default reminder delay can be changed in Settings")
                            .setPositiveButton("Remind me", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The alarm time is worked out from now, not from the case's
                                    // creation time that the countdown above uses.
                                    Calendar fireCalendar = AppManager.getInstance().getCalendarForReminder(splits[0]);
                                    Date startDate = new Date(System.currentTimeMillis());
                                    Date endDate = new Date(fireCalendar.getTimeInMillis());
                                    long days = AppManager.getInstance().daysBetween(startDate, endDate);
                                    // A zero-day result is shown as "Overdue", and any other
                                    // result as, for example, "7d".
                                    if (days == 0) {
                                        holder.tvReminder.setText("Overdue");
                                    } else {
                                        holder.tvReminder.setText(days + "d");
                                    }

                                    CaseModel child = (CaseModel) getChild(groupPosition, childPosition);
                                    AppManager.getInstance().setAlarm(fireCalendar, child);
                                    // The parsed delay becomes the case's reminder_time and is
                                    // saved through the database before the in-memory lists are
                                    // updated.
                                    long reminderTime = Integer.parseInt(splits[0]);
                                    child.setReminder_time(reminderTime);
                                    child.setUpdated_time_case(AppManager.getInstance().getCurrentTime());
                                    DatabaseManager.getInstance(_context).addNewCaseWithEncryptedDataMembers(child);

                                    //To update reminder time in whole data list
                                    List<CaseModel> caseList = AppManager.getInstance()
                                            .getListDataChildCases().get(caseModel.getPatient_id_case());
                                    // AppManager's main case list for the patient and then this
                                    // adapter's list are updated by case id, and the sync flag is
                                    // raised before the activity builds a sync request.
                                    for (int i = 0; i < caseList.size(); i++) {
                                        if (caseList.get(i).getCase_id() == child.getCase_id()) {
                                            caseList.get(i).setReminder_time(reminderTime);
                                            caseList.get(i).setUpdated_time_case(AppManager.getInstance().getCurrentTime());
                                        }
                                    }

                                    //To update reminder time in specific position in data list
                                    List<CaseModel> casesList = _listDataChild.get(caseModel.getPatient_id_case());
                                    for (int k = 0; k < casesList.size(); k++) {
                                        if (casesList.get(k).getCase_id() == child.getCase_id()) {
                                            casesList.get(k).setReminder_time(reminderTime);
                                            casesList.get(k).setUpdated_time_case(AppManager.getInstance().getCurrentTime());
                                        }
                                    }
                                    //Set sync for reminders
                                    AppManager.getInstance().setDoSync(true);
                                    _context.createSyncRequest();
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).show();
                }
            }
        });

        // Picks the first image whose URL contains "thumbnail" and that is not deleted; outside
        // archive screens it must also not be archived. Its index goes into the holder for the
        // full-screen viewer and stays 0 when nothing matches.
        String areaImageUrl = "";
        List<Image> areaImages = child.getAreaImages();
        if (!areaImages.isEmpty()) {
            for (int i = 0; i < areaImages.size(); i++) {
                Image areaImage = areaImages.get(i);
                if (activityName.toLowerCase().contains("archive")) {
                    if (areaImage.getImage_url().contains("thumbnail") && areaImage.getIs_deleted() == 0) {
                        areaImageUrl = areaImage.getImage_url();
                        holder.ivAreaImagePosition = i;
                        break;
                    }
                } else if (areaImage.getImage_url().contains("thumbnail") && areaImage.getIs_archived() == 0
                        && areaImage.getIs_deleted() == 0) {
                    areaImageUrl = areaImage.getImage_url();
                    holder.ivAreaImagePosition = i;
                    break;
                }
            }
        }
        // With no matching thumbnail the pane shows the add-area icon as its background; otherwise
        // Universal Image Loader fetches the URL into the view asynchronously.
        if (areaImageUrl.equals("")) {
            holder.ivArea.setBackgroundResource(R.drawable.icon_add_area);
        } else {
            ImageLoader.getInstance().displayImage(areaImageUrl, holder.ivArea,
                    options, new SimpleImageLoadingListener() {
                        // While loading, the spinner shows and the image is fully transparent;
                        // failure or completion hides the spinner and restores full opacity.
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            holder.pbArea.setVisibility(View.VISIBLE);
                            holder.ivArea.setAlpha(0f);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view,
                                                    FailReason failReason) {
                            holder.pbArea.setVisibility(View.GONE);
                            holder.ivArea.setAlpha(1f);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view,
                                                      Bitmap loadedImage) {
                            holder.pbArea.setVisibility(View.GONE);
                            holder.ivArea.setAlpha(1f);
                        }
                    });
        }

        // Same selection rule as for area images, applied to the closeup list.
        String closeupImageUrl = "";
        List<Image> closeupImages = child.getCloseupImages();
        if (!closeupImages.isEmpty()) {
            for (int i = 0; i < closeupImages.size(); i++) {
                Image closeupImage = closeupImages.get(i);
                if (activityName.toLowerCase().contains("archive")) {
                    if (closeupImage.getImage_url().contains("thumbnail") && closeupImage.getIs_deleted() == 0) {
                        closeupImageUrl = closeupImage.getImage_url();
                        holder.ivCloseupImagePosition = i;
                        break;
                    }
                } else if (closeupImage.getImage_url().contains("thumbnail") &&
                        closeupImage.getIs_archived() == 0 && closeupImage.getIs_deleted() == 0) {
                    closeupImageUrl = closeupImage.getImage_url();
                    holder.ivCloseupImagePosition = i;
                    break;
                }
            }
        }
        // Same fallback and loading behaviour as the area pane, with the closeup icon and spinner.
        if (closeupImageUrl.equals("")) {
            holder.ivCloseup.setBackgroundResource(R.drawable.icon_add_closeup);
        } else {
            ImageLoader.getInstance().displayImage(closeupImageUrl, holder.ivCloseup,
                    options, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            holder.pbCloseup.setVisibility(View.VISIBLE);
                            holder.ivCloseup.setAlpha(0f);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view,
                                                    FailReason failReason) {
                            holder.pbCloseup.setVisibility(View.GONE);
                            holder.ivCloseup.setAlpha(1f);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view,
                                                      Bitmap loadedImage) {
                            holder.pbCloseup.setVisibility(View.GONE);
                            holder.ivCloseup.setAlpha(1f);
                        }
                    });
        }

        // Title rules, in order: a nickname containing "Case (no name)" gives "Case 12"; no name
        // with id 0 gives "New Case"; a name with id 0 gives the name; no name with an id gives
        // "Case 12"; a name with an id gives "Knee (Case 12)".
        if (child.getNickname().contains("Case (no name)")) {
            holder.tvCaseName.setText("Case " + child.getCase_id());
        } else if (child.getNickname().equals("") && child.getCase_id() == 0) {
            holder.tvCaseName.setText("New Case");
        } else if (!child.getNickname().equals("") && child.getCase_id() == 0) {
            holder.tvCaseName.setText(child.getNickname());
        } else if (child.getNickname().equals("") && child.getCase_id() != 0) {
            holder.tvCaseName.setText("Case " + child.getCase_id());
        } else if (child.getNickname().equals("") && child.getCase_id() != 0) {
            holder.tvCaseName.setText("Case " + child.getCase_id());
        } else if (!child.getNickname().equals("") && child.getCase_id() != 0) {
            holder.tvCaseName.setText(child.getNickname() + " (Case " + child.getCase_id() + ")");
        }
        // updated_time_case is in seconds and is converted to milliseconds before formatting as
        // day, short month, year and 12-hour time.
        String date = AppManager.getInstance().getDate(AppManager.getInstance().
                convertSecondsToMilliSeconds(child.getUpdated_time_case()), "dd MMM yyyy | hh:mm aa");
        // A location that failed to decrypt is blanked on the model itself, and only the date is
        // shown.
        if (child.getLocation().contains("error decrypting")) {
            child.setLocation("");
            holder.tvCreationDate.setText(date);
        } else {
            holder.tvCreationDate.setText(date + " " + child.getLocation());
        }

        // Opens the area viewer with string extras: child position, index of the chosen thumbnail,
        // patient id and screen name.
        holder.ivArea.setTag(groupPosition + "," + childPosition);
        holder.ivArea.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String[] values = view.getTag().toString().split(",");
                int groupPosition = Integer.parseInt(values[0]);
                int childPosition = Integer.parseInt(values[1]);
                CaseModel child = (CaseModel) getChild(groupPosition, childPosition);
                //Code to display image in full screen
                Intent intent = new Intent(_context, AreaImageDisplayActivity.class);
                intent.putExtra("ChildPosition", "" + childPosition);
                intent.putExtra("ImagePositionInImagesList", "" + holder.ivAreaImagePosition);
                intent.putExtra("PatientID", "" + child.getPatient_id_case());
                intent.putExtra("ComingFrom", activityName);
                _context.startActivity(intent);
            }
        });
        // Same extras for the closeup viewer, using the closeup index chosen above.
        holder.ivCloseup.setTag(groupPosition + "," + childPosition);
        holder.ivCloseup.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String[] values = view.getTag().toString().split(",");
                int groupPosition = Integer.parseInt(values[0]);
                int childPosition = Integer.parseInt(values[1]);
                CaseModel child = (CaseModel) getChild(groupPosition, childPosition);
                Intent intent = new Intent(_context, CloseupImageDisplayActivity.class);
                intent.putExtra("ChildPosition", "" + childPosition);
                intent.putExtra("ImagePositionInImagesList", "" + holder.ivCloseupImagePosition);
                intent.putExtra("PatientID", "" + child.getPatient_id_case());
                intent.putExtra("ComingFrom", activityName);
                _context.startActivity(intent);
            }
        });


        // Each tap flips the row's check flag and adds the case to selectedCases or removes it by
        // equality. The button's drawable is swapped directly, with no redraw. A first tap on an
        // unticked row adds it, and a second tap removes it.
        holder.ivShowSelectCase.setTag(groupPosition + "," + childPosition);
        holder.ivShowSelectCase.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String[] values = view.getTag().toString().split(",");
                int groupPosition = Integer.parseInt(values[0]);
                int childPosition = Integer.parseInt(values[1]);
                CaseModel child = (CaseModel) getChild(groupPosition, childPosition);

                Button button = (Button) view;

                boolean isChecked = allItemsChecks.get(childPosition);
                isChecked = !isChecked;
                allItemsChecks.set(childPosition, isChecked);
                System.out.println("Toggle button position: " + childPosition);
                System.out.println("Toggle button isChecked: " + isChecked + ", " +
                        allItemsChecks.get(childPosition));
                if (child == null) {
                    System.out.println("child object is null");
                }
                if (isChecked) {
                    CaseModel Case = child;
                    selectedCases.add(Case);
                    button.setBackgroundResource(R.drawable.btn_checkmark_selected);
                } else {
                    CaseModel Case = child;
                    selectedCases.remove(Case);
                    button.setBackgroundResource(R.drawable.btn_checkmark);
                }
                System.out.println("Total cases selected: " + selectedCases.size());
            }
        });
        // The cover, shown only in selection mode, toggles the same flag and selection as the
        // checkbox and updates the checkbox drawable.
        holder.ivCover.setTag(groupPosition + "," + childPosition);
        holder.ivCover.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String[] values = view.getTag().toString().split(",");
                int groupPosition = Integer.parseInt(values[0]);
                int childPosition = Integer.parseInt(values[1]);
                CaseModel child = (CaseModel) getChild(groupPosition, childPosition);

                Button button = holder.ivShowSelectCase;

                boolean isChecked = allItemsChecks.get(childPosition);
                isChecked = !isChecked;
                allItemsChecks.set(childPosition, isChecked);
                System.out.println("Toggle button position: " + childPosition);
                System.out.println("Toggle button isChecked: " + isChecked + ", " +
                        allItemsChecks.get(childPosition));
                if (child == null) {
                    System.out.println("child object is null");
                }
                if (isChecked) {
                    CaseModel Case = child;
                    selectedCases.add(Case);
                    button.setBackgroundResource(R.drawable.btn_checkmark_selected);
                } else {
                    CaseModel Case = child;
                    selectedCases.remove(Case);
                    button.setBackgroundResource(R.drawable.btn_checkmark);
                }
                System.out.println("Total cases selected: " + selectedCases.size());
            }
        });


        holder.ivArchive.setTag(groupPosition + "," + childPosition);
        holder.ivArchive.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String[] values = view.getTag().toString().split(",");
                int groupPosition = Integer.parseInt(values[0]);
                int childPosition = Integer.parseInt(values[1]);
                CaseModel child = (CaseModel) getChild(groupPosition, childPosition);
                final CaseModel caseModel = child;
                // On screens without "Archive" in the name the button archives; on archive screens
                // it deletes. The dialog text follows that choice.
                if (!activityName.contains("Archive")) {
                    message = "Are you sure you want to archive selected case(s)?";
                    positiveButtonName = "Archive";
                } else {
                    message = "Are you sure you want to delete selected case(s)?";
                    positiveButtonName = "Delete";
                }
                new AlertDialog.Builder(_context)
                        .setTitle("Confirm")
                        .setMessage(message)
                        .setPositiveButton(positiveButtonName, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // On the all-cases screens the case leaves both this list and
                                // AppManager's main list, is marked archived in memory and in the
                                // database, and is put first in the archive list; the redraw and
                                // counter refresh run only if it was found in this adapter's list.
                                if (!activityName.contains("Archive")) {
                                    //Archive the case
                                    if (isAllCasesScreen || activityName.equalsIgnoreCase("AllCases_Patient")) {
                                        //Remove from allcases list
                                        boolean status = _listDataChild.get(caseModel.getPatient_id_case()).remove(caseModel);
                                        AppManager.getInstance().getListDataChildCases().
                                                get(caseModel.getPatient_id_case()).remove(caseModel);
                                        caseModel.setIs_archived(1);
                                        DatabaseManager.getInstance(_context).
                                                archiveCase(caseModel.getCase_id(), AppManager.getInstance().getCurrentTime());
                                        caseModel.setUpdated_time_case(AppManager.getInstance().getCurrentTime());

                                        //Add in Archive List
                                        AppManager.getInstance().getListDataChildCasesArchive().
                                                get(caseModel.getPatient_id_case()).add(0, caseModel);
                                        if (status) {
                                            ExpandableListCasesAdapter.this.notifyDataSetChanged();
                                            AllCasesActivity.allCasesActivity.refreshTopCounter(false);
                                        }
                                    } else {
                                        //Check if case has been already archived or not
                                        if (caseModel.getIs_archived() == 1) {

                                            // An already archived case stops here, before the
                                            // count, database and sync updates below.
                                            return;
                                        }
                                        // On other screens the case stays in the current list; it
                                        // is flagged, saved as archived and put first in the
                                        // archive list.
                                        DatabaseManager.getInstance(_context).archiveCase(caseModel.getCase_id(), AppManager.getInstance().getCurrentTime());
                                        caseModel.setIs_archived(1);
                                        caseModel.setUpdated_time_case(AppManager.getInstance().getCurrentTime());
                                        AppManager.getInstance().getListDataChildCasesArchive().
                                                get(caseModel.getPatient_id_case()).add(0, caseModel);
                                        ExpandableListCasesAdapter.this.notifyDataSetChanged();
                                    }
                                } else {
                                    //Delete this case
                                    //Remove from current list and archive list
                                    boolean status = _listDataChild.get(caseModel.getPatient_id_case()).remove(caseModel);
                                    // Deleting takes the case out of this list and out of the
                                    // archive list; the database record is removed further down.
                                    AppManager.getInstance().getListDataChildCasesArchive().
                                            get(caseModel.getPatient_id_case()).remove(caseModel);
                                    if (status) {
                                        ExpandableListCasesAdapter.this.notifyDataSetChanged();
                                        AllCasesActivity.allCasesActivity.refreshTopCounter(false);

                                    }
                                }
                                List<CaseModel> cases = new ArrayList<>();
                                cases.add(caseModel);
                                //Update patient case count
                                if (caseModel != null) {
                                    // The patient's case count (archived count on archive screens) is
                                    // reduced by one and clamped at 0, so repeated taps cannot make it negative.
                                    for (int i = 0; i < AppManager.getInstance().getPatientsListDecrypted().size(); i++) {
                                        if (AppManager.getInstance().getPatientsListDecrypted().get(i).
                                                getPatient_id() == caseModel.getPatient_id_case()) {
                                            if (activityName.contains("Archive")) {
                                                int newCaseCount = AppManager.getInstance().
                                                        getPatientsListDecrypted().get(i).getArchivedCasesCount();
                                                newCaseCount--;
                                                if (newCaseCount < 0) {
                                                    newCaseCount = 0;
                                                }
                                                AppManager.getInstance().
                                                        getPatientsListDecrypted().get(i).setArchivedCasesCount(newCaseCount);
                                            } else {
                                                int newCaseCount = AppManager.getInstance().
                                                        getPatientsListDecrypted().get(i).getCaseCount();
                                                newCaseCount--;
                                                if (newCaseCount < 0) {
                                                    newCaseCount = 0;
                                                }
                                                AppManager.getInstance().
                                                        getPatientsListDecrypted().get(i).setCaseCount(newCaseCount);
                                            }
                                        }
                                    }
                                }
                                // The database delete runs after the counts are updated, and only
                                // on archive screens.
                                if (activityName.contains("Archive")) {
                                    DatabaseManager.getInstance(_context).
                                            deleteCase(caseModel.getCase_id(), caseModel.getCase_id_case());
                                }
                                // Every path that reaches here raises the sync flag.
                                AppManager.getInstance().setDoSync(true);

                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).show();

            }
        });

        // Recover is offered only on screens whose name contains "archivefrom", ignoring case.
        if (!activityName.toLowerCase().contains("archivefrom")) {
            holder.ivRecover.setVisibility(View.GONE);
        } else {
            holder.ivRecover.setVisibility(View.VISIBLE);
        }
        holder.ivRecover.setTag(groupPosition + "," + childPosition);
        holder.ivRecover.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String[] values = view.getTag().toString().split(",");
                int groupPosition = Integer.parseInt(values[0]);
                int childPosition = Integer.parseInt(values[1]);
                CaseModel child = (CaseModel) getChild(groupPosition, childPosition);
                final CaseModel caseModel = child;
                if (activityName.toLowerCase().contains("archive")) {
                    message = "Are you sure you want to recover selected case(s)?";
                    positiveButtonName = "Recover";
                }
                new AlertDialog.Builder(_context)
                        .setTitle("Confirm")
                        .setMessage(message)
                        .setPositiveButton(positiveButtonName, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Recovery takes the case out of the archive list and this list,
                                // stamps it with the current time and puts it first in
                                // AppManager's main list. One is then moved from the patient's
                                // archived count, floored at 0, to its case count, so archived 2
                                // and cases 5 become 1 and 6.
                                if (activityName.contains("Archive")) {
                                    //Unarchive the case
                                    //First Remove from Archive List
                                    AppManager.getInstance().getListDataChildCasesArchive().
                                            get(caseModel.getPatient_id_case()).remove(caseModel);

                                    //Move from current list to AllCasesList
                                    _listDataChild.get(caseModel.getPatient_id_case()).remove(caseModel);
                                    caseModel.setUpdated_time_case(AppManager.getInstance().getCurrentTime());
                                    AppManager.getInstance().getListDataChildCases().
                                            get(caseModel.getPatient_id_case()).add(0, caseModel);
                                    ExpandableListCasesAdapter.this.notifyDataSetChanged();
                                    AllCasesActivity.allCasesActivity.refreshTopCounter(false);

                                    List<CaseModel> cases = new ArrayList<>();
                                    cases.add(caseModel);
                                    //Update patient case count
                                    if (caseModel != null) {
                                        for (int i = 0; i < AppManager.getInstance().getPatientsListDecrypted().size(); i++) {
                                            if (AppManager.getInstance().getPatientsListDecrypted().get(i).
                                                    getPatient_id() == caseModel.getPatient_id_case()) {
                                                int newCaseCount = AppManager.getInstance().
                                                        getPatientsListDecrypted().get(i).getArchivedCasesCount();
                                                newCaseCount--;
                                                if (newCaseCount < 0) {
                                                    newCaseCount = 0;
                                                }
                                                AppManager.getInstance().
                                                        getPatientsListDecrypted().get(i).setArchivedCasesCount(newCaseCount);
                                                AppManager.getInstance().getPatientsListDecrypted().get(i).setCaseCount(
                                                        AppManager.getInstance().getPatientsListDecrypted().get(i).getCaseCount() + 1);
                                            }
                                        }
                                        // The database record is unarchived with the current time
                                        // once the counts are adjusted.
                                        DatabaseManager.getInstance(_context).
                                                unArchiveCase(caseModel.getCase_id(), AppManager.getInstance().getCurrentTime());
                                    }
                                    AppManager.getInstance().setDoSync(true);
                                    //Refreshing actual list
                                    if (PatientHomeFragment.context != null)
                                        PatientHomeFragment.context.refreshDataListAfterAPushIsReceived();
                                }
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).show();

            }
        });


        // Drawing a row clears the case's newly-added flag on the model.
        child.setIsNewlyAdded(false);
        //show select
        if (showSelectCase) {
            // Checkbox and cover follow showSelectCase, which only editList sets.
            holder.ivShowSelectCase.setVisibility(View.VISIBLE);
            holder.ivCover.setVisibility(View.VISIBLE);
        } else {
            holder.ivShowSelectCase.setVisibility(View.GONE);
            holder.ivCover.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Gives 0 whenever the map is empty; otherwise it gives the size of the group's patient list,
     * which must be present.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        int patientId;
        if (_listDataChild.isEmpty()) {
            return 0;
        } else {
            patientId = this._listDataHeader.get(groupPosition).getPatient_id();
            return this._listDataChild.get(patientId).size();
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Builds the patient header fresh on every call and expands its group as a side effect.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        final PatientDecrypted header = (PatientDecrypted) getGroup(groupPosition);
        LayoutInflater layoutInflater = (LayoutInflater) this._context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = layoutInflater.inflate(R.layout.list_header_cases_expandable_list, null);

        TextView tvPatientName = (TextView) convertView.findViewById(R.id.tv_user_name);
        TextView tvPatientDOB = (TextView) convertView.findViewById(R.id.tv_user_dob);
        TextView tvCaseCount = (TextView) convertView.findViewById(R.id.tv_case_count);
        ImageView ivMoveToDetail_ = (ImageView) convertView.findViewById(R.id.iv_move_to_detail_);
        RelativeLayout layout = (RelativeLayout) convertView.findViewById(R.id.rl_info);
        RelativeLayout rlPatientHome = (RelativeLayout) convertView.findViewById(R.id.rl_user_info);
        // Tapping the patient area does nothing on accepted, ArchiveTo and patient screens.
        // Elsewhere it sets the fragment's static patient id, refreshes that fragment's data and
        // finishes this activity. After 200 ms it asks HomeActivity, on the UI thread, to show the
        // patient home.
        rlPatientHome.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activityName.contains("AcceptedCases") || activityName.contains("ArchiveTo") ||
                        activityName.toLowerCase().contains("patient")) {
                } else {
                    //Show Patient Home Screen
                    PatientHomeFragment.patientID = header.getPatient_id();
                    PatientHomeFragment.updateDataList();
                    _context.finish();
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // The one-shot timer cancels itself so its thread ends after firing
                            // once.
                            timer.cancel();
                            _context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    HomeActivity.context.showPatientHomeFragment(true);
                                }
                            });
                        }
                    }, 200);
                }
            }
        });
        ImageView ivInfo = (ImageView) convertView.findViewById(R.id.iv_info);
        ImageView ivCase = (ImageView) convertView.findViewById(R.id.iv_case);
        // The user's own record gets a different icon.
        if (header.getIs_me() == 1) {
            ivCase.setImageResource(R.drawable.icon_username_me);
        }
        // Patient, accepted and ArchiveTo screens show the info icon; every other screen shows the
        // case count and detail arrow.
        if (activityName.toLowerCase().contains("patient") || activityName.contains("Accepted") ||
                activityName.contains("ArchiveTo")) {
            ivInfo.setVisibility(View.VISIBLE);
            tvCaseCount.setVisibility(View.GONE);
            ivMoveToDetail_.setVisibility(View.GONE);
        } else {
            ivInfo.setVisibility(View.GONE);
            tvCaseCount.setVisibility(View.VISIBLE);
            ivMoveToDetail_.setVisibility(View.VISIBLE);
            // The count comes from AppManager's main case list, not this adapter's map, and reads,
            // for example, "(4 Cases)".
            int size = AppManager.getInstance().getListDataChildCases().
                    get(header.getPatient_id()).size();
            tvCaseCount.setText("(" + size + " Cases)");
        }

        // Opens the patient editor on this header's patient, telling it through static fields
        // whether the record is the user's own.
        ivInfo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (header.getIs_me() == 1) {
                    EditPatientActivity.isMe = true;
                } else {
                    EditPatientActivity.isMe = false;
                }
                EditPatientActivity.patientToEdit = header;
                Intent intent = new Intent(_context, EditPatientActivity.class);
                intent.putExtra("ComingFrom", activityName);
                _context.startActivity(intent);
            }
        });
        // The name is first and last name joined by one space.
        tvPatientName.setText(header.getFirst_name() + " " + header.getLast_name());
        tvPatientDOB.setText(header.getDate_of_birth());

        // The parent must be an ExpandableListView; every group is expanded as it is drawn, so
        // groups never stay collapsed.
        ExpandableListView mExpandableListView = (ExpandableListView) parent;
        mExpandableListView.expandGroup(groupPosition);

        return convertView;
    }

    /**
     * Ids are positions, which shift when cases or patients are removed.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Plain holder for one row's views plus the indexes of its chosen area and closeup thumbnails;
     * getChildView makes a new one for every row.
     */
    private class ViewHolder {
        TextView tvCaseName;
        TextView tvCreationDate;
        ImageView ivArea;
        ImageView ivCloseup;
        Button ivShowSelectCase;
        ImageView ivFooter;
        ImageView ivCover;
        ImageView ivArchive;
        ImageView ivRecover;
        RelativeLayout rlEditCase;
        RelativeLayout rlReminder;
        TextView tvReminder;
        ProgressBar pbArea;
        ProgressBar pbCloseup;
        RelativeLayout rlArea;
        RelativeLayout rlCloseup;
        TextView tvSharingRepresenter;
        RelativeLayout rlSharingStatus;
        /**
         * Index of the shown thumbnail in the case's area image list, passed to the viewer; 0 when
         * no image matched.
         */
        int ivAreaImagePosition;
        int ivCloseupImagePosition;
        RelativeLayout rlChatSection;
        TextView tvChatUsername;
        TextView tvChatMessage;
        TextView tvChatDate;
    }

}

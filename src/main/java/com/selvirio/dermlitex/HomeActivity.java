/*
 * Hosts the main tabbed screen. Five fragments come from the layout: home, patient home, settings,
 * patients and the sharing block list. All are hidden at creation, and each switch shows one and
 * hides the rest while updating the tab icons, header texts and status bar colour. The header's
 * left label doubles as the screen's mode, so its text decides whether a tap or the back key logs
 * out, returns to the patients list or reopens AllCasesActivity. The class also hooks the
 * application's socket for connection status and chat: messages from others are deduplicated,
 * decrypted, stored and, when the chat screen is not open, turned into a notification naming the
 * case. Sync and delete requests are built here and sent through RequestUtils, and a successful
 * sync copies a new patient's server id into the local lists.
 */
package com.selvirio.dermlitex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.Socket;
import com.google.gson.Gson;
import com.selvirio.dermlitex.HelperDataModels.CaseModel;
import com.selvirio.dermlitex.HelperDataModels.ChatHelperModels.ChatMessageFull;
import com.selvirio.dermlitex.HelperDataModels.ChatHelperModels.ChatUserInfo;
import com.selvirio.dermlitex.RequestModels.DeleteRequestModel;
import com.selvirio.dermlitex.RequestModels.RequestModelHelpers.DataDelete;
import com.selvirio.dermlitex.RequestModels.RequestModelHelpers.RequestData;
import com.selvirio.dermlitex.RequestModels.SyncDataRequestModel;
import com.selvirio.dermlitex.ResponseModels.DeleteResponseModel;
import com.selvirio.dermlitex.ResponseModels.PatientDecrypted;
import com.selvirio.dermlitex.ResponseModels.PatientNewRecords;
import com.selvirio.dermlitex.ResponseModels.SyncDataResponseModel;
import com.selvirio.dermlitex.Utils.RequestUtils;
import com.selvirio.dermlitex.chat.DermLiteApplication;
import com.selvirio.dermlitex.fragments.HomeFragment;
import com.selvirio.dermlitex.fragments.PatientHomeFragment;
import com.selvirio.dermlitex.fragments.PatientsFragment;
import com.selvirio.dermlitex.fragments.SettingsFragment;
import com.selvirio.dermlitex.fragments.SharingBlockListFragment;
import com.selvirio.dermlitex.managers.AppManager;
import com.selvirio.dermlitex.managers.DatabaseManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class HomeActivity extends BaseActivity {
    /**
     * Set to the running instance in onCreate so other code, including the chat listener below,
     * can reach a Context without one being passed in.
     */
    public static HomeActivity context = null;

    /**
     * Read by each posted fragment switch, so a runnable that runs after the activity is gone or
     * finishing skips its transactions instead of touching its fragments.
     */
    private static WeakReference<HomeActivity> wrActivity = null;
    /**
     * Static flag set by showPatientHomeFragment when the patient screen is opened on behalf of
     * AllCasesActivity. While it is true, Back reopens that activity instead of the patients list,
     * and onResume clears it after falling back to the home tab.
     */
    public static boolean isCalledFromAllCasesActivity = false;
    HomeFragment homeFragment;
    PatientHomeFragment patientHomeFragment;
    SettingsFragment settingsFragment;
    SharingBlockListFragment sharingBlockListFragment;
    PatientsFragment patientsFragment;
    /**
     * Shared by the tab listeners; the show* helpers below fetch their own manager inside their
     * runnables.
     */
    FragmentManager fm;
    DatabaseManager dbManager;

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back here after the patient screen was opened from AllCasesActivity lands on the
        // home tab. The flag is then cleared so later resumes keep whatever tab is showing.
        if(isCalledFromAllCasesActivity) {
            showHomeFragment();
            isCalledFromAllCasesActivity = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The socket is held by the application object and outlives this screen, so each listener
        // added in prepareSocket or onUserJoined is removed here; otherwise the socket would keep
        // calling into a destroyed activity. onConnectError is registered for both error and
        // timeout, so it is removed for each event.
        if (mSocket != null) {
            mSocket.off(Socket.EVENT_CONNECT, onConnect);
            mSocket.off(Socket.EVENT_DISCONNECT, onDisconnect);
            mSocket.off(Socket.EVENT_CONNECT_ERROR, onConnectError);
            mSocket.off(Socket.EVENT_CONNECT_TIMEOUT, onConnectError);
            mSocket.off("get_user_details", onUserJoined);
            mSocket.off("chat_message", onNewMessage);
            mSocket.off("chat_message_failed", onNewMessageFailed);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // Must be set before prepareSocket and the first show* call, since their posted runnables
        // read it.
        wrActivity = new WeakReference<>(this);

        prepareSocket();

        HomeActivity.context = this;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setToolBarColor("#ECB045");

        RelativeLayout rlParent = (RelativeLayout) findViewById(R.id.rl_parent);
        // Taps on empty background close the keyboard.
        rlParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });


        // Each fragment is looked up from the layout and hidden; showPatientFragment near the end
        // of onCreate then makes the patients list the starting tab.
        homeFragment = (HomeFragment) getSupportFragmentManager().findFragmentById(R.id.frg_home);
        fm = getSupportFragmentManager();
        // commit only schedules the transaction, so the fragments actually become hidden on a
        // later pass of the main thread.
        fm.beginTransaction().hide(homeFragment).commit();

        patientHomeFragment = (PatientHomeFragment) getSupportFragmentManager().findFragmentById(R.id.frg_home_patient);
        fm = getSupportFragmentManager();
        fm.beginTransaction().hide(patientHomeFragment).commit();


        settingsFragment = (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.frg_settings);
        fm.beginTransaction().hide(settingsFragment).commit();

        patientsFragment = (PatientsFragment) getSupportFragmentManager().findFragmentById(R.id.frg_patients);
        fm.beginTransaction().hide(patientsFragment).commit();

        sharingBlockListFragment = (SharingBlockListFragment) getSupportFragmentManager().findFragmentById(R.id.frg_sharing_block_list);
        fm.beginTransaction().hide(sharingBlockListFragment).commit();


        ImageView ivHome = (ImageView) findViewById(R.id.btn_home);
        ImageView ivSettings = (ImageView) findViewById(R.id.btn_settings);
        ImageView ivPatients = (ImageView) findViewById(R.id.btn_patients);

        ivHome.setImageResource(R.drawable.icon_home_selected);
        ivSettings.setImageResource(R.drawable.icon_settings);
        ivPatients.setImageResource(R.drawable.icon_username);

        ((TextView) findViewById(R.id.tv_home)).setTextColor(Color.parseColor("#0077FB"));
        ((TextView) findViewById(R.id.tv_settings)).setTextColor(Color.parseColor("#B7B7B7"));
        ((TextView) findViewById(R.id.tv_patients)).setTextColor(Color.parseColor("#B7B7B7"));

        // Home tab: shows the home fragment and hides the other four in separate transactions,
        // updates the tab icons and title colours, then starts a sync.
        findViewById(R.id.ll_tabs_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Header mode 1: left label reads Logout, title DermLite, add-patient icon hidden.
                adjustHeader(1);

                fm.beginTransaction().show(homeFragment).commit();
                fm.beginTransaction().hide(settingsFragment).commit();
                fm.beginTransaction().hide(patientsFragment).commit();
                fm.beginTransaction().hide(patientHomeFragment).commit();
                fm.beginTransaction().hide(sharingBlockListFragment).commit();

                ImageView ivHome = (ImageView) findViewById(R.id.btn_home);
                ImageView ivSettings = (ImageView) findViewById(R.id.btn_settings);
                ImageView ivPatients = (ImageView) findViewById(R.id.btn_patients);

                ivHome.setImageResource(R.drawable.icon_home_selected);
                ivSettings.setImageResource(R.drawable.icon_settings);
                ivPatients.setImageResource(R.drawable.icon_username);

                ((TextView) findViewById(R.id.tv_home)).setTextColor(Color.parseColor("#0077FB"));
                ((TextView) findViewById(R.id.tv_settings)).setTextColor(Color.parseColor("#B7B7B7"));
                ((TextView) findViewById(R.id.tv_patients)).setTextColor(Color.parseColor("#B7B7B7"));

                // Called by hand because showing or hiding a fragment does not run its lifecycle
                // callbacks.
                patientsFragment.onResume();

                setToolBarColor("#ECB045");
                createSyncRequest();

            }
        });


        findViewById(R.id.ll_tabs_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Header mode 2 empties the left label, so neither branch of the left label's
                // listener fires on the settings tab, and onBackPressed does nothing there either.
                adjustHeader(2);
                fm.beginTransaction().hide(homeFragment).commit();
                fm.beginTransaction().show(settingsFragment).commit();
                fm.beginTransaction().hide(patientsFragment).commit();
                fm.beginTransaction().hide(patientHomeFragment).commit();
                fm.beginTransaction().hide(sharingBlockListFragment).commit();


                ImageView ivHome = (ImageView) findViewById(R.id.btn_home);
                ImageView ivSettings = (ImageView) findViewById(R.id.btn_settings);
                ImageView ivPatients = (ImageView) findViewById(R.id.btn_patients);

                ivHome.setImageResource(R.drawable.icon_home);
                ivSettings.setImageResource(R.drawable.icon_settings_selected);
                ivPatients.setImageResource(R.drawable.icon_username);

                ((TextView) findViewById(R.id.tv_home)).setTextColor(Color.parseColor("#B7B7B7"));
                ((TextView) findViewById(R.id.tv_settings)).setTextColor(Color.parseColor("#0077FB"));
                ((TextView) findViewById(R.id.tv_patients)).setTextColor(Color.parseColor("#B7B7B7"));

                setToolBarColor("#ECB045");

                // Goes through the static SettingsFragment.settingsFragment, which must already be
                // set when this tab is tapped. The settings row may have arrived with a sync since
                // the fragment was made, so its values are shown afresh.
                SettingsFragment.settingsFragment.fillSettings();
                SettingsFragment.settingsFragment.getBlockedUsers();


            }
        });

        // Patients tab: like the settings tab, it starts no sync.
        findViewById(R.id.ll_tabs_patients).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Header mode 3 also sets the add-patient icon's click listener each time.
                adjustHeader(3);


                fm.beginTransaction().hide(homeFragment).commit();
                fm.beginTransaction().hide(settingsFragment).commit();
                fm.beginTransaction().show(patientsFragment).commit();
                fm.beginTransaction().hide(patientHomeFragment).commit();
                fm.beginTransaction().hide(sharingBlockListFragment).commit();


                ImageView ivHome = (ImageView) findViewById(R.id.btn_home);
                ImageView ivSettings = (ImageView) findViewById(R.id.btn_settings);
                ImageView ivPatients = (ImageView) findViewById(R.id.btn_patients);

                ivHome.setImageResource(R.drawable.icon_home);
                ivSettings.setImageResource(R.drawable.icon_settings);
                ivPatients.setImageResource(R.drawable.icon_username_selected);

                ((TextView) findViewById(R.id.tv_home)).setTextColor(Color.parseColor("#B7B7B7"));
                ((TextView) findViewById(R.id.tv_settings)).setTextColor(Color.parseColor("#B7B7B7"));
                ((TextView) findViewById(R.id.tv_patients)).setTextColor(Color.parseColor("#0077FB"));

                setToolBarColor("#ECB045");
            }
        });

        // Starting tab: the fragment switch is posted, while the tab icons, header text and a sync
        // happen at once. adjustHeader(3) then sets the title and wires the add-patient icon.
        showPatientFragment();
        adjustHeader(3);

        findViewById(R.id.tv_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The label text is the only record of the header's mode; adjustHeader and the
                // show* methods set it to Logout, Back or empty.
                if (((TextView) findViewById(R.id.tv_left)).getText().toString().equals("Logout")) {
                    // A final sync first; its last step tells the backend and opens the login screen.
                    if (!isConnectedToInternet) {
                        showMessage(HomeActivity.this, "Please check your internet and try again");
                        return;
                    }
                    // Both flags are set before the request is made, so the sync path sees them
                    // when it runs.
                    isFromLogout = true;
                    AppManager.getInstance().setDoSync(true);
                    showProgress("Loading...");
                    createSyncRequest();
                } else if (((TextView) findViewById(R.id.tv_left)).getText().toString().equals("Back")) {

                    // Back from the patient screen returns to the patients list. When that screen
                    // was opened for AllCasesActivity, REORDER_TO_FRONT brings an existing
                    // instance of it forward rather than stacking a new copy.
                    if(!isCalledFromAllCasesActivity)
                        showPatientFragment();
                    else{
                        Intent i = new Intent(HomeActivity.this, AllCasesActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(i);
                    }

                }
            }
        });
    }

    public void setToolBarColor(String color){
        // Status bar colouring needs API 21; on older devices the call does nothing.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            // The window must draw the system bar backgrounds for setStatusBarColor to take
            // effect, so this flag is added first.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(
                    Color.parseColor(color));
        }
    }


    /**
     * Socket to check and monitor online status
     */

    boolean isConnected  = false;
    /**
     * isConnected is changed only by onConnect and onDisconnect, and both do so on the UI thread.
     */
    Socket mSocket;
    public void prepareSocket() {
        // The socket comes from the application object, so one connection is shared by every
        // screen that hooks it; this activity only adds its own listeners.
        DermLiteApplication mApp = (DermLiteApplication) getApplicationContext();
        mSocket = mApp.getSocket();

        if (mSocket != null) {

            mSocket.on(Socket.EVENT_CONNECT, onConnect);
            mSocket.on(Socket.EVENT_DISCONNECT, onDisconnect);
            mSocket.on(Socket.EVENT_CONNECT_ERROR, onConnectError);
            mSocket.on(Socket.EVENT_CONNECT_TIMEOUT, onConnectError);
            // When the server emits get_user_details, onUserJoined answers it and then attaches
            // the chat listeners.
            mSocket.on("get_user_details", onUserJoined);
            // A socket already connected by an earlier screen does not ask for the user's details
            // again, so the chat listeners are attached here.
            if (mSocket.connected()) {
                mSocket.on("chat_message", onNewMessage);
                mSocket.on("chat_message_failed", onNewMessageFailed);
            }

            mSocket.connect();
        }
    }

    /**
     * The socket client calls its listeners off the main thread, so each listener here moves to
     * the UI thread before touching fields or views.
     */
    private Emitter.Listener onConnect = new Emitter.Listener() {

        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    System.out.println("Socket is connected now");
                    isConnected = true;


                }
            });


        }
    };

    private Emitter.Listener onDisconnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isConnected = false;
                    System.out.println("Socket disconnect.");

                }
            });


        }
    };


    private Emitter.Listener onConnectError = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    System.out.println("Socket error: error in connection");

                }
            });
        }
    };

    /**
     * Answers the server's get_user_details event with this user's id and device serial as JSON,
     * then binds the chat listeners.
     */
    private Emitter.Listener onUserJoined = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    System.out.println("In onUserJoined!");
                    ChatUserInfo chatUserInfo = new ChatUserInfo();
                    chatUserInfo.setUser_id(AppManager.getInstance().getMyUserID());
                    chatUserInfo.setDevice_udid(AppManager.getInstance().getSerialNo());
                    Gson gson = new Gson();
                    String userJson = gson.toJson(chatUserInfo);
                    mSocket.emit("set_user_details", userJson);
                    // Removing before adding keeps a single copy of each chat listener, even if
                    // the server asks again or prepareSocket already attached them, so one message
                    // is not processed twice.
                    mSocket.off("chat_message", onNewMessage);
                    mSocket.off("chat_message_failed", onNewMessageFailed);
                    mSocket.on("chat_message", onNewMessage);
                    mSocket.on("chat_message_failed", onNewMessageFailed);
                }
            });
        }
    };

    /**
     * Stores and announces a chat message pushed by the server. args[0] must be a JSONObject. A
     * missing or mistyped field throws JSONException before anything is saved, so such a message
     * is dropped.
     */
    private Emitter.Listener onNewMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Marks local data as needing a sync for every pushed message, even one sent
                    // by this user or already stored.
                    AppManager.getInstance().setDoSync(true);
                    System.out.println("In on new chat message!");
                    JSONObject data = (JSONObject) args[0];
                    Gson gson = new Gson();

                    try {
                        ChatMessageFull chatMessageFull = new ChatMessageFull();
                        chatMessageFull.setMessage(data.getString("message"));
                        chatMessageFull.setIs_read(1);
                        chatMessageFull.setChat_id(data.getInt("chat_id"));
                        chatMessageFull.setUpdated_time(data.getLong("updated_time"));
                        chatMessageFull.setCreated_time(data.getLong("created_time"));
                        chatMessageFull.setMessage_time(data.getLong("message_time"));
                        chatMessageFull.setShare_case_id(data.getInt("share_case_id"));
                        chatMessageFull.setUser_id_receiver(data.getInt("user_id_receiver"));
                        chatMessageFull.setUser_id_sender(data.getInt("user_id_sender"));
                        chatMessageFull.setLocal_device_chat_id(data.getString("local_device_chat_id"));

                        List<ChatMessageFull> chatMessageFullList = new ArrayList<ChatMessageFull>();
                        // Checked by the server chat_id before any decryption, so a repeated push
                        // of the same message is skipped.
                        boolean isAlreadyExists = DatabaseManager.getInstance(HomeActivity.this).checkIfThisChatMessageAlreadyExists(chatMessageFull.getChat_id());

                        // Messages sent by this user and echoed back are ignored. Only messages
                        // from others not yet stored are decrypted, saved and shown, and the
                        // database receives the decrypted text.
                        if (chatMessageFull.getUser_id_sender() != AppManager.getInstance().getMyUserID() && !isAlreadyExists) {
                            chatMessageFull.setMessage(MainActivity.decryptIt(chatMessageFull.getMessage()));
                            chatMessageFullList.add(chatMessageFull);
                            DatabaseManager.getInstance(HomeActivity.this).addChatMessage(chatMessageFullList);

                            // A notification is raised only when the chat screen is not showing;
                            // the message is still added to ChatActivity's list either way.
                            if (!ChatActivity.isWindowActive) {
                                // fetch case nickname and id to send in notification
                                String userName = DatabaseManager.getInstance(HomeActivity.this).getUsername(chatMessageFull.getUser_id_sender());
                                // A sender not found locally gets an empty name in the
                                // notification text.
                                if (userName == null)
                                    userName = "";

                                HashMap<Integer, List<CaseModel>> _listDataChild;
                                _listDataChild = AppManager.getInstance().getListDataChildCases();

                                // The share id from the message becomes a case id. It is searched
                                // for first among the cases in AppManager's in-memory map, then
                                // among cases accepted for review.
                                int caseID = DatabaseManager.getInstance(HomeActivity.this).getCaseIDOfThisShareCase(chatMessageFull.getShare_case_id());
                                // Cleared first so a case left from an earlier message is not
                                // reused; it stays null if neither search finds the id.
                                ChatActivity.caseModel = null;

                                // if user is sharing then look the case up in the loaded cases list
                                Set entryset = _listDataChild.entrySet();

                                Iterator it = entryset.iterator();
                                //parsing through sharing cases list
                                while (it.hasNext()) {
                                    // Every entry is scanned and the loop does not stop at a
                                    // match, so if the id appears twice the last one wins. Sender,
                                    // receiver and name are set together with the case.
                                    Map.Entry mEntry = (Map.Entry) it.next();
                                    List<CaseModel> caseList = (List<CaseModel>) mEntry.getValue();
                                    for (int i = 0; i < caseList.size(); i++) {
                                        if (caseList.get(i).getCase_id() == caseID) {
                                            ChatActivity.caseModel = caseList.get(i); //setting the required case in chat activity
                                            ChatActivity.userIDSender = chatMessageFull.getUser_id_sender();
                                            ChatActivity.userIDReciver = chatMessageFull.getUser_id_receiver();
                                            ChatActivity.usernameReceiver = userName;
                                        }
                                    }
                                }


                                // if user is reviewing then get the case from database
                                if (ChatActivity.caseModel == null) {

                                    // The query returns a list whose first element is the map of
                                    // reviewed cases; only index 0 is taken. If the result is
                                    // null, _listDataChild still refers to the first map, so the
                                    // same entries are scanned again and caseModel stays null.
                                    ArrayList arrayList = DatabaseManager.getInstance(HomeActivity.context).getAllSharedCasesWhichAreAcceptedForReviewToUserID(AppManager.getInstance().getMyUserID(), 0, null, null);

                                    if (arrayList != null) {
                                        for (int i = 0; i < arrayList.size(); i++) {
                                            if (i == 0) {
                                                _listDataChild = (HashMap<Integer, List<CaseModel>>) arrayList.get(i);
                                            }
                                        }
                                    }

                                    entryset = _listDataChild.entrySet();

                                    it = entryset.iterator();
                                    //parsing through reviewing cases list
                                    while (it.hasNext()) {
                                        Map.Entry mEntry = (Map.Entry) it.next();
                                        List<CaseModel> caseList = (List<CaseModel>) mEntry.getValue();
                                        for (int i = 0; i < caseList.size(); i++) {
                                            if (caseList.get(i).getCase_id() == caseID) {
                                                ChatActivity.caseModel = caseList.get(i); //setting the required case in chat activity
                                                ChatActivity.userIDSender = chatMessageFull.getUser_id_sender();
                                                ChatActivity.userIDReciver = chatMessageFull.getUser_id_receiver();
                                                ChatActivity.usernameReceiver = userName;
                                            }
                                        }
                                    }
                                }

                                String message;
                                // Example: a case with nickname Arm and id 12, from user1, gives
                                // 'Arm (12)'has a new comment from 'user1'. Without a case, the
                                // decrypted message text itself becomes the notification.
                                if (ChatActivity.caseModel != null) {
                                    message = "'" + ChatActivity.caseModel.getNickname() + " (" + ChatActivity.caseModel.getCase_id() + ")" + "'has a new comment from '" + userName + "'";
                                } else {
                                    message = chatMessageFull.getMessage();
                                }

                                sendNotification(message);
                            }

                            ChatActivity.addMessageToMessagesList(chatMessageFull);
                        }

                    } catch (JSONException e) {

                    }

                }
            });

        }
    };

    /**
     * Only logs; a failed send changes no stored state.
     */
    private Emitter.Listener onNewMessageFailed = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    System.out.println("In on chat message failure!");
                }
            });
        }
    };


    @Override
    public void onBackPressed() {

        // The back key acts only when the header reads Back. In the Logout or empty modes it does
        // nothing and the activity stays open, since super.onBackPressed is never called.
        if (((TextView) findViewById(R.id.tv_left)).getText().toString().equals("Back")) {
            if(!isCalledFromAllCasesActivity)
                showPatientFragment();
            else{
                Intent i = new Intent(this, AllCasesActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(i);
            }

        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN is checked: a tap that starts outside the focused EditText's visible
        // rectangle clears its focus and closes the keyboard.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    v.clearFocus();
                    System.out.println("Going to clear focus..");
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        // The event is always passed on, so the tap still reaches the view under it.
        return super.dispatchTouchEvent(event);
    }

    /**
     * Called from onResume after a return from AllCasesActivity.
     */
    private void showHomeFragment() {

        // The transactions are posted to the main looper and run after the current work, while the
        // header changes below apply at once. The weak reference check skips them if the activity
        // has meanwhile gone or is finishing.
        new Handler().post(new Runnable() {

            @Override
            public void run() {

                Activity activity = wrActivity.get();
                if (activity != null && !activity.isFinishing()) {
                    FragmentManager fm = getSupportFragmentManager();
                    fm.beginTransaction().show(homeFragment).commit();
                    fm.beginTransaction().hide(settingsFragment).commit();
                    fm.beginTransaction().hide(patientsFragment).commit();
                    fm.beginTransaction().hide(patientHomeFragment).commit();
                    fm.beginTransaction().hide(sharingBlockListFragment).commit();
                }
            }
        });

        setToolBarColor("#ECB045");

        ((TextView) findViewById(R.id.tv_left)).setText("Logout");

        // The add-patient icon is shown only with the patients list, so it is hidden here.
        findViewById(R.id.iv_add_person).setVisibility(View.GONE);
        createSyncRequest();
    }

    /**
     * Used at startup and by Back. Besides the posted fragment switch, it resets the header to
     * Logout, shows the add-patient icon, marks the patients tab as selected and starts a sync.
     */
    public void showPatientFragment() {

        new Handler().post(new Runnable() {

            @Override
            public void run() {
                Activity activity = wrActivity.get();
                if (activity != null && !activity.isFinishing()) {
                    FragmentManager fm = getSupportFragmentManager();
                    fm.beginTransaction().hide(homeFragment).commit();
                    fm.beginTransaction().hide(settingsFragment).commit();
                    fm.beginTransaction().show(patientsFragment).commit();
                    fm.beginTransaction().hide(patientHomeFragment).commit();
                    fm.beginTransaction().hide(sharingBlockListFragment).commit();
                }

            }
        });

        ((TextView) findViewById(R.id.tv_left)).setText("Logout");
        findViewById(R.id.iv_add_person).setVisibility(View.VISIBLE);

        setToolBarColor("#ECB045");


        ImageView ivHome = (ImageView) findViewById(R.id.btn_home);
        ImageView ivSettings = (ImageView) findViewById(R.id.btn_settings);
        ImageView ivPatients = (ImageView) findViewById(R.id.btn_patients);

        ivHome.setImageResource(R.drawable.icon_home);
        ivSettings.setImageResource(R.drawable.icon_settings);
        ivPatients.setImageResource(R.drawable.icon_username_selected);

        ((TextView) findViewById(R.id.tv_home)).setTextColor(Color.parseColor("#B7B7B7"));
        ((TextView) findViewById(R.id.tv_settings)).setTextColor(Color.parseColor("#B7B7B7"));
        ((TextView) findViewById(R.id.tv_patients)).setTextColor(Color.parseColor("#0077FB"));

        setToolBarColor("#ECB045");
        createSyncRequest();
    }

    /**
     * Only the fragment and the status bar colour change here. The header and tab icons stay as
     * they were, and no sync is started.
     */
    public void showSharingBlockListFragment() {

        new Handler().post(new Runnable() {

            @Override
            public void run() {
                Activity activity = wrActivity.get();
                if (activity != null && !activity.isFinishing()) {
                    FragmentManager fm = getSupportFragmentManager();
                    fm.beginTransaction().hide(homeFragment).commit();
                    fm.beginTransaction().hide(settingsFragment).commit();
                    fm.beginTransaction().hide(patientsFragment).commit();
                    fm.beginTransaction().hide(patientHomeFragment).commit();

                    fm.beginTransaction().show(sharingBlockListFragment).commit();
                }

            }
        });

        // The block list is the only screen here with this second status bar colour.
        setToolBarColor("#EA118E");

    }

    public void showSettingsFragment() {

        new Handler().post(new Runnable() {

            @Override
            public void run() {

                // Runs before the weak-reference check and needs SettingsFragment.settingsFragment
                // to be set, so blocked users are reloaded even if the switch itself is skipped.
                SettingsFragment.settingsFragment.getBlockedUsers();

                Activity activity = wrActivity.get();
                if (activity != null && !activity.isFinishing()) {
                    FragmentManager fm = getSupportFragmentManager();
                    fm.beginTransaction().hide(homeFragment).commit();
                    fm.beginTransaction().show(settingsFragment).commit();
                    fm.beginTransaction().hide(patientsFragment).commit();
                    fm.beginTransaction().hide(patientHomeFragment).commit();
                    fm.beginTransaction().hide(sharingBlockListFragment).commit();
                }

            }
        });

        setToolBarColor("#ECB045");
        createSyncRequest();

    }

    /**
     * isCalledFromAllCases is copied into the static flag inside the posted runnable, so it takes
     * effect on the next main-loop pass, where Back and onResume read it. The header switches to
     * Back right away, which routes the back key and the left label through their Back branches.
     */
    public void showPatientHomeFragment( final boolean isCalledFromAllCases ) {

        new Handler().post(new Runnable() {

            @Override
            public void run() {

                isCalledFromAllCasesActivity = isCalledFromAllCases;
                Activity activity = wrActivity.get();
                if (activity != null && !activity.isFinishing()) {
                    FragmentManager fm = getSupportFragmentManager();
                    fm.beginTransaction().show(patientHomeFragment).commit();
                    fm.beginTransaction().hide(homeFragment).commit();
                    fm.beginTransaction().hide(settingsFragment).commit();
                    fm.beginTransaction().hide(patientsFragment).commit();
                    fm.beginTransaction().hide(sharingBlockListFragment).commit();

                }

            }
        });

        ((TextView) findViewById(R.id.tv_left)).setText("Back");
        findViewById(R.id.iv_add_person).setVisibility(View.GONE);

        setToolBarColor("#ECB045");

    }

    /**
     * Header states are numbered 1 home, 2 settings, 3 patients; any other value leaves the header
     * untouched.
     */
    public void adjustHeader(int fragmentNo) {
        if (fragmentNo == 1) {
            ((TextView) findViewById(R.id.tv_left)).setText("Logout");
            ((TextView) findViewById(R.id.tv_center)).setText("DermLite");
            ((ImageView) findViewById(R.id.iv_add_person)).setVisibility(View.GONE);

        } else if (fragmentNo == 2) {
            ((TextView) findViewById(R.id.tv_left)).setText("");
            ((TextView) findViewById(R.id.tv_center)).setText("Settings");
            ((ImageView) findViewById(R.id.iv_add_person)).setVisibility(View.GONE);
        } else if (fragmentNo == 3) {
            ((TextView) findViewById(R.id.tv_left)).setText("Logout");
            ((TextView) findViewById(R.id.tv_center)).setText("DermLite");

            // Only mode 3 wires the add-patient click, which opens AddPatientActivity. Any
            // exception from these lookups is caught and dropped, and the texts already set stay.
            try {
                ((ImageView) findViewById(R.id.iv_add_person)).setVisibility(View.VISIBLE);
                ((ImageView) findViewById(R.id.iv_add_person)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(HomeActivity.this, AddPatientActivity.class);
                        startActivity(intent);
                    }
                });

            } catch (Exception e) {

            }

        }
    }

    /**
     * Hides the keyboard for the focused view. When nothing has focus, a new unattached View is
     * made only so there is a view whose window token can be passed.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (view == null) {
            view = new View(HomeActivity.this);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Wraps the given RequestData in the sync envelope and passes the model to syncRequest. User
     * id, device serial and sync time come from AppManager, and
     * is_logged_in_user_exist_in_local_db is sent as 1. The JSON built here is only printed.
     */
    public void createSyncRequest(RequestData data) {

        String deviceUdid = AppManager.getInstance().getSerialNo();
        String apiKey = "YOUR_API_KEY";

        SyncDataRequestModel syncDataRequestModel = new SyncDataRequestModel();

        syncDataRequestModel.setApi_key(AppManager.getInstance().getAuthToken());
        syncDataRequestModel.setIs_logged_in_user_exist_in_local_db(1);

        syncDataRequestModel.setApi_key(apiKey);
        syncDataRequestModel.setSync_time(AppManager.getInstance().getCurrentTime());
        syncDataRequestModel.setDevice_udid(deviceUdid);
        syncDataRequestModel.setAuth_token(apiKey);
        syncDataRequestModel.setUser_id(AppManager.getInstance().getMyUserID());

        syncDataRequestModel.setData(data);

        Gson gson = new Gson();
        String json = gson.toJson(syncDataRequestModel);

        System.out.println("syncDataRequestModel Json: " + json);

        syncRequest(syncDataRequestModel);

    }

    /**
     * Same envelope as createSyncRequest, but for deletions. is_logged_in_user_exist_in_local_db
     * is 0, the sync time comes from this class's getCurrentTime rather than AppManager's, and the
     * model goes to deleteRequest.
     */
    public void deletePatientRequest(DataDelete data) {


        String deviceUdid = AppManager.getInstance().getSerialNo();
        String apiKey = "YOUR_API_KEY";

        DeleteRequestModel syncDataRequestModel = new DeleteRequestModel();

        syncDataRequestModel.setApi_key(AppManager.getInstance().getAuthToken());
        syncDataRequestModel.setIs_logged_in_user_exist_in_local_db(0);

        syncDataRequestModel.setApi_key(apiKey);
        syncDataRequestModel.setApp_token(apiKey);
        syncDataRequestModel.setSync_time(getCurrentTime());
        syncDataRequestModel.setDevice_udid(deviceUdid);
        syncDataRequestModel.setUser_id(AppManager.getInstance().getMyUserID());

        syncDataRequestModel.setData(data);

        Gson gson = new Gson();
        String json = gson.toJson(syncDataRequestModel);

        System.out.println("syncDataRequestModel Json: " + json);

        deleteRequest(syncDataRequestModel);

    }

    /**
     * Seconds since the Unix epoch as an int: for example, 1700000000123 ms divided by 1000 is
     * 1700000000. The long is turned into text and parsed back, and Integer.parseInt throws
     * NumberFormatException for any value above Integer.MAX_VALUE.
     */
    public int getCurrentTime() {
        long curentTime = System.currentTimeMillis() / 1000;
        int time = Integer.parseInt("" + curentTime);
        return time;
    }


    /**
     * Sends the sync model and handles the reply; every outcome first hides the progress indicator
     * and logs.
     */
    public void syncRequest(SyncDataRequestModel syncDataRequestModel) {
        dbManager = DatabaseManager.getInstance(HomeActivity.this);

        RequestUtils.syncDataRequest(syncDataRequestModel, new RequestUtils.onSyncDataCallback() {

            @Override
            public void onSyncDataSuccess(SyncDataResponseModel syncDataResponseModel) {

                hideProgress();
                System.out.println("Success in sync data");

                // Acts only when the reply lists new patients, and reads only the first such
                // record.
                if (!syncDataResponseModel.getData().getRequest_records().getNew_records().getPatients().isEmpty()) {

                    // Updating patientsListDecrypted
                    PatientsFragment.patientsListDecrypted.get(PatientsFragment.patientsListDecrypted.size() - 1).setPatient_id(((PatientNewRecords) syncDataResponseModel.getData().getRequest_records().getNew_records().getPatients().get(0)).getServer_patient_id());
                    ((PatientDecrypted) AppManager.getInstance().getPatientsListDecrypted().get(AppManager.getInstance().getPatientsListDecrypted().size() - 1)).setPatient_id(((PatientNewRecords) syncDataResponseModel.getData().getRequest_records().getNew_records().getPatients().get(0)).getServer_patient_id());
                    // Before this line, the server id from that record is written into the last
                    // patient of both the fragment's list and AppManager's list, so the newest
                    // patient is taken to be the last entry in each. The fragment's list is then
                    // pointed at AppManager's list.
                    PatientsFragment.patientsListDecrypted = AppManager.getInstance().getPatientsListDecrypted();

                    // Creating empty arraylist for new patient
                    List<CaseModel> caseModels = new ArrayList<CaseModel>();
                    // Example: with five patients and a first new record whose server id is 812,
                    // the patient at index 4 gets id 812. 812 is then mapped to a new empty case
                    // list, so case lookups by that id find an entry.
                    int patientsID = PatientsFragment.patientsListDecrypted.get(PatientsFragment.patientsListDecrypted.size() - 1).getPatient_id();
                    System.out.println("Patient_id of newly added patient: " + patientsID);

                    // Putting newly created empty array with newly added patient id in listDataChild
                    AppManager.getInstance().getListDataChildCases().put(patientsID, caseModels);

                }

            }

            @Override
            public void onSyncDataFailed(Response result) {

                // Failures leave local lists unchanged, and nothing is retried.
                hideProgress();
                System.out.println("fail in sync data: " + result.getReason());

            }

            @Override
            public void onSyncDataFailed(RetrofitError error) {

                hideProgress();
                System.out.println("failure in sync data: " + error.getMessage());

            }
        });

    }

    // Delete functionality
    public void deleteRequest(DeleteRequestModel deleteRequestModel) {

        dbManager = DatabaseManager.getInstance(HomeActivity.this);

        // Each outcome only hides the progress indicator and logs; no local record is removed
        // here.
        RequestUtils.deleteRecordsFormDermliteServerRequest(deleteRequestModel, new RequestUtils.onDeleteRecordsFormDermliteServerCallback() {
            @Override
            public void onDeleteRecordsFormDermliteServerSuccess(DeleteResponseModel deletePatientModel) {

                hideProgress();
                System.out.println("Success in deleting patient");

            }

            @Override
            public void onDeleteRecordsFormDermliteServerFailed(Response result) {
                hideProgress();
                System.out.println("Failure in deleting patient: " + result.getReason());
            }

            @Override
            public void onDeleteRecordsFormDermliteServerFailed(RetrofitError error) {
                hideProgress();
                System.out.println("Error in deleting patient: " + error.getMessage());
            }
        });


    }


    /**
     * Shows the shared-cases badge with the count when it is positive; zero or a negative count
     * hides the badge.
     */
    public void updateCounter(int count){

        if(count>0) {
            findViewById(R.id.rl_count_bubble).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_count_shared_cases)).setText(count + "");
        }else{
            findViewById(R.id.rl_count_bubble).setVisibility(View.GONE);
        }

    }

}

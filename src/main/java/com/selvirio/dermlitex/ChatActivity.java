/*
 * Shows a chat about one shared case between the current user and one other user, with the case's
 * area and closeup thumbnails above the message list. Callers set the static fields caseModel,
 * userIDSender, userIDReciver and usernameReceiver before starting it, since onCreate reads
 * caseModel without a null check. History comes from RequestUtils.fetchChat: it is decrypted,
 * saved to the database and then shown. Outgoing text is added to the list in plain form and
 * emitted on the shared socket in encrypted form. Incoming socket messages reach the screen
 * through the static addMessageToMessagesList, and onBackPressed clears the static chat state.
 */
package com.selvirio.dermlitex;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.nkzawa.socketio.client.Socket;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.selvirio.dermlitex.HelperDataModels.CaseModel;
import com.selvirio.dermlitex.HelperDataModels.ChatHelperModels.ChatMessageFull;
import com.selvirio.dermlitex.RequestModels.FetchChatRequestModel;
import com.selvirio.dermlitex.RequestModels.RequestModelHelpers.ChatMessage;
import com.selvirio.dermlitex.ResponseModels.FetchChatResponseModel;
import com.selvirio.dermlitex.ResponseModels.Image;
import com.selvirio.dermlitex.ResponseModels.ShareCase;
import com.selvirio.dermlitex.Utils.RequestUtils;
import com.selvirio.dermlitex.adapters.ChatMessageAdapter;
import com.selvirio.dermlitex.chat.DermLiteApplication;
import com.selvirio.dermlitex.database.tasks.CasesDataConversionTask;
import com.selvirio.dermlitex.interfaces.ChildItemClickListener;
import com.selvirio.dermlitex.managers.AppManager;
import com.selvirio.dermlitex.managers.DatabaseManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implements ChildItemClickListener so the message adapter, which gets this activity as its
 * listener, can report taps back through onClick.
 */
public class ChatActivity extends BaseActivity implements ChildItemClickListener
{
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Static so the static addMessageToMessagesList and scrollToBottom can reach it without an
     * instance. It stays null until the first successful fetch and is replaced on every later
     * fetch.
     */
    private static RecyclerView.Adapter mAdapter = null;
    /**
     * Backing list of the chat. It starts as an empty list in onCreate and is replaced by the
     * fetched list on each successful fetch. It is cleared on back press, and
     * addMessageToMessagesList ignores messages while it is null.
     */
    private static List<ChatMessageFull> mMessages = null;
    /**
     * Socket taken from the application object, so it is the one shared connection and not one
     * opened per screen.
     */
    private Socket mSocket;
    /**
     * Together with userIDReciver, names the two participants of the open chat, with -1 meaning no
     * chat is open. An incoming message must involve both ids, in either direction.
     */
    public static int userIDSender = -1;
    public static int userIDReciver = -1;
    public static String usernameReceiver;
    /**
     * Passed unchanged as the ComingFrom extra to both image display activities.
     */
    public static String comingFrom = "";
    public static String symptoms = "";

    public static String isArea = "";
    public static String photoPath = "";
    public static String photoPathTile = "";
    public static int patientID = -1;
    static String areaImageFilePath = "";
    static String closeupImageFilePath = "";
    static String areaImageFilePathTile = "";
    static String closeupImageFilePathTile = "";


    private EditText mInputMessageView;
    /**
     * Static, like mLinearLayoutManager, because the static scrollToBottom and
     * addMessageToMessagesList use them.
     */
    private static RecyclerView mMessagesView;
    private static LinearLayoutManager mLinearLayoutManager;
    ImageView ivArea = null;
    ImageView ivCloseup = null;
    boolean isAreaGallery = true;
    boolean isPictureTaken = false;
    /**
     * The case whose chat is open. It must be non-null before onCreate, onResume and any fetch or
     * send run. onBackPressed sets it to null, after which addMessageToMessagesList drops every
     * message.
     */
    public static CaseModel caseModel;
    /**
     * True from onCreate or onResume until onPause or onBackPressed.
     */
    public static boolean isWindowActive = false;
    /**
     * Built in onCreate. onResume skips loading while it is still null.
     */
    private DisplayImageOptions options;
    /**
     * Read from the database in onCreate for the case's share id and the receiver, then handed to
     * each new adapter.
     */
    ShareCase shareCase;
    String isComingFromAcceptedCases;
    /**
     * Taken from the PendingCases extra. While it is true, the send button is grey and ignores
     * taps.
     */
    private boolean isPendingCase = false;

    /**
     * Reloads both thumbnails each time the screen returns, for example from the image display
     * activities. The first onResume after onCreate loads them a second time, because options is
     * already built by then.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        isWindowActive = true;
        String areaUrl = "";
        if (caseModel != null)
        {
            List<Image> imagesArea = caseModel.getAreaImages();

            // The loop stops at the first URL containing "thumbnail". For example, [x/full.jpg,
            // x/thumbnail.jpg] picks the second URL. With no match, areaUrl stays empty and
            // nothing is loaded.
            if (!imagesArea.isEmpty())
            {
                for (int i = 0; i < imagesArea.size(); i++)
                {
                    Image imageArea = imagesArea.get(i);
                    if (imageArea.getImage_url().contains("thumbnail"))
                    {
                        areaUrl = imageArea.getImage_url();
                        break;
                    }
                }
            }

            // Loads only when a URL was found and both the view and the options exist. The
            // listener callbacks are empty.
            if (!areaUrl.equals("") && ivArea != null && options != null)
                ImageLoader.getInstance().displayImage(areaUrl, ivArea, options, new SimpleImageLoadingListener()
                {
                    @Override
                    public void onLoadingStarted(String imageUri, View view)
                    {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                    {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                    {

                    }
                });

            String closeupUrl = "";
            List<Image> imagesCloseup = caseModel.getCloseupImages();

            // Same first-match selection as for the area images, applied to the closeup list.
            if (!imagesCloseup.isEmpty())
            {
                for (int i = 0; i < imagesCloseup.size(); i++)
                {
                    Image image = imagesCloseup.get(i);
                    if (image.getImage_url().contains("thumbnail"))
                    {
                        closeupUrl = image.getImage_url();
                        break;
                    }
                }
            }

            if (!closeupUrl.equals("") && ivCloseup != null && options != null)
                ImageLoader.getInstance().displayImage(closeupUrl, ivCloseup, options, new SimpleImageLoadingListener()
                {
                    @Override
                    public void onLoadingStarted(String imageUri, View view)
                    {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                    {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                    {

                    }
                });
        }
    }

    /**
     * Sets up the window, views and listeners, then loads the thumbnails, reads shareCase and
     * starts the first fetch. options must be built before the thumbnail loads near the end, and
     * caseModel must already be set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat);
        isWindowActive = true;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#ECB045"));
        }

        // An isComingFromAcceptedCases extra equal to "true" gives both the status bar and the
        // header a second color. Any other value keeps the default status bar color set above.
        if (getIntent() != null && getIntent().hasExtra("isComingFromAcceptedCases"))
        {
            isComingFromAcceptedCases = getIntent().getStringExtra("isComingFromAcceptedCases");
            if (isComingFromAcceptedCases.equals("true"))
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    Window window = this.getWindow();
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(Color.parseColor("#EA118E"));
                }
                findViewById(R.id.header).setBackgroundColor(Color.parseColor("#EA118E"));
            }
        }


        // Any PendingCases value containing "pending" in any letter case marks the case pending.
        // For example, "Pending_Cases" gives true and "Accepted" gives false. Without the extra,
        // the flag keeps its default of false.
        if (getIntent() != null && getIntent().hasExtra("PendingCases"))
        {
            String isPending =getIntent().getStringExtra("PendingCases");
            if (isPending.toLowerCase().contains("pending"))
            {
                isPendingCase = true;
            } else
            {
                isPendingCase = false;
            }
        }

        hideKeyboard();
        // Tapping the background hides the keyboard.
        LinearLayout rlParent = (LinearLayout) findViewById(R.id.ll_parent);
        rlParent.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideKeyboard();
                System.out.println("Tapping on parentlayout");
            }
        });

        mMessagesView = (RecyclerView) findViewById(R.id.messages);
        mLinearLayoutManager = new LinearLayoutManager(this);
        mMessagesView.setLayoutManager(mLinearLayoutManager);
        // Empty until the first successful fetch replaces it. mAdapter is still null here, so a
        // message added now is stored but not redrawn.
        mMessages = new ArrayList<>();

        DermLiteApplication mApp = (DermLiteApplication) getApplicationContext();
        mSocket = mApp.getSocket();
        // Connects if needed, because attemptSend returns silently while the socket is
        // disconnected.
        if (!mSocket.connected())
            mSocket.connect();

        mInputMessageView = (EditText) findViewById(R.id.message_input);
        // The keyboard's send action or Enter (IME_NULL) sends. This path calls attemptSend
        // without the archived or pending test used by the send button.
        mInputMessageView.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent)
            {
                if (id == R.id.send || id == EditorInfo.IME_NULL)
                {
                    attemptSend();
                    return true;
                }
                return false;
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        // Pull-to-refresh reloads page 0 in full. Every fetch callback, success or failure, stops
        // the spinner.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                swipeRefreshLayout.setRefreshing(true);
                pullingRefreshRecentChats();
            }
        });

        TextView sendButton = (TextView) findViewById(R.id.send_button);
        // Archived cases (is_archived == 1) and pending cases get a grey send button. The click
        // handler below applies the same test before sending.
        if (caseModel != null && (caseModel.is_archived() == 1 || isPendingCase))
            sendButton.setTextColor(Color.parseColor("#BCBCBC"));
        else
            sendButton.setTextColor(Color.parseColor("#0473EC"));

        sendButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (caseModel != null && caseModel.is_archived() != 1 && !isPendingCase)
                    attemptSend();
            }
        });

        findViewById(R.id.tv_left).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });
        // The heading depends on nickname and case id. A nickname containing "Case (no name)"
        // shows just "Case <id>". Otherwise an empty nickname gives "Unnamed Case" for id 0 or
        // "Case <id>" for other ids, and a set nickname shows alone for id 0 or with "(Case <id>)"
        // added. Every form except the first ends with " | " and the receiver name. Example:
        // nickname "Mole", id 12 gives "Mole (Case 12) | <receiver>".
        TextView tvHeading = (TextView) findViewById(R.id.tv_center);

        if (caseModel.getNickname().contains("Case (no name)"))
            tvHeading.setText("Case " + caseModel.getCase_id());
        else if (caseModel.getNickname().equals("") && caseModel.getCase_id() == 0)
            tvHeading.setText("Unnamed Case" + " | " + usernameReceiver);
        else if (!caseModel.getNickname().equals("") && caseModel.getCase_id() == 0)
            tvHeading.setText(caseModel.getNickname() + " | " + usernameReceiver);
        else if (caseModel.getNickname().equals("") && caseModel.getCase_id() != 0)
            tvHeading.setText("Case " + caseModel.getCase_id() + " | " + usernameReceiver);
        else if (caseModel.getNickname().equals("") && caseModel.getCase_id() != 0)
            tvHeading.setText("Case " + caseModel.getCase_id() + " | " + usernameReceiver);
        else if (!caseModel.getNickname().equals("") && caseModel.getCase_id() != 0)
            tvHeading.setText(caseModel.getNickname() + " (Case " + caseModel.getCase_id() + ")" + " | " + usernameReceiver);

        ivArea = (ImageView) findViewById(R.id.iv_add_area);
        ivCloseup = (ImageView) findViewById(R.id.iv_add_case);
        ivArea = (ImageView) findViewById(R.id.iv_add_area);
        // Makes the area view square. At the first pre-draw, its measured width becomes its height
        // and the listener removes itself, so this runs once. Returning true lets that frame draw.
        final ViewTreeObserver vtoArea = ivArea.getViewTreeObserver();
        vtoArea.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
        {
            @Override
            public boolean onPreDraw()
            {
                ivArea.getViewTreeObserver().removeOnPreDrawListener(this);
                final int finalHeight = ivArea.getMeasuredHeight();
                final int finalWidth = ivArea.getMeasuredWidth();

                ivArea.getLayoutParams().height = finalWidth;
                ivArea.requestLayout();
                System.out.println("Height: " + finalHeight + " Width: " + finalWidth);

                return true;
            }
        });
        ivCloseup = (ImageView) findViewById(R.id.iv_add_case);
        // Same one-shot square sizing, applied to the closeup view.
        final ViewTreeObserver vtoCloseup = ivArea.getViewTreeObserver();
        vtoCloseup.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
        {
            @Override
            public boolean onPreDraw()
            {
                ivCloseup.getViewTreeObserver().removeOnPreDrawListener(this);
                final int finalHeight = ivCloseup.getMeasuredHeight();
                final int finalWidth = ivCloseup.getMeasuredWidth();

                ivCloseup.getLayoutParams().height = finalWidth;
                ivCloseup.requestLayout();
                System.out.println("Height: " + finalHeight + " Width: " + finalWidth);

                return true;
            }
        });

        // Opens the area image viewer at image index 0. The case's list position, patient id and
        // comingFrom are passed, all as strings.
        ivArea.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CaseModel child = caseModel;
                Intent intent = new Intent(ChatActivity.this, AreaImageDisplayActivity.class);
                intent.putExtra("ChildPosition", caseModel.getCasePositionInCasesList() + "");
                intent.putExtra("ImagePositionInImagesList", "0");
                intent.putExtra("PatientID", child.getPatient_id_case() + "");
                intent.putExtra("ComingFrom", comingFrom);

                startActivity(intent);
            }
        });
        // Same as the area handler, but opens the closeup image viewer.
        ivCloseup.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CaseModel child = caseModel;
                Intent intent = new Intent(ChatActivity.this, CloseupImageDisplayActivity.class);
                intent.putExtra("ChildPosition", caseModel.getCasePositionInCasesList() + "");
                intent.putExtra("ImagePositionInImagesList", "0");
                intent.putExtra("PatientID", child.getPatient_id_case() + "");
                intent.putExtra("ComingFrom", comingFrom);
                startActivity(intent);
            }
        });
        // Shared by every thumbnail load here and in onResume. It clears the view before loading,
        // caches on disk, scales exactly, uses RGB_565 (2 bytes per pixel against 4 for
        // ARGB_8888), follows EXIF orientation and fades in over 300 ms.
        options = new DisplayImageOptions.Builder().
                resetViewBeforeLoading(true).
                cacheOnDisk(true).
                imageScaleType(ImageScaleType.EXACTLY).
                bitmapConfig(Bitmap.Config.RGB_565).
                considerExifParams(true).
                displayer(new FadeInBitmapDisplayer(300)).
                build();

        // Same first "thumbnail" match as in onResume, loaded without the null checks because the
        // views and options were just set.
        String areaUrl = "";
        List<Image> imagesArea = caseModel.getAreaImages();

        if (!imagesArea.isEmpty())
        {
            for (int i = 0; i < imagesArea.size(); i++)
            {
                Image imageArea = imagesArea.get(i);
                if (imageArea.getImage_url().contains("thumbnail"))
                {
                    areaUrl = imageArea.getImage_url();
                    break;
                }
            }
        }

        if (!areaUrl.equals(""))
            ImageLoader.getInstance().displayImage(areaUrl, ivArea, options, new SimpleImageLoadingListener()
            {
                @Override
                public void onLoadingStarted(String imageUri, View view)
                {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                {

                }
            });
        String closeupUrl = "";
        List<Image> imagesCloseup = caseModel.getCloseupImages();

        if (!imagesCloseup.isEmpty())
        {
            for (int i = 0; i < imagesCloseup.size(); i++)
            {
                Image image = imagesCloseup.get(i);
                if (image.getImage_url().contains("thumbnail"))
                {
                    closeupUrl = image.getImage_url();
                    break;
                }
            }
        }

        if (!closeupUrl.equals(""))
            ImageLoader.getInstance().displayImage(closeupUrl, ivCloseup, options, new SimpleImageLoadingListener()
            {
                @Override
                public void onLoadingStarted(String imageUri, View view)
                {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                {

                }
            });

        // Read before the fetch so the adapter built in the fetch callback receives it.
        shareCase = DatabaseManager.getInstance(ChatActivity.this).getShareCaseWithThisUser(caseModel.getShare_case_id(), userIDReciver);

        // Initial load of the first page of history.
        pullingRefreshRecentChats();
    }

    /**
     * Called at startup, on background taps and from the adapter callback onClick.
     */
    public void hideKeyboard()
    {

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null)
        {
            view = new View(ChatActivity.this);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Resets the participant ids, receiver name and caseModel, so incoming messages are dropped
     * once the screen is left. It then starts CasesDataConversionTask. comingFrom, isArea and the
     * photo path fields keep their values.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        if (mMessages != null)
            mMessages.clear();
        isWindowActive = false;
        userIDSender = -1;
        userIDReciver = -1;
        usernameReceiver = "";
        caseModel = null;
        CasesDataConversionTask task = new CasesDataConversionTask();
        task.execute();
    }

    /**
     * Only clears the active flag; the message list and participants stay set while paused.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        isWindowActive = false;
    }

    /**
     * Static entry point for incoming messages. A message is kept only if both participant ids
     * appear among its sender and receiver, in either order, and its share case id matches the
     * open case. Example: userIDSender 5, userIDReciver 9, share case 3. A message 9→5 on case 3
     * is kept, 9→7 fails the participant test, and 5→9 on case 4 fails the case test.
     */
    public static void addMessageToMessagesList(ChatMessageFull message)
    {
        if (mMessages != null &&
                (
                        (userIDSender == message.getUser_id_sender()
                                ||
                                userIDSender == message.getUser_id_receiver())
                )
                &&
                (
                        (userIDReciver == message.getUser_id_receiver()
                                ||
                                userIDReciver == message.getUser_id_sender())
                )
                &&
                (caseModel != null && caseModel.getShare_case_id() == message.getShare_case_id())
        )
        {

            mMessages.add(message);
            // Before the first fetch there is no adapter, so the message is only stored.
            if (mAdapter != null)
            {
                mAdapter.notifyDataSetChanged();
                scrollToBottom();
            }

        }
    }

    /**
     * Always asks for page 0 for the current user, the receiver and the open share case, so
     * caseModel must be non-null. On success, the response list becomes mMessages and a new
     * adapter is attached to it.
     */
    public void pullingRefreshRecentChats()
    {
        FetchChatRequestModel fetchChatRequestModel = new FetchChatRequestModel();
        ChatMessage message = new ChatMessage();
        message.setDevice_udid(AppManager.getInstance().getSerialNo());
        message.setAuth_token(AppManager.getInstance().getAuthToken());
        message.setApi_key(AppManager.getInstance().getAuthToken());
        message.setUser_id_sender(AppManager.getInstance().getMyUserID());
        message.setPage(0);
        message.setUser_id_receiver(userIDReciver);
        message.setShare_case_id(caseModel.getShare_case_id());
        fetchChatRequestModel.setMessage(message);
        RequestUtils.fetchChat(fetchChatRequestModel, ChatActivity.this, new RequestUtils.onFetchChatCallback()
        {
            @Override
            public void onFetchChatSuccess(FetchChatResponseModel addUsersToBlockResponceModel)
            {
                mMessages = addUsersToBlockResponceModel.getResponse();
                mAdapter = new ChatMessageAdapter(ChatActivity.this, mMessages, AppManager.getInstance().getCurrentUserName(), usernameReceiver, shareCase, ChatActivity.this);
                swipeRefreshLayout.setRefreshing(false);
                mMessagesView.setAdapter(null);
                mMessagesView.setAdapter(mAdapter);
                for (int i = 0; i < mMessages.size(); i++)
                {
                    // Each text is replaced by its decrypted form in place, so the database write
                    // below receives plain text.
                    mMessages.get(i).setMessage(MainActivity.decryptIt(mMessages.get(i).getMessage()));
                }
                DatabaseManager.getInstance(AppManager.getInstance().getContext()).addChatMessage(mMessages);
                swipeRefreshLayout.setRefreshing(false);
                // Reversed in place after the database write, so the database gets the server's
                // order and the screen shows it reversed. scrollToBottom then targets the last
                // item of the reversed list.
                Collections.reverse(mMessages);
                scrollToBottom();
            }

            // Both failure overloads only stop the spinner and leave the current list and adapter
            // unchanged.
            @Override
            public void onFetchChatFailure(Response response)
            {
                System.out.println("Failure");
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFetchChatFailure(RetrofitError error)
            {
                System.out.println("Failure");
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Returns without feedback while the socket is disconnected, leaving the typed text in the
     * field. Blank or whitespace-only input only moves focus back to the field.
     */
    private void attemptSend()
    {
        if (!mSocket.connected())
            return;

        String message = mInputMessageView.getText().toString().trim();
        if (TextUtils.isEmpty(message))
        {
            mInputMessageView.requestFocus();
            return;
        }
        else
        {
            ChatMessageFull newMessage = new ChatMessageFull();
            newMessage.setShare_case_id(caseModel.getShare_case_id());
            newMessage.setUser_id_sender(AppManager.getInstance().getMyUserID());
            // The receiver is the other participant: userIDReciver, unless that is the current
            // user, in which case userIDSender. Example: current user 5, userIDReciver 5 and
            // userIDSender 9 give receiver 9.
            if (userIDReciver != AppManager.getInstance().getMyUserID())
                newMessage.setUser_id_receiver(userIDReciver);
            else
                newMessage.setUser_id_receiver(userIDSender);

            newMessage.setUpdated_time(AppManager.getInstance().getCurrentTime());
            newMessage.setCreated_time(AppManager.getInstance().getCurrentTime());
            newMessage.setMessage(message);
            newMessage.setMessage_time(AppManager.getInstance().getCurrentTime());
            newMessage.setChat_id(0);
            newMessage.setIs_read(1);
            newMessage.setLocal_device_chat_id(AppManager.getInstance().getUniqueID("chat"));

            // The plain-text copy is added to the list before the emit, so the sender sees it at
            // once.
            addMessage(newMessage);
            // The copy sent over the socket carries the encrypted text
            ChatMessageFull newMessage1 = new ChatMessageFull();
            newMessage1.setShare_case_id(caseModel.getShare_case_id());
            newMessage1.setUser_id_sender(AppManager.getInstance().getMyUserID());
            if (userIDReciver != AppManager.getInstance().getMyUserID())
                newMessage1.setUser_id_receiver(userIDReciver);
            else
                newMessage1.setUser_id_receiver(userIDSender);
            newMessage1.setUpdated_time(AppManager.getInstance().getCurrentTime());
            newMessage1.setCreated_time(AppManager.getInstance().getCurrentTime());
            newMessage1.setMessage(MainActivity.encryptIt(message));
            newMessage1.setMessage_time(AppManager.getInstance().getCurrentTime());
            newMessage1.setChat_id(0);
            newMessage1.setIs_read(1);
            // A new unique id is drawn here, so the sent copy's local_device_chat_id differs from
            // the one on the local copy.
            newMessage1.setLocal_device_chat_id(AppManager.getInstance().getUniqueID("chat"));

            Gson gson = new Gson();
            // Gson serializes the encrypted copy, and it is emitted as a single JSON string under
            // the "chat_message" event.
            String messageString = gson.toJson(newMessage1);

            // perform the sending message attempt.
            mInputMessageView.setText("");
            mSocket.emit("chat_message", messageString);//send data at first argument as event, and then data

        }
    }

    /**
     * Scrolls to index count - 1, so 20 items scroll to position 19. It needs mAdapter non-null:
     * the other callers check it first, and the fetch callback has just set it.
     */
    private static void scrollToBottom()
    {
        mLinearLayoutManager.scrollToPosition(mAdapter.getItemCount() - 1);
    }

    /**
     * Appends to mMessages. Before the first fetch, mAdapter is null, so the item is stored but
     * not redrawn.
     */
    private void addMessage(ChatMessageFull message)
    {
        mMessages.add(message);
        System.out.println("My chat message: " + message.getMessage());
        if (mAdapter != null)
        {
            mAdapter.notifyDataSetChanged();
            scrollToBottom();
        }
    }

    /**
     * Called by the adapter through ChildItemClickListener, so taps on chat items hide the
     * keyboard.
     */
    @Override
    public void onClick()
    {
        hideKeyboard();
    }
}

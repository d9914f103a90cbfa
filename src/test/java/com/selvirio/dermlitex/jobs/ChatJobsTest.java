/*
 * Robolectric tests take the app through chat on a case shared between two accounts. The app is
 * one side, and a second socket.io client, bDevice, is the other side's device. acceptedCase sets
 * up the shared case, and the user ID read straight after it is taken as B's before the app signs
 * in as A. connectBDevice makes that client answer the server's sign-in request and queue every
 * chat_message it receives into receivedByB, and sendFromB emits messages from it. messages reads
 * what a ChatActivity shows, and the @After method closes both sockets.
 */
package com.selvirio.dermlitex.jobs;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.selvirio.dermlitex.AllCasesActivity;
import com.selvirio.dermlitex.ChatActivity;
import com.selvirio.dermlitex.EditCaseActivity;
import com.selvirio.dermlitex.HomeActivity;
import com.selvirio.dermlitex.MainActivity;
import com.selvirio.dermlitex.R;
import com.selvirio.dermlitex.chat.DermLiteApplication;
import com.selvirio.dermlitex.managers.AppManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static com.selvirio.dermlitex.AppTestSupport.*;
import static com.selvirio.dermlitex.jobs.SharingJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Chat on a shared case. The app plays the owner A; a second socket.io client, signed in as
 * the reviewer B the way HomeActivity signs in, plays B's device.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    /**
     * The second device's client. It stays null until connectBDevice runs, so a test that fails
     * earlier leaves nothing to close.
     */
    Socket bDevice;
    /**
     * Filled by bDevice's chat_message listener and polled with a timeout to wait for what the app
     * sends. JUnit makes a new instance for each test, so each test starts with it empty.
     */
    final BlockingQueue<JSONObject> receivedByB = new LinkedBlockingQueue<>();

    @After
    public void closeBDevice() {
        // Guards the case where the test failed before connectBDevice.
        if (bDevice != null) {
            bDevice.close();
        }
        // socket.io keeps one socket per address for the whole JVM; closed, the next test's sign-in connects it afresh.
        ((DermLiteApplication) RuntimeEnvironment.getApplication()).getSocket().close();
    }

    @Test
    public void chatOnASharedCase() throws Exception {
        String aName = uniqueName("ann");
        acceptedCase(aName, uniqueName("bob"));
        // Read before signInAs, which replaces the current user ID with A's.
        int b = AppManager.getInstance().getMyUserID();
        HomeActivity home = signInAs(aName, false);
        int a = AppManager.getInstance().getMyUserID();
        // The share ID comes from the first case of the signed-in user's own patient record, which
        // is where acceptedCase put the shared case.
        int shareCaseId = AppManager.getInstance().getListDataChildCases().get(myPatientId()).get(0).getShare_case_id();
        // Must come before sendFromB, which emits through bDevice.
        connectBDevice(b);

        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        sendFromB(b, a, shareCaseId, "Looks benign");
        // A message that arrives while no chat is open raises exactly one notification.
        waitFor("notification", () -> shadowOf(notifications).getAllNotifications().size() == 1);
        click(home, R.id.ll_tabs_home);
        waitForSync();
        AllCasesActivity cases = openCases("AllCases");
        View row = caseRow(cases);
        // The case row shows the latest message as plain text, not the encrypted form that was
        // sent.
        assertEquals("Looks benign", textIn(row, R.id.tv_chat_message));

        row.findViewById(R.id.rl_chat_section).performClick();
        ChatActivity chat = follow(cases, ChatActivity.class);
        waitFor("history", shows(chat, "Looks benign"));
        // Input holding only spaces is not sent, so the list still holds just B's message.
        type(chat, R.id.message_input, "   ");
        click(chat, R.id.send_button);
        assertEquals(1, messages(chat).size());
        type(chat, R.id.message_input, "Thanks");
        click(chat, R.id.send_button);
        assertEquals("Thanks", messages(chat).get(1));
        // Blocks for up to 10 seconds and returns null on timeout.
        JSONObject sent = receivedByB.poll(10, TimeUnit.SECONDS);
        assertNotNull("nothing reached B", sent);
        // The text travels encrypted, and decrypting it gives back what was typed.
        assertNotEquals("Thanks", sent.getString("message"));
        assertEquals("Thanks", MainActivity.decryptIt(sent.getString("message")));
        assertEquals(a, sent.getInt("user_id_sender"));

        sendFromB(b, a, shareCaseId, "See you");
        // A message for the chat that is open is appended in place, and the notification count
        // stays at one.
        waitFor("message in the open chat", shows(chat, "Looks benign", "Thanks", "See you"));
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        // Opened as the adapter opens a case of a "PendingReviews" list: sending is off.
        ChatActivity pendingChat = start(ChatActivity.class, new Intent(chat, ChatActivity.class).putExtra("PendingCases", "PendingReviews"));
        waitFor("history", shows(pendingChat, "Looks benign", "Thanks", "See you"));
        type(pendingChat, R.id.message_input, "Hello");
        click(pendingChat, R.id.send_button);
        // Nothing is appended and the input is not cleared, so the tap did nothing.
        assertEquals(3, messages(pendingChat).size());
        assertEquals("Hello", text(pendingChat, R.id.message_input));

        // The delete icon followed by the dialog's positive button archives the case, and settle
        // lets that finish.
        caseRow(cases).findViewById(R.id.iv_delete_case).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        settle();
        AllCasesActivity archive = openCases("ArchiveFrom");
        caseRow(archive).findViewById(R.id.rl_chat_section).performClick();
        ChatActivity archivedChat = follow(archive, ChatActivity.class);
        waitFor("history", shows(archivedChat, "Looks benign", "Thanks", "See you"));
        type(archivedChat, R.id.message_input, "Hello");
        click(archivedChat, R.id.send_button);
        // The archived case's chat ignores sending as well.
        assertEquals(3, messages(archivedChat).size());
        // poll without a timeout returns at once, so this checks that neither the pending-list
        // send nor the archive send reached B.
        assertNull("nothing more reached B", receivedByB.poll());
    }

    @Test
    public void chatStartedFromTheCaseScreen() throws Exception {
        // Both names are kept because the app signs in as B later in the test.
        String aName = uniqueName("ann"), bName = uniqueName("bob");
        acceptedCase(aName, bName);
        int b = AppManager.getInstance().getMyUserID();
        signInAs(aName, false);
        int a = AppManager.getInstance().getMyUserID();
        EditCaseActivity edit = openEditCase();
        sharedWithRow(edit).performClick();
        ChatActivity chat = follow(edit, ChatActivity.class);
        // Waits for the adapter and not for shows(chat), because with no texts shows would already
        // be true while the adapter is still null.
        waitFor("history", () -> ((RecyclerView) chat.findViewById(R.id.messages)).getAdapter() != null);
        type(chat, R.id.message_input, "Please look");
        click(chat, R.id.send_button);
        type(chat, R.id.message_input, "It grew");
        click(chat, R.id.send_button);
        assertEquals(Arrays.asList("Please look", "It grew"), messages(chat));

        // The app turns into B's device; A's device is now the second socket.io client.
        connectBDevice(a);
        // Signed in as B, the app now sends to A, and receivedByB collects what reaches A's
        // device.
        signInAs(bName, false);
        AllCasesActivity accepted = openCases("AcceptedCases");
        // Tapping the row's header opens the case screen, not the chat.
        caseRow(accepted).findViewById(R.id.rl_header).performClick();
        EditCaseActivity acceptedEdit = follow(accepted, EditCaseActivity.class);
        sharedWithRow(acceptedEdit).performClick();
        ChatActivity bChat = follow(acceptedEdit, ChatActivity.class);
        waitFor("A's messages", shows(bChat, "Please look", "It grew"));
        type(bChat, R.id.message_input, "Looks benign");
        click(bChat, R.id.send_button);
        JSONObject answer = receivedByB.poll(10, TimeUnit.SECONDS);
        assertNotNull("nothing reached A", answer);
        assertEquals("Looks benign", MainActivity.decryptIt(answer.getString("message")));
        // The sender in the received message is now B's ID.
        assertEquals(b, answer.getInt("user_id_sender"));
        click(bChat, R.id.tv_left); // leaving the chat lets chat notifications show again
    }

    /** Connects B's device: it answers get_user_details with set_user_details and collects what B receives. */
    void connectBDevice(int userId) throws Exception {
        // Only the websocket transport is used. forceNew gives this client its own connection
        // rather than the per-address socket the app shares.
        IO.Options options = new IO.Options();
        options.transports = new String[]{"websocket"};
        options.forceNew = true;
        // The backend address comes from the dermlitex.backend system property.
        bDevice = IO.socket(System.getProperty("dermlitex.backend"), options);
        // Signals from the listener thread that the sign-in reply was sent.
        BlockingQueue<Boolean> signedIn = new LinkedBlockingQueue<>();
        // Listeners are registered before connect so that the first get_user_details is not
        // missed.
        bDevice.on("get_user_details", args -> {
            // The reply carries the given user ID and a fixed device UDID. userId is an int, so it
            // needs no quoting in the hand-built JSON.
            bDevice.emit("set_user_details", "{\"user_id\":" + userId + ",\"device_udid\":\"bob-device\"}");
            signedIn.add(true);
        });
        bDevice.on("chat_message", args -> receivedByB.add((JSONObject) args[0]));
        bDevice.connect();
        // Fails if the server has not asked for user details within 10 seconds.
        assertNotNull("B's device did not connect", signedIn.poll(10, TimeUnit.SECONDS));
    }

    /** A chat_message from B's device in the form ChatActivity sends it: the text encrypted. */
    void sendFromB(int b, int a, int shareCaseId, String text) throws Exception {
        // Timestamps are in seconds, and all three time fields get the same value.
        long now = System.currentTimeMillis() / 1000L;
        // local_device_chat_id is made unique for each message. The message is emitted as a JSON
        // string, not as a JSONObject.
        JSONObject message = new JSONObject().put("share_case_id", shareCaseId).put("user_id_sender", b)
                .put("user_id_receiver", a).put("message", MainActivity.encryptIt(text)).put("created_time", now)
                .put("message_time", now).put("updated_time", now).put("chat_id", 0).put("is_read", 1)
                .put("local_device_chat_id", uniqueName("chat"));
        bDevice.emit("chat_message", message.toString());
    }

    /** The message texts the chat shows, oldest first (the adapter's first four rows are the share's header). */
    static List<String> messages(ChatActivity chat) {
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.messages);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> texts = new ArrayList<>();
        // Starts past the header rows and yields an empty list when there is no adapter yet. A
        // fresh holder is created and bound for each row, so rows that are not laid out are read
        // too. An adapter with 7 items gives indexes 4, 5 and 6, which is three texts.
        for (int i = 4; adapter != null && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            texts.add(((TextView) holder.itemView.findViewById(R.id.message)).getText().toString());
        }
        return texts;
    }

    /**
     * For waitFor to poll. It is true only for the same texts in the same order and count.
     */
    static Callable<Boolean> shows(ChatActivity chat, String... texts) {
        return () -> messages(chat).equals(Arrays.asList(texts));
    }
}

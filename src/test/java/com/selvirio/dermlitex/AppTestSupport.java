package com.selvirio.dermlitex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selvirio.dermlitex.Utils.RetrofitUtils;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.ConnectException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import okio.Buffer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps for the job tests. The stand-in backend (stubs/server) runs for the whole test run
 * at the address the system property dermlitex.backend names; replies come back on other threads
 * and are delivered through the main looper, so waiting means running that looper.
 */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Lets replies already on their way arrive. */
    public static void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T extends Activity> T start(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    public static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Starts the screen that the given one asked for last, as the system would. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("no screen was started from " + from.getClass().getSimpleName(), next != null);
        assertTrue("expected " + expected.getSimpleName() + " but got " + next.getComponent().getClassName(),
                expected.getName().equals(next.getComponent().getClassName()));
        ActivityController<T> controller = Robolectric.buildActivity(expected, next);
        return controller.setup().get();
    }

    public static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    public static void click(Activity screen, int id) {
        View view = screen.findViewById(id);
        assertTrue("no view to click", view != null);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** A user name no other test uses, so tests sharing one stand-in stay apart. */
    public static String uniqueName(String prefix) {
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    /** All text shown in the dialog that opened last, or "" when none is showing. */
    public static String latestDialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        collectText(dialog.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collectText(View view, StringBuilder text) {
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** Signs a new user up through the two sign-up screens and returns to the login screen. */
    public static LoginActivity signUp(String username, String password, String firstName) {
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.tv_sign_up);
        SignUpActivity step1 = follow(login, SignUpActivity.class);
        type(step1, R.id.et_email, username + "@mail.example");
        type(step1, R.id.et_username, username);
        type(step1, R.id.et_password, password);
        click(step1, R.id.btn_next);
        final SignUpFinalStepActivity step2 = follow(step1, SignUpFinalStepActivity.class);
        type(step2, R.id.et_first_name, firstName);
        type(step2, R.id.et_last_name, "Tester");
        ((TextView) step2.findViewById(R.id.et_dob)).setText("01/02/1980");
        ((TextView) step2.findViewById(R.id.et_gender)).setText("Female");
        click(step2, R.id.btn_finish);
        waitFor("sign-up reply", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(step2).peekNextStartedActivity() != null;
            }
        });
        return follow(step2, LoginActivity.class);
    }

    /** Signs in on the login screen and returns the home screen it opens. */
    public static HomeActivity signIn(final LoginActivity login, String username, String password) {
        submitLogin(login, username, password);
        return follow(login, HomeActivity.class);
    }

    private static String currentDevice;

    /**
     * Plays another device of the same person in this one app: the database file of the device in
     * use is put aside under its name, the statics that hold the session and the open database are
     * cleared, and the app's preferences emptied. The next device starts with the database kept
     * under its name, or with none; its ANDROID_ID (the device_udid the backend tells devices apart
     * by) is its name. Wait for a running sync to end before switching.
     */
    public static void useDevice(String name) {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        java.io.File db = app.getDatabasePath("DermliteX.db");
        try {
            if (com.selvirio.dermlitex.database.DermlitexDatabase.mDermlitexDatabase != null) {
                com.selvirio.dermlitex.database.DermlitexDatabase.mDermlitexDatabase.close();
            }
            if (currentDevice != null && db.exists()) {
                java.nio.file.Files.copy(db.toPath(), new java.io.File(db.getPath() + "." + currentDevice).toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
            app.deleteDatabase("DermliteX.db");
            java.io.File kept = new java.io.File(db.getPath() + "." + name);
            if (kept.exists()) {
                db.getParentFile().mkdirs();
                java.nio.file.Files.copy(kept.toPath(), db.toPath());
            }
            setStatic(com.selvirio.dermlitex.database.DermlitexDatabase.class, "mDermlitexDatabase", null);
            setStatic(com.selvirio.dermlitex.database.DermlitexDatabase.class, "db", null);
            setStatic(com.selvirio.dermlitex.managers.DatabaseManager.class, "dbManager", null);
            setStatic(com.selvirio.dermlitex.managers.DatabaseManager.class, "myDatabase", null);
            setStatic(com.selvirio.dermlitex.managers.AppManager.class, "appManager", null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        BaseActivity.isSynchingAlreadyInProcess = false;
        BaseActivity.isCalledAfterLogin = false;
        BaseActivity.isFromLogout = false;
        BaseActivity.alreadyOnLoginScreen = false;
        com.selvirio.dermlitex.fragments.HomeFragment.homeFragment = null;
        com.selvirio.dermlitex.fragments.PatientHomeFragment.patientHomeFragment = null;
        com.selvirio.dermlitex.fragments.PatientsFragment.patientsFragment = null;
        com.selvirio.dermlitex.AllCasesActivity.allCasesActivity = null;
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        com.selvirio.dermlitex.managers.AppManager.getInstance().setContext(app);
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, name);
        currentDevice = name;
    }

    /**
     * Waits for the running sync chain to end, then for the tasks it started (the list refresh among
     * them) to deliver: AsyncTasks run one after another, so a task started now delivers after them.
     */
    public static void waitForSyncEnd() {
        waitFor("the sync to end", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !BaseActivity.isSynchingAlreadyInProcess;
            }
        });
        final java.util.concurrent.atomic.AtomicBoolean delivered = new java.util.concurrent.atomic.AtomicBoolean();
        new android.os.AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... nothing) {
                return null;
            }

            @Override
            protected void onPostExecute(Void nothing) {
                delivered.set(true);
            }
        }.execute();
        waitFor("the tasks the sync started", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return delivered.get();
            }
        });
    }

    private static void setStatic(Class<?> owner, String field, Object value) throws Exception {
        java.lang.reflect.Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Types the credentials, taps Login and waits until the login screen starts the next one. */
    private static void submitLogin(final LoginActivity login, String username, String password) {
        type(login, R.id.tv_username, username);
        type(login, R.id.tv_password, password);
        click(login, R.id.btn_login);
        waitFor("home screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(login).peekNextStartedActivity() != null;
            }
        });
    }

    /** Like signIn, but hands back the home screen's controller, to pause and resume it (e.g. around the Dropbox login). */
    public static ActivityController<HomeActivity> signInHome(final LoginActivity login, String username, String password) {
        submitLogin(login, username, password);
        return Robolectric.buildActivity(HomeActivity.class, shadowOf(login).getNextStartedActivity()).setup();
    }

    /** A condition for waitFor: the dialog that opened last shows the message. */
    public static Callable<Boolean> dialogSays(final String message) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return latestDialogText().contains(message);
            }
        };
    }

    /** Brings a screen built without a kept controller back to the front (pause, then resume, as after the screen above it finished). */
    public static void backTo(Activity screen) {
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
        settle();
    }

    /**
     * The signed-in user's records of one kind ("patients", "cases", "images", ...) as the stand-in
     * holds them now: what a new device of the user would get on its first sync.
     */
    public static com.google.gson.JsonArray serverRecords(String kind) {
        StringBuilder body = new StringBuilder();
        String[][] fields = {{"user_id", "" + com.selvirio.dermlitex.managers.AppManager.getInstance().getMyUserID()},
                {"device_udid", "probe"}, {"sync_time", "0"}, {"data", "{}"}};
        for (String[] f : fields) {
            body.append("--b0\r\nContent-Disposition: form-data; name=\"").append(f[0]).append("\"\r\n\r\n").append(f[1]).append("\r\n");
        }
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(System.getProperty("dermlitex.backend")
                    + "/index.php/rest_api/sync_data/sync").openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0");
            c.getOutputStream().write((body + "--b0--\r\n").getBytes("UTF-8"));
            try (java.io.Reader in = new java.io.InputStreamReader(c.getInputStream(), "UTF-8")) {
                return com.google.gson.JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("data")
                        .getAsJsonObject("other_devices_records").getAsJsonArray(kind);
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Records every request the app sends, as "url body", on the app's own HTTP client. While
     * unreachable says so, the backend can't be reached.
     */
    public static List<String> watchRequests(final Callable<Boolean> unreachable) {
        final List<String> sent = new CopyOnWriteArrayList<>();
        RetrofitUtils.okHttpClient.interceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                Buffer body = new Buffer();
                if (request.body() != null) {
                    request.body().writeTo(body);
                }
                sent.add(request.urlString() + " " + body.readUtf8());
                try {
                    if (unreachable.call()) {
                        throw new ConnectException("backend unreachable");
                    }
                } catch (IOException e) {
                    throw e;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
                return chain.proceed(request);
            }
        });
        return sent;
    }
}

/*
 * Drives the login, sign-up and home screens under Robolectric and checks what the user sees:
 * dialogs, started activities and the Patients list. Each test creates its own account through
 * uniqueName, so accounts from other tests or runs do not collide. The AppTestSupport helpers
 * start activities, type into views and click. Steps that depend on the server's answer go through
 * waitFor, which the tests use to wait until a Callable holds, instead of asserting at once.
 */
package com.selvirio.dermlitex.jobs;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selvirio.dermlitex.HomeActivity;
import com.selvirio.dermlitex.LoginActivity;
import com.selvirio.dermlitex.R;
import com.selvirio.dermlitex.SignUpActivity;
import com.selvirio.dermlitex.SignUpFinalStepActivity;
import com.selvirio.dermlitex.managers.AppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static com.selvirio.dermlitex.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

    @Test
    public void signUpThenSignInShowsOwnPatientRecord() {
        // Two accounts are created so that the second sign-in can show the Patients list holds
        // only the signed-in user's own record and never the other user's.
        String ann = uniqueName("ann");
        String bob = uniqueName("bob");
        LoginActivity login = signUp(ann, "secret1", "Ann");
        // The dialog's own text is the assertion message, so a failure shows what the app actually
        // said.
        assertTrue(latestDialogText(), latestDialogText().contains("Registration Successful"));
        signUp(bob, "secret2", "Bob");

        // The sign-in for ann reuses the LoginActivity that signUp returned, and after it the user
        // id must be a positive value.
        HomeActivity home = signIn(login, ann, "secret1");
        assertTrue(AppManager.getInstance().isLoggedIn());
        assertTrue(AppManager.getInstance().getMyUserID() > 0);
        assertEquals("Ann Tester", ownPatientRow(home));

        // A fresh LoginActivity is started for bob so that nothing from ann's screen carries over.
        // A single row again proves bob sees only his own record.
        home = signIn(start(LoginActivity.class), bob, "secret2");
        assertEquals("Bob Tester", ownPatientRow(home));
    }

    @Test
    public void signInRefusals() {
        String name = uniqueName("cat");
        LoginActivity login = signUp(name, "secret3", "Cat");

        // The checks run in order: an empty username is refused before the password is looked at,
        // then an empty password. Neither check needs the server, so the dialog is read at once.
        type(login, R.id.tv_username, "");
        click(login, R.id.btn_login);
        assertTrue(latestDialogText(), latestDialogText().contains("Please enter a valid username or email"));

        type(login, R.id.tv_username, name);
        type(login, R.id.tv_password, "");
        click(login, R.id.btn_login);
        assertTrue(latestDialogText(), latestDialogText().contains("Please enter a valid password"));

        // A wrong password does reach the server, so its refusal is awaited. No activity may start
        // afterwards, which means the user stays on the login screen.
        type(login, R.id.tv_password, "wrong");
        click(login, R.id.btn_login);
        waitFor("the server's answer", dialogSays("Invalid Username or Password, try again"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void signUpStepTwoNeedsFirstName() {
        // Both sign-up steps are walked by hand. The last name is filled but the first name is
        // left empty, so finishing must raise the first-name dialog and start nothing.
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.tv_sign_up);
        SignUpActivity step1 = follow(login, SignUpActivity.class);
        type(step1, R.id.et_email, "dan@mail.example");
        type(step1, R.id.et_username, uniqueName("dan"));
        type(step1, R.id.et_password, "secret4");
        click(step1, R.id.btn_next);
        SignUpFinalStepActivity step2 = follow(step1, SignUpFinalStepActivity.class);
        type(step2, R.id.et_last_name, "Tester");
        click(step2, R.id.btn_finish);
        assertTrue(latestDialogText(), latestDialogText().contains("Please enter first name"));
        assertNull(shadowOf(step2).getNextStartedActivity());
    }

    @Test
    public void rememberMe() {
        String name = uniqueName("eve");
        LoginActivity login = signUp(name, "secret5", "Eve");
        type(login, R.id.tv_username, name);
        // The first click on the remember-me icon, with the username typed, turns remembering on.
        // After sign-in, a new login screen must show the saved name.
        click(login, R.id.iv_remember_me);
        signIn(login, name, "secret5");
        login = start(LoginActivity.class);
        assertEquals(name, text(login, R.id.tv_username));

        // A second click turns remembering off, so after the next sign-in a new login screen
        // starts with an empty username.
        click(login, R.id.iv_remember_me);
        signIn(login, name, "secret5");
        assertEquals("", text(start(LoginActivity.class), R.id.tv_username));
    }

    @Test
    public void forgotPasswordShowsServerAnswer() {
        String name = uniqueName("fay");
        LoginActivity login = signUp(name, "secret6", "Fay");
        // The reset request uses the username typed into the login field. The test only checks the
        // dialog that shows the server's answer.
        type(login, R.id.tv_username, name);
        click(login, R.id.tv_forgot_password);
        waitFor("the server's answer", dialogSays("A password reset link has been sent to your email."));
    }

    /** Waits until the Patients tab lists the signed-in user's own record, and returns its name. */
    private static String ownPatientRow(final HomeActivity home) {
        // The adapter is read inside the callable on every poll because the rows arrive only after
        // sync. Once a row exists, the method checks that the Patients fragment is visible, that
        // the left toolbar text reads Logout, and that there is exactly one row.
        final ListView list = (ListView) home.findViewById(R.id.lv_patients);
        waitFor("the user's own patient record", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() > 0;
            }
        });
        assertFalse(home.getSupportFragmentManager().findFragmentById(R.id.frg_patients).isHidden());
        assertEquals("Logout", text(home, R.id.tv_left));
        assertEquals(1, list.getAdapter().getCount());
        // The row view is built straight from the adapter with no recycled view, so the name can
        // be read even before the list lays out its children.
        View row = list.getAdapter().getView(0, null, list);
        return ((TextView) row.findViewById(R.id.tv_patient_name)).getText().toString();
    }
}

package com.selvirio.dermlitex.jobs;

import com.selvirio.dermlitex.HomeActivity;
import com.selvirio.dermlitex.LoginActivity;
import com.selvirio.dermlitex.R;
import com.selvirio.dermlitex.managers.AppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.selvirio.dermlitex.AppTestSupport.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

    @Test
    public void signUpThenSignIn() {
        String name = uniqueName("ann");
        LoginActivity login = signUp(name, "secret1", "Ann");
        assertTrue(latestDialogText(), latestDialogText().contains("Registration Successful"));
        HomeActivity home = signIn(login, name, "secret1");
        assertTrue(AppManager.getInstance().isLoggedIn());
        assertTrue(AppManager.getInstance().getMyUserID() > 0);
        settle();
        assertNotNull(home);
    }
}

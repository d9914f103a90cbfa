/*
 * Drives the sign-in screen: it restores a remembered username, checks the username and password
 * fields, and sends either a login request or a reset-password request through RequestUtils,
 * showing the results in modal dialogs. Login runs from the button or the keyboard Done action
 * into makeLoginRequest, which builds the request and hashes the password, then into loginRequest,
 * which checks connectivity and makes the network call. Its callback updates AppManager and the
 * stored preferences, and on the exact success message it starts HomeActivity. The static context
 * and IsRememberMe fields are shared beyond one instance, and the remember-me choice is kept both
 * in that flag and in the RememberMe and username preferences.
 */
package com.selvirio.dermlitex;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.selvirio.dermlitex.RequestModels.ForgetPasswordRequestModel;
import com.selvirio.dermlitex.RequestModels.LoginRequestModel;
import com.selvirio.dermlitex.RequestModels.RequestModelHelpers.ResetPassword;
import com.selvirio.dermlitex.ResponseModels.ForgetPasswordResponseModel;
import com.selvirio.dermlitex.ResponseModels.LoginResponseModel;
import com.selvirio.dermlitex.Utils.AppPreferenceManager;
import com.selvirio.dermlitex.Utils.RequestUtils;
import com.selvirio.dermlitex.constants.Constants;
import com.selvirio.dermlitex.database.tasks.CasesDataConversionTask;
import com.selvirio.dermlitex.managers.AppManager;

import io.fabric.sdk.android.Fabric;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoginActivity extends BaseActivity {
    /**
     * Points at the live instance so code outside this class can reach it; onCreate and onResume
     * both reassign it, so with several instances it refers to the one that resumed last.
     */
    public static LoginActivity context;
    /**
     * Static, so its value outlives an instance; onCreate reloads it from the RememberMe
     * preference, the checkbox toggles it, and loginRequest reads it to decide what to persist.
     */
    private static boolean IsRememberMe = false;
    /**
     * Becomes true only after a login succeeds and HomeActivity is started; from then on the login
     * button on this instance ignores taps. The keyboard Done path does not check it.
     */
    boolean movingToNextScreen = false;
    /**
     * Shown with a title when the activity is opened with the FromSignup extra.
     */
    private String registrationSuccess =
            "Please click on the link in the email we sent to complete registration.";

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to this screen marks the user as logged out in AppManager, on top of the
        // same call in onCreate.
        AppManager.getInstance().setIsLoggedIn(false);
        context = LoginActivity.this;
    }

    /**
     * Throws unconditionally, so any view wired to it ends the process with an uncaught exception.
     */
    public void forceCrash(View view) {
        throw new RuntimeException("This is a crash");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        // Fabric.with must run before logUser, because the Crashlytics static setters there act on
        // the kit registered here.
        Fabric.with(context, new Crashlytics());

        logUser();

        setContentView(R.layout.activity_signin);
        context = LoginActivity.this;
        // Inherited flag; set here and cleared in the login success callback once HomeActivity has
        // been started.
        alreadyOnLoginScreen = true;
        AppManager.getInstance().setIsLoggedIn(false);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Keeps the soft keyboard closed when the screen opens; portrait orientation is locked on
        // the line before.
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // setStatusBarColor exists only from API 21, so older devices keep their default status
        // bar.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES
                .LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams
                    .FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#ECB045"));
        }

        RelativeLayout rlParent = (RelativeLayout) findViewById(R.id.rl_parent);
        // Tapping the background outside the fields dismisses the keyboard.
        rlParent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });

        AppManager.getInstance().setContext(this);

        View tvSignUp = findViewById(R.id.tv_sign_up);
        tvSignUp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this,
                        SignUpActivity.class);

                startActivity(intent);
            }
        });

        ((TextView) findViewById(R.id.tv_username)).setText(AppPreferenceManager.getString("username", ""));

        // Only the exact string true counts as remembered; a missing preference reads as the empty
        // string and goes to the else branch. In the true branch the current field text, already
        // filled from the same preference, is the fallback, so the text ends up the same as the
        // line above set it.
        if (AppPreferenceManager.getString("RememberMe", "").equals("true")) {
            ((ImageView) findViewById(R.id.iv_remember_me)).setImageResource
                    (R.drawable.btn_checkmark_selected);
            IsRememberMe = true;

            ((TextView) findViewById(R.id.tv_username)).setText(AppPreferenceManager.getString("username", ((TextView) findViewById(R.id.tv_username)).getText().toString()));
        } else {
            ((ImageView) findViewById(R.id.iv_remember_me)).setImageResource
                    (R.drawable.btn_checkmark);
            IsRememberMe = false;
            ((TextView) findViewById(R.id.tv_username)).setText(AppPreferenceManager.getString("username", ""));
        }

        ((ImageView) findViewById(R.id.iv_remember_me)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning the box on stores the username typed at that moment, and turning it off
                // clears the stored name. loginRequest writes both preferences again after every
                // success callback from the server.
                if (!IsRememberMe) {
                    ((ImageView) findViewById(R.id.iv_remember_me)).setImageResource
                            (R.drawable.btn_checkmark_selected);
                    AppPreferenceManager.setString("RememberMe", "true");
                    AppPreferenceManager.setString("username", ((TextView) findViewById(R.id
                            .tv_username)).getText().toString());
                    IsRememberMe = !IsRememberMe;
                } else {
                    ((ImageView) findViewById(R.id.iv_remember_me)).setImageResource
                            (R.drawable.btn_checkmark);
                    AppPreferenceManager.setString("RememberMe", "false");
                    AppPreferenceManager.setString("username", "");
                    // Same as a plain negation; after this branch the flag is always false.
                    IsRememberMe = (IsRememberMe) ? false : true;
                }
            }
        });

        findViewById(R.id.btn_login).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView tvUser = (TextView) findViewById(R.id.tv_username);
                TextView tvPassword = (TextView) findViewById(R.id
                        .tv_password);

                // Checks run in order: empty username first, then empty password, and the request
                // is built only when both are filled. Unlike the keyboard path, no progress
                // indicator is shown here before makeLoginRequest.
                if (!movingToNextScreen) {
                    if (tvUser.getText().toString().equals("")) {
                        showMessage(LoginActivity.this, "Please enter a valid username or email");
                        return;
                    }
                    // The username is already known to be non-empty here, so only an empty
                    // password decides the branch.
                    if (!tvUser.getText().toString().equals("") && (tvPassword.getText().toString().equals(""))) {
                        showMessage(LoginActivity.this, "Please enter a valid password");
                        return;
                    } else
                        makeLoginRequest();
                }
            }
        });

        findViewById(R.id.tv_forgot_password).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView username = (TextView) findViewById(R.id
                        .tv_username);
                // Resetting a password needs only the username; the password field is ignored.
                if (username.getText().toString().equals("")) {
                    showMessage(LoginActivity.this, "Please enter a valid " +
                            "username or email");
                    return;
                }

                ForgetPasswordRequestModel request = new
                        ForgetPasswordRequestModel();

                // The Android ID serves as the device identifier for both this request and login,
                // and it is also stored in AppManager.
                String serialNo = Settings.Secure
                        .getString(LoginActivity.this.getContentResolver()
                                , Settings.Secure.ANDROID_ID);
                AppManager.getInstance().setSerialNo(serialNo);

                String api_key = Constants.apiKey;

                ResetPassword reset_password = new ResetPassword();
                reset_password.setApi_key(api_key);
                // This request takes its token from getAuthToken, whereas the login request uses
                // getApp_token.
                reset_password.setApp_token(
                        AppManager.getInstance().getAuthToken());
                reset_password.setUsername(((TextView) findViewById(R.id
                        .tv_username)).getText().toString());
                reset_password.setDevice_udid(serialNo);
                reset_password.setDevice_type("android");
                reset_password.setSync_time(AppManager.getInstance()
                        .getCurrentTime());

                request.setReset_password(reset_password);

                // Progress is shown before the call, and each forgetPasswordRequest callback hides
                // it.
                showProgress("Loading...");

                forgetPasswordRequest(request);
            }
        });

        EditText tvPassword = (EditText) (findViewById(R.id.tv_password));

        tvPassword.setOnEditorActionListener(new TextView
                .OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent
                    event) {
                // Only the Done action triggers checking and login; other editor actions fall
                // through. Returning false in every case leaves the event unconsumed, so the
                // keyboard's default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    TextView tvUser = (TextView) findViewById(R.id
                            .tv_username);
                    TextView tvPassword = (TextView) findViewById(R.id
                            .tv_password);

                    if (tvUser.getText().toString().equals("")) {
                        showMessage(LoginActivity.this,
                                "Please enter " +
                                        "a valid username or email");
                        return false;
                    }

                    if (!tvUser.getText().toString().equals("") && (tvPassword.getText().toString().equals(""))) {
                        showMessage(LoginActivity.this, "Please enter a valid password");
                        return false;
                    } else {
                        // loginRequest calls hideProgress first and then showProgress again before
                        // the network call.
                        showProgress("Loading...");
                        makeLoginRequest();
                    }
                }
                return false;
            }
        });

        // Set by the sign-up flow so that arriving here shows the registration notice with its
        // title.
        if (getIntent().hasExtra("FromSignup")) {
            showMessage(this, registrationSuccess, "Registration Successful");
        }
    }

    /**
     * Sets fixed identity values on Crashlytics, so reports from every install carry the same user
     * fields.
     */
    private void logUser() {
        Crashlytics.setUserIdentifier("12345");
        Crashlytics.setUserEmail("test.user@mail.example");
        Crashlytics.setUserName("Test User");
    }

    @Override
    public void onBackPressed() {
        // Sends the user to the home screen instead of calling super, so this activity is not
        // finished and stays in its task.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Checks both fields again even though both callers check them first; the empty-password text
     * here differs from the listeners'. On valid input it records the username and hashed password
     * in AppManager, builds the request with the device identity, and hands it to loginRequest.
     */
    public void makeLoginRequest() {
        LoginRequestModel loginRequestModel = new LoginRequestModel();

        String username = ((TextView) findViewById(R.id.tv_username))
                .getText().toString();

        String password = ((TextView) findViewById(R.id.tv_password))
                .getText().toString();

        if (username.equals("")) {
            showMessage(LoginActivity.this, "Please enter a valid " +
                    "username or email");
            return;
        }

        if (!username.equals("") && (password.equals(""))) {
            showMessage(LoginActivity.this, "Please enter a password");
            return;
        } else {
            AppManager.getInstance().setCurrentUserName(username);

            // The password goes through AppManager's MD5_Hash, and only that result is stored as
            // the current user code and sent to the server.
            String md5Password = AppManager.getInstance().MD5_Hash(password);
            AppManager.getInstance().setCurrentUserCode(md5Password);

            String serialNo = Settings.Secure.getString(
                    getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            System.out.println("Serial : " + serialNo);
            AppManager.getInstance().setSerialNo(serialNo);

            String api_key = Constants.apiKey;
            String app_token = AppManager.getInstance().getApp_token();
            String device_type = "android";

            loginRequestModel.setApi_key(api_key);
            loginRequestModel.setApp_token(app_token);
            loginRequestModel.setDevice_udid(serialNo);
            loginRequestModel.setUsername(username);
            loginRequestModel.setPassword(md5Password);
            loginRequestModel.setDevice_type(device_type);

            loginRequest(loginRequestModel);
        }
    }

    /**
     * Stops with a dialog when the inherited isConnectedToInternet flag is false; otherwise it
     * shows progress and sends the request. A success callback does not mean the login was
     * accepted, because the message text decides, and several server messages end the flow with a
     * dialog.
     */
    public void loginRequest(LoginRequestModel request) {
        // Clears any progress indicator left by the caller before the connectivity check.
        hideProgress();

        if (!isConnectedToInternet) {
            hideProgress();
            showMessage(this, "Please check your internet connection and " +
                    "try again.");
            return;
        }

        showProgress(this, "Loading...");

        RequestUtils.loginRequest(request, LoginActivity.this,
                new RequestUtils.onLoginRegisterCallback() {

                    @Override
                    public void onLoginRegisterSuccess
                            (LoginResponseModel loginRegisterResponse) {

                        // Runs on every success callback before the message is inspected, so
                        // AppManager's data is cleared even when the response then reports a
                        // rejected login.
                        AppManager.getInstance().clearData();

                        // The same-user flag must be worked out before LastLoggedInUser is
                        // overwritten below; reversing the order would make it true after every
                        // successful login. Example: stored alice and typed ALICE give true, since
                        // the comparison ignores case; no stored value gives false.
                        String lastUser = AppPreferenceManager.getString
                                ("LastLoggedInUser", null);
                        if (lastUser != null) {
                            if (lastUser.equalsIgnoreCase(((TextView)
                                    findViewById(R.id.tv_username)).getText().toString())) {
                                AppManager.getInstance()
                                        .setIsSameUserLogedinToOurApp(true);
                            } else {
                                AppManager.getInstance()
                                        .setIsSameUserLogedinToOurApp(false);
                            }
                        } else {
                            AppManager.getInstance()
                                    .setIsSameUserLogedinToOurApp(false);
                        }

                        // Only the exact text Login Successfully., ignoring case, updates the last
                        // user, whereas the checks below match substrings.
                        if (loginRegisterResponse.getMessage()
                                .equalsIgnoreCase("Login Successfully.")) {
                            AppPreferenceManager.setString("LastLoggedInUser",
                                    ((TextView) findViewById(R.id.tv_username))
                                            .getText().toString());
                        }

                        // The remember-me preferences are rewritten from the static flag on every
                        // success callback, whatever the message says.
                        if (IsRememberMe) {
                            AppPreferenceManager.setString("RememberMe",
                                    "true");
                            AppPreferenceManager.setString("username",
                                    ((TextView) findViewById
                                            (R.id.tv_username)).getText()
                                            .toString());
                        } else {
                            AppPreferenceManager.setString("RememberMe",
                                    "false");
                            AppPreferenceManager.setString("username", "");
                        }

                        // Three known rejection messages are matched by substring and shown as
                        // returned, each ending the flow the same way.
                        if (loginRegisterResponse.getMessage().contains
                                ("Please click on the verify device link in " +
                                        "the email we just sent to you.")) {
                            hideProgress();
                            showMessage(LoginActivity.this,
                                    loginRegisterResponse.getMessage());
                            return;
                        } else if (loginRegisterResponse.getMessage()
                                .contains("Invalid Username or Password," +
                                        " try again")) {
                            hideProgress();
                            showMessage(LoginActivity.this,
                                    loginRegisterResponse.getMessage());
                            return;
                        } else if (loginRegisterResponse.getMessage()
                                .contains("Please verify your email before " +
                                        "login.")) {
                            hideProgress();
                            showMessage(LoginActivity.this,
                                    loginRegisterResponse.getMessage());
                            return;
                        }
                        // Any message other than the exact success text falls to the else branch
                        // below and is shown in a dialog.
                        if (loginRegisterResponse.getMessage()
                                .equalsIgnoreCase("Login Successfully.")) {
                            // Token, user ID and the logged-in and sync flags are all set before
                            // the conversion task, the sync request and HomeActivity start.
                            AppManager.getInstance().setAuthToken
                                    (loginRegisterResponse.getAuth_token());
                            AppManager.getInstance().setMyUserID
                                    (loginRegisterResponse.getUser_id());
                            AppManager.getInstance().setIsLoggedIn(true);

                            AppManager.getInstance().setDoSync(true);

                            // Inherited flag; set before createSyncRequest is called.
                            isCalledAfterLogin = true;

                            // Executing data to db
                            CasesDataConversionTask task = new
                                    CasesDataConversionTask();
                            task.execute();

                            createSyncRequest();

                            // Blocks further login-button taps on this instance; the activity is
                            // not finished, so it stays below HomeActivity.
                            movingToNextScreen = true;

                            Intent intent = new Intent(LoginActivity.this,
                                    HomeActivity.class);
                            startActivity(intent);

                            alreadyOnLoginScreen = false;

                            hideProgress();
                        } else {
                            hideProgress();
                            showMessage(LoginActivity.this,
                                    loginRegisterResponse.getMessage());
                        }
                    }

                    @Override
                    public void onLoginRegisterFailed(Response response) {
                        // Failures from an HTTP response and from a Retrofit error both show the
                        // same generic dialog; only the printed detail differs.
                        hideProgress();
                        showMessage(LoginActivity.this,
                                "Please try again later");
                        System.out.println("Login failed, reason: " + response
                                .getReason());
                    }

                    @Override
                    public void onLoginRegisterFailed(RetrofitError error) {
                        hideProgress();
                        showMessage(LoginActivity.this,
                                "Please try again later");
                        System.out.println("Login failed, message: " + error
                                .getMessage());
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Sends the reset request. The caller has already shown progress, and each callback hides it
     * and shows a dialog: the server message on success, the HTTP reason phrase on a response
     * failure, and a generic text on a Retrofit error.
     */
    public void forgetPasswordRequest(ForgetPasswordRequestModel request) {
        RequestUtils.forgetPasswordRequest(request,
                new RequestUtils.onForgetPasswordCallback() {

                    @Override
                    public void onForgetPasswordSuccess
                            (ForgetPasswordResponseModel loginRegisterResponse) {
                        hideProgress();
                        showMessage(LoginActivity.this,
                                loginRegisterResponse.getMessage());
                    }

                    @Override
                    public void onForgetPasswordFailed(Response response) {
                        hideProgress();
                        showMessage(LoginActivity.this, response.getReason());
                        System.out.println("fail in forget password " +
                                "request: " + response.getReason());
                    }

                    @Override
                    public void onForgetPasswordFailed(RetrofitError error) {
                        hideProgress();
                        showMessage(LoginActivity.this,
                                "Please try again later");
                        System.out.println("failure in forget password " +
                                "request: " + error.getMessage());
                    }
                });
    }

    /**
     * Non-cancelable dialog with one OK button that dismisses it. Any exception while building or
     * showing it is caught and ignored, so in that case no dialog appears.
     */
    @Override
    public void showMessage(Context context, final String message) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e) {
        }
    }

    /**
     * Same dialog as the two-argument showMessage, plus a title; used for the registration notice.
     */
    private static void showMessage(Context context, final String message,
                                    final String title) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            builder.setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e) {
        }
    }

    /**
     * Called when the background layout is tapped.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService
                (INPUT_METHOD_SERVICE);

        //Find the currently focused view, so we can grab the correct window token from it.
        View view = getCurrentFocus();

        //If no view currently has focus, create a new one, just so we can grab a window token
        // from it
        if (view == null) {
            view = new View(this);
        }
        // Flag 0 asks for the keyboard to be hidden with no extra conditions.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}

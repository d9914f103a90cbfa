/*
 * Collects the second sign-up step, which is first name, last name, date of birth and gender, and
 * submits it. The date comes from a DatePickerDialog capped at the current time, and the gender
 * from a custom two-option dialog. Both write their choice into text views that makeSignUpRequest
 * later reads back. Submission fills in the SignupRequestModel held statically by SignUpActivity,
 * passing each value through MainActivity.encryptIt. When the server's message contains the
 * registration-complete text, the login screen opens with a FromSignup flag.
 */
package com.selvirio.dermlitex;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvirio.dermlitex.RequestModels.SignupRequestModel;
import com.selvirio.dermlitex.ResponseModels.SignupResponseModel;
import com.selvirio.dermlitex.Utils.RequestUtils;
import com.selvirio.dermlitex.constants.Constants;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class SignUpFinalStepActivity extends BaseActivity {

    /**
     * Formats picked dates as day, abbreviated month and four-digit year in the device locale,
     * e.g. "05 Jan 2000" in an English locale.
     */
    private SimpleDateFormat dateFormatter;
    /**
     * Built once in setDateOfBirthField and shown again on every tap of the birth-date field.
     */
    private DatePickerDialog fromDatePickerDialog;
    TextView tvGender;
    /**
     * Holds the option last tapped in the gender dialog; it persists across dialog openings and
     * reaches the gender view only when Done is pressed.
     */
    String gender = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_step2);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#ECB045"));
        }

        // Tapping the background hides the keyboard.
        RelativeLayout rlParent = (RelativeLayout)findViewById(R.id.rl_parent);
        rlParent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });

        dateFormatter = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());

        adjustHeader();
        tvGender = (TextView)findViewById(R.id.et_gender);

        Button btnFinish = (Button)findViewById(R.id.btn_finish);
        btnFinish.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                makeSignUpRequest();
            }
        });

        TextView tvBack = (TextView)findViewById(R.id.tv_left);
        tvBack.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Creates the date picker together with the click handler that shows it.
        setDateOfBirthField();
        TextView etGender = (TextView)findViewById(R.id.et_gender);
        etGender.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setUpGenderDialog();
            }
        });

    }


    /**
     * Builds a fresh gender dialog each time. Tapping an option greys out the other and records
     * the choice in the gender field, and Done copies it into the gender view. If no option was
     * tapped, Done writes whatever gender already holds, the empty string at first, which
     * makeSignUpRequest then rejects.
     */
    private void setUpGenderDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_gender);

        RelativeLayout rlMale = (RelativeLayout) dialog.findViewById(R.id.rl_male);
        RelativeLayout rlFemale = (RelativeLayout) dialog.findViewById(R.id.rl_female);
        final TextView tvMale = (TextView) dialog.findViewById(R.id.tv_male);
        final TextView tvFemale = (TextView) dialog.findViewById(R.id.tv_female);

        rlMale.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                tvMale.setTextColor(Color.parseColor("#000000"));
                tvFemale.setTextColor(Color.parseColor("#B8B6B7"));
                gender = "Male";
            }
        });

        rlFemale.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                tvMale.setTextColor(Color.parseColor("#B8B6B7"));
                tvFemale.setTextColor(Color.parseColor("#000000"));
                gender = "Female";
            }
        });

        Button btnDoneDialog = (Button)dialog.findViewById(R.id.btn_ok_gender_dialog);
        btnDoneDialog.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                tvGender.setText(gender);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    void setDateOfBirthField(){
        final TextView etDOB = (TextView) findViewById(R.id.et_dob);
        etDOB.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                fromDatePickerDialog.show();
            }
        });

        // The three branches differ only in the dialog theme and, from Lollipop up to Nougat, a
        // transparent window background. Each caps the picker at the current moment, so no future
        // birth date can be chosen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Calendar newCalendar = Calendar.getInstance();
            fromDatePickerDialog = new DatePickerDialog(this,R.style.DialogTheme, new DatePickerDialog.OnDateSetListener() {

                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    Calendar newDate = Calendar.getInstance();
                    // Months are zero-based as in Calendar, so onDateSet(2000, 0, 5) yields 5
                    // January 2000; the time of day stays at now, and the format drops it.
                    newDate.set(year, monthOfYear, dayOfMonth);
                    etDOB.setText(dateFormatter.format(newDate.getTime()));

                }

            },newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
            fromDatePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Calendar newCalendar = Calendar.getInstance();
            fromDatePickerDialog = new DatePickerDialog(this,android.R.style.Theme_Holo_Light_Dialog, new DatePickerDialog.OnDateSetListener() {

                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    Calendar newDate = Calendar.getInstance();
                    newDate.set(year, monthOfYear, dayOfMonth);
                    etDOB.setText(dateFormatter.format(newDate.getTime()));

                }

            },newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
            fromDatePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            fromDatePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
        } else {
            Calendar newCalendar = Calendar.getInstance();
            fromDatePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    Calendar newDate = Calendar.getInstance();
                    newDate.set(year, monthOfYear, dayOfMonth);
                    etDOB.setText(dateFormatter.format(newDate.getTime()));

                }

            },newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
            fromDatePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
        }
    }

    /**
     * Reads the four fields and checks them in order: first name, last name, birth date, gender.
     * It shows a message for the first empty one and sends nothing. Values are not trimmed, so a
     * field holding only spaces passes.
     */
    void makeSignUpRequest()
    {
        String firstname = ((EditText) findViewById(R.id.et_first_name)).getText().toString();
        String lastname = ((EditText) findViewById(R.id.et_last_name)).getText().toString();
        String dob = ((TextView)findViewById(R.id.et_dob)).getText().toString();
        // This local variable shadows the gender field and reads the text view, so only a choice
        // confirmed with Done counts.
        String gender = ((TextView)findViewById(R.id.et_gender)).getText().toString();

        if(firstname.isEmpty())
        {
            showMessage(this, "Please enter first name");
        }
        else if(lastname.isEmpty())
        {
            showMessage(this, "Please enter a last name");
        }
        else if(dob.isEmpty())
        {
            showMessage(this, "Please enter a date of birth");
        }
        else if(gender.isEmpty())
        {
            showMessage(this, "Please enter a gender");
        }
        else {
            // The progress indicator shown here is hidden in each signUpRequest callback.
            showProgress("Loading...");
            // Reuses and changes the model left by SignUpActivity; the first step must have set
            // it, or the setters below throw.
            SignupRequestModel signupRequestModel = SignUpActivity.signupRequestModel;
            // Each value is encrypted before it goes into the request; the birth date is sent in
            // the formatter's display form.
            signupRequestModel.setFirst_name(MainActivity.encryptIt(firstname));
            signupRequestModel.setLast_name(MainActivity.encryptIt(lastname));
            signupRequestModel.setDate_of_birth(MainActivity.encryptIt(dob));
            signupRequestModel.setGender(MainActivity.encryptIt(gender));
            signupRequestModel.setApi_key(Constants.apiKey);
            signUpRequest(signupRequestModel);
        }
    }

    /**
     * Sends the model and handles the reply. A success flag of 0 shows the server's message.
     * Otherwise the login screen opens only when the message contains the exact
     * registration-complete text, and any other message leaves the user here with nothing shown.
     */
    public void signUpRequest(SignupRequestModel signUpRequest) {
        RequestUtils.signupRequest(signUpRequest, this, new RequestUtils.onRegisterCallback() {

            @Override
            public void onLoginRegisterSuccess(SignupResponseModel loginRegisterResponseModel) {
                System.out.println("SignUp successfull");
                hideProgress();
                if(loginRegisterResponseModel.getSuccess() == 0)
                {
                    showMessage(SignUpFinalStepActivity.this, loginRegisterResponseModel.getMessage());
                }
                else {
                    if(loginRegisterResponseModel.getMessage().contains("Registered successful. Please go to your email to verify your email before starting using the app"))
                    {
                        Intent intent  = new Intent(SignUpFinalStepActivity.this, LoginActivity.class);
                        intent.putExtra("FromSignup","true");
                        // This activity is not finished, so it stays beneath the login screen in
                        // the back stack.
                        startActivity(intent);
                    }
                }
            }

            @Override
            public void onLoginRegisterFailed(Response response) {
                // Both failure variants hide the progress indicator and show the same generic
                // message; only the log line differs.
                hideProgress();
                showMessage(SignUpFinalStepActivity.this, "Please try again later");
                System.out.println("SignUp failed, reason: " + response.getReason());
            }

            @Override
            public void onLoginRegisterFailed(RetrofitError error) {
                hideProgress();
                showMessage(SignUpFinalStepActivity.this, "Please try again later");
                System.out.println("SignUp failed, message: " + error.getMessage());
            }
        });
            
        }

    /**
     * Shows msg in a dialog that only its OK button closes; any exception while building or
     * showing it is caught and dropped, and nothing is shown then.
     */
    @Override
    public void showMessage(Context context, String msg)
    {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
        catch(Exception e)
        {

        }
    }

    /**
     * Sets the shared header texts for this step and hides its add icon; if that icon is absent
     * from the layout, the null lookup throws inside the try and is ignored.
     */
    public void adjustHeader()
    {
        TextView tvLeft = (TextView)findViewById(R.id.tv_left);
        tvLeft.setText("Back");

        TextView tvCenter = (TextView)findViewById(R.id.tv_center);
        tvCenter.setText("Signup | Step 2 of 2");
        try {
            ImageView ivPlus = (ImageView) findViewById(R.id.iv_add_person);
            ivPlus.setVisibility(View.GONE);
        }
        catch (Exception e)
        {

        }

    }

    /**
     * Hides the soft keyboard using the focused view's window token; when no view has focus, a new
     * unattached View is used instead, so getWindowToken is never called on null.
     */
    public void hideKeyboard() {
        // Check if no view has focus:
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = SignUpFinalStepActivity.this.getCurrentFocus();
        if (view == null) {
            view = new View(this);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}

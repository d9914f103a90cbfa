/*
 * Runs a form screen that collects a new patient's first and last name, birth date, gender, skin
 * type and family history. Skin type and family history are picked in separate activities. Their
 * results come back through static fields, which onResume reads when comingFrom names the matching
 * activity. On a valid submit, the click handler builds a PatientDecrypted in the static patient
 * field, marks the patients list and AppManager for a sync, and closes the screen. onCreate must
 * finish wiring the views and creating the date dialog before any of these click handlers can run.
 */
package com.selvirio.dermlitex;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvirio.dermlitex.ResponseModels.DataSkinType;
import com.selvirio.dermlitex.ResponseModels.PatientDecrypted;
import com.selvirio.dermlitex.fragments.PatientsFragment;
import com.selvirio.dermlitex.managers.AppManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AddPatientActivity extends BaseActivity {


    /**
     * Holds the finished patient after a valid submit. Each submit replaces it with a new object.
     */
    public static PatientDecrypted patient = null;
    /**
     * onResume compares this with an activity class name to decide which returned selection to
     * apply.
     */
    public static String comingFrom = "";
    /**
     * Filled in by another screen and read in onResume. An empty string means nothing was chosen.
     */
    public static String familyHistory = "";
    EditText etFirst, etLast;
    /**
     * Set in onResume from the chosen skin type entry. It stays 0 until a skin type has been
     * picked on this instance.
     */
    int skinTypeID = 0;
    /**
     * Holds the last gender tapped in the dialog, or an empty string if none has been tapped. It
     * is only copied to the gender field when the dialog's Done button is pressed.
     */
    String gender = "";
    private DatePickerDialog fromDatePickerDialog;
    private SimpleDateFormat dateFormatter;

    @Override
    protected void onResume() {
        super.onResume();

        // An index of -1 means no pick. The index is reset to -1 after it is read, so a later
        // resume does not apply it again.
        if (comingFrom.equals("SkinTypeActivity") && SkinTypeActivity.skintypeIndex != -1) {
            TextView etSkintype = (TextView) findViewById(R.id.et_skin_type);
            // Looks up the chosen entry in AppManager's cached skin type list by index. The entry
            // supplies both the shown title and the stored id.
            etSkintype.setText(((DataSkinType) AppManager.getInstance().getSkinTypeResponse().getData().get(SkinTypeActivity.skintypeIndex)).getTitle());
            skinTypeID = ((DataSkinType) AppManager.getInstance().getSkinTypeResponse().getData().get(SkinTypeActivity.skintypeIndex)).getSkin_type_id();
            SkinTypeActivity.skintypeIndex = -1;
        } else if (comingFrom.equals("FamilyHistoryActivity") && !familyHistory.equals("")) {
            TextView familyHistoryTV = (TextView) findViewById(R.id.et_family_history);
            familyHistoryTV.setText(familyHistory);

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_patient);


        // Clears any family history left by an earlier use of this screen, so the first onResume
        // does not show it.
        familyHistory = "";
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


        if (Build.VERSION.SDK_INT >= 21) {
            Window window = this.getWindow();

            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(Color.parseColor("#ECB045"));
        }
        // Formats birth dates as two-digit day, abbreviated month name in the device locale, and
        // four-digit year.
        dateFormatter = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());

        // Creates the date dialog that the birth date field's click listener shows.
        setDateOfBirthField();


        adjustHeader();

        Button btnAddPerson = (Button) findViewById(R.id.btn_add_patient);
        btnAddPerson.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String etFirstName = ((EditText) findViewById(R.id.et_first_name)).getText()
                        .toString();
                String etLastName = ((EditText) findViewById(R.id.et_last_name)).getText()
                        .toString();
                String etDOB = ((TextView) findViewById(R.id.et_dob)).getText()
                        .toString();
                String etGender = ((TextView) findViewById(R.id.et_gender)).getText()
                        .toString();
                String etSkintype = ((TextView) findViewById(R.id.et_skin_type)).getText()
                        .toString();
                final String etFamilyHistory = ((TextView) findViewById(R.id.et_family_history)).getText()
                        .toString();
                // Checks the required fields in order and shows one message for the first empty
                // one. Skin type and family history are optional. Only an exactly empty string
                // fails, so a name of only spaces passes.
                if (etFirstName.equals("")) {
                    showMessage(AddPatientActivity.this, "Please Enter a First Name");
                } else if (etLastName.equals("")) {
                    showMessage(AddPatientActivity.this, "Please Enter a Last Name");
                } else if (etDOB.equals("")) {
                    showMessage(AddPatientActivity.this, "Please select Birthday");
                } else if (etGender.equals("")) {
                    showMessage(AddPatientActivity.this, "Please enter a Gender");
                } else {

                    // Hands the result back through a static field rather than an activity result.
                    AddPatientActivity.patient = new PatientDecrypted();
                    AddPatientActivity.patient.setFirst_name(etFirstName);
                    AddPatientActivity.patient.setLast_name(etLastName);
                    AddPatientActivity.patient.setDate_of_birth(etDOB);
                    AddPatientActivity.patient.setGender(etGender);
                    // The id set here is overwritten a few lines below.
                    if (SkinTypeActivity.skintypeIndex != -1) {
                        AddPatientActivity.patient.setSkin_type_id(((DataSkinType) AppManager.getInstance().getSkinTypeResponse().getData().get(SkinTypeActivity.skintypeIndex)).getSkin_type_id());
                    } else {
                        AddPatientActivity.patient.setSkin_type_id(0);
                    }
                    // Resets the shared index so the next patient form starts with no skin type
                    // selected.
                    SkinTypeActivity.skintypeIndex = -1;

                    AddPatientActivity.patient.setSkin_cancer_history(etFamilyHistory);

                    AddPatientActivity.patient.setUser_id(0);
                    // The stored skin type id is the one captured in onResume, or 0 if no skin
                    // type came back on this instance.
                    AddPatientActivity.patient.setSkin_type_id(skinTypeID);
                    PatientsFragment.comingFrom = "AddPatientActivity";
                    // Flags AppManager to sync before leaving, so the new patient is included in
                    // the next sync.
                    AppManager.getInstance().setDoSync(true);
                    onBackPressed();
                }


            }
        });

        TextView etGender = (TextView) findViewById(R.id.et_gender);

        etGender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setUpGenderDialog();

            }
        });
        final TextView etSkintype = (TextView) findViewById(R.id.et_skin_type);
        etSkintype.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddPatientActivity.this,
                        SkinTypeActivity.class);
                // Passes the currently shown skin type title, trimmed, to SkinTypeActivity through
                // a static field before starting it.
                SkinTypeActivity.previousValue = etSkintype.getText().toString().trim();
                startActivity(intent);

            }
        });
        final TextView etFamilyHistory = (TextView) findViewById(R.id.et_family_history);
        etFamilyHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String etFamily = etFamilyHistory.getText().toString();

                Intent intent = new Intent(AddPatientActivity.this,
                        FamilyHistoryActivity.class);
                // Passes the text now shown in the field to FamilyHistoryActivity through a static
                // field.
                FamilyHistoryActivity.previouslySelectedItems = etFamily;
                startActivity(intent);
            }
        });


        editPerson();


    }

    /**
     * Hides the text cursor in both name fields until the field is touched. Each touch listener
     * returns false, so the EditText still handles the touch itself and gains focus normally.
     */
    void editPerson() {
        etLast = ((EditText) findViewById(R.id.et_last_name));

        etFirst = ((EditText) findViewById(R.id.et_first_name));

        etLast.setFocusableInTouchMode(true);
        etFirst.setFocusableInTouchMode(true);

        etFirst.setCursorVisible(false);
        etLast.setCursorVisible(false);

        etFirst.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                etFirst.setCursorVisible(true);
                return false;
            }
        });

        etLast.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                etLast.setCursorVisible(true);
                return false;
            }
        });
    }

    /**
     * Builds a new dialog on each call, so the row colours start from the layout defaults every
     * time. The gender field keeps the previous choice between openings. Pressing Done without
     * tapping a row writes the previous choice, or an empty string, into the gender field. An
     * empty gender field then fails validation on submit.
     */
    private void setUpGenderDialog() {
        final Dialog dialog = new Dialog(AddPatientActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_gender);
        RelativeLayout rlMale = (RelativeLayout) dialog.findViewById(R.id.rl_male);
        RelativeLayout rlFemale = (RelativeLayout) dialog.findViewById(R.id.rl_female);
        final TextView tvMale = (TextView) dialog.findViewById(R.id.tv_male);
        final TextView tvFemale = (TextView) dialog.findViewById(R.id.tv_female);
        rlMale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvMale.setTextColor(Color.parseColor("#000000"));
                tvFemale.setTextColor(Color.parseColor("#B8B6B7"));

                gender = "Male";

            }
        });

        rlFemale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvMale.setTextColor(Color.parseColor("#B8B6B7"));
                tvFemale.setTextColor(Color.parseColor("#000000"));

                gender = "Female";
            }
        });

        Button btnDoneDialog = (Button) dialog.findViewById(R.id.btn_ok_gender_dialog);
        btnDoneDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TextView etGender = (TextView) findViewById(R.id.et_gender);
                etGender.setText(gender);
                dialog.dismiss();

            }
        });
        dialog.show();

    }

    /**
     * On a press that lands outside the focused EditText, clears its focus and hides the keyboard.
     * Both the view bounds and the raw touch point are in screen coordinates. The event is then
     * dispatched as usual.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                // The integer cast truncates the raw coordinates. This is only used for the bounds
                // test.
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    v.clearFocus();

                    System.out.println("Going to clear focus..");


                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Sets comingFrom after the default back handling. It is set on each way out: the system back
     * action, the header Back label and a successful submit.
     */
    @Override
    public void onBackPressed() {

        super.onBackPressed();
        PatientsFragment.comingFrom = "AddPatientActivity";


    }

    /**
     * Both branches build the same callback and start the dialog at today's date. Android 5.0 and
     * later use the Holo light dialog theme with a transparent window background.
     */
    void setDateOfBirthField() {

        final TextView etDOB = (TextView) findViewById(R.id.et_dob);
        etDOB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fromDatePickerDialog.show();
            }

        });

        if (Build.VERSION.SDK_INT >= 21) {

            Calendar newCalendar = Calendar.getInstance();
            fromDatePickerDialog = new DatePickerDialog(this, android.R.style.Theme_Holo_Light_Dialog, new DatePickerDialog.OnDateSetListener() {

                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    Calendar newDate = Calendar.getInstance();
                    // monthOfYear from the picker is zero-based, the same as Calendar's month
                    // field. Only the date part is formatted, so the time of day kept in newDate
                    // does not matter.
                    newDate.set(year, monthOfYear, dayOfMonth);
                    etDOB.setText(dateFormatter.format(newDate.getTime()));
                }

            }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
            fromDatePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Limits the picker to today or earlier, so a future birth date cannot be chosen.
            fromDatePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
        } else {
            Calendar newCalendar = Calendar.getInstance();
            fromDatePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    Calendar newDate = Calendar.getInstance();
                    newDate.set(year, monthOfYear, dayOfMonth);
                    etDOB.setText(dateFormatter.format(newDate.getTime()));
                }

            }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
            fromDatePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
        }

    }

    /**
     * Sets up the shared header with a Back label that runs onBackPressed and a fixed title. It
     * also hides the add-person icon.
     */
    public void adjustHeader() {
        TextView tvLeft = (TextView) findViewById(R.id.tv_left);
        tvLeft.setText("Back");
        tvLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        TextView tvCenter = (TextView) findViewById(R.id.tv_center);
        tvCenter.setText("DermLite");
        // Any exception while hiding the icon is ignored, for example when the view is not in this
        // layout and findViewById returns null.
        try {
            ImageView iv_add_person = (ImageView) findViewById(R.id.iv_add_person);
            iv_add_person.setVisibility(View.GONE);
        } catch (Exception e) {

        }
    }

    /**
     * Shows a modal alert that can only be closed with its OK button. Any exception while building
     * or showing it is caught, and no message appears.
     */
    @Override
    public void showMessage(Context context, String message) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e) {

        }
    }

    public void hideKeyboard() {
        // Check if no view has focus:
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        View v = this.getCurrentFocus();

        // With nothing focused, a new unattached View is used so that getWindowToken is never
        // called on null.
        if (v == null) {
            v = new View(this);
        }
        inputManager.hideSoftInputFromWindow(v.getWindowToken(),
                0);
    }
}

/*
 * Shows one patient record from the static patientToEdit and lets the user view it, edit it, save
 * it or delete it. onCreate fills the form through setFields, builds the date picker and header,
 * and wires the bottom button, whose current text ("Done", "Delete Person" or "Save Person") picks
 * what a click does. The header's Edit/Cancel toggle flips isEditable and swaps that text. Skin
 * type and family history are picked on other screens, whose results come back through static
 * fields that onResume reads. Save and delete change both AppManager's in-memory patient list and
 * the DatabaseManager store, then flag a sync; onBackPressed clears the static routing state for
 * the next visit.
 */
package com.selvirio.dermlitex;

public class EditPatientActivity extends BaseActivity
{
    /**
     * Rebuilt from the form on every bottom-button click and left null when a required field is
     * empty, which keeps the save branch from running; the save branch takes the patient id from
     * it.
     */
    public static com.selvirio.dermlitex.ResponseModels.PatientDecrypted patient = null;
    /**
     * Set by the caller before this screen starts. In view mode it makes the bottom button read
     * "Done" instead of "Delete Person", both in onCreate and when editing is cancelled.
     */
    public static boolean isMe = false;
    /**
     * The record on screen, set by the caller before start. Its ids, is_me flag, creation time and
     * archived flag carry into the saved row unchanged, and setFields may replace its
     * skin_cancer_history with the decrypted text.
     */
    public static com.selvirio.dermlitex.ResponseModels.PatientDecrypted patientToEdit = null;
    /**
     * Copy of the bottom button's trimmed text, taken on each click; string comparisons on it pick
     * the save, delete or done branch.
     */
    public static java.lang.String belowButtonText = "";
    /**
     * Compared with "SkinTypeActivity" and "FamilyHistoryActivity" in onResume. A value containing
     * "Accepted" or "ArchiveTo" gives the screen its other header color and a read-only "Done"
     * mode.
     */
    public static java.lang.String comingFrom = "";
    /**
     * Text that onResume copies into the family history field when comingFrom is
     * "FamilyHistoryActivity".
     */
    public static java.lang.String familyHistory = "";
    /**
     * False until the header's Edit is tapped. It gates the gender, date of birth, skin type and
     * family history pickers, and the Edit listener flips it only after updating the buttons.
     */
    boolean isEditable = false;
    /**
     * Built once in setDateOfBirthField and only shown, never rebuilt, on each date of birth tap.
     */
    private android.app.DatePickerDialog fromDatePickerDialog;
    /**
     * Pattern "dd MMM yyyy" in the default locale: two-digit day, short month name, four-digit
     * year. The date picker callbacks read it, so it must exist before the first date is picked.
     */
    private java.text.SimpleDateFormat dateFormatter;
    /**
     * Last gender tapped in the gender dialog. setFields seeds it from the record, so pressing OK
     * without tapping keeps the current value.
     */
    java.lang.String gender = "";
    /**
     * Assigned by editPerson so that its click listeners can reach the fields; cancelEditingPerson
     * looks the views up again on its own.
     */
    android.widget.EditText etFirst;
    android.widget.EditText etLast;

    @java.lang.Override()
    protected void onResume()
    {
        // Runs again each time a picker screen closes. A skin type index of -1 means nothing was
        // picked, so the field is left alone.
        super.onResume();
        if ((comingFrom.equals("SkinTypeActivity")) && (com.selvirio.dermlitex.SkinTypeActivity.skintypeIndex != -1))
        {
            final android.widget.TextView etSkintype = (android.widget.TextView) findViewById(R.id.et_skin_type);
            // The index selects an entry in AppManager's skin type list, and only its title is
            // shown; the save branch later reads the id from the same entry.
            etSkintype.setText(com.selvirio.dermlitex.managers.AppManager.getInstance().getSkinTypeResponse().getData().get(com.selvirio.dermlitex.SkinTypeActivity.skintypeIndex).getTitle());
        } else if (comingFrom.equals("FamilyHistoryActivity")) {
            final android.widget.TextView etFamilyHistory = (android.widget.TextView) findViewById(R.id.et_family_history);
            etFamilyHistory.setText(familyHistory);
        }
    }

    @java.lang.Override()
    public void onCreate(android.os.Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_patient);
        // Portrait is fixed, and the keyboard stays hidden until a name field is tapped in edit
        // mode.
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // comingFrom is static. Without the extra it is cleared, so a value that another screen
        // left (FamilyHistoryActivity sets it while serving AddPatientActivity) is not taken up.
        if ((getIntent() != null) && getIntent().hasExtra("ComingFrom"))
        {
            comingFrom = getIntent().getStringExtra("ComingFrom");
        } else {
            comingFrom = "";
        }
        // "Accepted" or "ArchiveTo" callers get one header and status-bar color, and all others
        // get the second.
        if ((comingFrom.contains("Accepted")) || (comingFrom.contains("ArchiveTo")))
        {
            // setStatusBarColor exists only from API 21, so older devices get just the header
            // color.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            {
                android.view.Window window = this.getWindow();
                window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(android.graphics.Color.parseColor("#EA118E"));
            }
            findViewById(R.id.header).setBackgroundColor(android.graphics.Color.parseColor("#EA118E"));
        } else {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            {
                android.view.Window window = this.getWindow();
                window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(android.graphics.Color.parseColor("#ECB045"));
            }
            findViewById(R.id.header).setBackgroundColor(android.graphics.Color.parseColor("#ECB045"));
        }
        // setFields runs before any listener is wired, so gender already holds the record's value
        // when the gender dialog first opens.
        this.setFields();
        dateFormatter = new java.text.SimpleDateFormat("dd MMM yyyy", java.util.Locale.getDefault());
        // The date of birth listener set here calls fromDatePickerDialog, which this method also
        // builds.
        setDateOfBirthField();
        adjustHeader();
        final android.widget.Button btnAddPerson = (android.widget.Button) this.findViewById(R.id.btn_add_patient);
        // Initial view-mode button. Own record: "Done" with the normal background. Anyone else:
        // "Delete Person" in red.
        if (isMe)
        {
            btnAddPerson.setText("Done");
            btnAddPerson.setBackgroundResource(R.drawable.rounded_button_background);
        } else {
            btnAddPerson.setText("Delete Person");
            btnAddPerson.setBackgroundResource(R.drawable.rounded_button_background_red);
        }
        // Overrides the choice above and hides the Edit toggle. With no toggle, isEditable stays
        // false, so the record can only be viewed and the button can only close the screen.
        if ((comingFrom.contains("Accepted")) || (comingFrom.contains("ArchiveTo")))
        {
            btnAddPerson.setText("Done");
            btnAddPerson.setBackgroundResource(R.drawable.rounded_button_background_pink);
            findViewById(R.id.tv_edit_person).setVisibility(android.view.View.GONE);
        }
        btnAddPerson.setOnClickListener(new android.view.View.OnClickListener()
        {
            public void onClick(android.view.View v)
            {
                // The click reads every field first and validates before it looks at the button
                // text.
                java.lang.String etFirstName = ((android.widget.EditText) EditPatientActivity.this.findViewById(R.id.et_first_name)).getText().toString();
                java.lang.String etLastName = ((android.widget.EditText) EditPatientActivity.this.findViewById(R.id.et_last_name)).getText().toString();
                java.lang.String etDOB = ((android.widget.TextView) EditPatientActivity.this.findViewById(R.id.et_dob)).getText().toString();
                java.lang.String etGender = ((android.widget.TextView) EditPatientActivity.this.findViewById(R.id.et_gender)).getText().toString();
                ((android.widget.TextView) EditPatientActivity.this.findViewById(R.id.et_skin_type)).getText().toString();
                java.lang.String etDescription = ((android.widget.TextView) EditPatientActivity.this.findViewById(R.id.et_family_history)).getText().toString();
                // Cleared first so a failed check below leaves patient null rather than holding
                // the last click's data.
                patient = null;
                // Checks run in order and only the first empty field is reported. With a blank
                // first and last name, only "Please Enter a First Name" appears.
                if ((etFirstName).equals(""))
                {
                    EditPatientActivity.this.showMessage(EditPatientActivity.this, "Please Enter a First Name");
                } else if ((etLastName).equals("")) {
                    EditPatientActivity.this.showMessage(EditPatientActivity.this, "Please Enter a Last Name");
                } else if ((etDOB).equals("")) {
                    EditPatientActivity.this.showMessage(EditPatientActivity.this, "Please select Birthday");
                } else if ((etGender).equals("")) {
                    EditPatientActivity.this.showMessage(EditPatientActivity.this, "Please enter a Gender");
                } else {
                    patient = new com.selvirio.dermlitex.ResponseModels.PatientDecrypted();
                    patient.setFirst_name(etFirstName);
                    patient.setLast_name(etLastName);
                    patient.setDate_of_birth(etDOB);
                    patient.setGender(etGender);
                    // -1 means no skin type was picked in SkinTypeActivity since the last back
                    // press. In that case the record's own skin type is kept.
                    if (com.selvirio.dermlitex.SkinTypeActivity.skintypeIndex != -1)
                    {
                        patient.setSkin_type_id(com.selvirio.dermlitex.managers.AppManager.getInstance().getSkinTypeResponse().getData().get(com.selvirio.dermlitex.SkinTypeActivity.skintypeIndex).getSkin_type_id());
                    } else {
                        patient.setSkin_type_id(patientToEdit.getSkin_type_id());
                    }
                    patient.setSkin_cancer_history(etDescription);
                    // Starts at 0 and is overwritten with the record's own user and patient ids
                    // when patientToEdit is present.
                    patient.setUser_id(0);
                    if (patientToEdit != null)
                    {
                        patient.setUser_id(patientToEdit.getUser_id());
                        patient.setPatient_id(patientToEdit.getPatient_id());
                    }
                }
                final android.widget.Button btnAddPerson = (android.widget.Button) EditPatientActivity.this.findViewById(R.id.btn_add_patient);
                // The button text is the mode: the Edit toggle sets "Save Person" in edit mode and
                // restores "Done" or "Delete Person" on cancel.
                belowButtonText = btnAddPerson.getText().toString().trim();
                final java.util.List<com.selvirio.dermlitex.ResponseModels.PatientDecrypted> patientsListDecrypted = com.selvirio.dermlitex.managers.AppManager.getInstance().getPatientsListDecrypted();
                // Saving needs both edit mode and a patient that passed validation.
                if (belowButtonText.equalsIgnoreCase("Save Person") && (patient != null))
                {
                    // Working copy whose user id is the logged-in user's from AppManager, not the
                    // record's stored user id.
                    com.selvirio.dermlitex.ResponseModels.PatientDecrypted patientTmp = new com.selvirio.dermlitex.ResponseModels.PatientDecrypted();
                    patientTmp.setFirst_name(patient.getFirst_name());
                    patientTmp.setLast_name(patient.getLast_name());
                    patientTmp.setDate_of_birth(patient.getDate_of_birth());
                    patientTmp.setGender(patient.getGender());
                    patientTmp.setSkin_type_id(patient.getSkin_type_id());
                    patientTmp.setSkin_cancer_history(patient.getSkin_cancer_history());
                    patientTmp.setUser_id(com.selvirio.dermlitex.managers.AppManager.getInstance().getMyUserID());
                    // This local Patient hides the static field of the same name, which is why the
                    // next line reaches the static one through the class name.
                    com.selvirio.dermlitex.ResponseModels.Patient patient = new com.selvirio.dermlitex.ResponseModels.Patient();
                    patient.setPatient_id(EditPatientActivity.patient.getPatient_id());
                    patient.setFirst_name(patientTmp.getFirst_name());
                    patient.setLast_name(patientTmp.getLast_name());
                    patient.setDate_of_birth(patientTmp.getDate_of_birth());
                    patient.setGender(patientTmp.getGender());
                    patient.setSkin_type_id(patientTmp.getSkin_type_id());
                    patient.setSkin_cancer_history(patientTmp.getSkin_cancer_history());
                    patient.setUser_id(com.selvirio.dermlitex.managers.AppManager.getInstance().getMyUserID());
                    // Fields the form does not show (is_me, created time, archived) come from
                    // patientToEdit, and the updated time is set to now.
                    patient.setIs_me(patientToEdit.getIs_me());
                    patient.setCreated_time(patientToEdit.getCreated_time());
                    patient.setUpdated_time(com.selvirio.dermlitex.managers.AppManager.getInstance().getCurrentTime());
                    patient.setIs_archived(patientToEdit.getIs_archived());
                    // Updates the matching in-memory entry in place, matched by patient id. If
                    // none matches, the list is untouched but the database row is still updated
                    // below.
                    for (int i = 0; i < patientsListDecrypted.size(); i++) {
                        if (patientsListDecrypted.get(i).getPatient_id() == patient.getPatient_id()) {
                            patientsListDecrypted.get(i).setDate_of_birth(patientTmp.getDate_of_birth());
                            patientsListDecrypted.get(i).setGender(patientTmp.getGender());
                            patientsListDecrypted.get(i).setFirst_name(patientTmp.getFirst_name());
                            patientsListDecrypted.get(i).setLast_name(patientTmp.getLast_name());
                            patientsListDecrypted.get(i).setUpdated_time(com.selvirio.dermlitex.managers.AppManager.getInstance().getCurrentTime());
                            patientsListDecrypted.get(i).setSkin_type_id(patientTmp.getSkin_type_id());
                            patientsListDecrypted.get(i).setSkin_cancer_history(patientTmp.getSkin_cancer_history());
                            break;
                        }
                    }
                    // The database row is written, the sync flag is set and a sync request is
                    // made, in that order.
                    com.selvirio.dermlitex.managers.DatabaseManager.getInstance(EditPatientActivity.this).updatePatient(patient);
                    com.selvirio.dermlitex.managers.AppManager.getInstance().setDoSync(true);
                    createSyncRequest();
                    // Tells PatientsFragment which screen it is returning from, then leaves
                    // through onBackPressed so the static state is reset.
                    com.selvirio.dermlitex.fragments.PatientsFragment.comingFrom = "EditPatientActivity";
                    belowButtonText = btnAddPerson.getText().toString();
                    onBackPressed();
                } else if (belowButtonText.equalsIgnoreCase("Delete Person")) {
                    new android.support.v7.app.AlertDialog.Builder(EditPatientActivity.this)
                      .setTitle("Confirm")
                    .setMessage("Are you sure to delete this patient permanently?")
                            .setPositiveButton("Delete", new android.content.DialogInterface.OnClickListener()
                            {
                                public void onClick(final android.content.DialogInterface dialog, final int which)
                                {
                                    // Linear search by patient id; index stays -1 when the patient
                                    // is not in the list.
                                    int index = -1;
                                    for (int i = 0; i < patientsListDecrypted.size(); i++)
                                    {
                                        if (patientsListDecrypted.get(i).getPatient_id() == patientToEdit.getPatient_id())
                                        {
                                            index = i;
                                            break;
                                        }
                                    }
                                    // Removing only on a hit avoids remove(-1) when the list lacks
                                    // the patient.
                                    if (index != -1)
                                    {
                                        patientsListDecrypted.remove(index);
                                    }
                                    // Boxing the id makes remove match by value; if these
                                    // collections are lists, a plain int would instead be read as
                                    // a position.
                                    com.selvirio.dermlitex.managers.AppManager.getInstance().getListDataChildCases().remove(java.lang.Integer.valueOf(patientToEdit.getPatient_id()));
                                    com.selvirio.dermlitex.managers.AppManager.getInstance().getListDataChildCasesArchive().remove(java.lang.Integer.valueOf(patientToEdit.getPatient_id()));
                                    // The local id finds the row and its cases while the patient
                                    // is not yet synced.
                                    com.selvirio.dermlitex.managers.DatabaseManager.getInstance(EditPatientActivity.this).deletePatient(patientToEdit.getPatient_id(), patientToEdit.getPatient_id_local());
                                    com.selvirio.dermlitex.managers.AppManager.getInstance().setDoSync(true);
                                    com.selvirio.dermlitex.fragments.PatientsFragment.comingFrom = "EditPatientActivity";
                                    belowButtonText = btnAddPerson.getText().toString();
                                    onBackPressed();
                                }})
                        .setNegativeButton("Cancel", new android.content.DialogInterface.OnClickListener() {
                            public void onClick(android.content.DialogInterface dialog, int which) {
                                // do nothing
                            }
                        })
                        .show();
                } else if (belowButtonText.equalsIgnoreCase("Done")) {
                    // In view mode, "Done" only closes the screen.
                    onBackPressed();
                }
            }
        });
        // The gender dialog opens only in edit mode.
        findViewById(R.id.et_gender).setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(final android.view.View v)
            {
                if (isEditable)
                {
                    setUpGenderDialog();
                }
            }
        });
        final android.widget.TextView etSkintype = (android.widget.TextView) findViewById(R.id.et_skin_type);
        etSkintype.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(final android.view.View v)
            {
                if (isEditable)
                {
                    android.content.Intent intent = new android.content.Intent(EditPatientActivity.this, SkinTypeActivity.class);
                    // Passes the currently shown title so SkinTypeActivity knows the existing
                    // choice.
                    com.selvirio.dermlitex.SkinTypeActivity.previousValue = etSkintype.getText().toString().trim();
                    startActivity(intent);
                }
            }
        });
        final android.widget.TextView etFamilyHistory = (android.widget.TextView) findViewById(R.id.et_family_history);
        etFamilyHistory.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(final android.view.View v)
            {
                if (isEditable)
                {
                    java.lang.String etFamily = etFamilyHistory.getText().toString();
                    android.content.Intent intent = new android.content.Intent(EditPatientActivity.this, FamilyHistoryActivity.class);
                    // Passes the field's current text so FamilyHistoryActivity knows what is
                    // already selected.
                    com.selvirio.dermlitex.FamilyHistoryActivity.previouslySelectedItems = etFamily;
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Builds a fresh dialog on each call. Tapping a row highlights it and sets gender, and only OK
     * writes gender into the field. Closing the dialog some other way leaves the field as it was,
     * but gender keeps the last tap, so a later OK writes that value.
     */
    private void setUpGenderDialog()
    {
        final android.app.Dialog dialog = new android.app.Dialog(this);
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_gender);
        final android.widget.RelativeLayout rlMale = (android.widget.RelativeLayout) dialog.findViewById(R.id.rl_male);
        final android.widget.RelativeLayout rlFemale = (android.widget.RelativeLayout) dialog.findViewById(R.id.rl_female);
        final android.widget.TextView tvMale = (android.widget.TextView) dialog.findViewById(R.id.tv_male);
        final android.widget.TextView tvFemale = (android.widget.TextView) dialog.findViewById(R.id.tv_female);
        rlMale.setOnClickListener(new android.view.View.OnClickListener()
        {
            public void onClick(final android.view.View v)
            {
                tvMale.setTextColor(android.graphics.Color.parseColor("#000000"));
                tvFemale.setTextColor(android.graphics.Color.parseColor("#B8B6B7"));
                gender = "Male";
            }
        });
        rlFemale.setOnClickListener(new android.view.View.OnClickListener()
        {
            public void onClick(final android.view.View v)
            {
                tvMale.setTextColor(android.graphics.Color.parseColor("#B8B6B7"));
                tvFemale.setTextColor(android.graphics.Color.parseColor("#000000"));
                gender = "Female";
            }
        });
        final android.widget.Button btnDoneDialog = (android.widget.Button) dialog.findViewById(R.id.btn_ok_gender_dialog);
        btnDoneDialog.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v)
            {
                ((android.widget.TextView) EditPatientActivity.this.findViewById(R.id.et_gender)).setText(gender);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @java.lang.Override()
    public boolean dispatchTouchEvent(android.view.MotionEvent event)
    {
        // On each touch down, if a text field has focus and the touch falls outside its on-screen
        // bounds, focus is cleared and the keyboard hidden.
        if (event.getAction() == android.view.MotionEvent.ACTION_DOWN)
        {
            android.view.View v = getCurrentFocus();
            if (v instanceof android.widget.EditText)
            {
                android.graphics.Rect outRect = new android.graphics.Rect();
                v.getGlobalVisibleRect(outRect);
                // Raw coordinates and the global visible rect are both in screen coordinates, so
                // they can be compared directly.
                if (!outRect.contains(((int) (event.getRawX())), ((int) (event.getRawY()))))
                {
                    v.clearFocus();
                    java.lang.System.out.println("Going to clear focus..");
                    android.view.inputmethod.InputMethodManager imm = ((android.view.inputmethod.InputMethodManager) (getSystemService(android.content.Context.INPUT_METHOD_SERVICE)));
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        // The event is still passed on, so the tap also reaches whatever view it hit.
        return super.dispatchTouchEvent(event);
    }

    @java.lang.Override()
    public void onBackPressed()
    {
        // The Back header, Done, Save and Delete all leave through here. Resetting comingFrom and
        // the skin type index stops a stale pick from being applied on the next visit.
        comingFrom = "";
        com.selvirio.dermlitex.SkinTypeActivity.skintypeIndex = -1;
        super.onBackPressed();
    }

    void setDateOfBirthField()
    {
        final android.widget.TextView etDOB = (android.widget.TextView) findViewById(R.id.et_dob);
        // The listener is attached before the dialog exists, which is fine because a tap can only
        // come after this method has returned.
        etDOB.setOnClickListener(new android.view.View.OnClickListener() {
            @java.lang.Override()
            public void onClick(android.view.View view)
            {
                if (isEditable)
                {
                    fromDatePickerDialog.show();
                }
            }
        });
        // From API 21 a Holo light theme with a transparent window background is used; older
        // devices get the default dialog. Both branches otherwise behave the same.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            java.util.Calendar newCalendar = java.util.Calendar.getInstance();
            fromDatePickerDialog = new android.app.DatePickerDialog(this, android.R.style.Theme_Holo_Light_Dialog, new android.app.DatePickerDialog.OnDateSetListener() {
                public void onDateSet(android.widget.DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    java.util.Calendar newDate = java.util.Calendar.getInstance();
                    // The picker's month is zero-based, the same as Calendar's, so it passes
                    // through unchanged.
                    newDate.set(year, monthOfYear, dayOfMonth);
                    etDOB.setText(dateFormatter.format(newDate.getTime()));
                }

            }, newCalendar.get(java.util.Calendar.YEAR), newCalendar.get(java.util.Calendar.MONTH), newCalendar.get(java.util.Calendar.DAY_OF_MONTH));
            fromDatePickerDialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
            // The picker opens on today, and future dates cannot be chosen.
            fromDatePickerDialog.getDatePicker().setMaxDate(new java.util.Date().getTime());
        } else {
            java.util.Calendar newCalendar = java.util.Calendar.getInstance();
            fromDatePickerDialog = new android.app.DatePickerDialog(this, new android.app.DatePickerDialog.OnDateSetListener() {
                public void onDateSet(android.widget.DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    java.util.Calendar newDate = java.util.Calendar.getInstance();
                    newDate.set(year, monthOfYear, dayOfMonth);
                    etDOB.setText(dateFormatter.format(newDate.getTime()));

                }
            }, newCalendar.get(java.util.Calendar.YEAR), newCalendar.get(java.util.Calendar.MONTH), newCalendar.get(java.util.Calendar.DAY_OF_MONTH));
            // The same cap on future dates applies on older devices.
            fromDatePickerDialog.getDatePicker().setMaxDate(new java.util.Date().getTime());
        }
    }

    public void adjustHeader()
    {
        ((android.widget.TextView) findViewById(R.id.tv_left)).setText("Back");
        ((android.widget.TextView) findViewById(R.id.tv_left)).setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v)
            {
                onBackPressed();
            }
        });
        ((android.widget.TextView) findViewById(R.id.tv_center)).setText("DermLite");
        // If the layout has no such view, findViewById returns null, and the exception from
        // setVisibility is dropped here.
        try {
            ((android.widget.ImageView) findViewById(R.id.iv_add_person)).setVisibility(android.view.View.GONE);
        }catch (Exception ignored){}
        // One text view acts as both "Edit" and "Cancel"; isEditable tells which one was tapped.
        final android.widget.TextView tvEdit = (android.widget.TextView) findViewById(R.id.tv_edit_person);
        tvEdit.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v)
            {
                // Cancel locks the name fields and restores the view-mode button, but keeps
                // whatever was typed in the fields.
                if (isEditable)
                {
                    cancelEditingPerson();
                    if (isMe)
                    {
                        android.widget.Button btnAddPerson = (android.widget.Button) findViewById(R.id.btn_add_patient);
                        btnAddPerson.setText("Done");
                        btnAddPerson.setBackgroundResource(R.drawable.rounded_button_background);
                    } else {
                        android.widget.Button btnAddPerson = (android.widget.Button) findViewById(R.id.btn_add_patient);
                        btnAddPerson.setText("Delete Person");
                        btnAddPerson.setBackgroundResource(R.drawable.rounded_button_background_red);
                    }
                    tvEdit.setText("Edit");
                } else {
                    // Edit unlocks the name fields and turns the bottom button into "Save Person".
                    editPerson();
                    android.widget.Button btnAddPerson = (android.widget.Button) findViewById(R.id.btn_add_patient);
                    btnAddPerson.setText("Save Person");
                    btnAddPerson.setBackgroundResource(R.drawable.rounded_button_background);
                    tvEdit.setText("Cancel");
                }
                isEditable = !isEditable;
            }
        });
    }

    @java.lang.Override()
    public void showMessage(android.content.Context context, java.lang.String message)
    {
        // Shows a dialog the user must close with OK. Any exception while building or showing it
        // is dropped, so the caller carries on.
        try
        {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
            builder.setMessage(message).setCancelable(false).setPositiveButton("OK", new android.content.DialogInterface.OnClickListener()
            {
                public void onClick(android.content.DialogInterface dialog, int id)
                {
                    dialog.cancel();
                }
            });
            android.support.v7.app.AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception ignored) {}
    }

    public void hideKeyboard()
    {
        android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        android.view.View view = getCurrentFocus();
        // With nothing focused, a new View is created so that the call still has a view to take a
        // window token from.
        if (view == null)
        {
            view = new android.view.View(this);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Only the two name fields are EditTexts. The other fields are TextViews whose pickers the
     * isEditable checks gate, so only the names need unlocking here.
     */
    void editPerson()
    {
        etLast = (android.widget.EditText) findViewById(R.id.et_last_name);
        etFirst = (android.widget.EditText) findViewById(R.id.et_first_name);
        etLast.setFocusableInTouchMode(true);
        etFirst.setFocusableInTouchMode(true);
        // The cursor stays hidden until the user taps into a name field.
        etFirst.setCursorVisible(false);
        etLast.setCursorVisible(false);
        etFirst.setOnClickListener(new android.view.View.OnClickListener() {
            @java.lang.Override()
            public void onClick(android.view.View view)
            {
                etFirst.setCursorVisible(true);
            }
        });
        etLast.setOnClickListener(new android.view.View.OnClickListener() {
            @java.lang.Override()
            public void onClick(android.view.View view)
            {
                etLast.setCursorVisible(true);
            }
        });
    }

    /**
     * Undoes editPerson's focus and cursor changes; the field text is not reset.
     */
    void cancelEditingPerson()
    {
        android.widget.EditText etLast = (android.widget.EditText) findViewById(R.id.et_last_name);
        android.widget.EditText etFirst = (android.widget.EditText) findViewById(R.id.et_first_name);
        etLast.setFocusableInTouchMode(false);
        etFirst.setFocusableInTouchMode(false);
        etFirst.setCursorVisible(false);
        etLast.setCursorVisible(false);
    }

    void setFields()
    {
        final android.widget.EditText etLast = (android.widget.EditText) findViewById(R.id.et_last_name);
        final android.widget.EditText etFirst = (android.widget.EditText) findViewById(R.id.et_first_name);
        final android.widget.TextView etDOB = (android.widget.TextView) findViewById(R.id.et_dob);
        final android.widget.TextView etGender = (android.widget.TextView) findViewById(R.id.et_gender);
        final android.widget.TextView tvSkin = (android.widget.TextView) findViewById(R.id.et_skin_type);
        final android.widget.TextView tvFamily = (android.widget.TextView) findViewById(R.id.et_family_history);
        // With no record set, every field keeps its layout text.
        if (patientToEdit != null)
        {
            etFirst.setText(patientToEdit.getFirst_name());
            etLast.setText(patientToEdit.getLast_name());
            etDOB.setText(patientToEdit.getDate_of_birth());
            etGender.setText(patientToEdit.getGender());
            gender = etGender.getText().toString();
            // The stored skin type id is looked up in AppManager's list to find its title. If no
            // entry matches, the skin type field keeps its layout text.
            for (int i = 0; i < com.selvirio.dermlitex.managers.AppManager.getInstance().getSkinTypeResponse().getData().size(); i++)
            {
                int skinTypeID = com.selvirio.dermlitex.managers.AppManager.getInstance().getSkinTypeResponse().getData().get(i).getSkin_type_id();
                if (skinTypeID == patientToEdit.getSkin_type_id())
                {
                    tvSkin.setText(com.selvirio.dermlitex.managers.AppManager.getInstance().getSkinTypeResponse().getData().get(i).getTitle());
                    break;
                }
            }
            // History that is not "0" and contains "=" is passed through MainActivity.decryptIt,
            // and the result is stored back into patientToEdit before it is shown.
            if (!patientToEdit.getSkin_cancer_history().equals("0") && patientToEdit.getSkin_cancer_history().contains("="))
            {
                patientToEdit.setSkin_cancer_history(com.selvirio.dermlitex.MainActivity.decryptIt(patientToEdit.getSkin_cancer_history()));
            }
            tvFamily.setText(patientToEdit.getSkin_cancer_history());
        }
    }
}

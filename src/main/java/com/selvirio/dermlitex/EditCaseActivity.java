/*
 * Shows one case for viewing and editing, saves changes locally, and requests a sync. The screen
 * reads the case from the static caseModel, which must be set before it starts. Location and
 * first-noticed values come from list dialogs, and symptoms come back from SymptomsActivity. New
 * photos come back from CameraActivity or GalleryPreviewActivity through the static fields.
 * onResume applies each of these results once and then resets the marker. Saving writes the case
 * to the database, puts the same object into AppManager's cached case list, and requests a sync.
 * The owner can also stop sharing after entering a password, which sends a review request.
 */
package com.selvirio.dermlitex;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.selvirio.dermlitex.HelperDataModels.CaseModel;
import com.selvirio.dermlitex.HelperDataModels.ShareWithOthersDataModel;
import com.selvirio.dermlitex.RequestModels.RequestModelHelpers.ReviewRequest;
import com.selvirio.dermlitex.RequestModels.SendReviewRequest;
import com.selvirio.dermlitex.ResponseModels.Image;
import com.selvirio.dermlitex.ResponseModels.SendReviewResponseModel;
import com.selvirio.dermlitex.ResponseModels.User;
import com.selvirio.dermlitex.Utils.RequestUtils;
import com.selvirio.dermlitex.adapters.DialogAdapter;
import com.selvirio.dermlitex.adapters.SharedWithOthersAdapter;
import com.selvirio.dermlitex.managers.AppManager;
import com.selvirio.dermlitex.managers.DatabaseManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Screen for viewing and editing one case. The case list hands the case in through the statics
 * caseModel, isComingFromAcceptedCases and comingFrom. Symptoms, camera and gallery results come
 * back through the other statics, as for AddCasesActivity. Accepted and archived cases are shown
 * read-only.
 */
public class EditCaseActivity extends BaseActivity {

    /**
     * Must be non-null before onCreate runs. Edits change this same object, which then replaces
     * the matching entry in the cached case list.
     */
    public static CaseModel caseModel = null;
    /**
     * Makes the screen read-only and is passed on to the sharing list adapter.
     */
    public static boolean isComingFromAcceptedCases = false;
    /**
     * The name of the list that opened this screen, or "CameraActivity" after a photo was taken
     * or picked. onResume() acts on "CameraActivity" once and then restores the list name.
     */
    public static String comingFrom = "";
    /**
     * isArea is "true" or "false" as GalleryPreviewActivity and CameraActivity write it.
     */
    public static String photoPath = "", photoPathTile = "", isArea = "";
    public static String symptoms = "";
    /**
     * onResume uses symptoms only while this is true and then resets both fields, so one result is
     * applied only once.
     */
    public static boolean comingFromSymptoms = false;

    /**
     * Request code for the gallery picker; onActivityResult handles only this code.
     */
    final int PICK_IMAGE_REQUEST = 1;
    /**
     * A copy of comingFrom taken at creation. onResume restores it after a photo marker, and the
     * sharing adapter receives it.
     */
    String listName = "";
    /**
     * Remembers which slot opened the gallery, because the picker result arrives in
     * onActivityResult without it.
     */
    boolean isAreaGallery = true;
    boolean isReadOnly = false;
    EditText etNickname, etRecentChanges, etPassword;
    TextView tvLocation, tvFirstNoticed, tvSymptoms;
    SwitchCompat swRecentChanges;
    ImageView ivArea, ivCloseup;
    /**
     * The choice in the open list dialog. It starts as the shown value, so pressing OK without
     * tapping a row keeps that value.
     */
    String itemText = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_case);
        // Portrait only, so no rotation recreates the activity while dialogs are open.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // setStatusBarColor exists only from Lollipop on, so older devices keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#ECB045"));
        }

        // Taken before any photo result replaces comingFrom with "CameraActivity".
        listName = comingFrom;
        // Cases opened from the accepted list and cases whose archived flag is 1 cannot be edited.
        isReadOnly = isComingFromAcceptedCases || caseModel.getIs_archived() == 1;

        findViewById(R.id.tv_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        etNickname = (EditText) findViewById(R.id.et_area_nickname);
        tvLocation = (TextView) findViewById(R.id.et_location_value);
        tvFirstNoticed = (TextView) findViewById(R.id.tv_tap_to_select_first_noticed);
        tvSymptoms = (TextView) findViewById(R.id.tv_tap_to_select_symptoms);
        swRecentChanges = (SwitchCompat) findViewById(R.id.sw_recent_changes);
        etRecentChanges = (EditText) findViewById(R.id.et_recent_changes);
        ivArea = (ImageView) findViewById(R.id.iv_add_area);
        ivCloseup = (ImageView) findViewById(R.id.iv_add_case);

        // Empty values show the same "Tap to select" placeholder as AddCasesActivity.
        etNickname.setText(caseModel.getNickname());
        tvLocation.setText(textOrPlaceholder(caseModel.getLocation()));
        tvFirstNoticed.setText(textOrPlaceholder(caseModel.getFirst_noticed()));
        tvSymptoms.setText(textOrPlaceholder(caseModel.getSymptoms()));
        etRecentChanges.setText(caseModel.getRecent_changes_description());
        if (caseModel.getIs_recently_change() == 1) {
            swRecentChanges.setChecked(true);
            etRecentChanges.setVisibility(View.VISIBLE);
        }
        showTile(caseModel.getAreaImages(), ivArea);
        showTile(caseModel.getCloseupImages(), ivCloseup);

        tvLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current text, which may be the placeholder, becomes the dialog's preselected
                // value.
                setUpDialog("location", tvLocation.getText().toString().trim());
            }
        });
        tvFirstNoticed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUpDialog("first noticed", tvFirstNoticed.getText().toString().trim());
            }
        });
        tvSymptoms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EditCaseActivity.this, SymptomsActivity.class);
                intent.putExtra("ComingFrom", "EditCaseActivity");
                // The shown symptoms text, including the placeholder if nothing is set, is what
                // SymptomsActivity starts from.
                SymptomsActivity.previouslySelectedItems = tvSymptoms.getText().toString();
                startActivity(intent);
            }
        });
        swRecentChanges.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    MainActivity.expand(etRecentChanges);
                } else {
                    MainActivity.collapse(etRecentChanges);
                }
            }
        });
        ivArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the dialog opens so that a later gallery result lands in the right
                // slot.
                isAreaGallery = true;
                showImageSelectionDialog(true);
            }
        });
        ivCloseup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isAreaGallery = false;
                showImageSelectionDialog(false);
            }
        });

        Button btnDone = (Button) findViewById(R.id.btn_add_case);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves even when nothing changed, then leaves the screen.
                saveCase();
                onBackPressed();
            }
        });

        // Every input and both image slots are disabled and Done is hidden; the sharing list below
        // is still built.
        if (isReadOnly) {
            etNickname.setEnabled(false);
            tvLocation.setEnabled(false);
            tvFirstNoticed.setEnabled(false);
            tvSymptoms.setEnabled(false);
            swRecentChanges.setEnabled(false);
            etRecentChanges.setEnabled(false);
            ivArea.setEnabled(false);
            ivCloseup.setEnabled(false);
            btnDone.setVisibility(View.GONE);
        }

        ListView lvShared = (ListView) findViewById(R.id.lv_shared_with_others);
        List<ShareWithOthersDataModel> sharedWith = getSharedWithOthersList();
        lvShared.setAdapter(new SharedWithOthersAdapter(this, sharedWith, isComingFromAcceptedCases, caseModel, listName));

        // The owner stops sharing the case with everyone it is shared with.
        View tvStopSharing = findViewById(R.id.tv_stop_sharing);
        // Hidden when the case is read-only or the list is empty, so there is nobody to stop
        // sharing with.
        tvStopSharing.setVisibility(isReadOnly || sharedWith.isEmpty() ? View.GONE : View.VISIBLE);
        tvStopSharing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Arguments: 1 for stop sharing with all users, 0 as the user id placed in the
                // request, and 1 for stopping sharing.
                showPasswordDialogForStopSharingRequest(1, 0, 1);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (comingFromSymptoms) {
            tvSymptoms.setText(textOrPlaceholder(symptoms));
            symptoms = "";
            comingFromSymptoms = false;
        }

        // A photo from the camera or the gallery is added to the case at once, as the image
        // screens do.
        if (comingFrom.equals("CameraActivity")) {
            // Only "true" or "false" adds a photo. Any other value, such as "", skips adding but
            // still clears the marker below.
            if (isArea.equals("true") || isArea.equals("false")) {
                addPhoto(isArea.equals("true"));
            }
            // Clearing the marker keeps a later resume from adding the same photo again.
            comingFrom = listName;
        }
    }

    /**
     * Null or "" becomes "Tap to select". saveCase turns that text back into "", so empty values
     * survive a round trip.
     */
    String textOrPlaceholder(String text) {
        return (text == null || text.equals("")) ? "Tap to select" : text;
    }

    /**
     * Shows the first tile that is neither archived nor deleted.
     */
    void showTile(List<Image> images, ImageView imageView) {
        // A tile is recognised by "thumbnail" in its URL. If no live tile exists, the view keeps
        // whatever image the layout gives it.
        for (int i = 0; i < images.size(); i++) {
            Image image = images.get(i);
            if (image.getImage_url().contains("thumbnail") && image.getIs_archived() == 0 && image.getIs_deleted() == 0) {
                ImageLoader.getInstance().displayImage(image.getImage_url(), imageView);
                return;
            }
        }
    }

    /**
     * One row per user, for every sharing state the database knows, each with its share of this
     * case and the latest chat message exchanged with that user on that share.
     */
    List<ShareWithOthersDataModel> getSharedWithOthersList() {
        List<ShareWithOthersDataModel> list = new ArrayList<>();
        DatabaseManager db = DatabaseManager.getInstance(this);
        int myUserID = AppManager.getInstance().getMyUserID();
        // The order of this array sets the row order: pending users come first and accepted rows
        // come last.
        String[] statuses = {"pending", "shared", "sharingCanceledByMe", "sharingCanceledByOther",
                "pendingCanceledByMe", "pendingCanceledByOther", "accepted"};
        for (String status : statuses) {
            List<User> users = db.getShareCaseUsers(caseModel.getCase_id(), myUserID, status);
            for (int i = 0; i < users.size(); i++) {
                ShareWithOthersDataModel model = new ShareWithOthersDataModel();
                model.setUser(users.get(i));
                model.setSharingStatus(status);
                // An accepted row's user is the owner, who shared the case with me.
                int sharedWithUserID = status.equals("accepted") ? myUserID : users.get(i).getUser_id();
                // The share id is looked up by this case and the other side's user id, which is
                // myUserID for accepted rows.
                model.setShareCaseID(db.getShareCaseIDWithThisUser(caseModel.getCase_id(), sharedWithUserID));
                // The latest message on that share between me and the row's user; each row makes
                // three database queries.
                model.setLatestChatMessage(db.getLatestChatMessageWithThisUser(model.getShareCaseID(), myUserID, users.get(i).getUser_id()));
                list.add(model);
            }
        }
        return list;
    }

    /**
     * Writes the fields into the case, plain and twin alike, saves it and syncs. Placeholders are
     * stored as "".
     */
    void saveCase() {
        String nickname = etNickname.getText().toString();
        // The placeholder is stored as "", so an unset field saves as empty.
        String location = tvLocation.getText().toString().equals("Tap to select") ? "" : tvLocation.getText().toString();
        String firstNoticed = tvFirstNoticed.getText().toString().equals("Tap to select") ? "" : tvFirstNoticed.getText().toString();
        String symptomsText = tvSymptoms.getText().toString().equals("Tap to select") ? "" : tvSymptoms.getText().toString();
        String recentChanges = etRecentChanges.getText().toString();

        caseModel.setNickname(nickname);
        // Each field goes to both the plain setter and the Encrypted setter with the same plain
        // text.
        caseModel.setNicknameEncrypted(nickname);
        caseModel.setLocation(location);
        caseModel.setLocationEncrypted(location);
        caseModel.setFirst_noticed(firstNoticed);
        caseModel.setFirstNoticedEncrypted(firstNoticed);
        caseModel.setSymptoms(symptomsText);
        caseModel.setSymptomsEncrypted(symptomsText);
        caseModel.setRecent_changes_description(recentChanges);
        caseModel.setRecent_changes_descriptionEncrypted(recentChanges);
        // The switch is stored as 1 or 0. The description text is saved even when the switch is
        // off.
        caseModel.setIs_recently_change(swRecentChanges.isChecked() ? 1 : 0);
        caseModel.setUpdated_time_case(AppManager.getInstance().getCurrentTime());

        // The database is written first, then the cached list, then the sync flag, and the sync
        // request goes out last.
        DatabaseManager.getInstance(this).addNewCaseWithEncryptedDataMembers(caseModel);
        updateCaseInDataList();
        AppManager.getInstance().setDoSync(true);
        createSyncRequest();
    }

    /**
     * Puts this case object in place of its entry in the patient's cached case list. A case
     * without a server id is matched by its local id.
     */
    void updateCaseInDataList() {
        // The cache maps each patient id to that patient's cases. If the patient has no list,
        // nothing is replaced.
        List<CaseModel> caseList = AppManager.getInstance().getListDataChildCases().get(caseModel.getPatient_id_case());
        if (caseList == null) {
            return;
        }
        for (int i = 0; i < caseList.size(); i++) {
            CaseModel c = caseList.get(i);
            // Server ids must be equal; when both are 0, local ids must also match. For example,
            // 57 and 57 match, 0 and 0 with local ids "12" and "12" match, and 0 and 0 with "12"
            // and "13" do not. The loop does not stop, so every matching entry is replaced.
            if (c.getCase_id() == caseModel.getCase_id()
                    && (c.getCase_id() != 0 || String.valueOf(c.getCase_id_case()).equals(caseModel.getCase_id_case()))) {
                caseList.set(i, caseModel);
            }
        }
    }

    /**
     * Stores the photo as two Image rows, the full image and its tile, as AddCasesActivity does,
     * then saves the case's photo times and syncs.
     */
    void addPhoto(boolean area) {
        long now = AppManager.getInstance().getCurrentTime();
        // The oldest photo time is set only when the case has no images in either list yet; the
        // newest time moves on with every photo.
        if (caseModel.getAreaImages().isEmpty() && caseModel.getCloseupImages().isEmpty()) {
            caseModel.setOldest_photo_time(now);
        }
        caseModel.setNewest_photo_time(now);
        // The new rows go into the list that the slot's images come from, so showTile and the
        // cached case both see them.
        List<Image> images = area ? caseModel.getAreaImages() : caseModel.getCloseupImages();

        // Both inserts go to index 0, so the tile ends up ahead of its full image.
        String[] paths = {photoPath, photoPathTile};
        for (String path : paths) {
            Image image = new Image();
            image.setArea_image_id(0);
            image.setCase_id(caseModel.getCase_id());
            image.setCreated_time(now);
            image.setImage_id(0);
            image.setImage_name(path);
            image.setImage_url(path);
            image.setImageLocalPath(path);
            image.setIs_archived_image(0);
            // Area photos are stored with is_closeup 0 and close-ups with 1.
            image.setIs_closeup(area ? 0 : 1);
            image.setOrigin_x(3);
            image.setOrigin_y(4);
            image.setUpdated_time(now);
            images.add(0, image);
            // Saved against the case's local id, so a case without a server id can still hold
            // images.
            DatabaseManager.getInstance(this).saveNewImage(image, caseModel.getCase_id_case());
        }
        // The new tile is shown at once in the slot it was taken for.
        ImageLoader.getInstance().displayImage(photoPathTile, area ? ivArea : ivCloseup);

        // The case is saved again so the new photo times reach the database and the cache before
        // the sync starts.
        DatabaseManager.getInstance(this).addNewCaseWithEncryptedDataMembers(caseModel);
        updateCaseInDataList();
        AppManager.getInstance().setDoSync(true);
        createSyncRequest();
    }

    /**
     * Asks for the password, then sends a review request that stops sharing this case with the
     * given user (or with all its users when isStopSharingWithAllUsers is 1).
     */
    public void showPasswordDialogForStopSharingRequest(final int isStopSharingWithAllUsers, final int userIdToStopSharingWith, final int isStoppingSharing) {
        final Dialog dialogPassword = new Dialog(this);
        // Not cancelable, so only the two buttons can close the dialog.
        dialogPassword.setCancelable(false);
        dialogPassword.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialogPassword.setContentView(R.layout.password_request_dialogbox);

        // Kept in a field because sendStopSharingRequest reads the typed password after the dialog
        // is dismissed.
        etPassword = (EditText) dialogPassword.findViewById(R.id.et_password);
        dialogPassword.findViewById(R.id.tv_btn_cancel_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogPassword.dismiss();
            }
        });
        dialogPassword.findViewById(R.id.tv_btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogPassword.dismiss();
                sendStopSharingRequest(isStopSharingWithAllUsers, userIdToStopSharingWith, isStoppingSharing);
            }
        });
        dialogPassword.show();
    }

    void sendStopSharingRequest(int isStopSharingWithAllUsers, int userIdToStopSharingWith, int isStoppingSharing) {
        SendReviewRequest sendReviewRequest = new SendReviewRequest();
        ReviewRequest reviewRequest = new ReviewRequest();

        reviewRequest.setAuth_token(AppManager.getInstance().getAuthToken());
        reviewRequest.setUser_id(AppManager.getInstance().getMyUserID());
        reviewRequest.setApi_key(AppManager.getInstance().getAuthToken());
        reviewRequest.setIs_stop_sharing_with_all_users(isStopSharingWithAllUsers);
        reviewRequest.setIs_stopping_sharing(isStoppingSharing);
        // The request names exactly one case, this one, and exactly one user id.
        reviewRequest.getRequested_case_ids().add(caseModel.getCase_id());
        reviewRequest.getRequested_user_ids().add(userIdToStopSharingWith);
        // Only the MD5 hash from AppManager is sent, never the typed text.
        reviewRequest.setPassword(AppManager.getInstance().MD5_Hash(etPassword.getText().toString()));
        sendReviewRequest.setReview_request(reviewRequest);

        // The request is built first but sent only when connected; when offline, only a message is
        // shown.
        if (!isConnectedToInternet) {
            showMessage(this, "Please check your inernet connection and try again");
            return;
        }
        showProgress(this, "Loading...");
        RequestUtils.sendReviewRequest(sendReviewRequest, EditCaseActivity.this,
                new RequestUtils.onSendReviewRequestCallback() {
                    @Override
                    public void onSendReviewRequestSuccess(SendReviewResponseModel response) {
                        hideProgress();
                        // Success 1 shows a confirmation and triggers a sync; any other value
                        // shows the server's message.
                        if (response.getSuccess() == 1) {
                            showMessage(EditCaseActivity.this, "Sharing of your case has been stopped.");
                            AppManager.getInstance().setDoSync(true);
                            createSyncRequest();
                        } else {
                            showMessage(EditCaseActivity.this, response.getMessage());
                        }
                    }

                    @Override
                    public void onSendReviewRequestFailed(Response response) {
                        hideProgress();
                        // Both failure callbacks hide the progress first, then show the HTTP
                        // reason or the Retrofit error message.
                        Toast.makeText(EditCaseActivity.this, response.getReason(), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onSendReviewRequestFailed(RetrofitError error) {
                        hideProgress();
                        Toast.makeText(EditCaseActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Camera goes through PermissionActivity, gallery through the storage permission check, both
     * tagged "EditCaseActivty" so the result comes back here.
     */
    private void showImageSelectionDialog(final boolean isArea) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_choose_image);

        dialog.findViewById(R.id.rl_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EditCaseActivity.this, PermissionActivity.class);
                // CameraActivity's hand-back switch matches this exact tag; the gallery path
                // passes the same tag to GalleryPreviewActivity.
                intent.putExtra("ComingFrom", "EditCaseActivty");
                intent.putExtra("IsArea", "" + isArea);
                startActivity(intent);
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.rl_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the permission dialog or the picker opens; the denial branch and a
                // successful pick clear it again.
                AppManager.getInstance().setIsGalleryOpened(true);
                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Stays true while the system permission dialog is shown; openGallery or a
                    // denial clears it.
                    PermissionActivity.isPermissionActivityOnTop = true;
                    // Request code 2 is not checked: onRequestPermissionsResult treats any result
                    // the same way.
                    ActivityCompat.requestPermissions(EditCaseActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                } else {
                    openGallery();
                }
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.rl_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    void openGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // From API 19 the picker opens documents with openable, local-only content; older versions
        // use ACTION_GET_CONTENT.
        if (Build.VERSION.SDK_INT >= 19) {
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        } else {
            intent.setAction(Intent.ACTION_GET_CONTENT);
        }
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST);
        // Cleared after the picker launches, which ends the permission phase begun in the gallery
        // click.
        PermissionActivity.isPermissionActivityOnTop = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Every result must be granted. An empty array also leaves success true and opens the
        // picker.
        boolean success = true;
        for (int i = 0; grantResults.length > i; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                success = false;
            }
        }
        if (success) {
            openGallery();
        } else {
            AppManager.getInstance().setIsGalleryOpened(false);
            PermissionActivity.isPermissionActivityOnTop = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only a successful gallery pick that carries a URI; any other result changes
        // nothing here.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == Activity.RESULT_OK
                && data != null && data.getData() != null) {
            AppManager.getInstance().setIsGalleryOpened(false);
            Uri filePath = data.getData();
            try {
                Bitmap bitmap = AppManager.getInstance().getBitmapFromUri(filePath);
                if (bitmap != null) {
                    // The bitmap, tag, slot and URI go to GalleryPreviewActivity through its
                    // statics before it starts. Its answer comes back through this class's statics
                    // and is handled in onResume.
                    GalleryPreviewActivity.bitmap = bitmap;
                    GalleryPreviewActivity.comingFrom = "EditCaseActivty";
                    GalleryPreviewActivity.isArea = isAreaGallery;
                    GalleryPreviewActivity.uri = filePath;
                    startActivity(new Intent(EditCaseActivity.this, GalleryPreviewActivity.class));
                } else {
                    Toast.makeText(EditCaseActivity.this, "Could not open the selected image", Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Toast.makeText(EditCaseActivity.this, "Could not open the selected image", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * "location" lists body sites, any other dialogType the first-noticed choices, as in
     * AddCasesActivity.
     */
    private void setUpDialog(final String dialogType, String previousValue) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_location);
        final List<String> data;
        // Each call builds a fresh list for its dialog type, and the adapter receives
        // previousValue along with it.
        if (dialogType.equals("location")) {
            data = Arrays.asList("Abdominal wall", "Ankle", "Back", "Buttock", "Chest wall", "Elbow", "Face", "Foot",
                    "Forearm", "Hand", "Knee", "Lower leg", "Neck", "Outer Ear", "Penis", "Perianal area",
                    "Perigenital area", "Scalp", "Scrotum", "Shoulder", "Thigh", "Upper arm", "Vulva", "Wrist");
        } else {
            data = Arrays.asList("this week", "last week", "weeks ago", "months ago", "within a year", "years ago", "infancy");
        }
        itemText = previousValue;

        ListView lvDialog = (ListView) dialog.findViewById(R.id.lv_location_dialog);
        lvDialog.setAdapter(new DialogAdapter(EditCaseActivity.this, data, previousValue));
        lvDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Each dialog has its own listener, so this tracks only the rows tapped in that
            // dialog. The last tapped row is greyed when another is tapped.
            View previousView = null;

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (previousView != null) {
                    ((TextView) previousView.findViewById(R.id.tv_list_item_dialog)).setTextColor(Color.parseColor("#B8B6B7"));
                }
                ((TextView) view.findViewById(R.id.tv_list_item_dialog)).setTextColor(Color.parseColor("#000000"));
                // Index into the same list the adapter shows, so the position always maps to the
                // tapped text.
                itemText = data.get(position);
                previousView = view;
            }
        });

        dialog.findViewById(R.id.btn_ok_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK writes the choice to the field that matches the dialog type, even if the
                // choice is still the placeholder.
                if (dialogType.equals("location")) {
                    tvLocation.setText(itemText);
                } else {
                    tvFirstNoticed.setText(itemText);
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}

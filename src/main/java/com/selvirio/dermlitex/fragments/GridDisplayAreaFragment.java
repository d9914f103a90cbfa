/*
 * Shows one case's area photo thumbnails in a grid and runs the bulk actions on them: capture,
 * archive, recover, delete and share. The case is the entry at ChildPosition in the list that
 * AppManager returns for ComingFrom and PatientID. The view must exist before
 * setDataAndPopulateViewPager is called, because that method builds the footer and the GridAdapter
 * that refreshAdapters and every action later reuse. Trash and share both start from the
 * thumbnails checked in the adapter. Trash maps each checked thumbnail to its full-size image by
 * file name, then updates DatabaseManager, the in-memory cases and the sync flag. Photos arrive
 * through static fields: onResume adds a camera capture through updateImage, and a gallery pick is
 * handed to GalleryPreviewActivity.
 */
package com.selvirio.dermlitex.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.actionsheet.ActionSheet;
import com.google.gson.Gson;
import com.selvirio.dermlitex.AreaImageDisplayActivity;
import com.selvirio.dermlitex.BaseActivity;
import com.selvirio.dermlitex.ChatActivity;
import com.selvirio.dermlitex.EditCaseActivity;
import com.selvirio.dermlitex.GalleryPreviewActivity;
import com.selvirio.dermlitex.HelperDataModels.CaseModel;
import com.selvirio.dermlitex.PermissionActivity;
import com.selvirio.dermlitex.R;
import com.selvirio.dermlitex.RequestModels.RequestModelHelpers.ReviewRequest;
import com.selvirio.dermlitex.RequestModels.SendReviewRequest;
import com.selvirio.dermlitex.ResponseModels.Image;
import com.selvirio.dermlitex.ResponseModels.SendReviewResponseModel;
import com.selvirio.dermlitex.SharingRecipientActivity;
import com.selvirio.dermlitex.Utils.RequestUtils;
import com.selvirio.dermlitex.adapters.GridAdapter;
import com.selvirio.dermlitex.managers.AppManager;
import com.selvirio.dermlitex.managers.DatabaseManager;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class GridDisplayAreaFragment extends Fragment {

    // Fragment data
    private static final String ARG_PARAM1 = "param1";
    /**
     * Together with ARG_PARAM1 these are the Bundle keys that newInstance writes and onCreate
     * reads, in the order ChildPosition, ImagePositionInImagesList, PatientID, ComingFrom.
     */
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";
    private static final String ARG_PARAM4 = "param4";

    // GridView components
    GridViewWithHeaderAndFooter gridView;
    /**
     * Stays null until setDataAndPopulateViewPager inflates it. refreshAdapters dereferences it
     * only while gridAdapter is non-null, and the same method assigns both.
     */
    View footerView = null;

    // Data model components
    int ChildPosition = -1;
    /**
     * -1 acts as "not set". The three image getters return an empty list when PatientID or
     * ChildPosition is -1, or when ChildPosition is past the end of the case list.
     */
    int ImagePositionInImagesList = -1;
    int PatientID = -1;
    /**
     * Picks which case list AppManager returns. "AcceptedCases" hides the capture icon. Any value
     * that contains "archive", in any case, makes refreshAdapters show every non-deleted photo and
     * hide the footer.
     */
    String ComingFrom = "";

    // Dialog boxes and its layout components variable declartion
    Dialog dialogShareWith;
    Dialog dialogPassword;
    TextView tv_selected_recipient_name;
    /**
     * Filled from the "UserID" extra of the recipient screen's result (request code 2) and sent as
     * the only requested user id. It keeps the int default 0 until a recipient is picked.
     */
    int requestedUserID;
    TextView btnShareSecondPopUp;
    EditText etPassword;

    // Paths of the captured image and its tile
    public static String photoPath = "";
    /**
     * Static, so they outlive this fragment instance while another screen is in front. updateImage
     * builds the thumbnail record from photoPathTile, and createImageModelToSyncImage builds the
     * full-size record from photoPath.
     */
    public static String photoPathTile = "";

    // Image selection variable declartion
    public static boolean comingFromCamera = false;
    /**
     * comingFromCamera is read and cleared in onResume. isArea is compared with the string "true"
     * to choose between the area and close-up lists and to set is_closeup to 0 or 1.
     */
    public static String isArea = "";

    // Request code used to identify the image picker result
    final int PICK_IMAGE_REQUEST = 1;
    GridAdapter gridAdapter;
    /**
     * Rebuilt on every trash click and action-sheet choice. It holds the full-size images that
     * match the checked thumbnails, plus the thumbnails themselves after
     * onOtherButtonClickActionSheet. recoverImages, archiveImages and deleteImages consume it.
     */
    public List<Image> allSelectedImages = new ArrayList<Image>();
    String imageFrom = "";


    @Override
    public void onResume() {
        super.onResume();
        // After a capture, the new photo is added once and the flag is cleared, so a later resume
        // does not add it again. Otherwise the grid is only redrawn against the adapter's existing
        // list.
        if (comingFromCamera) {
            updateImage(photoPathTile);
            comingFromCamera = false;
        } else {
            if (gridAdapter != null) {
                gridAdapter.notifyDataSetChanged();
            }
        }
    }

    // Method to refresh the grid adapters
    public void refreshAdapters() {
        // Does nothing before setDataAndPopulateViewPager has created the adapter. Otherwise it
        // rebuilds the adapter's list from the in-memory cases, so changes made by archive,
        // recover, delete or capture appear.
        if (gridAdapter != null) {
            if (ComingFrom.toLowerCase().contains("archive")) {
                List<Image> images = getAllImages();
                gridAdapter.setData(images);
                footerView.setVisibility(View.GONE);
            } else {
                List<Image> images;
                if (AreaImageDisplayActivity.showArchivedImages) {
                    images = getAllImages();
                } else {
                    images = getUnArchivedImages();
                }
                // Archived photos are counted even when they are already shown, so the toggle
                // label can report them. Example with 5 unarchived and 2 archived: while hidden
                // the footer reads "5 Area Photos" and "Show 2 Archived Photos"; while shown it
                // reads "7 Area Photos" and "Hide 2 Archived Photos".
                List<Image> archivedImages = getArchivedImages();
                TextView btn_no_of_images = (TextView) footerView.findViewById(R.id.btn_no_of_images);
                btn_no_of_images.setText(images.size() + " Area Photos");

                TextView btn_show_hide_archived_images = (TextView) footerView.findViewById(R.id.btn_show_hide_archived_images);
                // With no archived photos the toggle gets empty text, so no label is drawn. It
                // still keeps its click listener.
                if (archivedImages.size() == 0) {
                    btn_show_hide_archived_images.setText("");
                } else {
                    if (AreaImageDisplayActivity.showArchivedImages == false) {
                        btn_show_hide_archived_images.setText("Show " + archivedImages.size() + " Archived Photos");
                    } else {
                        btn_show_hide_archived_images.setText("Hide " + archivedImages.size() + " Archived Photos");
                    }
                }
                gridAdapter.setData(images);
            }
        }
    }

    // Navigates to the permission activity
    private void moveToCameraActivity() {
        // Builds the same intent as the Camera row of showImageSelectionDialog. PermissionActivity
        // receives the caller name and IsArea "true" as extras.
        imageFrom = "Camera";
        final Intent intent = new Intent(getContext(), PermissionActivity.class);
        intent.putExtra("ComingFrom", "GridDisplayAreaFragment");
        intent.putExtra("IsArea","true");
        startActivity(intent);
    }

    /**
     * getView() is dereferenced, so this may only be called while the fragment's view exists. The
     * adapter call is skipped when the grid has not been populated yet.
     */
    public void enableEditing(boolean isEnabled) {
        if (gridAdapter != null) {
            gridAdapter.enableEditingMode(isEnabled);
        }
        if (isEnabled) {
            getView().findViewById(R.id.rl_bottom_bar).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.rl_bottom_bar).setVisibility(View.GONE);
        }
    }

    /**
     * Stores the four values as arguments rather than fields, so onCreate can restore them when
     * the system recreates the fragment.
     */
    public static GridDisplayAreaFragment newInstance(int ChildPosition, int ImagePositionInImagesList, int PatientID, String ComingFrom) {
        GridDisplayAreaFragment fragment = new GridDisplayAreaFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, ChildPosition);
        args.putInt(ARG_PARAM2, ImagePositionInImagesList);
        args.putInt(ARG_PARAM3, PatientID);
        args.putString(ARG_PARAM4, ComingFrom);
        fragment.setArguments(args);
        return fragment;
    }

    public GridDisplayAreaFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the fields keep their defaults of -1 and "", and the grid stays empty
        // until setDataAndPopulateViewPager supplies values.
        if (getArguments() != null) {
            ChildPosition = getArguments().getInt(ARG_PARAM1);
            ImagePositionInImagesList = getArguments().getInt(ARG_PARAM2);
            PatientID = getArguments().getInt(ARG_PARAM3);
            ComingFrom = getArguments().getString(ARG_PARAM4);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_area_grid_display, container, false);
        // ComingFrom is null-checked here. The archive checks in refreshAdapters and the image
        // getters call toLowerCase on it directly.
        if (ComingFrom != null && ComingFrom.equals("AcceptedCases")) {
            view.findViewById(R.id.iv_capture).setVisibility(View.GONE);
        } else {
            ImageView ivCapture = (ImageView) view.findViewById(R.id.iv_capture);
            ivCapture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The argument only names the dialog's parameter. The dialog's camera row
                    // always sends IsArea "true", and the gallery path sets
                    // GalleryPreviewActivity.isArea to true.
                    showImageSelectionDialog(true);
                }
            });
        }

        // Defined on click listener that shows the sharing action sheet
        view.findViewById(R.id.rl_upload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // gridAdapter is used without a null check, so the share button assumes the grid
                // was populated. It only collects the checked thumbnails to decide between the
                // share sheet and the prompt.
                List<Image> images = gridAdapter.getAllImages();
                List<Image> selectedImages = new ArrayList<Image>();
                for (int i = 0; i < images.size(); i++) {
                    if (images.get(i).isCheckedInGridDisplay()) {
                        selectedImages.add(images.get(i));
                    }
                }
                if (!selectedImages.isEmpty()) {
                    showActionSheet();
                } else {
                    ((AreaImageDisplayActivity) getActivity()).showMessage(getContext(), "Please select some cases to share");
                }
            }
        });

        // Defined on click listener that executes the picture deletion event
        view.findViewById(R.id.rl_trash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gridAdapter != null) {

                    // Finds the full-size image for each checked thumbnail by searching every case
                    // in the current list. Example: ".../abc_thumbnail.jpg" gives the last segment
                    // "abc_thumbnail.jpg", and splitting on "_thumbnail" gives "abc". The second
                    // loop then takes the first area image whose url contains "abc" but not
                    // "thumbnail".
                    final List<Image> images = gridAdapter.getAllImages();
                    if (allSelectedImages.size() > 0) {
                        allSelectedImages.clear();
                    }
                    allSelectedImages = new ArrayList<Image>();
                    List<CaseModel> cases = AppManager.getInstance().getCurrentDataList(ComingFrom, PatientID);
                    List<CaseModel> l_imageCase = cases;
                    for (int i = 0; i < images.size(); i++) {
                        if (images.get(i).isCheckedInGridDisplay()) {
                            cases = l_imageCase;
                            for (int j = 0; j < cases.size(); j++) {
                                List<Image> areaImages = cases.get(j).getAreaImages();
                                // Reset for each case, so a case that lacks the thumbnail
                                // contributes nothing. The empty-string test below matters because
                                // contains("") is true for every url.
                                String largeImageName = "";
                                for (int l = 0; l < areaImages.size(); l++) {
                                    if (!images.isEmpty()) {
                                        if (areaImages.get(l).getImage_url().equals(images.get(i).getImage_url())) {
                                            String[] slices = areaImages.get(l).getImage_url().split("/");
                                            largeImageName = slices[slices.length - 1].split("_thumbnail")[0];
                                            break;
                                        }
                                    }
                                }
                                for (int l = 0; l < areaImages.size(); l++) {
                                    if (areaImages.get(l).getImage_url().contains(largeImageName) && !largeImageName.equals("")) {
                                        if (!areaImages.get(l).getImage_url().contains("thumbnail")) {
                                            allSelectedImages.add(areaImages.get(l));
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Counts by archive flag. An image whose flag is neither 0 nor 1 adds to the
                    // total only.
                    int totalImages = allSelectedImages.size();
                    int unarchivedImagesCount = 0;
                    int archivedImagesCount = 0;
                    Image image;
                    for (int i = 0; i < allSelectedImages.size(); i++) {
                        image = allSelectedImages.get(i);
                        if (image.getIs_archived() == 1) {
                            archivedImagesCount++;
                        } else if (image.getIs_archived() == 0) {
                            unarchivedImagesCount++;
                        }
                    }

                    // No sheet is shown when no full-size match was found, for example when
                    // nothing is checked.
                    if (totalImages > 0) {
                        showActionSheet(totalImages, unarchivedImagesCount, archivedImagesCount);
                    }
                }
            }
        });
        return view;
    }

    /**
     * The button list depends on the mix of selected images, and its order fixes what each index
     * means in onOtherButtonClickActionSheet. Both kinds: 0 recover, 1 archive, 2 delete. Only
     * archived: 0 recover, 1 delete. Only unarchived: 0 archive, 1 delete. Example with 3
     * selected, 1 archived and 2 unarchived: "Recover 1…", "Archive 2…", "Delete 3…". With neither
     * count above zero, no sheet is shown.
     */
    public void showActionSheet(int total, int unarchivedImagesCount, int archivedImagesCount) {
        final String delete = "Delete " + total + " Photo(s) Permanently";
        final String archive = "Archive " + unarchivedImagesCount + " Photo(s) Permanently";
        final String recover = "Recover " + archivedImagesCount + " Photo(s) Permanently";

        if (archivedImagesCount > 0 && unarchivedImagesCount > 0) {

            ActionSheet.createBuilder(getContext(), getFragmentManager())
                    .setCancelButtonTitle("Cancel")
                    .setOtherButtonTitles(recover, archive, delete)
                    .setCancelableOnTouchOutside(true)
                    .setListener(new ActionSheet.ActionSheetListener() {
                        // Cancelling or tapping outside does nothing; the checks and
                        // allSelectedImages are left as they are.
                        @Override
                        public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                        }

                        @Override
                        public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                            onOtherButtonClickActionSheet(actionSheet, index);
                        }
                    }).show();

        } else if (archivedImagesCount > 0) {

            ActionSheet.createBuilder(getContext(), getFragmentManager())
                    .setCancelButtonTitle("Cancel")
                    .setOtherButtonTitles(recover, delete)
                    .setCancelableOnTouchOutside(true)
                    .setListener(new ActionSheet.ActionSheetListener() {
                        @Override
                        public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                        }

                        @Override
                        public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                            onOtherButtonClickActionSheet(actionSheet, index);

                        }
                    }).show();
        } else if (unarchivedImagesCount > 0) {

            ActionSheet.createBuilder(getContext(), getFragmentManager())
                    .setCancelButtonTitle("Cancel")
                    .setOtherButtonTitles(archive, delete)
                    .setCancelableOnTouchOutside(true)
                    .setListener(new ActionSheet.ActionSheetListener() {
                        @Override
                        public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                        }

                        @Override
                        public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                            onOtherButtonClickActionSheet(actionSheet, index);
                        }
                    }).show();
        }

    }

    /**
     * Rebuilds the selection from the adapter's current checks instead of reusing the list from
     * the trash click. The counts are recomputed the same way, so index is decoded with the same
     * button layout the sheet showed, provided the checks did not change meanwhile.
     */
    public void onOtherButtonClickActionSheet(ActionSheet actionSheet, int index) {
        List<Image> images = gridAdapter.getAllImages();
        if (allSelectedImages.size() > 0) {
            allSelectedImages.clear();
        }
        allSelectedImages = new ArrayList<Image>();
        // Collects the checked thumbnails as found in the cases. They are added to
        // allSelectedImages after counting, so only full-size images decide the counts.
        List<Image> selectedThumbnails = new ArrayList<>();
        List<CaseModel> cases = AppManager.getInstance().getCurrentDataList(ComingFrom, PatientID);
        List<CaseModel> l_imageCase = cases;
        for (int i = 0; i < images.size(); i++) {
            if (images.get(i).isCheckedInGridDisplay()) {
                cases = l_imageCase;
                for (int j = 0; j < cases.size(); j++) {
                    List<Image> areaImages = cases.get(j).getAreaImages();
                    String largeImageName = "";
                    for (int l = 0; l < areaImages.size(); l++) {
                        if (!images.isEmpty()) {
                            if (areaImages.get(l).getImage_url().equals(images.get(i).getImage_url())) {
                                selectedThumbnails.add(areaImages.get(l));
                                String[] slices = areaImages.get(l).getImage_url().split("/");
                                largeImageName = slices[slices.length - 1].split("_thumbnail")[0];
                                break;
                            }
                        }
                    }
                    for (int l = 0; l < areaImages.size(); l++) {
                        if (areaImages.get(l).getImage_url().contains(largeImageName) && !largeImageName.equals("")) {
                            if (!areaImages.get(l).getImage_url().contains("thumbnail")) {
                                allSelectedImages.add(areaImages.get(l));
                                break;
                            }
                        }
                    }
                }
            }
        }

        int unarchivedImagesCount = 0;
        int archivedImagesCount = 0;
        Image image;
        for (int i = 0; i < allSelectedImages.size(); i++) {
            image = allSelectedImages.get(i);
            if (image.getIs_archived() == 1) {
                archivedImagesCount++;
            } else if (image.getIs_archived() == 0) {
                unarchivedImagesCount++;
            }
        }

        // Adds each selected thumbnail to allSelectedImages, after the full-size entries, so the
        // chosen action updates both records of a photo. In the two-button layouts, an index other
        // than 0 or 1 adds nothing. cases still refers to the same list as l_imageCase here.
        for (int i = 0; i < selectedThumbnails.size(); i++) {
            for (int j = 0; j < cases.size(); j++) {
                List<Image> areaImages = cases.get(j).getAreaImages();
                for (int l = 0; l < areaImages.size(); l++) {
                    if (!images.isEmpty()) {
                        if (areaImages.get(l).getImage_url().equals(selectedThumbnails.get(i).getImage_url())) {
                            if (archivedImagesCount > 0 && unarchivedImagesCount > 0) {
                                if (index == 0) {
                                    System.out.println("Recover");
                                    allSelectedImages.add(areaImages.get(l));
                                } else if (index == 1) {
                                    System.out.println("Archive");
                                    allSelectedImages.add(areaImages.get(l));
                                } else {
                                    System.out.println("Delete");
                                    allSelectedImages.add(areaImages.get(l));
                                }
                            } else if (archivedImagesCount > 0) {
                                if (index == 0) {
                                    System.out.println("Recover");
                                    allSelectedImages.add(areaImages.get(l));

                                } else if (index == 1) {
                                    System.out.println("Delete");
                                    allSelectedImages.add(areaImages.get(l));

                                }
                            } else if (unarchivedImagesCount > 0) {
                                if (index == 0) {
                                    System.out.println("Archive");
                                    allSelectedImages.add(areaImages.get(l));

                                } else if (index == 1) {
                                    System.out.println("Delete");
                                    allSelectedImages.add(areaImages.get(l));
                                }
                            }

                        }
                    }
                }
            }
        }

        // Dispatches with the same count-based layout as showActionSheet. With three buttons,
        // every index of 2 or more means delete.
        if (archivedImagesCount > 0 && unarchivedImagesCount > 0) {
            if (index == 0) {
                System.out.println("Recover");
                recoverImages();
            } else if (index == 1) {
                System.out.println("Archive");
                archiveImages();
            } else {
                System.out.println("Delete");
                deleteImages();
            }
        } else if (archivedImagesCount > 0) {
            if (index == 0) {
                System.out.println("Recover");
                recoverImages();
            } else if (index == 1) {
                System.out.println("Delete");
                deleteImages();
            }
        } else if (unarchivedImagesCount > 0) {
            if (index == 0) {
                System.out.println("Archive");
                archiveImages();
            } else if (index == 1) {
                System.out.println("Delete");
                deleteImages();
            }
        }

    }

    /**
     * Persists first, then sets the archive flag to 0 on every in-memory image whose url matches,
     * in every case. The grid getters read those flags, so refreshAdapters shows the change
     * without reloading. An empty selection leaves everything untouched.
     */
    public void recoverImages() {
        if (allSelectedImages.size() > 0) {
            DatabaseManager.getInstance(getContext()).recoverImages(allSelectedImages);

            List<CaseModel> cases = AppManager.getInstance().getCurrentDataList(ComingFrom, PatientID);
            for (int i = 0; i < allSelectedImages.size(); i++) {
                for (int j = 0; j < cases.size(); j++) {
                    List<Image> areaImages = cases.get(j).getAreaImages();
                    for (int k = 0; k < areaImages.size(); k++) {
                        if (allSelectedImages.get(i).getImage_url().equals(areaImages.get(k).getImage_url())) {
                            areaImages.get(k).setIs_archived_image(0);
                        }
                    }
                }
            }
            AppManager.getInstance().setDoSync(true);
            refreshAdapters();
        }
    }

    /**
     * Same pattern as recoverImages, with the flag set to 1. The updates are guarded by the size
     * check.
     */
    public void archiveImages() {
        if (allSelectedImages.size() > 0) {
            DatabaseManager.getInstance(getContext()).archiveImages(allSelectedImages);
            List<CaseModel> cases = AppManager.getInstance().getCurrentDataList(ComingFrom, PatientID);
            for (int i = 0; i < allSelectedImages.size(); i++) {
                for (int j = 0; j < cases.size(); j++) {
                    List<Image> areaImages = cases.get(j).getAreaImages();
                    for (int k = 0; k < areaImages.size(); k++) {
                        if (allSelectedImages.get(i).getImage_url().equals(areaImages.get(k).getImage_url())) {
                            areaImages.get(k).setIs_archived_image(1);
                        }
                    }
                }
            }
        }
        // The sync flag and the refresh sit outside the guard, so they run even when nothing was
        // selected.
        AppManager.getInstance().setDoSync(true);
        refreshAdapters();


    }

    /**
     * Removes the selected records from the database, starts the remote-deletion task kept by
     * AppManager's uploading and deletion manager, then drops the matching entries from the
     * in-memory area lists. Nothing happens for an empty selection.
     */
    public void deleteImages() {
        if (allSelectedImages.size() > 0) {

            DatabaseManager.getInstance(getContext()).deleteImages(allSelectedImages);

            AppManager.getInstance().getImageUploadingAndDeletionManagerInstance().getDeleteImageFromAWSAndDropboxTask().execute();

            List<CaseModel> cases = AppManager.getInstance().getCurrentDataList(ComingFrom, PatientID);
            for (int i = 0; i < allSelectedImages.size(); i++) {
                for (int j = 0; j < cases.size(); j++) {
                    List<Image> areaImages = cases.get(j).getAreaImages();
                    for (int k = 0; k < areaImages.size(); k++) {
                        if (allSelectedImages.get(i).getImage_url().equals(areaImages.get(k).getImage_url())) {
                            areaImages.remove(k);
                        }
                    }
                }
            }
            AppManager.getInstance().setDoSync(true);
            refreshAdapters();


        }

    }

    // Set data and populate view pager
    public void setDataAndPopulateViewPager(int ChildPosition, int ImagePositionInImagesList, int PatientID, String ComingFrom) {
        // Stores the new selection and builds the grid from it. getView() is dereferenced, so this
        // must run after onCreateView. Each call inflates a fresh footer and creates a new
        // GridAdapter.
        this.ChildPosition = ChildPosition;
        this.ImagePositionInImagesList = ImagePositionInImagesList;
        this.PatientID = PatientID;
        this.ComingFrom = ComingFrom;

        if (ComingFrom != null && ComingFrom.equals("AcceptedCases")) {
            getView().findViewById(R.id.iv_capture).setVisibility(View.GONE);
        }
        List<Image> images;
        // showArchivedImages is a static flag shared with AreaImageDisplayActivity, so the choice
        // survives across grid instances.
        if (AreaImageDisplayActivity.showArchivedImages) {
            images = getAllImages();
        } else {
            images = getUnArchivedImages();
        }
        List<Image> archivedImages = getArchivedImages();

        // Initialize grid view and its footer view
        gridView = (GridViewWithHeaderAndFooter) getView().findViewById(R.id.gv_content);
        // The footer is inflated without a parent because the grid attaches it through
        // addFooterView below. Its TextViews are filled here and again in refreshAdapters.
        footerView = (LayoutInflater.from(getActivity())).inflate(R.layout.grid_view_footer, null);

        // get components of footer view
        TextView btn_no_of_images = (TextView) footerView.findViewById(R.id.btn_no_of_images);
        btn_no_of_images.setText(images.size() + " Area Photos");
        TextView btn_show_hide_archived_images = (TextView) footerView.findViewById(R.id.btn_show_hide_archived_images);
        if (archivedImages.size() == 0) {
            btn_show_hide_archived_images.setText("");
        } else {
            if (AreaImageDisplayActivity.showArchivedImages == false) {
                btn_show_hide_archived_images.setText("Show " + archivedImages.size() + " Archived Photos");
            } else {
                btn_show_hide_archived_images.setText("Hide " + archivedImages.size() + " Archived Photos");
            }
        }

        // Show hide archived images
        btn_show_hide_archived_images.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AreaImageDisplayActivity.showArchivedImages == true) {
                    AreaImageDisplayActivity.showArchivedImages = false;
                } else {
                    AreaImageDisplayActivity.showArchivedImages = true;
                }
                refreshAdapters();
            }
        });


        // Attach footer view to grid view
        gridView.addFooterView(footerView);

        // Set up the grid adapter
        gridAdapter = new GridAdapter(getActivity(), images, true);
        gridView.setAdapter(gridAdapter);

        // The listener is empty, so tapping a tile does nothing at fragment level.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
    }

    // Method that gets only the archived images
    private List<Image> getArchivedImages() {
        // All three getters pick the case at ChildPosition and keep only area images whose url
        // contains "thumbnail" and that are not deleted. They differ only in the archive filter.
        // Each getter also hides the capture icon for an archived case viewed from an archive
        // list, which needs the view to exist.
        List<Image> fList = new ArrayList<>();
        if (PatientID != -1) {
            List<CaseModel> casesList = AppManager.getInstance().getCurrentDataList(ComingFrom, PatientID);
            if (ChildPosition != -1 && ChildPosition < casesList.size()) {
                CaseModel caseModel = casesList.get(ChildPosition);
                System.out.println("CaseModel.caseID: " + caseModel.getCase_id());
                System.out.println("PatientID: " + PatientID);
                System.out.println("ComingFrom: " + ComingFrom);
                if (ComingFrom.toLowerCase().contains("archive") && caseModel.getIs_archived() == 1) {
                    getView().findViewById(R.id.iv_capture).setVisibility(View.GONE);
                }
                // Example case holding a.jpg, a_thumbnail.jpg (archived 0), b_thumbnail.jpg
                // (archived 1) and c_thumbnail.jpg (deleted 1): this getter returns [b_thumbnail],
                // getUnArchivedImages returns [a_thumbnail] and getAllImages returns both.
                if (!caseModel.getAreaImages().isEmpty()) {
                    for (int i = 0; i < caseModel.getAreaImages().size(); i++) {
                        if (caseModel.getAreaImages().get(i).getImage_url().contains("thumbnail") && caseModel.getAreaImages().get(i).getIs_deleted() == 0) {
                            Image image = caseModel.getAreaImages().get(i);
                            if (image.getIs_archived() == 1)
                                fList.add(image);
                        }
                    }
                }

            }
        }
        return fList;
    }

    // Method that gets all images (excluding the archived ones)
    private List<Image> getUnArchivedImages() {
        // Thumbnails that are neither archived nor deleted. This is the default grid content when
        // showArchivedImages is false.
        List<Image> fList = new ArrayList<>();
        if (PatientID != -1) {
            List<CaseModel> casesList = AppManager.getInstance().getCurrentDataList(ComingFrom, PatientID);
            if (ChildPosition != -1 && ChildPosition < casesList.size()) {
                CaseModel caseModel = casesList.get(ChildPosition);
                System.out.println("CaseModel.caseID: " + caseModel.getCase_id());
                System.out.println("PatientID: " + PatientID);
                System.out.println("ComingFrom: " + ComingFrom);
                if (ComingFrom.toLowerCase().contains("archive") && caseModel.getIs_archived() == 1) {
                    getView().findViewById(R.id.iv_capture).setVisibility(View.GONE);
                }
                if (!caseModel.getAreaImages().isEmpty()) {
                    for (int i = 0; i < caseModel.getAreaImages().size(); i++) {
                        if (caseModel.getAreaImages().get(i).getImage_url().contains("thumbnail") && caseModel.getAreaImages().get(i).getIs_archived() == 0 && caseModel.getAreaImages().get(i).getIs_deleted() == 0) {
                            Image image = caseModel.getAreaImages().get(i);
                            fList.add(image);
                        }
                    }
                }
            }
        }
        return fList;
    }

    // Method that gets all image (excluding the deleted ones)
    private List<Image> getAllImages() {
        // Thumbnails that are not deleted, whatever their archive flag. Used for archive lists and
        // when archived photos are shown.
        List<Image> fList = new ArrayList<>();
        if (PatientID != -1) {
            List<CaseModel> casesList = AppManager.getInstance().getCurrentDataList(ComingFrom, PatientID);
            if (ChildPosition != -1 && ChildPosition < casesList.size()) {
                CaseModel caseModel = casesList.get(ChildPosition);
                System.out.println("CaseModel.caseID: " + caseModel.getCase_id());
                System.out.println("PatientID: " + PatientID);
                System.out.println("ComingFrom: " + ComingFrom);
                if (ComingFrom.toLowerCase().contains("archive") && caseModel.getIs_archived() == 1) {
                    getView().findViewById(R.id.iv_capture).setVisibility(View.GONE);
                }
                if (!caseModel.getAreaImages().isEmpty()) {
                    for (int i = 0; i < caseModel.getAreaImages().size(); i++) {
                        if (caseModel.getAreaImages().get(i).getImage_url().contains("thumbnail") && caseModel.getAreaImages().get(i).getIs_deleted() == 0) {
                            Image image = caseModel.getAreaImages().get(i);
                            fList.add(image);
                        }
                    }
                }
            }
        }
        return fList;
    }

    // Method that adds the captured image to the current case and saves it in the database
    public void updateImage(String path) {
        // Any exception is caught and printed, so a failure part-way can leave the case saved
        // without its images. The thumbnail record is built from the static photoPathTile.
        try {
            if (PatientID != -1) {
                AppManager.getInstance().setDoSync(true);
                List<CaseModel> casesList = AppManager.getInstance().getCurrentDataList(ComingFrom, PatientID);
                if (ChildPosition != -1 && ChildPosition < casesList.size()) {
                    CaseModel caseModel = casesList.get(ChildPosition);

                    // Build the thumbnail model for display in the grid
                    Image imageAreaThumbnail = new Image();
                    // New records get id 0 and timestamps from AppManager's current time.
                    imageAreaThumbnail.setArea_image_id(0);
                    imageAreaThumbnail.setCase_id(caseModel.getCase_id());
                    imageAreaThumbnail.setCreated_time(AppManager.getInstance().getCurrentTime());
                    imageAreaThumbnail.setImage_id(0);
                    imageAreaThumbnail.setImage_name(photoPathTile);
                    imageAreaThumbnail.setImage_url(photoPathTile);
                    imageAreaThumbnail.setIs_archived_image(0);
                    imageAreaThumbnail.setOrigin_x(3);
                    imageAreaThumbnail.setOrigin_y(4);
                    if (isArea.equals("true")) {
                        imageAreaThumbnail.setIs_closeup(0);
                    } else {
                        imageAreaThumbnail.setIs_closeup(1);
                    }
                    imageAreaThumbnail.setUpdated_time(AppManager.getInstance().getCurrentTime());
                    caseModel.setNewest_photo_time(AppManager.getInstance().getCurrentTime());

                    // Both image lists are empty only for a case's first photo, so that is the
                    // only time the oldest-photo time is set.
                    if (caseModel.getAreaImages().isEmpty() && caseModel.getCloseupImages().isEmpty()) {
                        caseModel.setOldest_photo_time(AppManager.getInstance().getCurrentTime());
                    }
                    // The case is saved before the new image is added to its lists. The image rows
                    // are saved separately afterwards through saveNewImage.
                    DatabaseManager.getInstance(getContext()).addNewCaseWithEncryptedDataMembers(caseModel);

                    // Update the current list of cases
                    if (isArea.equals("true")) {
                        // Inserting at index 0 puts the newest photo first in the list the grid
                        // getters read.
                        caseModel.getAreaImages().add(0, imageAreaThumbnail);
                    } else {
                        caseModel.getCloseupImages().add(0, imageAreaThumbnail);
                    }
                    // The fragment's own refresh shows the new photo and brings the footer's photo
                    // count up to date.
                    refreshAdapters();

                    // Saved after refreshAdapters, so the grid shows the thumbnail from memory
                    // whether or not this write succeeds.
                    DatabaseManager.getInstance(getContext()).saveNewImage(imageAreaThumbnail, caseModel.getCase_id_case());

                    // Create the full-size image model for syncing
                    createImageModelToSyncImage(PatientID, caseModel);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Method that creates image model for syncing while keeping things abstract to the interface/user
    private void createImageModelToSyncImage(int PatientID, CaseModel caseModel) {
        // Creates the full-size record from photoPath, also storing it as the local path, and
        // inserts it at index 0 ahead of the thumbnail. It then saves the record and writes the
        // case back into the cached list at ChildPosition.
        Image imageArea = new Image();
        imageArea.setArea_image_id(0);
        imageArea.setCase_id(caseModel.getCase_id());
        imageArea.setCreated_time(AppManager.getInstance().getCurrentTime());
        imageArea.setImage_id(0);
        imageArea.setImage_name(photoPath);
        imageArea.setImage_url(photoPath);
        imageArea.setImageLocalPath(photoPath);
        imageArea.setIs_archived_image(0);
        imageArea.setOrigin_x(3);
        imageArea.setOrigin_y(4);
        if (isArea.equals("true")) {
            imageArea.setIs_closeup(0);
        } else {
            imageArea.setIs_closeup(1);
        }
        imageArea.setUpdated_time(AppManager.getInstance().getCurrentTime());

        // Update the current list of cases
        if (isArea.equals("true")) {
            caseModel.getAreaImages().add(0, imageArea);
        } else {
            caseModel.getCloseupImages().add(0, imageArea);
        }
        DatabaseManager.getInstance(getContext()).saveNewImage(imageArea, caseModel.getCase_id_case());

        // This function will update the local cache image mode list in application memory logic
        // Return the new cases list to the current PatientID, with updated image information based on what image was taken
        if (PatientID != -1) {
            // The list is fetched again and null-checked before the position is reused.
            List<CaseModel> casesList = AppManager.getInstance().getCurrentDataList(ComingFrom, PatientID);
            if (casesList != null && ChildPosition != -1 && ChildPosition < casesList.size()) {
                caseModel.setNewest_photo_time(AppManager.getInstance().getCurrentTime());
                // Removing and re-adding at the same index keeps the case's position while storing
                // this caseModel object.
                casesList.remove(ChildPosition);
                casesList.add(ChildPosition, caseModel);
                // Publishing the case through these static fields lets the edit and chat screens
                // read the updated image lists.
                EditCaseActivity.caseModel = caseModel;
                ChatActivity.caseModel = caseModel;
                AppManager.getInstance().setDoSync(true);
            }
        }

        // Reset the gallery opened flag
        AppManager.getInstance().setIsGalleryOpened(false);
    }

    /**
     * ====================================================================
     * THE FOLLOWING FUNCTIONS IMPLEMENT THE PICTURE SELECTION SUBROUTINES
     * ====================================================================
     */

    // This function shows image selection dialog
    private void showImageSelectionDialog(final boolean isArea) {
        // Each row first colours its own label black and the others grey, then acts. Camera goes
        // through PermissionActivity, Gallery through the storage-permission check, and Cancel
        // only dismisses.
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_choose_image);
        RelativeLayout rlHeader = (RelativeLayout) dialog.findViewById(R.id.rl_header);
        rlHeader.setBackgroundColor(Color.parseColor("#6BC599"));
        RelativeLayout rlCamera = (RelativeLayout) dialog.findViewById(R.id.rl_camera);
        RelativeLayout rlGallery = (RelativeLayout) dialog.findViewById(R.id.rl_gallery);
        RelativeLayout rlCancel = (RelativeLayout) dialog.findViewById(R.id.rl_cancel);
        final TextView tvCamera = (TextView) dialog.findViewById(R.id.tv_camera);
        final TextView tvGallery = (TextView) dialog.findViewById(R.id.tv_gallery);
        final TextView tvCancel = (TextView) dialog.findViewById(R.id.tv_cancel);
        rlCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvCamera.setTextColor(Color.parseColor("#000000"));
                tvGallery.setTextColor(Color.parseColor("#B8B6B7"));
                tvCancel.setTextColor(Color.parseColor("#B8B6B7"));
                imageFrom = "Camera";
                final Intent intent = new Intent(getContext(), PermissionActivity.class);
                intent.putExtra("ComingFrom", "GridDisplayAreaFragment");
                intent.putExtra("IsArea","true");
                startActivity(intent);
                dialog.dismiss();
            }
        });
        rlGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvCamera.setTextColor(Color.parseColor("#B8B6B7"));
                tvGallery.setTextColor(Color.parseColor("#000000"));
                tvCancel.setTextColor(Color.parseColor("#B8B6B7"));
                imageFrom = "Gallery";
                getPermissionToWriteOnSDCard();
                dialog.dismiss();
            }
        });
        rlCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvCamera.setTextColor(Color.parseColor("#B8B6B7"));
                tvGallery.setTextColor(Color.parseColor("#B8B6B7"));
                tvCancel.setTextColor(Color.parseColor("#000000"));
                imageFrom = "Cancel";
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    // Method for getting permission and then opening SD card
    void getPermissionToWriteOnSDCard() {
        // Change gallery opened bool
        AppManager.getInstance().setIsGalleryOpened(true);

        // Only write access to external storage is checked. If it is missing, requestPermissions
        // is called with code 2 and the picker is opened later from onRequestPermissionsResult; if
        // it is granted, the picker opens at once.
        List<String> listPermissionsNeeded = new ArrayList<String>();

        int storage = ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (storage != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // The on-top flag stays true while the system permission dialog is showing.
        // onRequestPermissionsResult clears it on both outcomes.
        if (!listPermissionsNeeded.isEmpty()) {
            // Mark the permission request as on top
            PermissionActivity.isPermissionActivityOnTop = true;

            requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 2);
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // setAction replaces ACTION_PICK from the constructor but keeps its content URI. From
            // KitKat on, the document picker is limited to openable, local files; older versions
            // use GET_CONTENT.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            } else {
                intent.setAction(Intent.ACTION_GET_CONTENT);
            }
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST);
            // Clear the permission on top flag
            PermissionActivity.isPermissionActivityOnTop = false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // success becomes false if any entry is not granted. An empty grantResults array leaves it
        // true. requestCode is not examined.
        boolean success = true;
        for (int i = 0; (grantResults.length > i); i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                success = false;
            }
        }
        if (success) {
            // Change gallery opened bool
            AppManager.getInstance().setIsGalleryOpened(true);

            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            } else {
                intent.setAction(Intent.ACTION_GET_CONTENT);
            }
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST);
            // Clear the permission on top flag
            PermissionActivity.isPermissionActivityOnTop = false;
        } else {
            System.out.println("Permission denial block");
            // The activity is captured now so the delayed runnable can post to its UI thread. The
            // timer cancels itself on its first run, so the flags are reset once, 3 seconds after
            // the denial.
            final Activity activity = getActivity();
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            System.out.println("Permission denial block, GridViewAreaFragment");
                            AppManager.getInstance().setIsGalleryOpened(false);
                            PermissionActivity.isPermissionActivityOnTop = false;
                        }
                    });
                }
            }, 3000);
        }
    }

    // Handles recipient selection, email completion and gallery pick results
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Code 2 is the recipient picked in SharingRecipientActivity. It needs dialogShareWith,
        // which shareCaseForMultipleCases creates before starting that screen.
        if (requestCode == 2) {
            // Recipient selected in SharingRecipientActivity
            if (data != null) {
                tv_selected_recipient_name = (TextView) dialogShareWith.findViewById(R.id.tv_selected_recipient_name);
                tv_selected_recipient_name.setVisibility(View.VISIBLE);
                String name = data.getStringExtra("MESSAGE");
                // Integer.parseInt throws NumberFormatException when the "UserID" extra is missing
                // or not numeric.
                requestedUserID = Integer.parseInt(data.getStringExtra("UserID"));
                tv_selected_recipient_name.setText(name);
            }
        } else if (requestCode == 5) {
            // Code 5 is the return from the email chooser. The renamed copies made for the
            // attachments are deleted; files that no longer exist are skipped.
            for (int i = 0; i < emailedImages.size(); i++) {
                if (emailedImages.get(i) != null) {
                    if (emailedImages.get(i).exists())
                        emailedImages.get(i).delete();
                }
            }

            // The email-opened flag is cleared 3 seconds later, through a Handler bound to the
            // thread that received this result.
            final Handler mTimerHandler = new Handler();
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    mTimerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            AppManager.getInstance().setIsEmailOpened(false);
                            System.out.println("After email");
                        }
                    });
                }
            }, 3000);
        } else if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            // A picked image is decoded by AppManager and passed to GalleryPreviewActivity through
            // its static fields. Saving it is left to that screen. If decoding fails, a toast is
            // shown.
            Uri uri = data.getData();
            Bitmap bitmap = AppManager.getInstance().getBitmapFromUri(uri);
            if (bitmap != null) {
                GalleryPreviewActivity.bitmap = bitmap;
                GalleryPreviewActivity.comingFrom = "GridDisplayAreaFragment";
                GalleryPreviewActivity.isArea = true;
                GalleryPreviewActivity.uri = uri;
                Intent intent = new Intent(getContext(), GalleryPreviewActivity.class);
                startActivity(intent);
            } else {
                Toast.makeText(getContext(), "Could not open the selected image", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     ================================================================================
     THE FOLLOWING FUNCTIONS IMPLEMENT THE DIALOG BOXES FOR SELECTING ACTOIN CASTED SHARING WITH SOMEONE
     ================================================================================
     */

    //================FIRST POP UP STARTS==================================================
    public void showActionSheet() {
        // Button order matters: onOtherButtonClickShare treats index 0 as email and index 1 as
        // in-app sharing.
        final String shareViaEmail = "Share Via Email";
        final String shareViaApp = "Share Via App(recommended)";

        ActionSheet.createBuilder(getContext(), getFragmentManager())
                .setCancelButtonTitle("Cancel")
                .setOtherButtonTitles(shareViaEmail, shareViaApp)
                .setCancelableOnTouchOutside(true)
                .setListener(new ActionSheet.ActionSheetListener() {
                    @Override
                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                    }

                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                        onOtherButtonClickShare(actionSheet, index);
                    }
                }).show();
    }

    /**
     * Holds the temporary renamed copies attached to the last emails. onActivityResult deletes the
     * files when the chooser returns with code 5.
     */
    List<File> emailedImages = new ArrayList<File>();

    /**
     * Recomputes the checked thumbnails. Email attaches the cached full-size file of each; in-app
     * sharing opens the recipient dialog.
     */
    public void onOtherButtonClickShare(ActionSheet actionSheet, int index) {
        boolean imagesExist = false;
        List<Image> images = gridAdapter.getAllImages();
        List<Image> selectedImages = new ArrayList<Image>();
        for (int i = 0; i < images.size(); i++) {
            if (images.get(i).isCheckedInGridDisplay()) {
                selectedImages.add(images.get(i));
            }
        }

        if (index == 0) {
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "DermLite X");
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");

            ArrayList<Uri> uris = new ArrayList<>();
            if (!selectedImages.isEmpty()) {
                for (int i = 0; i < selectedImages.size(); i++) {
                    // AppManager turns the tile url into the large-image path and then finds that
                    // file in its cache. The result can be null when the photo is not cached.
                    String imageUrlLargerImage = AppManager.getInstance().getLargeImagePathOfThisTile(selectedImages.get(i).getImage_url());
                    File pathToMyAttachedFile = AppManager.getInstance().getFileFromCache(imageUrlLargerImage);
                    imagesExist = true;

                    String extension;
                    // The extension is .png whenever the path contains ".png", and .jpeg
                    // otherwise.
                    if (imageUrlLargerImage.contains(".png")) {
                        extension = ".png";
                    } else {
                        extension = ".jpeg";
                    }

                    if (pathToMyAttachedFile != null && pathToMyAttachedFile.exists() && pathToMyAttachedFile.canRead()) {
                        // The copy sits next to the cached file and is named from ids. Example:
                        // case 12, image 40, png gives "Case_12_Img_40.png".
                        File newPath = new File(pathToMyAttachedFile.getParent() + "/Case_" + selectedImages.get(i).getCase_id() + "_Img_" + selectedImages.get(i).getImage_id() + extension);

                        AppManager.getInstance().copyFile(pathToMyAttachedFile, newPath);
                        if (newPath != null) {
                            if (newPath.exists()) {
                                Uri uri = Uri.fromFile(newPath);
                                uris.add(uri);
                                emailedImages.add(newPath);
                            }
                        }
                    }
                }
            }
            // imagesExist turns true as soon as any image is selected, so the uri list is what
            // decides. If no cached file was found, the user is told to download the images first.
            if (!uris.isEmpty() && imagesExist) {
                emailIntent.setType("image/*");
                emailIntent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, uris);

                // Mark the email client as opened
                AppManager.getInstance().setIsEmailOpened(true);

                startActivityForResult(Intent.createChooser(emailIntent, "Pick an Email provider"), 5);
                gridAdapter.setCheckStates();
            } else {
                ((BaseActivity) (getActivity())).showMessage(getContext(), "Please download the images by visiting the case details and then share via email.");
            }
        }

        // This checks that the grid has images, not that any are checked; the upload button has
        // already required a checked one.
        if (index == 1) {
            if (!images.isEmpty()) {
                shareCaseForMultipleCases();
            }
        }
    }

    //===================Share A Case Pop UP======================================
    public void shareCaseForMultipleCases() {
        // Initialize the pop-up
        dialogShareWith = new Dialog(getContext());
        // The dialog cannot be dismissed by back or outside taps, so it closes only through Cancel
        // or a successful Next.
        dialogShareWith.setCancelable(false);
        dialogShareWith.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialogShareWith.setContentView(R.layout.case_screen_dialog_box);
        final TextView btnCancel = (TextView) dialogShareWith.findViewById(R.id.tv_btn_cancel_1);
        RelativeLayout rlBtnShareWith = (RelativeLayout) dialogShareWith.findViewById(R.id.rl_btn_share);
        TextView btnNext = (TextView) dialogShareWith.findViewById(R.id.tv_btn_next);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogShareWith.dismiss();
            }
        });
        rlBtnShareWith.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses request code 2. The result lands in onActivityResult, which fills
                // tv_selected_recipient_name and requestedUserID.
                Intent intent = new Intent(getActivity(), SharingRecipientActivity.class);
                startActivityForResult(intent, 2);
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_selected_recipient_name = (TextView) dialogShareWith.findViewById(R.id.tv_selected_recipient_name);

                // Only proceed once a recipient is selected
                if (!tv_selected_recipient_name.getText().toString().isEmpty()) {
                    // Non-empty recipient text is the only gate. requestedUserID is whatever the
                    // last recipient result set.
                    dialogShareWith.dismiss();
                    secondDialogForMultipleCases();
                }
            }
        });
        dialogShareWith.show();
    }

    //===================Share A Case Pop UP=== ENDS==========================================================

    //==================Second Pop up starts================================================================

    public void secondDialogForMultipleCases() {
        // Also non-cancelable. The entered password is read from etPassword by
        // sendReviewRequestForMultipleCases after Share dismisses this dialog.
        dialogPassword = new Dialog(getContext());
        dialogPassword.setCancelable(false);
        dialogPassword.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialogPassword.setContentView(R.layout.password_request_dialogbox);
        TextView btnCancelSecondPopUp = (TextView) dialogPassword.findViewById(R.id.tv_btn_cancel_3);
        btnShareSecondPopUp = (TextView) dialogPassword.findViewById(R.id.tv_btn_share);
        etPassword = (EditText) dialogPassword.findViewById(R.id.et_password);
        btnCancelSecondPopUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogPassword.dismiss();
            }
        });
        btnShareSecondPopUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogPassword.dismiss();
                sendReviewRequestForMultipleCases();
            }
        });
        dialogPassword.show();
    }

    //=========================SECOND POP UP ENDS==========================################

    //Integrations to Backend Server--- SEND REVIEW REQUEST
    void sendReviewRequestForMultipleCases() {
        // The request carries the auth token, the current user id, one case id, one recipient id
        // and the MD5 hash of the typed password.
        SendReviewRequest sendReviewRequest = new SendReviewRequest();
        ReviewRequest reviewRequest = new ReviewRequest();
        reviewRequest.setAuth_token(AppManager.getInstance().getAuthToken());
        reviewRequest.setUser_id(AppManager.getInstance().getMyUserID());
        reviewRequest.setApi_key(AppManager.getInstance().getAuthToken());
        reviewRequest.setIs_stop_sharing_with_all_users(0);

        List<Image> images = gridAdapter.getAllImages();
        for (int i = 0; i < images.size(); i++) {
            // The loop exits after its first pass, so only the case id of the first grid image is
            // sent. An empty grid sends no case id.
            reviewRequest.getRequested_case_ids().add(images.get(0).getCase_id());
            break;
        }

        reviewRequest.getRequested_user_ids().add(requestedUserID);
        String md5Password = AppManager.getInstance().MD5_Hash(etPassword.getText().toString());
        reviewRequest.setPassword(md5Password);

        sendReviewRequest.setReview_request(reviewRequest);
        Gson gson = new Gson();
        String request = gson.toJson(sendReviewRequest);
        System.out.println("Send review request");

        ((AreaImageDisplayActivity) getActivity()).showProgress(getContext(), "Loading...");

        // The progress indicator is shown before this check and hidden on every path: offline,
        // success and both failure callbacks.
        if (BaseActivity.isConnectedToInternet) {
            RequestUtils.sendReviewRequest(sendReviewRequest, getContext(), new RequestUtils.onSendReviewRequestCallback() {
                @Override
                public void onSendReviewRequestSuccess(SendReviewResponseModel loginRegisterResponse) {
                    ((AreaImageDisplayActivity) getActivity()).hideProgress();
                    SendReviewResponseModel sendReviewResponse = loginRegisterResponse;
                    // Only success code 1 triggers the follow-up: setCheckStates on the adapter,
                    // the success message, the sync flag and a sync request through the activity.
                    // Any other code shows the server's message.
                    if (sendReviewResponse.getSuccess() == 1) {
                        gridAdapter.setCheckStates();
                        ((AreaImageDisplayActivity) getActivity()).showMessage(getContext(), "Your case has been shared successfully.");

                        // Create model to update sync
                        AppManager.getInstance().setDoSync(true);
                        ((AreaImageDisplayActivity) getActivity()).createSyncRequest();
                    } else {
                        ((AreaImageDisplayActivity) getActivity()).showMessage(getContext(), loginRegisterResponse.getMessage());
                    }
                }

                @Override
                public void onSendReviewRequestFailed(Response response) {
                    ((AreaImageDisplayActivity) getActivity()).hideProgress();
                    // A failure carrying an HTTP response shows its reason phrase. A RetrofitError
                    // shows the error message instead.
                    Toast toast = Toast.makeText(getContext(), response.getReason(), Toast.LENGTH_LONG);
                    toast.show();
                }

                @Override
                public void onSendReviewRequestFailed(RetrofitError error) {
                    ((AreaImageDisplayActivity) getActivity()).hideProgress();
                    Toast toast = Toast.makeText(getContext(), error.getMessage(), Toast.LENGTH_LONG);
                    toast.show();
                }
            });
        } else {
            ((AreaImageDisplayActivity) getActivity()).hideProgress();
            ((AreaImageDisplayActivity) getActivity()).showMessage(getContext(), "Please check your inernet connection and try again");
        }
    }
}

/*
 * Shows the area images of one patient case in two view pagers, upper and lower, and lets the user
 * add a new image from the camera or the gallery. The case is found by PatientID and ChildPosition
 * in the list that AppManager returns for ComingFrom, and both pagers are built from the same
 * filtered list of that case's area images. setDataAndPopulateViewPager must run after the view
 * exists, because it and the list builders call getView(). A camera capture reaches updateImage
 * through onResume and the static photoPath, photoPathTile, isArea and comingFromCamera fields.
 * updateImage stores a full image record, then createImageModelToSyncImage stores a thumbnail
 * record, rebuilds both pagers and writes the case back to shared state. A gallery pick goes
 * through a storage permission check, the system picker and GalleryPreviewActivity.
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
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvirio.dermlitex.AreaImageDisplayActivity;
import com.selvirio.dermlitex.ChatActivity;
import com.selvirio.dermlitex.EditCaseActivity;
import com.selvirio.dermlitex.GalleryPreviewActivity;
import com.selvirio.dermlitex.HelperDataModels.CaseModel;
import com.selvirio.dermlitex.PermissionActivity;
import com.selvirio.dermlitex.R;
import com.selvirio.dermlitex.ResponseModels.Image;
import com.selvirio.dermlitex.adapters.ViewPagerLowerAdapter;
import com.selvirio.dermlitex.adapters.ViewPagerUpperAdapter;
import com.selvirio.dermlitex.custom_views.ExtendedViewPager;
import com.selvirio.dermlitex.managers.AppManager;
import com.selvirio.dermlitex.managers.DatabaseManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import uk.co.senab.photoview.PhotoViewAttacher;

public class TiledViewAreaFragment extends Fragment  {

    /**
     * Bundle keys used by newInstance and read back in onCreate: param1 is ChildPosition, param2
     * is ImagePositionInImagesList, param3 is PatientID and param4 is ComingFrom.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";
    private static final String ARG_PARAM4 = "param4";

    /**
     * Index into the list from getCurrentDataList. The value -1 means unset, and the list builders
     * and updateImage then do nothing.
     */
    int ChildPosition = -1;
    int ImagePositionInImagesList = -1;
    /**
     * The value -1 means no patient; getFragmentsUpper, getFragmentsLower and updateImage then
     * return without reading any data.
     */
    int PatientID = -1;
    /**
     * Picks the data list and the filtering. "AcceptedCases" hides the bottom bar and capture
     * button, and any value containing "archive" (in any case) keeps archived images visible.
     */
    String ComingFrom = "";
    /**
     * Compared with "true" when an image is added; any other value, including the empty default,
     * files the new image as a close-up (is_closeup 1) in the close-up list.
     */
    public static String isArea = "";
    /**
     * Read by updateImage as the name, URL and local path of the new full-size image record.
     */
    public static String photoPath = "";
    /**
     * Read by createImageModelToSyncImage as the name and URL of the thumbnail record that follows
     * each new image.
     */
    public static String photoPathTile = "";
    /**
     * When set, onResume adds the photo in photoPath once and clears the flag, so later resumes do
     * not add it again.
     */
    public static boolean comingFromCamera = false;

    private PhotoViewAttacher mAttacher;
    /**
     * Static, so the last selected page outlives this fragment instance and is restored the next
     * time setDataAndPopulateViewPager runs.
     */
    public static int currentPageUpper = 0;
    public static int currentPageLower = 0;

    ExtendedViewPager viewPagerUpper;
    ExtendedViewPager viewPagerLower;
    /**
     * Request code for the picker launched with startActivityForResult.
     */
    final int PICK_IMAGE_REQUEST = 1;

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the flag after updateImage stops the same photo from being stored again on the
        // next resume.
        if (comingFromCamera) {
            updateImage(photoPath);
            comingFromCamera = false;
        }
    }

    /**
     * Rebuilds each pager from current case data, but only for a pager that already has an
     * adapter. A non-null adapter also means setDataAndPopulateViewPager has already set that
     * pager's field. The lower pager is detached from its old adapter before the new one is set.
     */
    public void refreshAdapters(){
        if (viewPagerAdapterUpper != null) {
            viewPagerAdapterUpper = null;
            viewPagerAdapterUpper = new ViewPagerUpperAdapter(getChildFragmentManager(), getFragmentsUpper());
            viewPagerUpper.setAdapter(viewPagerAdapterUpper);
        }

        if (viewPagerAdapterLower != null) {
            viewPagerLower.setAdapter(null);
            viewPagerAdapterLower = new ViewPagerLowerAdapter(getChildFragmentManager(), getFragmentsLower());
            viewPagerLower.setAdapter(viewPagerAdapterLower);
        }
    }

    public TiledViewAreaFragment() {
        // Required empty public constructor
    }

    String imageFrom = "";
    /**
     * Opens PermissionActivity for a capture marked as a close-up (IsArea "false"); the result
     * comes back through the static fields and onResume.
     */
    private void moveToCameraActivity() {
        imageFrom = "Camera";
        Intent intent = new Intent(getContext(), PermissionActivity.class);
        intent.putExtra("ComingFrom", "TiledViewAreaFragment");
        intent.putExtra("IsArea", "false");
        startActivity(intent);
    }

    /**
     * Keeps the four values in the arguments Bundle, which onCreate reads back.
     */
    public static TiledViewAreaFragment newInstance(int ChildPosition, int ImagePositionInImagesList, int PatientID, String ComingFrom) {
        TiledViewAreaFragment fragment = new TiledViewAreaFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, ChildPosition);
        args.putInt(ARG_PARAM2, ImagePositionInImagesList);
        args.putInt(ARG_PARAM3, PatientID);
        args.putString(ARG_PARAM4, ComingFrom);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults: -1 for the numbers and "" for
        // ComingFrom.
        if (getArguments() != null) {
            ChildPosition = getArguments().getInt(ARG_PARAM1);
            ImagePositionInImagesList = getArguments().getInt(ARG_PARAM2);
            PatientID = getArguments().getInt(ARG_PARAM3);
            ComingFrom = getArguments().getString(ARG_PARAM4);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        final View view = inflater.inflate(R.layout.fragment_area_tiled_view, container, false);

        // On accepted cases the whole bottom bar is hidden. In all other cases the capture icon
        // opens the image source dialog.
        if (ComingFrom != null && ComingFrom.equals("AcceptedCases")) {
            view.findViewById(R.id.rl_bottom).setVisibility(View.GONE);
        } else {
            final ImageView ivCapture = (ImageView) view.findViewById(R.id.iv_capture);
            ivCapture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showImageSelectionDialog(true);
                }
            });
        }

        // This click listener does nothing, but it makes the bar clickable, so taps on the bar are
        // consumed there and do not reach the pagers below it.
        view.findViewById(R.id.rl_bottom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        return view;
    }

    /**
     * Replaces the four fields, builds both pagers and hooks their page listeners. getView() must
     * be non-null, so call this only after onCreateView.
     */
    public void setDataAndPopulateViewPager(int ChildPosition, int ImagePositionInImagesList, int PatientID, String ComingFrom) {
        this.ChildPosition = ChildPosition;
        this.ImagePositionInImagesList = ImagePositionInImagesList;
        this.PatientID = PatientID;
        this.ComingFrom = ComingFrom;

        // Accepted cases get no capture icon even when the bar itself was left visible.
        if (ComingFrom != null && ComingFrom.equals("AcceptedCases")) {
            getView().findViewById(R.id.iv_capture).setVisibility(View.GONE);
        }

        viewPagerUpper = (ExtendedViewPager) getView().findViewById(R.id.vpPagerUpper);
        // Stores each page selection in the static field, so the position can be restored later.
        viewPagerUpper.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentPageUpper = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The upper and lower lists come from the same filter, so page i in each pager shows the
        // same image.
        viewPagerAdapterUpper = new ViewPagerUpperAdapter(getChildFragmentManager(), getFragmentsUpper());
        viewPagerUpper.setAdapter(viewPagerAdapterUpper);

        viewPagerLower = (ExtendedViewPager) getView().findViewById(R.id.vpPagerLower);
        viewPagerLower.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentPageLower = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        viewPagerAdapterLower = new ViewPagerLowerAdapter(getChildFragmentManager(), getFragmentsLower());
        viewPagerLower.setAdapter(viewPagerAdapterLower);

        // Restores the saved pages 500 ms later on the pager's message queue. ViewPager clamps an
        // index past the last page, so a saved 5 with three images selects page 2.
        if (viewPagerUpper != null) {
            viewPagerUpper.postDelayed(new Runnable() {
                @Override
                public void run() {
                    viewPagerUpper.setCurrentItem(currentPageUpper);
                }
            }, 500);
        }

        if (viewPagerLower != null) {
            viewPagerLower.postDelayed(new Runnable() {
                @Override
                public void run() {
                    viewPagerLower.setCurrentItem(currentPageLower);
                }
            }, 500);
        }
    }

    /**
     * These stay null until setDataAndPopulateViewPager runs; refreshAdapters reads null as not
     * yet populated.
     */
    ViewPagerUpperAdapter viewPagerAdapterUpper = null;
    ViewPagerLowerAdapter viewPagerAdapterLower = null;

    /**
     * Builds one upper page for each area image the current screen should show. An image is always
     * skipped if its URL contains "thumbnail" (case-sensitive) or "closeup" (any case), or if it
     * is marked deleted. Archived images are kept on archive screens and when showArchivedImages
     * is true, and dropped otherwise. If PatientID or ChildPosition is unset or out of range, the
     * result is an empty list.
     */
    private List<ViewPagerUpperFragment> getFragmentsUpper() {
        List<ViewPagerUpperFragment> fList = new ArrayList<ViewPagerUpperFragment>();

        if (PatientID != -1) {

            List<CaseModel> casesList = AppManager.getInstance().getCurrentDataList(ComingFrom, PatientID);
            if (ChildPosition != -1 && ChildPosition < casesList.size()) {
                CaseModel caseModel = casesList.get(ChildPosition);
                System.out.println("CaseModel.caseID: " + caseModel.getCase_id());
                System.out.println("PatientID: " + PatientID);
                System.out.println("ComingFrom: " + ComingFrom);

                // As a side effect of building the list, an archived case on an archive screen
                // loses its capture button, so no image can be added to it.
                if (ComingFrom.toLowerCase().contains("archive")) {//if the screen is for archived cases
                    if (caseModel.getIs_archived() == 1) {//and if case is archived
                        getView().findViewById(R.id.iv_capture).setVisibility(View.GONE);//hide the camera button. i.e. archived case, no operations allowed.
                    }
                }

                if (!caseModel.getAreaImages().isEmpty()) {//if case has area images
                    for (int i = 0; i < caseModel.getAreaImages().size(); i++) {//traverse over case's area images

                        // Branch 1: archive screen, where only deleted images are dropped. Branch
                        // 2: archived images are hidden. Branch 3: showArchivedImages is true, so
                        // archived images stay.
                        if (ComingFrom.toLowerCase().contains("archive")) {
                            if (!caseModel.getAreaImages().get(i).getImage_url().contains("thumbnail")
                                    && !caseModel.getAreaImages().get(i).getImage_url().toLowerCase().contains("closeup")
                                    && caseModel.getAreaImages().get(i).getIs_deleted() == 0
                                    ) {//if image is non closeup type image
                                ViewPagerUpperFragment pagerItem = ViewPagerUpperFragment.newInstance(caseModel.getAreaImages().get(i), PatientID, ChildPosition);
                                fList.add(pagerItem);
                            }
                        } else if (!AreaImageDisplayActivity.showArchivedImages) {
                            if (!caseModel.getAreaImages().get(i).getImage_url().contains("thumbnail")
                                    && !caseModel.getAreaImages().get(i).getImage_url().toLowerCase().contains("closeup")
                                    && caseModel.getAreaImages().get(i).getIs_archived() == 0
                                    && caseModel.getAreaImages().get(i).getIs_deleted() == 0
                                    ) {//if image is non closeup type image
                                ViewPagerUpperFragment pagerItem = ViewPagerUpperFragment.newInstance(caseModel.getAreaImages().get(i), PatientID, ChildPosition);
                                fList.add(pagerItem);
                            }
                        } else {
                            if (!caseModel.getAreaImages().get(i).getImage_url().contains("thumbnail")
                                    && !caseModel.getAreaImages().get(i).getImage_url().toLowerCase().contains("closeup")
                                    && caseModel.getAreaImages().get(i).getIs_deleted() == 0
                                    ) {//if image is non closeup type image
                                ViewPagerUpperFragment pagerItem = ViewPagerUpperFragment.newInstance(caseModel.getAreaImages().get(i), PatientID, ChildPosition);
                                fList.add(pagerItem);
                            }
                        }
                    }
                }
            }
        }
        return fList;
    }

    /**
     * Uses exactly the same case lookup, side effect and three filter branches as
     * getFragmentsUpper. The lower pager therefore gets the same count and order, with each
     * image's fragment made by ViewPagerLowerFragment.
     */
    private List<ViewPagerLowerFragment> getFragmentsLower() {
        List<ViewPagerLowerFragment> fList = new ArrayList<ViewPagerLowerFragment>();

        if (PatientID != -1) {

            List<CaseModel> casesList = AppManager.getInstance().getCurrentDataList(ComingFrom, PatientID);
            if (ChildPosition != -1 && ChildPosition < casesList.size()) {
                CaseModel caseModel = casesList.get(ChildPosition);

                if (ComingFrom.toLowerCase().contains("archive")) {//if the screen is for archived cases
                    if (caseModel.getIs_archived() == 1) {//and if case is archived
                        getView().findViewById(R.id.iv_capture).setVisibility(View.GONE);//hide the camera button. i.e. archived case, no operations allowed.
                    }
                }

                if (!caseModel.getAreaImages().isEmpty()) {//if case has area images
                    for (int i = 0; i < caseModel.getAreaImages().size(); i++) {//traverse over case's area images

                        if (ComingFrom.toLowerCase().contains("archive")) {
                            if (!caseModel.getAreaImages().get(i).getImage_url().contains("thumbnail")
                                    && !caseModel.getAreaImages().get(i).getImage_url().toLowerCase().contains("closeup")
                                    && caseModel.getAreaImages().get(i).getIs_deleted() == 0
                                    ) {//if image is non closeup type image
                                ViewPagerLowerFragment pagerItem = ViewPagerLowerFragment.newInstance(caseModel.getAreaImages().get(i), PatientID, ChildPosition);
                                fList.add(pagerItem);
                            }
                        } else if (!AreaImageDisplayActivity.showArchivedImages) {
                            if (!caseModel.getAreaImages().get(i).getImage_url().contains("thumbnail")
                                    && !caseModel.getAreaImages().get(i).getImage_url().toLowerCase().contains("closeup")
                                    && caseModel.getAreaImages().get(i).getIs_archived() == 0
                                    && caseModel.getAreaImages().get(i).getIs_deleted() == 0
                                    ) {//if image is non closeup type image
                                ViewPagerLowerFragment pagerItem = ViewPagerLowerFragment.newInstance(caseModel.getAreaImages().get(i), PatientID, ChildPosition);
                                fList.add(pagerItem);
                            }
                        } else {
                            if (!caseModel.getAreaImages().get(i).getImage_url().contains("thumbnail")
                                    && !caseModel.getAreaImages().get(i).getImage_url().toLowerCase().contains("closeup")
                                    && caseModel.getAreaImages().get(i).getIs_deleted() == 0
                                    ) {//if image is non closeup type image
                                ViewPagerLowerFragment pagerItem = ViewPagerLowerFragment.newInstance(caseModel.getAreaImages().get(i), PatientID, ChildPosition);
                                fList.add(pagerItem);
                            }
                        }
                    }
                }
            }
        }
        return fList;
    }

    /**
     * Records the captured photo in the current case. It sets the sync flag, builds an Image from
     * the static photoPath with zero ids and current times, and stores the case and the image. It
     * then hands off to createImageModelToSyncImage for the thumbnail and the pager rebuild. Any
     * exception ends the remaining steps and is only printed.
     */
    public void updateImage(String path) {

        try {
            if (PatientID != -1) {

                AppManager.getInstance().setDoSync(true);

                List<CaseModel> casesList = AppManager.getInstance().getCurrentDataList(ComingFrom, PatientID);
                // Unlike the list builders, this checks for a null list, so a missing list just
                // skips the update.
                if (casesList != null && ChildPosition != -1 && ChildPosition < casesList.size()) {

                    CaseModel caseModel = casesList.get(ChildPosition);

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

                    // isArea "true" gives an area image (is_closeup 0); anything else gives a
                    // close-up (is_closeup 1).
                    if (isArea.equals("true")) {
                        imageArea.setIs_closeup(0);
                    } else {
                        imageArea.setIs_closeup(1);
                    }

                    imageArea.setUpdated_time(AppManager.getInstance().getCurrentTime());
                    caseModel.setNewest_photo_time(AppManager.getInstance().getCurrentTime());

                    // Both lists are checked before the insert below, so the oldest photo time is
                    // set only when this is the case's first image of either kind.
                    if(caseModel.getAreaImages().isEmpty() && caseModel.getCloseupImages().isEmpty()){
                        caseModel.setOldest_photo_time(AppManager.getInstance().getCurrentTime());
                    }
                    // The case row is written before the image is added to its in-memory list.
                    DatabaseManager.getInstance(getContext()).addNewCaseWithEncryptedDataMembers(caseModel);
                    if (isArea.equals("true")) {
                        // Inserting at index 0 keeps the lists newest first; the thumbnail added
                        // next also goes to index 0 and ends up ahead of this record.
                        caseModel.getAreaImages().add(0, imageArea);
                    } else {
                        caseModel.getCloseupImages().add(0, imageArea);
                    }

                    // The image row is keyed by getCase_id_case(), not by the getCase_id() value
                    // stored inside the Image.
                    DatabaseManager.getInstance(getContext()).saveNewImage(imageArea, caseModel.getCase_id_case());

                    createImageModelToSyncImage(imageArea, caseModel);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds a thumbnail record for the image just stored, rebuilds both pagers from the updated
     * case, and writes the case back into the shared list and into the static caseModel fields of
     * EditCaseActivity and ChatActivity. It uses viewPagerUpper and viewPagerLower directly, so
     * setDataAndPopulateViewPager must have run first.
     */
    private void createImageModelToSyncImage(Image image, CaseModel caseModel) {

        //Create Image Model for thumbnail of selected image
        Image imageAreaThumbnail = new Image();
        imageAreaThumbnail.setArea_image_id(0);
        imageAreaThumbnail.setCase_id(image.getCase_id());
        imageAreaThumbnail.setCreated_time(AppManager.getInstance().getCurrentTime());
        imageAreaThumbnail.setImage_id(0);
        imageAreaThumbnail.setImage_name(photoPathTile);
        imageAreaThumbnail.setImage_url(photoPathTile);
        imageAreaThumbnail.setIs_archived_image(0);
        imageAreaThumbnail.setOrigin_x(3);
        imageAreaThumbnail.setOrigin_y(4);

        // The thumbnail takes the same area or close-up flag as its full image, so both records
        // land in the same list.
        if (isArea.equals("true")) {
            imageAreaThumbnail.setIs_closeup(0);
        } else {
            imageAreaThumbnail.setIs_closeup(1);
        }

        imageAreaThumbnail.setUpdated_time(AppManager.getInstance().getCurrentTime());

        if (isArea.equals("true")) {
            caseModel.getAreaImages().add(0, imageAreaThumbnail);
        } else {
            caseModel.getCloseupImages().add(0, imageAreaThumbnail);
        }

        DatabaseManager.getInstance(getContext()).saveNewImage(imageAreaThumbnail, caseModel.getCase_id_case());

        List<ViewPagerUpperFragment> fListUpper = new ArrayList<ViewPagerUpperFragment>();
        List<ViewPagerLowerFragment> fListLower = new ArrayList<ViewPagerLowerFragment>();
        if (!caseModel.getAreaImages().isEmpty()) {//if case has area images
            for (int i = 0; i < caseModel.getAreaImages().size(); i++) {//traverse over case's area images
                // Same filter as getFragmentsUpper and getFragmentsLower, and each kept image gets
                // one page in both pagers.
                if (!caseModel.getAreaImages().get(i).getImage_url().contains("thumbnail")
                        && !caseModel.getAreaImages().get(i).getImage_url().toLowerCase().contains("closeup")
                        && (ComingFrom.toLowerCase().contains("archive") || AreaImageDisplayActivity.showArchivedImages
                            || caseModel.getAreaImages().get(i).getIs_archived() == 0)
                        && caseModel.getAreaImages().get(i).getIs_deleted() == 0
                        ) {//if image is not a thumbnail and not deleted

                    ViewPagerUpperFragment pagerItemU = ViewPagerUpperFragment.newInstance(caseModel.getAreaImages().get(i), PatientID, ChildPosition);
                    fListUpper.add(pagerItemU);

                    ViewPagerLowerFragment pagerItemL = ViewPagerLowerFragment.newInstance(caseModel.getAreaImages().get(i), PatientID, ChildPosition);
                    fListLower.add(pagerItemL);
                }
            }
        }

        // Detaching the old adapter first makes each pager drop its old pages before the new list
        // is set.
        viewPagerUpper.setAdapter(null);
        viewPagerAdapterUpper = new ViewPagerUpperAdapter(getChildFragmentManager(), fListUpper);
        viewPagerUpper.setAdapter(viewPagerAdapterUpper);

        viewPagerLower.setAdapter(null);
        viewPagerAdapterLower = new ViewPagerLowerAdapter(getChildFragmentManager(), fListLower);
        viewPagerLower.setAdapter(viewPagerAdapterLower);

        if (PatientID != -1) {

            // The case is looked up again only to check that ChildPosition is still a valid index
            // before the write-back.
            List<CaseModel> casesList = AppManager.getInstance().getCurrentDataList(ComingFrom, PatientID);
            if (casesList != null && ChildPosition != -1 && ChildPosition < casesList.size()) {

                caseModel.setNewest_photo_time(AppManager.getInstance().getCurrentTime());

                // Removing and re-adding at the same index swaps in caseModel without changing the
                // list's size or order.
                casesList.remove(ChildPosition);
                casesList.add(ChildPosition, caseModel);

                // Both activities read these static fields, so they see the case with its new
                // images.
                EditCaseActivity.caseModel = caseModel;
                ChatActivity.caseModel = caseModel;

                AppManager.getInstance().setDoSync(true);
            }
        }
        // Clears the gallery-opened flag set in getPermissionToWriteOnSDCard, marking the add flow
        // as finished.
        AppManager.getInstance().setIsGalleryOpened(false);
    }

    /**
     * Shows a dialog with Camera, Gallery and Cancel rows. Each row colors its own label black and
     * the other two grey, records the choice in imageFrom, and dismisses the dialog. Camera opens
     * PermissionActivity with IsArea "true", and Gallery starts the permission check and the
     * picker.
     */
    private void showImageSelectionDialog(boolean isArea) {
        Dialog dialog = new Dialog(getContext());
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
            public void onClick(View view) {
                tvCamera.setTextColor(Color.parseColor("#000000"));
                tvGallery.setTextColor(Color.parseColor("#B8B6B7"));
                tvCancel.setTextColor(Color.parseColor("#B8B6B7"));
                imageFrom = "Camera";

                Intent intent = new Intent(getContext(), PermissionActivity.class);
                intent.putExtra("ComingFrom", "TiledViewAreaFragment");
                intent.putExtra("IsArea", "true");
                startActivity(intent);

                dialog.dismiss();
            }
        });
        rlGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
            public void onClick(View view) {
                tvCamera.setTextColor(Color.parseColor("#B8B6B7"));
                tvGallery.setTextColor(Color.parseColor("#B8B6B7"));
                tvCancel.setTextColor(Color.parseColor("#000000"));
                imageFrom = "Cancel";
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Marks the gallery as open, then checks the storage write permission. If it is missing, it
     * asks for it with request code 2, and the answer comes back in onRequestPermissionsResult. If
     * it is granted, it opens the image picker at once.
     */
    void getPermissionToWriteOnSDCard() {
        AppManager.getInstance().setIsGalleryOpened(true);
        List<String> listPermissionsNeeded = new ArrayList<>();

        int storage = ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (storage != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!listPermissionsNeeded.isEmpty()) {
            // Set before the system permission prompt appears, and cleared on both the grant and
            // the denial paths of onRequestPermissionsResult.
            PermissionActivity.isPermissionActivityOnTop = true;
            requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 2);
        } else {
            // Use the document picker on Android 4.4 (KitKat) and above
            Intent intent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

            if (Build.VERSION.SDK_INT >= 19) {
                intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            } else {
                intent.setAction(Intent.ACTION_GET_CONTENT);
            }
            intent.setType("image/*");

            startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST);
            PermissionActivity.isPermissionActivityOnTop = false;
        }
    }

    /**
     * Counts as success only if every requested permission was granted. An empty grantResults
     * array, as for a cancelled request, leaves success true and opens the picker. requestCode is
     * not checked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        boolean success = true;
        for (int i = 0; grantResults.length > i; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                success = false;
            }
        }

        if (success) {
            AppManager.getInstance().setIsGalleryOpened(true);
            Intent intent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

            // Use the document picker on Android 4.4 (KitKat) and above
            if (Build.VERSION.SDK_INT >= 19) {
                intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            } else {
                intent.setAction(Intent.ACTION_GET_CONTENT);
            }
            intent.setType("image/*");

            startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST);
            PermissionActivity.isPermissionActivityOnTop = false;
        } else {
            System.out.println("Permission denial block");

            // On denial, the two flags are cleared 3 seconds later on the UI thread. The timer
            // cancels itself inside its task, so the task runs once.
            final Activity activity = getActivity();
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                               @Override
                               public void run() {
                                   timer.cancel();
                                   activity.runOnUiThread(new Runnable() {
                                       @Override
                                       public void run() {
                                           System.out.println("Permission denial block, TiledViewAreaFragment");
                                           AppManager.getInstance().setIsGalleryOpened(false);
                                           PermissionActivity.isPermissionActivityOnTop = false;
                                       }
                                   });

                               }
                           }
                    ,
                    3000);
        }
    }

    /**
     * Takes any OK result that carries a data URI, whatever the request code. The image is decoded
     * through AppManager, then the bitmap, URI, area flag and caller name are passed to
     * GalleryPreviewActivity in static fields before it starts. A cancelled result or one without
     * a URI does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {

            if (data != null && data.getData() != null) {
                Uri uri = data.getData();
                Bitmap bitmap = AppManager.getInstance().getBitmapFromUri(uri);
                if (bitmap != null) {
                    GalleryPreviewActivity.bitmap = bitmap;
                    GalleryPreviewActivity.comingFrom = "TiledViewAreaFragment";
                    GalleryPreviewActivity.isArea = true;
                    GalleryPreviewActivity.uri = uri;
                    Intent intent = new Intent(getContext(), GalleryPreviewActivity.class);
                    startActivity(intent);
                } else {
                    // Shown when AppManager returns no bitmap for the chosen URI, and then no
                    // preview opens.
                    Toast.makeText(getContext(), "Could not open the selected image", Toast.LENGTH_LONG).show();
                }
            }
        }

    }
}

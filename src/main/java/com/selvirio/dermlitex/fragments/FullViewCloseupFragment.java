/*
 * Shows one case's closeup photos as swipeable pages and lets the user add another one from the
 * camera or the gallery. Values given to newInstance are read back in onViewCreated, and
 * setDataAndPopulateViewPager must then be called to build the pages; getFragments finds the case
 * through AppManager and filters its closeup images by URL and flags. When comingFromCamera is
 * set, onResume hands photoPath to updateImage, which stores the full image and a thumbnail from
 * photoPathTile, then rebuilds the pager. Gallery picks go through a storage permission check, and
 * the chosen bitmap reaches GalleryPreviewActivity through its static fields.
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
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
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

import com.selvirio.dermlitex.ChatActivity;
import com.selvirio.dermlitex.CloseupImageDisplayActivity;
import com.selvirio.dermlitex.EditCaseActivity;
import com.selvirio.dermlitex.FullScreenViewActivity;
import com.selvirio.dermlitex.GalleryPreviewActivity;
import com.selvirio.dermlitex.HelperDataModels.CaseModel;
import com.selvirio.dermlitex.PermissionActivity;
import com.selvirio.dermlitex.R;
import com.selvirio.dermlitex.ResponseModels.Image;
import com.selvirio.dermlitex.custom_views.ExtendedViewPager;
import com.selvirio.dermlitex.managers.AppManager;
import com.selvirio.dermlitex.managers.DatabaseManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FullViewCloseupFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";
    private static final String ARG_PARAM4 = "param4";

    /**
     * -1 means unset; while PatientID or ChildPosition is -1 (or ChildPosition is past the end of
     * the case list), getFragments returns an empty list and updateImage does nothing.
     */
    int ChildPosition = -1;
    int ImagePositionInImagesList = -1;
    int PatientID = -1;
    /**
     * Passed to AppManager.getCurrentDataList to pick the case list, and also tested by substring
     * ("archive", "accepted", case-insensitive) and by exact match ("AcceptedCases") to hide the
     * capture button and to choose the image filter.
     */
    String ComingFrom = "";

    ExtendedViewPager viewPager;
    /**
     * Compared with equals("true"), so any other value, including the empty default, makes
     * updateImage and the thumbnail step treat a new image as a closeup and add it to the closeup
     * list.
     */
    public static String isArea = "";
    /**
     * photoPath is the full image saved by updateImage and photoPathTile the thumbnail saved by
     * createImageModelToSyncImage; both are static and are read when comingFromCamera is true at
     * the next onResume.
     */
    public static String photoPath = "";
    public static String photoPathTile = "";
    public static boolean comingFromCamera = false;
    /**
     * Static, so it is shared by every instance and survives adapter rebuilds; onPageSelected
     * writes it and the posted setCurrentItem calls read it back.
     */
    public static int currentPage = 0;

    /**
     * The four values go into the arguments Bundle so they are restored with the fragment;
     * ChildPosition and PatientID are also written into FullScreenViewActivity's static fields at
     * once, before any view exists.
     */
    public static FullViewCloseupFragment newInstance(int ChildPosition, int ImagePositionInImagesList, int PatientID, String ComingFrom) {
        FullViewCloseupFragment fragment = new FullViewCloseupFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, ChildPosition);
        args.putInt(ARG_PARAM2, ImagePositionInImagesList);
        args.putInt(ARG_PARAM3, PatientID);
        args.putString(ARG_PARAM4, ComingFrom);
        fragment.setArguments(args);

        FullScreenViewActivity.ChildPosition = ChildPosition;
        FullScreenViewActivity.PatientID = PatientID;

        return fragment;
    }

    /**
     * The camera flag is cleared right after use so that a later resume does not add the same
     * photo again. Otherwise the existing adapter is notified; because getItemPosition returns
     * POSITION_NONE, every page is dropped and rebuilt from the same fragment list.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (comingFromCamera) {
            updateImage(photoPath);
            comingFromCamera = false;
        } else {
            if (viewPagerAdapter != null) {
                viewPagerAdapter.notifyDataSetChanged();
            }
        }
    }

    ViewPagerAdapter viewPagerAdapter = null;

    public FullViewCloseupFragment() {
        // Required empty public constructor
    }

    /**
     * Only acts once setDataAndPopulateViewPager has created an adapter. The old adapter is
     * detached before the new one is attached, and getFragments re-reads the case so that images
     * added or flagged since the last build are shown.
     */
    public void refreshAdapters() {
        if (viewPagerAdapter != null) {
            viewPager.setAdapter(null);
            viewPagerAdapter = new ViewPagerAdapter(getChildFragmentManager(), getFragments());
            viewPager.setAdapter(viewPagerAdapter);
        }
    }

    /**
     * Opens PermissionActivity with the same extras as the dialog's camera option; the IsArea
     * extra is the string "false", not a boolean.
     */
    private void moveToCameraActivity() {
        imageFrom = "Camera";
        Intent intent = new Intent(getContext(), PermissionActivity.class);
        intent.putExtra("ComingFrom", "FullViewCloseupFragment");
        intent.putExtra("IsArea", "false");
        startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_closeup_fullview, container, false);
    }

    /**
     * new Handler() binds to the calling thread's looper, so this must run on the UI thread;
     * posting defers the jump until pending layout work has run.
     */
    public void setCurrentPosition() {
        if (viewPager != null) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    viewPager.setCurrentItem(currentPage);
                }
            });
        }
    }

    /**
     * Needs the fragment's view to exist, since it calls getView(). The arguments read in
     * onViewCreated are overwritten by these values, and a 0 for ComingFrom's null case is not
     * guarded further down, where toLowerCase is called.
     */
    public void setDataAndPopulateViewPager(int ChildPosition, int ImagePositionInImagesList, int PatientID, String ComingFrom) {
        this.ChildPosition = ChildPosition;
        this.ImagePositionInImagesList = ImagePositionInImagesList;
        this.PatientID = PatientID;
        this.ComingFrom = ComingFrom;

        if (ComingFrom != null && ComingFrom.equals("AcceptedCases")) {
            getView().findViewById(R.id.iv_capture).setVisibility(View.GONE);
        }

        // The listener is added on each call, and each one only copies the selected index into the
        // static currentPage.
        viewPager = (ExtendedViewPager) getView().findViewById(R.id.vpPager);
        // watch for swipe
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Stored so that every adapter rebuild and setCurrentPosition return to this page.
                currentPage = position;
                System.out.println("FullViewFragment ViewPager is scrolled to position: " + viewPager.getCurrentItem());
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        List<ViewPagerFullViewFragmentCloseup> fList = getFragments();
        viewPagerAdapter = new ViewPagerAdapter(getChildFragmentManager(), fList);
        viewPager.setAdapter(viewPagerAdapter);
        // The limit equals the page count, so every closeup page stays alive once loaded;
        // ViewPager raises a limit below 1 to its default of 1, which covers the empty list.
        viewPager.setOffscreenPageLimit(fList.size());

        if (viewPager != null) {
            // Posted so the jump runs after the new adapter is in place; ViewPager clamps an index
            // past the last page, so a currentPage left from a longer list lands on the final
            // page.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    viewPager.setCurrentItem(currentPage);
                }
            });
        }

        // With no visible closeups outside the archive and accepted lists, the camera opens on its
        // own after 500 ms, unless the user has left the screen by then. The timer fires on a
        // background thread, so the move hops back to the UI thread of the activity held here.
        if (fList.isEmpty() && !ComingFrom.toLowerCase().contains("archive") && !ComingFrom.toLowerCase().contains("accepted")) {
            final Activity activity = getActivity();
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Cancelling inside the task ends the Timer's thread after its single run.
                    timer.cancel();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // isAdded stops the move if the fragment has been detached during the
                            // 500 ms wait.
                            if (isAdded())
                                moveToCameraActivity();
                        }
                    });
                }
            }, 500);
        }
    }

    /**
     * Only reads arguments and wires the buttons; the pager itself is filled later by
     * setDataAndPopulateViewPager.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null) {
            ChildPosition = getArguments().getInt(ARG_PARAM1);
            ImagePositionInImagesList = getArguments().getInt(ARG_PARAM2);
            PatientID = getArguments().getInt(ARG_PARAM3);
            ComingFrom = getArguments().getString(ARG_PARAM4);
        }

        // Giving the bottom bar a listener makes it clickable, so taps on it stop there instead of
        // reaching the page behind it.
        getView().findViewById(R.id.rl_bottom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // intentional event block
            }
        });

        // Accepted cases never get the capture button; every other source opens the camera/gallery
        // chooser from it.
        if (ComingFrom != null && ComingFrom.equals("AcceptedCases")) {
            view.findViewById(R.id.iv_capture).setVisibility(View.GONE);
        } else {
            ImageView ivCapture = (ImageView) view.findViewById(R.id.iv_capture);
            ivCapture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showImageSelectionDialog(true);
                }
            });
        }
    }



    /**
     * Keeps an image when its URL does not contain "thumbnail" (case-sensitive), does contain
     * "closeup" (any case) and is_deleted is 0; archived images pass only when ComingFrom contains
     * "archive" or showArchivedImages is true. Example: ".../Closeup_7.jpg" with is_archived 1,
     * showArchivedImages false and ComingFrom "Cases" is skipped, while
     * ".../closeup_thumbnail_7.jpg" is skipped in every mode.
     */
    private List<ViewPagerFullViewFragmentCloseup> getFragments() {
        List<ViewPagerFullViewFragmentCloseup> fList = new ArrayList<ViewPagerFullViewFragmentCloseup>();

        if (PatientID != -1) {
            List<CaseModel> casesList = AppManager.getInstance().getCurrentDataList(ComingFrom, PatientID);
            if (casesList != null) {
                if (ChildPosition != -1 && ChildPosition < casesList.size()) {
                    CaseModel caseModel = casesList.get(ChildPosition);

                    System.out.println("CaseModel.caseID: " + caseModel.getCase_id());
                    System.out.println("PatientID: " + PatientID);
                    System.out.println("ComingFrom: " + ComingFrom);

                    // An archive source or an archived case hides the capture button, so no new
                    // photo can be added there.
                    if (ComingFrom.toLowerCase().contains("archive") || caseModel.getIs_archived() == 1) {
                        getView().findViewById(R.id.iv_capture).setVisibility(View.GONE);
                    }

                    if (!caseModel.getCloseupImages().isEmpty()) {
                        for (int i = 0; i < caseModel.getCloseupImages().size(); i++) {
                            if (ComingFrom.toLowerCase().contains("archive")) {
                                if (!caseModel.getCloseupImages().get(i).getImage_url().contains("thumbnail") && caseModel.getCloseupImages().get(i).getImage_url().toLowerCase().contains("closeup") && caseModel.getCloseupImages().get(i).getIs_deleted() == 0) {
                                    ViewPagerFullViewFragmentCloseup pagerItem = ViewPagerFullViewFragmentCloseup.newInstance(caseModel.getCloseupImages().get(i), PatientID, ChildPosition);
                                    fList.add(pagerItem);
                                }
                            } else {
                                if (!CloseupImageDisplayActivity.showArchivedImages) {
                                    if (!caseModel.getCloseupImages().get(i).getImage_url().contains("thumbnail") && caseModel.getCloseupImages().get(i).getImage_url().toLowerCase().contains("closeup") && caseModel.getCloseupImages().get(i).getIs_archived() == 0 && caseModel.getCloseupImages().get(i).getIs_deleted() == 0) {
                                        ViewPagerFullViewFragmentCloseup pagerItem = ViewPagerFullViewFragmentCloseup.newInstance(caseModel.getCloseupImages().get(i), PatientID, ChildPosition);
                                        fList.add(pagerItem);
                                    }
                                } else {
                                    if (!caseModel.getCloseupImages().get(i).getImage_url().contains("thumbnail") && caseModel.getCloseupImages().get(i).getImage_url().toLowerCase().contains("closeup") && caseModel.getCloseupImages().get(i).getIs_deleted() == 0) {
                                        ViewPagerFullViewFragmentCloseup pagerItem = ViewPagerFullViewFragmentCloseup.newInstance(caseModel.getCloseupImages().get(i), PatientID, ChildPosition);
                                        fList.add(pagerItem);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return fList;
    }


    /**
     * Sync is flagged before anything is written. The case is saved first, then the image is put
     * at the front of its list and stored under getCase_id_case, then the thumbnail step runs. Any
     * exception is only printed, so steps done before it remain in place.
     */
    public void updateImage(String path) {
        try {
            if (PatientID != -1) {
                AppManager.getInstance().setDoSync(true);

                List<CaseModel> casesList = AppManager.getInstance().getCurrentDataList(ComingFrom, PatientID);
                if (casesList != null) {
                    if (ChildPosition != -1 && ChildPosition < casesList.size()) {
                        CaseModel caseModel = casesList.get(ChildPosition);

                        // The same record type serves both kinds; isArea decides is_closeup and
                        // which list receives it. The ids are 0 and the path fills name, URL and
                        // local path alike.
                        Image imageArea = new Image();
                        imageArea.setArea_image_id(0);
                        imageArea.setCase_id(caseModel.getCase_id());
                        imageArea.setCreated_time(AppManager.getInstance().getCurrentTime());
                        imageArea.setImage_id(0);
                        imageArea.setImage_name(path);
                        imageArea.setImage_url(path);
                        imageArea.setImageLocalPath(path);
                        imageArea.setIs_archived_image(0);
                        imageArea.setOrigin_x(3);
                        imageArea.setOrigin_y(4);
                        if (isArea.equals("true")) {
                            imageArea.setIs_closeup(0);
                        } else {
                            imageArea.setIs_closeup(1);
                        }
                        imageArea.setUpdated_time(AppManager.getInstance().getCurrentTime());

                        // Each added photo moves the newest time to now.
                        caseModel.setNewest_photo_time(AppManager.getInstance().getCurrentTime());

                        // This test must run before the image is added below; afterwards the lists
                        // are never both empty and the oldest time would never be set.
                        if (caseModel.getAreaImages().isEmpty() && caseModel.getCloseupImages().isEmpty()) {
                            caseModel.setOldest_photo_time(AppManager.getInstance().getCurrentTime());
                        }
                        DatabaseManager.getInstance(getContext()).addNewCaseWithEncryptedDataMembers(caseModel);

                        // Inserting at index 0 keeps the newest photo first in the list.
                        if (isArea.equals("true")) {
                            caseModel.getAreaImages().add(0, imageArea);
                        } else {
                            caseModel.getCloseupImages().add(0, imageArea);
                        }

                        DatabaseManager.getInstance(getContext()).saveNewImage(imageArea, caseModel.getCase_id_case());
                        createImageModelToSyncImage(imageArea, caseModel);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a thumbnail record like the full image but from photoPathTile and without a local
     * path, and adds it at index 0, ahead of the full image. It then rebuilds the pages from the
     * case's closeup list, writes the case back into the current data list, and shares it with
     * EditCaseActivity and ChatActivity.
     */
    private void createImageModelToSyncImage(Image image, CaseModel caseModel) {
        // create the thumbnail image model for syncing

        Image imageCloseupThumbnail = new Image();
        imageCloseupThumbnail.setArea_image_id(0);
        imageCloseupThumbnail.setCase_id(image.getCase_id());
        imageCloseupThumbnail.setCreated_time(AppManager.getInstance().getCurrentTime());
        imageCloseupThumbnail.setImage_id(0);
        imageCloseupThumbnail.setImage_name(photoPathTile);
        imageCloseupThumbnail.setImage_url(photoPathTile);
        imageCloseupThumbnail.setIs_archived_image(0);
        imageCloseupThumbnail.setOrigin_x(3);
        imageCloseupThumbnail.setOrigin_y(4);
        if (isArea.equals("true")) {
            imageCloseupThumbnail.setIs_closeup(0);
        } else {
            imageCloseupThumbnail.setIs_closeup(1);
        }
        imageCloseupThumbnail.setUpdated_time(AppManager.getInstance().getCurrentTime());

        if (isArea.equals("true")) {
            caseModel.getAreaImages().add(0, imageCloseupThumbnail);
        } else {
            caseModel.getCloseupImages().add(0, imageCloseupThumbnail);
        }

        DatabaseManager.getInstance(getContext()).saveNewImage(imageCloseupThumbnail, caseModel.getCase_id_case());


        List<ViewPagerFullViewFragmentCloseup> fList = new ArrayList<ViewPagerFullViewFragmentCloseup>();

        // Example: with ComingFrom "Cases" and showArchivedImages false, a new ".../closeup_9.jpg"
        // with is_archived 0 and is_deleted 0 passes and becomes a page.
        if (!caseModel.getCloseupImages().isEmpty()) {
            for (int i = 0; i < caseModel.getCloseupImages().size(); i++) {
                // Same filter as getFragments.
                if (!caseModel.getCloseupImages().get(i).getImage_url().contains("thumbnail") && caseModel.getCloseupImages().get(i).getImage_url().toLowerCase().contains("closeup") && (ComingFrom.toLowerCase().contains("archive") || CloseupImageDisplayActivity.showArchivedImages || caseModel.getCloseupImages().get(i).getIs_archived() == 0) && caseModel.getCloseupImages().get(i).getIs_deleted() == 0) {
                    ViewPagerFullViewFragmentCloseup pagerItem = ViewPagerFullViewFragmentCloseup.newInstance(caseModel.getCloseupImages().get(i), PatientID, ChildPosition);
                    fList.add(pagerItem);
                }
            }
        }

        // Refresh viewPager and its adapter
        viewPager.setAdapter(null);
        viewPagerAdapter = new ViewPagerAdapter(getChildFragmentManager(), fList);
        viewPager.setAdapter(viewPagerAdapter);

        if (PatientID != -1) {
            List<CaseModel> casesList = AppManager.getInstance().getCurrentDataList(ComingFrom, PatientID);
            if (casesList != null) {
                if (ChildPosition != -1 && ChildPosition < casesList.size()) {
                    // Removing and re-adding at the same index keeps the list size and leaves
                    // caseModel, with a fresh newest time, at ChildPosition.
                    casesList.remove(ChildPosition);

                    caseModel.setNewest_photo_time(AppManager.getInstance().getCurrentTime());
                    casesList.add(ChildPosition, caseModel);

                    // The static copies let those activities see the new images without reloading
                    // the case.
                    EditCaseActivity.caseModel = caseModel;
                    ChatActivity.caseModel = caseModel;

                    AppManager.getInstance().setDoSync(true);
                }
            }
        }

        // Clears the flag that getPermissionToWriteOnSDCard and onRequestPermissionsResult set
        // before opening the picker.
        AppManager.getInstance().setIsGalleryOpened(false);
    }

    /**
     * Holds the fragment list by reference. Returning POSITION_NONE from getItemPosition makes
     * every notifyDataSetChanged drop and rebuild all pages, which is how onResume and updateList
     * bring in changed data.
     */
    public class ViewPagerAdapter extends FragmentStatePagerAdapter {
        private List<ViewPagerFullViewFragmentCloseup> fragments;

        public ViewPagerAdapter(FragmentManager fm, List<ViewPagerFullViewFragmentCloseup> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        /**
         * Swaps in a new list and notifies, keeping the same adapter instead of detaching it.
         */
        public void updateList(List<ViewPagerFullViewFragmentCloseup> fragments) {
            this.fragments = fragments;
            notifyDataSetChanged();
        }
    }

    /**
     * open picture chooser dialog to allow user to either select an existing image from gallery
     * or to take a new one from camera
     */
    String imageFrom = "";
    /**
     * Request code passed to startActivityForResult for the image picker; imageFrom above records
     * the last dialog choice as "Camera", "Gallery" or "Cancel".
     */
    final int PICK_IMAGE_REQUEST = 1;

    /**
     * Each option sets its own label black and the other two grey, records imageFrom, and
     * dismisses the dialog. Camera opens PermissionActivity as moveToCameraActivity does, Gallery
     * goes through the storage permission check, and Cancel only closes.
     */
    private void showImageSelectionDialog(final boolean isArea) {
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_choose_image);

        final RelativeLayout rlHeader = (RelativeLayout) dialog.findViewById(R.id.rl_header);

        // Header color is fixed here rather than taken from the layout.
        rlHeader.setBackgroundColor(Color.parseColor("#187CEF"));

        final RelativeLayout rlCamera = (RelativeLayout) dialog.findViewById(R.id.rl_camera);
        final RelativeLayout rlGallery = (RelativeLayout) dialog.findViewById(R.id.rl_gallery);
        final RelativeLayout rlCancel = (RelativeLayout) dialog.findViewById(R.id.rl_cancel);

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

                Intent intent = new Intent(getContext(), PermissionActivity.class);
                intent.putExtra("ComingFrom", "FullViewCloseupFragment");
                intent.putExtra("IsArea", "false");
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

    /**
     * Sets the gallery-opened flag first. If WRITE_EXTERNAL_STORAGE is missing, it asks for it
     * with request code 2 and the picker opens from onRequestPermissionsResult instead; otherwise
     * the picker opens here at once.
     */
    void getPermissionToWriteOnSDCard() {
        AppManager.getInstance().setIsGalleryOpened(true);

        List<String> listPermissionsNeeded = new ArrayList<>();

        final String permission_1 = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        int storage = ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), permission_1);

        if (storage != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(permission_1);
        }

        if (listPermissionsNeeded.isEmpty() != true) {
            // Set before the system permission prompt appears and cleared once the picker is
            // launched or, on denial, after a delay.
            PermissionActivity.isPermissionActivityOnTop = true;
            requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 2);
        } else {
            // The ACTION_PICK action is replaced below; on KitKat and later ACTION_OPEN_DOCUMENT
            // with CATEGORY_OPENABLE asks only for openable, local documents, earlier versions use
            // ACTION_GET_CONTENT.
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.putExtra("android.intent.extra.LOCAL_ONLY", true);
            } else {
                intent.setAction(Intent.ACTION_GET_CONTENT);
            }

            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST);
            PermissionActivity.isPermissionActivityOnTop = false;
        }
    }

    /**
     * hasAllPermissions stays true unless some entry is not granted; an empty grantResults array
     * therefore counts as granted. Example: [GRANTED, DENIED] gives false and takes the denial
     * branch.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean hasAllPermissions = true;
        for (int i = 0; grantResults.length > i; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                hasAllPermissions = false;
            }
        }

        if (hasAllPermissions) {
            AppManager.getInstance().setIsGalleryOpened(true);
            // Builds the same picker intent as getPermissionToWriteOnSDCard.
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.putExtra("android.intent.extra.LOCAL_ONLY", true);
            } else {
                intent.setAction(Intent.ACTION_GET_CONTENT);
            }

            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST);
            PermissionActivity.isPermissionActivityOnTop = false;
        } else {
            System.out.println("Permission denial block");
            // On denial the gallery and permission flags are reset after 3000 ms on the UI thread,
            // so they stay set while the denial is handled elsewhere.
            final Activity activity = getActivity();
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            System.out.println("Permission denial block, fullViewCloseupFragment");
                            AppManager.getInstance().setIsGalleryOpened(false);
                            PermissionActivity.isPermissionActivityOnTop = false;
                        }
                    });
                }
            }, 3000);
        }

    }

    /**
     * Only RESULT_OK with a data URI is handled; a cancelled picker or a missing URI returns
     * without change. The bitmap and URI go to GalleryPreviewActivity through its static fields
     * with isArea false, and the activity is started only when AppManager could decode the image.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (data == null || data.getData() == null) {
                return;
            }

            Uri uri = data.getData();

            Bitmap bitmap = AppManager.getInstance().getBitmapFromUri(uri);

            if (bitmap != null) {
                GalleryPreviewActivity.bitmap = bitmap;
                GalleryPreviewActivity.comingFrom = "FullViewCloseupFragment";
                GalleryPreviewActivity.isArea = false;
                GalleryPreviewActivity.uri = uri;
                Intent intent = new Intent(getContext(), GalleryPreviewActivity.class);
                startActivity(intent);
            } else {
                // A null bitmap means the selected image could not be decoded, so the user sees a
                // message and nothing is added.
                Toast.makeText(getContext(), "Could not open the selected image", Toast.LENGTH_LONG).show();
            }
        }
    }
}

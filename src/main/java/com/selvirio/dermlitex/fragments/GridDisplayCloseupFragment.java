/*
 * Shows one case's closeup thumbnails in a grid with a footer that counts them and toggles
 * archived ones, and acts on the thumbnails the user checks. The case is the one at ChildPosition
 * in the list AppManager returns for ComingFrom and PatientID, and its CaseModel objects are
 * edited in place alongside DatabaseManager writes, with setDoSync(true) after each change.
 * Checked thumbnails are mapped to their full-size entries for archive, recover and delete, or
 * shared as email attachments or through a two-dialog review request. New photos come in through
 * the camera path on resume or a gallery pick handed to GalleryPreviewActivity, and
 * setDataAndPopulateViewPager must run once the view exists before refreshAdapters or the buttons
 * can act.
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
import com.selvirio.dermlitex.BaseActivity;
import com.selvirio.dermlitex.ChatActivity;
import com.selvirio.dermlitex.CloseupImageDisplayActivity;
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

public class GridDisplayCloseupFragment extends Fragment
{

    /**
     * Bundle keys for the four newInstance values, read back in onCreate as ChildPosition,
     * ImagePositionInImagesList, PatientID and ComingFrom.
     */
    private static final String ARG_PARAM1="param1";
    private static final String ARG_PARAM2="param2";
    private static final String ARG_PARAM3="param3";
    private static final String ARG_PARAM4="param4";
    /**
     * Public static values read by this fragment: isArea equal to "true" files a new photo as an
     * area image and anything else as close-up, photoPath and photoPathTile are the full-size and
     * thumbnail paths, and comingFromCamera tells onResume to add them.
     */
    public static String isArea="";
    public static	String photoPath="";
    public static	String photoPathTile="";
    public static	boolean comingFromCamera=false;
    /**
     * Password dialog views, assigned in secondDialogForMultipleCases; etPassword is read again
     * when the request is built.
     */
    TextView btnShareSecondPopUp;
    Dialog dialogPassword;
    EditText etPassword;
    GridAdapter gridAdapter;
    GridViewWithHeaderAndFooter gridView;
    /**
     * -1 means unset; the image getters return an empty list and updateImage does nothing when
     * PatientID is -1 or ChildPosition is -1 or past the end of the case list.
     */
    int ChildPosition=-1;
    int ImagePositionInImagesList=-1;
    int PatientID=-1;
    /**
     * Chooses which case list AppManager returns; a value containing "archive" in any letter case
     * turns the grid into the archive view, and exactly "AcceptedCases" hides the capture button.
     */
    String ComingFrom="";

    @Override
    public void onResume()
    {
        super.onResume();
        // When comingFromCamera is set, the new photo is added through updateImage and the flag is
        // cleared so a later resume does not add it twice; otherwise the adapter only redraws its
        // current list without re-filtering.
        if(comingFromCamera)
        {
            updateImage(photoPathTile);
            comingFromCamera = false;
        }
        else
        {
            if(gridAdapter!=null)
            {
                gridAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Re-filters the current case's thumbnails into the adapter and rewrites the footer labels.
     * footerView is assigned in setDataAndPopulateViewPager just before gridAdapter, so a non-null
     * adapter means the footer exists too.
     */
    public void refreshAdapters()
	{
		if(gridAdapter!=null)
		{
			List<Image> images = new ArrayList<>();
			// The archive view lists every non-deleted thumbnail, ignores showArchivedImages and
			// hides the footer.
			if(ComingFrom.toLowerCase().contains("archive"))
			{
				images = getAllImages();
				gridAdapter.setData(images);
				footerView.setVisibility(View.GONE);
			}
			else
			{
				// showArchivedImages is a static field on CloseupImageDisplayActivity, so its
				// value carries across every screen that reads it.
				if(CloseupImageDisplayActivity.showArchivedImages)
                {
                    images = getAllImages();
                }
                else
                {
                    images = getUnArchivedImages();
                }

                List<Image> archivedImages = getArchivedImages();

                TextView btn_no_of_images = (TextView)footerView.findViewById(R.id.btn_no_of_images);
                // With 4 thumbnails listed the label reads "4 Closeup Photos"; the count follows
                // the current filter, so archived photos are included only while they are shown.
                btn_no_of_images.setText(images.size()+" Closeup Photos");

                TextView btn_show_hide_archived_images = (TextView)footerView.findViewById(R.id.btn_show_hide_archived_images);
                // For two archived thumbnails the label is "Show 2 Archived Photos" while hidden
                // and "Hide 2 Archived Photos" while shown; with none it is blank.
                if(archivedImages.size() == 0)
                {
                    btn_show_hide_archived_images.setText("");
                }
                else if(CloseupImageDisplayActivity.showArchivedImages == false)
                {
                    btn_show_hide_archived_images.setText("Show "+archivedImages.size()+" Archived Photos");
                }
                else
                {
                    btn_show_hide_archived_images.setText("Hide "+archivedImages.size()+" Archived Photos");
                }

				gridAdapter.setData(images);
			}
		}

	}
    /**
     * Starts PermissionActivity with extras naming this fragment and marking the photo as not an
     * area image; the camera option of the selection dialog builds the same intent.
     */
    private void moveToCameraActivity()
    {
        imageFrom = "Camera";
        Intent intent = new Intent(getContext(), PermissionActivity.class);
        intent.putExtra("ComingFrom", "GridDisplayCloseupFragment");
        intent.putExtra("IsArea", "false");
        startActivity(intent);
    }
	/**
	 * Switches the adapter's editing mode and shows the bottom bar, which holds the share and
	 * trash buttons, only while editing; getView() is dereferenced, so the view must already
	 * exist.
	 */
	public void enableEditing(boolean isEnabled)
	{
        if(gridAdapter!=null)
        {
        	gridAdapter.enableEditingMode(isEnabled);
        }

        if(isEnabled == true)
        {
            getView().findViewById(R.id.rl_bottom_bar).setVisibility(View.VISIBLE);
        }
        else
        {
            getView().findViewById(R.id.rl_bottom_bar).setVisibility(View.GONE);
        }
	}
    /**
     * Packs the arguments into a Bundle so the system can recreate the fragment through the empty
     * constructor and still find them in onCreate.
     */
    public static GridDisplayCloseupFragment newInstance(int ChildPosition, int ImagePositionInImagesList, int PatientID, String ComingFrom)
    {
        GridDisplayCloseupFragment fragment = new GridDisplayCloseupFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, ChildPosition);
        args.putInt(ARG_PARAM2, ImagePositionInImagesList);
        args.putInt(ARG_PARAM3, PatientID);
        args.putString(ARG_PARAM4, ComingFrom);
        fragment.setArguments(args);
        return fragment;
    }
    public GridDisplayCloseupFragment(){}
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults of -1 and an empty ComingFrom until
        // setDataAndPopulateViewPager sets them.
        if (getArguments() != null)
        {
            ChildPosition = getArguments().getInt(ARG_PARAM1);
            ImagePositionInImagesList = getArguments().getInt(ARG_PARAM2);
            PatientID = getArguments().getInt(ARG_PARAM3);
            ComingFrom = getArguments().getString(ARG_PARAM4);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		View view = inflater.inflate(R.layout.fragment_closeup_grid_display, container, false);

        // Accepted cases get no capture button; every other source opens the camera or gallery
        // chooser.
        if(ComingFrom != null && ComingFrom.equals("AcceptedCases"))
        {
            view.findViewById(R.id.iv_capture).setVisibility(View.GONE);
        }
        else
        {
            // OnClickListener for Add Button to add tiles
            ImageView ivCapture = (ImageView) view.findViewById(R.id.iv_capture);
            ivCapture.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showImageSelectionDialog(true);
                }
            });
        }

        view.findViewById(R.id.rl_upload).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
				// Only checks that at least one thumbnail is checked; onOtherButtonClickShare
				// collects the selection again once a share option is tapped.
				List<Image> images = gridAdapter.getAllImages();

                List<Image> selectedImages = new ArrayList<>();

                for(int i=0;i<images.size();i++)
                {
                    if(images.get(i).isCheckedInGridDisplay())
                    {
                        selectedImages.add(images.get(i));
                    }
                }

                if(!selectedImages.isEmpty())
                {
					showActionSheet();
                }
                else
                {
                    ((CloseupImageDisplayActivity)getActivity()).showMessage(getContext(),"Please select some cases to share");
                }
            }
        });

        // Rebuilds allSelectedImages as the full-size entries behind each checked thumbnail, then
        // counts their archive states to decide which actions the sheet offers.
        view.findViewById(R.id.rl_trash).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
				if(gridAdapter!=null)
				{
					List<Image> images = gridAdapter.getAllImages();

					if(allSelectedImages.size()>0)
					{
						allSelectedImages.clear();
					}
					allSelectedImages = new ArrayList<>();
					List<Image> image=new ArrayList<>();
                    // Every case in the list is searched, not only the one at ChildPosition, so a
                    // thumbnail matches in whichever case holds its URL.
                    List<CaseModel> casesList = AppManager.getInstance().getCurrentDataList(ComingFrom, PatientID);
                    for (int i = 0; i < images.size(); i++) {

                        if (images.get(i).isCheckedInGridDisplay() == true) {
                            List<CaseModel> cases = casesList;
                            for (int j = 0; j < cases.size(); j++) {
                                CaseModel caseModel1 = cases.get(j);
                                image = caseModel1.getCloseupImages();

                                // Derives the full-size name from the thumbnail URL: for
                                // folder/abc_thumbnail.jpg the last path part is abc_thumbnail.jpg
                                // and the text before "_thumbnail" is abc.
                                String largeImageName = "";
                                for (int l = 0; l < image.size(); l++) {
                                    if (!images.isEmpty() && image.get(l).getImage_url().equals(images.get(i).getImage_url())) {
                                        String[] largeImageNameSplitted = image.get(l).getImage_url().split("/");
                                        largeImageName = largeImageNameSplitted[largeImageNameSplitted.length - 1];
                                        largeImageName = largeImageName.split("_thumbnail")[0];
                                        break;
                                    }

                                }
                                // The first URL that contains that name and lacks "thumbnail" is
                                // taken as the full-size image; the empty-name check stops a case
                                // with no match, whose name stays "", from matching its first URL.
                                for (int l = 0; l < image.size(); l++) {
                                    if (image.get(l).getImage_url().contains(largeImageName) && !largeImageName.equals("") && !image.get(l).getImage_url().contains("thumbnail")) {
                                        allSelectedImages.add(image.get(l));
                                        break;
                                    }
                                }

                            }


                        }
                    }


					int totalImages = allSelectedImages.size();
					Image image1;
					int unarchivedImagesCount = 0;
					int archivedImagesCount = 0;

					// is_archived 1 counts as archived and 0 as unarchived; any other value falls
					// in neither count but is still part of totalImages.
					for(int i = 0; i<allSelectedImages.size(); i++)
					{
						image1 = allSelectedImages.get(i);
						if(image1.getIs_archived() == 1)
						{
							archivedImagesCount++;
						}
						else if(image1.getIs_archived() == 0)
						{
							unarchivedImagesCount++;
						}
					}

					// With nothing checked, or no full-size entry found, no sheet appears.
					if(totalImages>0)
					{
						showActionSheet(totalImages,unarchivedImagesCount,archivedImagesCount);
					}
				}

            }
        });

        return view;
    }

	/**
	 * Offers only the actions that apply, and the button order fixes the index passed on: with 1
	 * archived and 2 unarchived out of 3, the buttons "Recover 1", "Archive 2" and "Delete 3" are
	 * indices 0, 1 and 2; with only one kind, that action is 0 and delete is 1. When both counts
	 * are 0 nothing is shown.
	 */
	public void showActionSheet(int total,int unarchivedImagesCount,int archivedImagesCount)
	{
		String delete="Delete "+total+" Photo(s) Permanently";
		String archive="Archive "+unarchivedImagesCount+" Photo(s) Permanently";
		String recover="Recover "+archivedImagesCount+" Photo(s) Permanently";

		if(archivedImagesCount>0 && unarchivedImagesCount>0)
		{
			ActionSheet.createBuilder(getContext(), getFragmentManager())
					.setCancelButtonTitle("Cancel")
					.setOtherButtonTitles(recover,archive,delete)
					.setCancelableOnTouchOutside(true)
					.setListener(new ActionSheet.ActionSheetListener() {

	                    @Override
	                    public void onDismiss(ActionSheet actionSheet, boolean isCancel)
	                    {
	                    }

	                    @Override
	                    public void onOtherButtonClick(ActionSheet actionSheet, int index)
	                    {
							onOtherButtonClickActionSheet(actionSheet,index);
	                    }

	                }).show();
		}
		else if(archivedImagesCount>0)
		{
			ActionSheet.createBuilder(getContext(), getFragmentManager())
					.setCancelButtonTitle("Cancel")
					.setOtherButtonTitles(recover, delete)
					.setCancelableOnTouchOutside(true)
					.setListener(new ActionSheet.ActionSheetListener() {

						@Override
						public void onDismiss(ActionSheet actionSheet, boolean isCancel)
						{

						}

						@Override
						public void onOtherButtonClick(ActionSheet actionSheet, int index)
						{
							onOtherButtonClickActionSheet(actionSheet,index);
						}

					}).show();
		}
		else if(unarchivedImagesCount>0)
		{
			ActionSheet.createBuilder(getContext(), getFragmentManager())
					.setCancelButtonTitle("Cancel")
					.setOtherButtonTitles(archive, delete)
					.setCancelableOnTouchOutside(true)
					.setListener(new ActionSheet.ActionSheetListener() {

						@Override
						public void onDismiss(ActionSheet actionSheet, boolean isCancel)
						{

						}

						@Override
						public void onOtherButtonClick(ActionSheet actionSheet, int index)
						{
							onOtherButtonClickActionSheet(actionSheet,index);
						}

					}).show();
		}
	}

	/**
	 * Recomputes the selection and the archive counts from the adapter's check marks at tap time,
	 * the same way the trash handler did, so index maps onto the same button layout that was
	 * shown; then runs one action on allSelectedImages.
	 */
	public void onOtherButtonClickActionSheet(ActionSheet actionSheet, int index)
	{
		List<Image> images = gridAdapter.getAllImages();

		if(allSelectedImages.size()>0)
		{
			allSelectedImages.clear();
		}
		allSelectedImages = new ArrayList<>();

		List<Image> image=new ArrayList<>();
		// Collects the thumbnail entries from the case lists whose URLs equal the checked ones;
		// the second pass below uses them.
		List<Image> selectedImages = new ArrayList<>();
        List<CaseModel> casesList = AppManager.getInstance().getCurrentDataList(ComingFrom, PatientID);
		for(int i=0;i<images.size();i++)
		{

			if(images.get(i).isCheckedInGridDisplay() ==true)

			{
				List<CaseModel> cases = casesList;
				for (int j=0;j<cases.size();j++) {
					CaseModel caseModel1=cases.get(j);
					image =caseModel1.getCloseupImages();

					String largeImageName = "";
					for (int l=0;l<image.size();l++)
					{
						if(!images.isEmpty() && image.get(l).getImage_url().equals(images.get(i).getImage_url()))
						{
							selectedImages.add(image.get(l));
							String[] largeImageNameSplitted = image.get(l).getImage_url().split("/");
							largeImageName = largeImageNameSplitted[largeImageNameSplitted.length-1];
							largeImageName = largeImageName.split("_thumbnail")[0];
							break;
						}

					}
					for (int l=0;l<image.size();l++)
					{
						if (image.get(l).getImage_url().contains(largeImageName) && !largeImageName.equals("") && !image.get(l).getImage_url().contains("thumbnail"))
						{
							allSelectedImages.add(image.get(l));
							break;
						}
					}

				}


			}
		}

		Image image1;
		int unarchivedImagesCount = 0;
		int archivedImagesCount = 0;

		for(int i = 0; i< allSelectedImages.size(); i++)
		{
			image1 = allSelectedImages.get(i);
			if(image1.getIs_archived() == 1)
			{
				archivedImagesCount++;
			}
			else if(image1.getIs_archived() == 0)
			{
				unarchivedImagesCount++;
			}
		}


        // In each branch whose index matches, the thumbnail entry from the case list is also
        // appended to allSelectedImages, so the action receives the full-size entries followed by
        // their thumbnails; with a two-button sheet an index above 1 appends nothing.
        List<CaseModel> cases = casesList;
		for(int i = 0; i<selectedImages.size(); i++)
		{
			for (int j=0;j<cases.size();j++) {
				CaseModel caseModel1=cases.get(j);
				image =caseModel1.getCloseupImages();
				for (int l=0;l<image.size();l++)
				{
					if(!images.isEmpty() && image.get(l).getImage_url().equals(selectedImages.get(i).getImage_url()))
					{
						if(archivedImagesCount>0 && unarchivedImagesCount>0)
						{
							if(index==0)
							{
								System.out.println("Recover");
								allSelectedImages.add(image.get(l));
							}
							else if(index==1)
							{
								System.out.println("Archive");
								allSelectedImages.add(image.get(l));
							}
							else
							{
								System.out.println("Delete");
								allSelectedImages.add(image.get(l));
							}
						}
						else if(archivedImagesCount>0)
						{
							if(index==0)
							{
								System.out.println("Recover");
								allSelectedImages.add(image.get(l));
							}
							else if(index==1)
							{
								System.out.println("Delete");
								allSelectedImages.add(image.get(l));
							}
						}
						else if(unarchivedImagesCount>0)
						{
							if(index==0)
							{
								System.out.println("Archive");
								allSelectedImages.add(image.get(l));
							}
							else if(index==1)
							{
								System.out.println("Delete");
								allSelectedImages.add(image.get(l));
							}
						}
					}
				}

			}


		}

		// Same index mapping as showActionSheet: recover, archive, delete when both kinds are
		// present, otherwise the single applicable action followed by delete.
		if(archivedImagesCount>0 && unarchivedImagesCount>0)
		{
			if(index==0)
			{
				System.out.println("Recover");
				recoverImages();
			}
			else if(index==1)
			{
				System.out.println("Archive");
				archiveImages();
			}
			else
			{
				System.out.println("Delete");
				deleteImages();
			}
		}
		else if(archivedImagesCount>0)
		{
			if(index==0)
			{
				System.out.println("Recover");
				recoverImages();
			}
			else if(index==1)
			{
				System.out.println("Delete");
				deleteImages();
			}
		}
		else if(unarchivedImagesCount>0)
		{
			if(index==0)
			{
				System.out.println("Archive");
				archiveImages();
			}
			else if(index==1)
			{
				System.out.println("Delete");
				deleteImages();
			}
		}
	}

	/**
	 * Writes the recover to the database, then sets the archive flag back to 0 on every case-list
	 * entry whose URL matches a selected one, so the grid filters see the change without
	 * reloading. Does nothing when the selection is empty.
	 */
	public void recoverImages()
	{
		if(allSelectedImages.size()>0)
		{
			DatabaseManager.getInstance(getContext()).recoverImages(allSelectedImages);
            List<CaseModel> cases = AppManager.getInstance().getCurrentDataList(ComingFrom, PatientID);

			for(int i=0;i<allSelectedImages.size();i++)
			{
				for(int j=0;j<cases.size();j++)
				{
                    List<Image> closeupImages = cases.get(j).getCloseupImages();

					for(int k=0;k<closeupImages.size();k++)
					{
						if(allSelectedImages.get(i).getImage_url().equals(closeupImages.get(k).getImage_url()))
						{
                            closeupImages.get(k).setIs_archived_image(0);
						}
					}
				}
			}
			// Marks data for sync and re-filters, so recovered photos show again in the default
			// unarchived view.
			AppManager.getInstance().setDoSync(true);
				refreshAdapters();
		}
	}

	/**
	 * Mirrors recoverImages with the archive flag set to 1; here the sync flag and refresh run
	 * even when the selection is empty.
	 */
	public void archiveImages()
	{
		if(allSelectedImages.size()>0)
		{
			DatabaseManager.getInstance(getContext()).archiveImages(allSelectedImages);
            List<CaseModel> cases = AppManager.getInstance().getCurrentDataList(ComingFrom, PatientID);

			for(int i=0;i<allSelectedImages.size();i++)
			{
				for(int j=0;j<cases.size();j++)
				{
					List<Image> closeupImages =cases.get(j).getCloseupImages();

					for(int k=0;k<closeupImages.size();k++)
					{
						if(allSelectedImages.get(i).getImage_url().equals(closeupImages.get(k).getImage_url()))
						{
                            closeupImages.get(k).setIs_archived_image(1);
						}
					}
				}
			}
		}
		AppManager.getInstance().setDoSync(true);
		refreshAdapters();
	}

	/**
	 * Deletes from the database, starts the removal task AppManager's upload and deletion manager
	 * holds, then drops matching entries from the in-memory case lists before refreshing.
	 */
	public void deleteImages()
	{
		if(allSelectedImages.size()>0)
		{
			DatabaseManager.getInstance(getContext()).deleteImages(allSelectedImages);
			AppManager.getInstance().getImageUploadingAndDeletionManagerInstance().getDeleteImageFromAWSAndDropboxTask().execute();
            List<CaseModel> cases = AppManager.getInstance().getCurrentDataList(ComingFrom, PatientID);
			for(int i=0;i<allSelectedImages.size();i++)
			{
				for(int j=0;j<cases.size();j++)
				{
					List<Image> closeupImages =  cases.get(j).getCloseupImages();

					for(int k=0;k<closeupImages.size();k++)
					{
						if(allSelectedImages.get(i).getImage_url().equals(closeupImages.get(k).getImage_url()))
						{
                            closeupImages.remove(k);
						}
					}
				}
			}
			AppManager.getInstance().setDoSync(true);
			refreshAdapters();
		}
	}
	/**
	 * Returns the non-deleted thumbnails of the case at ChildPosition whose is_archived is 1; the
	 * footer's show/hide label counts these. Unset or out-of-range positions give an empty list.
	 */
	private List<Image> getArchivedImages()
    {
        List<Image> fList = new ArrayList<>();
        if(PatientID!=-1)
        {
            // Get the CasesModel
            List<CaseModel> casesList = AppManager.getInstance().getCurrentDataList(ComingFrom, PatientID);
            if(ChildPosition!=-1 && ChildPosition<casesList.size())
            {
                //get the case model and show all images
                CaseModel caseModel = casesList.get(ChildPosition);

                System.out.println("CaseModel.caseID: " + caseModel.getCase_id());
                System.out.println("PatientID: " + PatientID);
                System.out.println("ComingFrom: " + ComingFrom);
                Image image;

                // Side effect repeated in each image getter: in an archive view of an archived
                // case the capture button is hidden, which requires the fragment's view to exist.
                if (ComingFrom.toLowerCase().contains("archive")) {
                    //If coming from the archive case list then hide the add image button
                    if (caseModel.getIs_archived() == 1) {
                        getView().findViewById(R.id.iv_capture).setVisibility(View.GONE);
                    }
                }

                if (!caseModel.getCloseupImages().isEmpty()) {
                    for (int i = 0; i < caseModel.getCloseupImages().size(); i++) {
                        if (caseModel.getCloseupImages().get(i).getImage_url().contains("thumbnail"))//This hides the big images
                        {
                            if (caseModel.getCloseupImages().get(i).getIs_deleted() == 0) {

                                image = caseModel.getCloseupImages().get(i);

                                if (image.getIs_archived() == 1) {
                                    fList.add(image);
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
     * Default grid content: non-deleted thumbnails whose is_archived is 0.
     */
    private List<Image> getUnArchivedImages()
    {
        List<Image> fList = new ArrayList<>();
        if(PatientID!=-1)
        {
            // Get the CasesModel
            List<CaseModel> casesList = AppManager.getInstance().getCurrentDataList(ComingFrom, PatientID);
            if(ChildPosition!=-1 && ChildPosition<casesList.size())
            {
                //get the case model and show all images
                CaseModel caseModel = casesList.get(ChildPosition);

                System.out.println("CaseModel.caseID: " + caseModel.getCase_id());
                System.out.println("PatientID: " + PatientID);
                System.out.println("ComingFrom: " + ComingFrom);
                Image image;

                if (ComingFrom.toLowerCase().contains("archive")) {
                    //If coming from the archive case list then hide the add image button
                    if (caseModel.getIs_archived() == 1) {
                        getView().findViewById(R.id.iv_capture).setVisibility(View.GONE);
                    }
                }

                if (!caseModel.getCloseupImages().isEmpty()) {
                    for (int i = 0; i < caseModel.getCloseupImages().size(); i++) {
                        if (caseModel.getCloseupImages().get(i).getImage_url().contains("thumbnail"))//This hides the big images
                        {
                            if (caseModel.getCloseupImages().get(i).getIs_archived() == 0 && caseModel.getCloseupImages().get(i).getIs_deleted() == 0) {
                                image = caseModel.getCloseupImages().get(i);
                                fList.add(image);
                            }
                        }

                    }
                }
            }
        }

        return fList;
    }
	
    /**
     * Every non-deleted thumbnail whatever its archive state, used for the archive view and while
     * archived photos are shown.
     */
    private List<Image> getAllImages()
    {
        List<Image> fList = new ArrayList<>();
        if(PatientID!=-1)
        {
            // Get the CasesModel
            List<CaseModel> casesList = AppManager.getInstance().getCurrentDataList(ComingFrom, PatientID);
            if(ChildPosition!=-1 && ChildPosition<casesList.size())
            {
                //get the case model and show all images
                CaseModel caseModel = casesList.get(ChildPosition);

                System.out.println("CaseModel.caseID: " + caseModel.getCase_id());
                System.out.println("PatientID: " + PatientID);
                System.out.println("ComingFrom: " + ComingFrom);
                Image image;

                if (ComingFrom.toLowerCase().contains("archive")) {
                    //If coming from the archive case list then hide the add image button
                    if (caseModel.getIs_archived() == 1) {
                        getView().findViewById(R.id.iv_capture).setVisibility(View.GONE);
                    }
                }

                if (!caseModel.getCloseupImages().isEmpty()) {
                    for (int i = 0; i < caseModel.getCloseupImages().size(); i++) {
                        if (caseModel.getCloseupImages().get(i).getImage_url().contains("thumbnail"))//This hides the big images
                        {
                            if (caseModel.getCloseupImages().get(i).getIs_deleted() == 0) {
                                image = caseModel.getCloseupImages().get(i);
                                fList.add(image);
                            }
                        }

                    }
                }
            }
        }

        return fList;
    }

    /**
     * Entries chosen for the latest archive, recover or delete; the trash handler and
     * onOtherButtonClickActionSheet each rebuild it before use.
     */
    public List<Image> allSelectedImages = new ArrayList<>();
	/**
	 * Created in setDataAndPopulateViewPager; refreshAdapters rewrites its two labels.
	 */
	View footerView = null;

    /**
     * Stores the case selection and builds the grid: filters thumbnails by showArchivedImages,
     * inflates and labels the footer, then creates and attaches the adapter. It reads getView(),
     * so it must run after onCreateView, and before refreshAdapters, which relies on footerView
     * and gridAdapter.
     */
    public void setDataAndPopulateViewPager(int ChildPosition, int ImagePositionInImagesList, int PatientID, String ComingFrom)
    {
        this.ChildPosition = ChildPosition;
        this.ImagePositionInImagesList = ImagePositionInImagesList;
        this.PatientID = PatientID;
        this.ComingFrom = ComingFrom;

        if(ComingFrom != null && ComingFrom.equals("AcceptedCases"))
        {
            getView().findViewById(R.id.iv_capture).setVisibility(View.GONE);
        }

		List<Image> images = new ArrayList<>();
		if(CloseupImageDisplayActivity.showArchivedImages)
		{
			images = getAllImages();
		}
		else
		{
			images = getUnArchivedImages();
		}

		List<Image> archivedImages = getArchivedImages();

        gridView = (GridViewWithHeaderAndFooter) getView().findViewById(R.id.gv_content);
		footerView = LayoutInflater.from(getActivity()).inflate(R.layout.grid_view_footer, null);

		TextView btn_no_of_images = (TextView)footerView.findViewById(R.id.btn_no_of_images);
		btn_no_of_images.setText(images.size()+" Closeup Photos");

		TextView btn_show_hide_archived_images = (TextView)footerView.findViewById(R.id.btn_show_hide_archived_images);
		if(archivedImages.size() == 0)
		{
			btn_show_hide_archived_images.setText("");
		}
		else if(CloseupImageDisplayActivity.showArchivedImages == false)
		{
			btn_show_hide_archived_images.setText("Show "+archivedImages.size()+" Archived Photos");
		}
		else
		{
			btn_show_hide_archived_images.setText("Hide "+archivedImages.size()+" Archived Photos");
		}

		// Flips the shared static flag and re-filters, so each tap swaps between unarchived-only
		// and all thumbnails and updates this label.
		btn_show_hide_archived_images.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(CloseupImageDisplayActivity.showArchivedImages == true)
				{
					CloseupImageDisplayActivity.showArchivedImages = false;
				}
				else
				{
					CloseupImageDisplayActivity.showArchivedImages = true;
				}
				refreshAdapters();
			}
		});

		gridView.addFooterView(footerView);

        // The adapter starts with editing off; enableEditing switches it later.
        gridAdapter = new GridAdapter(getActivity(), images, false);
        gridView.setAdapter(gridAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {

            }
        });

    }

    /**
     * Picks the filter from ComingFrom alone: archive views get every non-deleted thumbnail and
     * others only unarchived ones. Unlike the other getters it also returns an empty list for a
     * null case list.
     */
    private List<Image> getImages()
    {
        List<Image> fList = new ArrayList<>();
        if(PatientID!=-1)
        {
            // Get the CasesModel
            List<CaseModel> casesList = AppManager.getInstance().getCurrentDataList(ComingFrom, PatientID);
            if(casesList!=null && ChildPosition!=-1 && ChildPosition<casesList.size())
            {
                //get the case model and show all images
                CaseModel caseModel = casesList.get(ChildPosition);

                System.out.println("CaseModel.caseID: " + caseModel.getCase_id());
                System.out.println("PatientID: " + PatientID);
                System.out.println("ComingFrom: " + ComingFrom);
                Image image;

                if (ComingFrom.toLowerCase().contains("archive")) {
                    //If coming from the archive case list then hide the add image button
                    if (caseModel.getIs_archived() == 1) {
                        getView().findViewById(R.id.iv_capture).setVisibility(View.GONE);
                    }
                }

                if (!caseModel.getCloseupImages().isEmpty()) {
                    for (int i = 0; i < caseModel.getCloseupImages().size(); i++) {
                        if (ComingFrom.toLowerCase().contains("archive")) {
                            if (caseModel.getCloseupImages().get(i).getImage_url().contains("thumbnail"))//This hides the big images
                            {
                                if (caseModel.getCloseupImages().get(i).getIs_deleted() == 0) {
                                    image = caseModel.getCloseupImages().get(i);
                                    fList.add(image);
                                }
                            }
                        } else {
                            if (caseModel.getCloseupImages().get(i).getImage_url().contains("thumbnail"))//This hides the big images
                            {
                                if (caseModel.getCloseupImages().get(i).getIs_archived() == 0 && caseModel.getCloseupImages().get(i).getIs_deleted() == 0) {
                                    image = caseModel.getCloseupImages().get(i);
                                    fList.add(image);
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
     * Holds the last choice made in the selection dialog: "Camera", "Gallery" or "Cancel".
     */
    String imageFrom = "";
    /**
     * Adds a newly captured photo to the case at ChildPosition: builds the thumbnail record from
     * photoPathTile, updates the case's photo times and database row, puts the thumbnail at the
     * front of the matching list, refreshes, saves the thumbnail, then has
     * createImageModelToSyncImage add the full-size record. Any exception is printed and
     * swallowed.
     */
    public void updateImage(String path)
    {
    		try
    		{
    			if(PatientID!=-1)
    		    {

    			AppManager.getInstance().setDoSync(true);
                //Getting the case model and creating a new image for it
                //Updating the case model with new image

                // Get the CasesModel
                List<CaseModel> casesList = AppManager.getInstance().getCurrentDataList(ComingFrom, PatientID);
                if(casesList!=null && ChildPosition!=-1 && ChildPosition<casesList.size())
                {
                    // Get the CasesModel
                    CaseModel caseModel = casesList.get(ChildPosition);

                    // Creating the thumbnail image
                    Image imageAreaThumbnail = new Image();
                    // The full-size record built in createImageModelToSyncImage repeats these same
                    // fixed ids and origin values.
                    imageAreaThumbnail.setArea_image_id(0);
                    imageAreaThumbnail.setCase_id(caseModel.getCase_id());
                    imageAreaThumbnail.setCreated_time(AppManager.getInstance().getCurrentTime());
                    imageAreaThumbnail.setImage_id(0);
                    imageAreaThumbnail.setImage_name(photoPathTile);
                    imageAreaThumbnail.setImage_url(photoPathTile);
                    imageAreaThumbnail.setIs_archived_image(0); //0 for not archived
                    imageAreaThumbnail.setOrigin_x(3);
                    imageAreaThumbnail.setOrigin_y(4);
                    if(isArea.equals("true"))
                    {
                        imageAreaThumbnail.setIs_closeup(0); //0 for area image
                    }
                    else
                    {
                        imageAreaThumbnail.setIs_closeup(1); //1 for close-up image
                    }
                    imageAreaThumbnail.setUpdated_time(AppManager.getInstance().getCurrentTime());


                        // Updating newest photo time of the case
                        caseModel.setNewest_photo_time(AppManager.getInstance().getCurrentTime());

                    // Checked before either new image is inserted, so the oldest photo time is set
                    // only when this is the case's first photo of either kind.
                    if(caseModel.getCloseupImages().isEmpty() && caseModel.getAreaImages().isEmpty())
                    {
                        caseModel.setOldest_photo_time(AppManager.getInstance().getCurrentTime());
                    }
                        // Updating case into database
                        DatabaseManager.getInstance(getContext()).addNewCaseWithEncryptedDataMembers(caseModel);

                    // Index 0 puts the newest photo first, and the grid getters keep list order,
                    // so it appears first in the grid.
                    if(isArea.equals("true"))
                    {
                        caseModel.getAreaImages().add(0, imageAreaThumbnail);
                    }
                    else
                    {
                        caseModel.getCloseupImages().add(0, imageAreaThumbnail);
                    }


                    // The fragment's own refresh shows the new photo and brings the footer's photo
                    // count up to date.
                    refreshAdapters();


                    // The thumbnail is saved against getCase_id_case() only after the in-memory
                    // list and grid are updated.
                    DatabaseManager.getInstance(getContext()).saveNewImage(imageAreaThumbnail, caseModel.getCase_id_case());

                    createImageModelToSyncImage(PatientID, caseModel);
                }
    		    }

    		} catch (Exception ex)
      		{
                ex.printStackTrace();
      		}

    }

    // Creates the full-size image, saves it and updates the case in the current list
    private void createImageModelToSyncImage(int PatientID, CaseModel caseModel)
    {
        // Saving image into database
        Image imageArea = new Image();
        imageArea.setArea_image_id(0);
        imageArea.setCase_id(caseModel.getCase_id());
        imageArea.setCreated_time(AppManager.getInstance().getCurrentTime());
        imageArea.setImage_id(0);
        imageArea.setImage_name(photoPath);
        imageArea.setImage_url(photoPath);
        // Only the full-size record gets a local path; the thumbnail built in updateImage has
        // none.
        imageArea.setImageLocalPath(photoPath);
        imageArea.setIs_archived_image(0); //0 for not archived
        imageArea.setOrigin_x(3);
        imageArea.setOrigin_y(4);
        if(isArea.equals("true"))
        {
            imageArea.setIs_closeup(0); //0 for area image
        }
        else
        {
            imageArea.setIs_closeup(1); //1 for close-up image
        }
        imageArea.setUpdated_time(AppManager.getInstance().getCurrentTime());


        // Updating image array list in casemodel
        if(isArea.equals("true"))
        {
            // Inserted at index 0 after the thumbnail, so the full-size entry ends up first and
            // the thumbnail second; the grid getters list it only if its URL contains "thumbnail".
            caseModel.getAreaImages().add(0, imageArea);
        }
        else
        {
            caseModel.getCloseupImages().add(0, imageArea);
        }


        // Updating image into database
        DatabaseManager.getInstance(getContext()).saveNewImage(imageArea, caseModel.getCase_id_case());

        if(PatientID!=-1)
        {
            // Get the CasesModel
            List<CaseModel> casesList = AppManager.getInstance().getCurrentDataList(ComingFrom, PatientID);
            if(casesList!=null && ChildPosition!=-1 && ChildPosition<casesList.size())
            {
                caseModel.setNewest_photo_time(AppManager.getInstance().getCurrentTime());
                // Updating case in the list
                casesList.remove(ChildPosition);
                casesList.add(ChildPosition, caseModel);

                // Store the updated case in the static fields of other screens
                EditCaseActivity.caseModel = caseModel;
                ChatActivity.caseModel = caseModel;
                AppManager.getInstance().setDoSync(true);
            }
        }

        // Reset the gallery flag
        AppManager.getInstance().setIsGalleryOpened(false);

    }

    /**
     * Shows a three-option chooser; the tapped row's label turns black and the others grey before
     * the dialog closes, and imageFrom records the choice.
     */
    private void showImageSelectionDialog(boolean isArea)
    {
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_choose_image);

        RelativeLayout rlHeader = (RelativeLayout) dialog.findViewById(R.id.rl_header);
        rlHeader.setBackgroundColor(Color.parseColor("#187CEF"));

        RelativeLayout rlCamera = (RelativeLayout) dialog.findViewById(R.id.rl_camera);
        RelativeLayout rlGallery = (RelativeLayout) dialog.findViewById(R.id.rl_gallery);
        RelativeLayout rlCancel = (RelativeLayout) dialog.findViewById(R.id.rl_cancel);

        final TextView tvCamera = (TextView) dialog.findViewById(R.id.tv_camera);
        final TextView tvGallery = (TextView) dialog.findViewById(R.id.tv_gallery);
        final TextView tvCancel = (TextView) dialog.findViewById(R.id.tv_cancel);

        rlCamera.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                tvCamera.setTextColor(Color.parseColor("#000000"));
                tvGallery.setTextColor(Color.parseColor("#B8B6B7"));
                tvCancel.setTextColor(Color.parseColor("#B8B6B7"));
                imageFrom = "Camera";
                Intent intent = new Intent(getContext(), PermissionActivity.class);
                intent.putExtra("ComingFrom", "GridDisplayCloseupFragment");
                intent.putExtra("IsArea", "false");
                startActivity(intent);

                dialog.dismiss();
            }
        });

        rlGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                tvCamera.setTextColor(Color.parseColor("#B8B6B7"));
                tvGallery.setTextColor(Color.parseColor("#000000"));
                tvCancel.setTextColor(Color.parseColor("#B8B6B7"));
                imageFrom = "Gallery";
                // The gallery path first makes sure external storage write access is granted, then
                // opens the picker.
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
     * Request code for the picker; onActivityResult does not compare against it and treats any
     * code other than 2 or 5 that returns RESULT_OK with a data URI as a picked image.
     */
    final int PICK_IMAGE_REQUEST = 1;

    /**
     * Sets the gallery-opened flag, then either asks for WRITE_EXTERNAL_STORAGE with request code
     * 2, continuing in onRequestPermissionsResult, or, when already granted, opens the picker at
     * once.
     */
    void getPermissionToWriteOnSDCard()
    {
        AppManager.getInstance().setIsGalleryOpened(true);

        List<String> listPermissionsNeeded = new ArrayList<>();

        int storage = ContextCompat.checkSelfPermission(getActivity().getApplicationContext(),Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if( storage != PackageManager.PERMISSION_GRANTED )
        {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if(!listPermissionsNeeded.isEmpty())
        {
            // Set before the system permission dialog shows; cleared once the picker starts or
            // after the denial delay.
            PermissionActivity.isPermissionActivityOnTop = true;
            requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 2);
        }
        else
        {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            }
            else
            {
                intent.setAction(Intent.ACTION_GET_CONTENT);
            }

            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST);// Started the gallery activity

            // Clear the permission flag
            PermissionActivity.isPermissionActivityOnTop = false;
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Check that every requested permission was granted
        boolean success = true;
        // Any denied entry makes success false; an empty grantResults array leaves it true, so the
        // picker opens.
        for (int i = 0; grantResults.length > i; i++)
        {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                success = false;
            }
        }


        // Checking if permissions has been done
        if(success)
        {
            AppManager.getInstance().setIsGalleryOpened(true);

            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            }
            else
            {
                intent.setAction(Intent.ACTION_GET_CONTENT);
            }
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST);// Started the gallery activity
            // Clear the permission flag
            PermissionActivity.isPermissionActivityOnTop = false;
        }
        else
        {
            System.out.println("Permission denial block");
            final Activity activity = getActivity();
            final Timer timer = new Timer();
            // Waits 3000 ms on the Timer's background thread, then clears both flags on the UI
            // thread; the activity is captured first because getActivity() returns null once the
            // fragment is detached.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            System.out.println("Permission denial block, GridViewCloseupFragment");
                            AppManager.getInstance().setIsGalleryOpened(false);
                            PermissionActivity.isPermissionActivityOnTop = false;
                        }
                    });
                }
            }, 3000);
        }

    }

    /**
     * Temporary attachment copies made for email, deleted when the email chooser with request code
     * 5 returns.
     */
    List<File> emailedImages = new ArrayList<>();
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        super.onActivityResult(requestCode, resultCode, data);
        // Code 2 here is the SharingRecipientActivity reply; the permission request also uses 2
        // but arrives in onRequestPermissionsResult instead. Missing data or UserID leaves the
        // share dialog unchanged, and dialogShareWith must still exist for the name to be shown.
        if (requestCode == 2)
        {
            if (data == null || data.getStringExtra("UserID") == null) return;
            tv_selected_recipient_name = (TextView)dialogShareWith.findViewById(R.id.tv_selected_recipient_name);
            tv_selected_recipient_name.setVisibility(View.VISIBLE);
            String name = data.getStringExtra("MESSAGE");
            requestedUserID = Integer.parseInt(data.getStringExtra("UserID"));

            tv_selected_recipient_name.setText(name);
        }

        else if (requestCode == 5)
        {
            // Remove the temporary copies made for the email
            for(int i=0;i<emailedImages.size();i++)
            {
                // Deletes each Case_..._Img_... copy made by onOtherButtonClickShare once the
                // chooser returns, whatever its result.
                if (emailedImages.get(i) != null && emailedImages.get(i).exists())
                {
                    emailedImages.get(i).delete();
                }
            }

            // The Handler is created on the main thread, where onActivityResult runs, so the
            // delayed post clears the email-opened flag there 3000 ms after return.
            final Handler mTimerHandler = new Handler();
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();

                    mTimerHandler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            AppManager.getInstance().setIsEmailOpened(false);
                            System.out.println("After email");
                        }
                    });
                }
            }, 3000);
        }
        else if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null)
        {
            // Getting the uri of image
            Uri uri = data.getData();

            // Getting the bitmap of image from uri
            Bitmap bitmap = AppManager.getInstance().getBitmapFromUri(uri);

            // Starting gallery preview activity
            if (bitmap != null)
            {
                // The bitmap and uri reach GalleryPreviewActivity through its static fields,
                // marked as a close-up from this fragment, before that activity starts; a null
                // bitmap only shows a toast.
                GalleryPreviewActivity.bitmap = bitmap;
                GalleryPreviewActivity.comingFrom = "GridDisplayCloseupFragment";
                GalleryPreviewActivity.isArea =false;
                GalleryPreviewActivity.uri = uri;

                Intent intent = new Intent(getContext(), GalleryPreviewActivity.class);
                startActivity(intent);

            }
            else
            {
                Toast.makeText(getContext(), "Could not open the selected image", Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Created in shareCaseForMultipleCases; the recipient result in onActivityResult writes into
     * this dialog, so it must still exist when that result arrives.
     */
    TextView tv_selected_recipient_name;
    Dialog dialogShareWith;

    /**
     * Two-option share sheet: index 0 is email and index 1 is in-app sharing, as handled by
     * onOtherButtonClickShare.
     */
    public void showActionSheet()
    {
        String shareViaEmail="Share Via Email";
        String shareViaApp="Share Via App(recommended)";

        ActionSheet.createBuilder(getContext(), getFragmentManager())
                .setCancelButtonTitle("Cancel")
                .setOtherButtonTitles(shareViaEmail, shareViaApp)
                .setCancelableOnTouchOutside(true)
                .setListener(new ActionSheet.ActionSheetListener() {

                    @Override
                    public void onDismiss(ActionSheet actionSheet, boolean isCancel)
                    {
                    }

                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet, int index)
                    {
                        onOtherButtonClickShare(actionSheet,index);

                    }

                }).show();
    }

    public void onOtherButtonClickShare(ActionSheet actionSheet, int index)
    {
        // Reads the checked thumbnails at tap time, so selection changes made while the sheet was
        // open are included.
        List<Image> images = gridAdapter.getAllImages();

        List<Image> selectedImages = new ArrayList<>();

        for(int i=0;i<images.size();i++)
        {
            if(images.get(i).isCheckedInGridDisplay()==true)
            {
                selectedImages.add(images.get(i));
            }
        }

        if(index==0)
        {
            boolean imagesExist=false;
            Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

            emailIntent.putExtra(Intent.EXTRA_EMAIL,new String[]{""});// is a string array of all the email addresses you want to send the email to.
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "DermLite X");
            emailIntent.putExtra(Intent.EXTRA_TEXT,"");//contains the text of the email.

            ArrayList<Uri> uris = new ArrayList<>();

            if(!selectedImages.isEmpty())
            {
                for(int i=0;i<selectedImages.size();i++)
                {
                    // Each checked thumbnail is mapped to its full-size path and looked up in the
                    // cache; a thumbnail with no readable cached file adds no attachment.
                    String imageUrlLargerImage = AppManager.getInstance().getLargeImagePathOfThisTile(selectedImages.get(i).getImage_url());
                    File pathToMyAttachedFile = AppManager.getInstance().getFileFromCache(imageUrlLargerImage);
                    imagesExist=true;
                    // A full-size path containing ".png" keeps .png; any other path gets .jpeg.
                    String extension = "";
                    if(imageUrlLargerImage.contains(".png"))
                    {
                        extension = ".png";
                    }
                    else
                    {
                        extension = ".jpeg";
                    }
                    if(pathToMyAttachedFile !=null && pathToMyAttachedFile.exists() && pathToMyAttachedFile.canRead())
                    {
						// The copy is named from the image's case and image ids, so case 12 image
						// 40 gives Case_12_Img_40.jpeg beside the cached file, and it is kept in
						// emailedImages for deletion on return.
						File newPath = new File(pathToMyAttachedFile.getParent() + "/Case_"+selectedImages.get(i).getCase_id()+"_Img_"+selectedImages.get(i).getImage_id()+extension);
						AppManager.getInstance().copyFile(pathToMyAttachedFile,newPath);

						if(newPath != null && newPath.exists() )
						{
							Uri uri = Uri.fromFile(newPath);
							uris.add(uri);
							emailedImages.add(newPath);
						}

                    }

                }

            }

            // imagesExist is true whenever anything was checked, so uris is the real gate: with no
            // cached copies the user is asked to download first. gridAdapter.setCheckStates() runs
            // right after the chooser starts.
            if(!uris.isEmpty() && imagesExist)
            {
                emailIntent.setType("image/*");
                emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

                AppManager.getInstance().setIsEmailOpened(true);
                startActivityForResult(Intent.createChooser(emailIntent, "Pick an Email provider"), 5);
                gridAdapter.setCheckStates();
            }
            else
            {
                ((BaseActivity)getActivity()).showMessage(getContext(),
                        "Please download the images by visiting the case details and then share via email.");
            }
        }
        if(index==1)
        {
			// In-app sharing needs only a non-empty grid, not a checked image.
			if(!images.isEmpty())
			{
				shareCaseForMultipleCases();
			}
        }
    }

    /**
     * First of two non-cancelable dialogs: the share row opens SharingRecipientActivity for result
     * code 2, whose reply fills tv_selected_recipient_name, and Next proceeds only once that label
     * has text.
     */
    public void shareCaseForMultipleCases()
    {
        dialogShareWith = new Dialog(getContext());
        dialogShareWith.setCancelable(false);
        dialogShareWith.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialogShareWith.setContentView(R.layout.case_screen_dialog_box);

        TextView btnCancel = (TextView) dialogShareWith.findViewById(R.id.tv_btn_cancel_1);
        RelativeLayout rlBtnShareWith = (RelativeLayout) dialogShareWith.findViewById(R.id.rl_btn_share);
        TextView btnNext = (TextView) dialogShareWith.findViewById(R.id.tv_btn_next);

        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialogShareWith.dismiss();
            }
        });

        rlBtnShareWith.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getActivity(), SharingRecipientActivity.class);
                startActivityForResult(intent, 2);


            }
        });

        btnNext.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                tv_selected_recipient_name = (TextView)dialogShareWith.findViewById(R.id.tv_selected_recipient_name);
                if(!tv_selected_recipient_name.getText().toString().isEmpty())
                {
                    dialogShareWith.dismiss();
                    secondDialogForMultipleCases();
                }
            }
        });
        dialogShareWith.show();
    }

    /**
     * Second dialog collects a password; Share closes it and sends the request, which reads
     * etPassword afterwards.
     */
    public void secondDialogForMultipleCases()
    {
        dialogPassword = new Dialog(getContext());
        dialogPassword.setCancelable(false);
        dialogPassword.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialogPassword.setContentView(R.layout.password_request_dialogbox);

        TextView btnCancelSecondPopUp = (TextView) dialogPassword.findViewById(R.id.tv_btn_cancel_3);
        btnShareSecondPopUp = (TextView) dialogPassword.findViewById(R.id.tv_btn_share);

        etPassword = (EditText) dialogPassword.findViewById(R.id.et_password);

        btnCancelSecondPopUp.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialogPassword.dismiss();
            }
        });

        btnShareSecondPopUp.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialogPassword.dismiss();
                sendReviewRequestForMultipleCases();
            }
        });
        dialogPassword.show();
    }

    /**
     * Set from the recipient picker's UserID extra; 0 until a recipient has been chosen.
     */
    int requestedUserID;

    /**
     * Builds a review request for the chosen recipient and the first grid image's case, with the
     * password hashed by MD5_Hash, and sends it only when online. The progress indicator is shown
     * first and hidden on every outcome.
     */
    void sendReviewRequestForMultipleCases()
    {
        // Creating the requesting parameters
        SendReviewRequest sendReviewRequest = new SendReviewRequest();
        ReviewRequest reviewRequest = new ReviewRequest();
        reviewRequest.setAuth_token(AppManager.getInstance().getAuthToken());
        reviewRequest.setUser_id(AppManager.getInstance().getMyUserID());
        reviewRequest.setApi_key(AppManager.getInstance().getAuthToken());
        reviewRequest.setIs_stop_sharing_with_all_users(0); // 1 for stop sharing with all users, while 0 for continue sharing with any user
        List<Image> images = gridAdapter.getAllImages();

        // Only the case of the first image is shared
        if(!images.isEmpty())
        {
            reviewRequest.getRequested_case_ids().add(images.get(0).getCase_id());
        }


        reviewRequest.getRequested_user_ids().add(requestedUserID);
        String md5Password = AppManager.getInstance().MD5_Hash(etPassword.getText().toString());
        reviewRequest.setPassword(md5Password);
        sendReviewRequest.setReview_request(reviewRequest);

        // Requesting
        ((CloseupImageDisplayActivity)getActivity()).showProgress(getContext(), "Loading...");
        // BaseActivity.isConnectedToInternet is a static flag; when false no request is sent and a
        // message is shown instead.
        if(BaseActivity.isConnectedToInternet)
        {
            RequestUtils.sendReviewRequest(sendReviewRequest, getContext(), new RequestUtils.onSendReviewRequestCallback()
            {
                @Override
                public void onSendReviewRequestSuccess(SendReviewResponseModel loginRegisterResponse)
                {
                    ((CloseupImageDisplayActivity)getActivity()).hideProgress();

                    // A success value of 1 calls setCheckStates, confirms, flags a sync and asks
                    // the host activity to create a sync request; any other value shows the
                    // server's message.
                    if (loginRegisterResponse.getSuccess() == 1)
                    {
                        gridAdapter.setCheckStates();
                        ((CloseupImageDisplayActivity)getActivity()).showMessage(getContext(), "Your case has been shared successfully.");
						AppManager.getInstance().setDoSync(true);
						((CloseupImageDisplayActivity)getActivity()).createSyncRequest();
                    }
                    else
                    {
                        ((CloseupImageDisplayActivity)getActivity()).showMessage(getContext(), loginRegisterResponse.getMessage());
                    }
                }

                @Override
                public void onSendReviewRequestFailed(Response response)
                {
                    ((CloseupImageDisplayActivity)getActivity()).hideProgress();
                    // Both failure callbacks show the HTTP reason or the Retrofit error message in
                    // a long toast.
                    int duration = Toast.LENGTH_LONG;
                    Toast toast = Toast.makeText(getContext(), response.getReason(), duration);
                    toast.show();
                }

                @Override
                public void onSendReviewRequestFailed(RetrofitError error)
                {
                    ((CloseupImageDisplayActivity)getActivity()).hideProgress();
                    int duration = Toast.LENGTH_LONG;
                    Toast toast = Toast.makeText(getContext(), error.getMessage(), duration);
                    toast.show();
                }
            });
        }
        else
        {
            // We are not connected to the internet
            ((CloseupImageDisplayActivity)getActivity()).hideProgress();
            ((CloseupImageDisplayActivity)getActivity()).showMessage(getContext(), "Please check your inernet connection and try again");
        }
    }
}

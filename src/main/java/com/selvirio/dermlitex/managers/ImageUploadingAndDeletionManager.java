/*
 * Drives background upload and deletion of images for the current user's cases. A run of the
 * upload task sends at most one pending image to AWS. Only when no AWS uploads are pending does it
 * push the first pending Dropbox image of each case, and DropboxManager re-executes the task after
 * marking an image, which continues the chain. The deletion task processes every pending deletion
 * in one pass. Static flags shared by all instances, together with BaseActivity's connectivity
 * flag, gate each pass.
 */
package com.selvirio.dermlitex.managers;

import android.os.AsyncTask;

import com.selvirio.dermlitex.BaseActivity;
import com.selvirio.dermlitex.ImageUploadingAndDeletion.DeleteImageFromAWSAndDropbox;
import com.selvirio.dermlitex.ImageUploadingAndDeletion.UploadImageTask;
import com.selvirio.dermlitex.ResponseModels.Image;
import com.selvirio.dermlitex.fragments.SettingsFragment;

import java.util.ArrayList;
import java.util.List;

public class ImageUploadingAndDeletionManager {
    AppManager mAppManager = AppManager.getInstance();
    DatabaseManager dbManager = DatabaseManager.getInstance(mAppManager.getContext());
    static int taskCounter = 0;
    /**
     * Static, so every manager instance sees the same value; while it is true,
     * uploadAllNewImagesOneByOne does no uploading.
     */
    public static boolean isImageUploadingInProcess = false;
    public static boolean isImageDeletionInProcess = false;
    /**
     * Each AsyncTask instance can be executed only once; the initialize methods swap in fresh
     * instances so execute() can be called again.
     */
    UploadAllNewImagesOneByOneTask uploadAllNewImagesOneByOneTask = new UploadAllNewImagesOneByOneTask();
    DeleteImagesFromAWSDropboxTask deleteImagesFromAWSDropboxTask = new DeleteImagesFromAWSDropboxTask();

    public ImageUploadingAndDeletionManager(){

    }

    /** @return the task that uploads all new images one by one */
    public UploadAllNewImagesOneByOneTask getUploadAllNewImagesOneByOneTask() {
        return uploadAllNewImagesOneByOneTask;
    }

    public DeleteImagesFromAWSDropboxTask getDeleteImageFromAWSAndDropboxTask() {
        return deleteImagesFromAWSDropboxTask;
    }

    public void intializeUploadAllNewImagesOneByOneTask() {
        uploadAllNewImagesOneByOneTask = null;
        uploadAllNewImagesOneByOneTask = new UploadAllNewImagesOneByOneTask();
    }

    public void initializeDeleteImageFromAWSAndDropboxTask() {
        deleteImagesFromAWSDropboxTask = null;
        deleteImagesFromAWSDropboxTask = new DeleteImagesFromAWSDropboxTask();
    }

    /** a class which is used to upload the image in an Asyntask in background */
    public class UploadAllNewImagesOneByOneTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            uploadAllNewImagesOneByOne();
            return null;
        }

        @Override
        protected void onPostExecute(String indicator) {
        }
    }

    /** a class which is used to delete images from AWS dropbox and OurDermLite in an Asyntask in background */
    public class DeleteImagesFromAWSDropboxTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            deleteImagesFromAWSDropbox();
            return null;
        }

        @Override
        protected void onPostExecute(String indicator) {
        }
    }

    private void uploadAllNewImagesOneByOne(){

        List<Image> allNewImagesToUpload= new ArrayList<>();
        List<Image> allNewImagesToUploadDropbox= new ArrayList<>();
        List<Integer> casesIds = dbManager.getAllCaseIdsForCurrentUser(mAppManager.getMyUserID(), true);
        for(int i=0;i<casesIds.size();i++){
            // Collects pending AWS uploads across all cases, though each pass uses only the first
            // one.
            allNewImagesToUpload.addAll(dbManager.getAllNewImages(casesIds.get(i)));
        }

        // Offline, or while an upload is marked as running, nothing is uploaded, although the
        // pending list above has already been built.
        if(BaseActivity.isConnectedToInternet==true && isImageUploadingInProcess==false)
        {
            Image image = null;

            if (!allNewImagesToUpload.isEmpty()) {
                image = allNewImagesToUpload.get(0);
                System.out.println("Going to upload on AWS: " + image.getImage_url());
            }
            else {

                // Dropbox uploads need the settings toggle on and the settings screen's login
                // label reading "Logout dropbox", which serves as the logged-in signal. If that
                // label view does not exist, it is null and the branch is skipped.
                if (SettingsFragment.allowDropboxToUpload && SettingsFragment.tvLoginDropbox != null && SettingsFragment.tvLoginDropbox.getText().toString().equals("Logout dropbox")) {

                    // Sends at most one image per case in each pass: with three cases that each
                    // have pending items, three synchronous uploads run, one per case.
                    for (int i = 0; i < casesIds.size(); i++) {
                        allNewImagesToUploadDropbox.clear();
                        allNewImagesToUploadDropbox.addAll(dbManager.getAllNewImagesForDropboxUpload(casesIds.get(i)));
                        if (!allNewImagesToUploadDropbox.isEmpty()) {
                            Image imageDropbox = allNewImagesToUploadDropbox.get(0);
                            System.out.println("Going to upload on dropbox: " + imageDropbox.getImage_url());
                            AppManager.getInstance().getDropboxManagerInstance(AppManager.getInstance().getContext()).uploadImage(imageDropbox);
                        }
                        else if(i == casesIds.size() -1)
                            isImageUploadingInProcess=false;
                    }
                }


            }

            if(image!=null) {
                // Set before the upload so that any pass starting while it is true returns without
                // doing work.
                isImageUploadingInProcess = true;
                int patientID = dbManager.getPatientIDOfGivenCase(image.getCase_id());
                UploadImageTask uploadImageTask = new UploadImageTask(AppManager.getInstance().getContext(), image.getImage_url());
                uploadImageTask.setImageModelAndPatientID(image, patientID);
                // The direct doInBackground call runs the AWS upload synchronously inside this
                // task's background thread.
                uploadImageTask.doInBackground();
            }
        }
    }

    public void deleteImagesFromAWSDropbox(){
        if(BaseActivity.isConnectedToInternet==true && isImageDeletionInProcess==false) {
            List<Image> imagesToDelete = DatabaseManager.getInstance(AppManager.getInstance().getContext()).getImagesToDeleteFromAWSANDDropboxAndOurDermLite();
            // Deletions run one after another, synchronously and in list order; an empty list
            // means nothing is done.
            for (int i = 0; i < imagesToDelete.size(); i++) {
                DeleteImageFromAWSAndDropbox deleteImagesTask = new DeleteImageFromAWSAndDropbox(AppManager.getInstance().getContext(), imagesToDelete.get(i));
                deleteImagesTask.doInBackground();
            }

            // Cleared after the loop, once every listed image has been processed.
            isImageDeletionInProcess = false;
        }
    }

}

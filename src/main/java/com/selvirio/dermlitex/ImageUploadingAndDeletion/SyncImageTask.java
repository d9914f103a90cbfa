/*
 * Sends one new image through RequestUtils.uploadImageRequest, saves the result locally, then
 * continues the upload queue. doInBackground takes one of two paths. Image URLs containing
 * 'thumbnail' skip the server and are saved at once with the marker id 100; all others go through
 * syncImage, whose success callback copies the server's id and URL into the image before saving.
 * Every path clears the shared static isImageUploadingInProcess flag and then runs the manager's
 * next one-by-one upload task, so images are processed in sequence.
 */
package com.selvirio.dermlitex.ImageUploadingAndDeletion;

import com.selvirio.dermlitex.RequestModels.ImageUploadingModel;
import com.selvirio.dermlitex.ResponseModels.Image;
import com.selvirio.dermlitex.ResponseModels.ImageUploadingResponseModel;
import com.selvirio.dermlitex.Utils.RequestUtils;
import com.selvirio.dermlitex.managers.AppManager;
import com.selvirio.dermlitex.managers.DatabaseManager;
import com.selvirio.dermlitex.managers.ImageUploadingAndDeletionManager;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class SyncImageTask {
    ImageUploadingModel imgModel = null;
    Image newlyImageToSync = null;
    int PatientID;

    public SyncImageTask(ImageUploadingModel imgModel, int PatientID, Image image) {
        this.imgModel = imgModel;
        this.PatientID = PatientID;
        newlyImageToSync = image;
    }

    public void doInBackground(String... f_url) {
        System.out.println("In doInBackground():SyncImageTask");
        // The test ignores case, so a URL such as '.../Thumbnail_1.jpg' takes this branch.
        if (imgModel.getImage_url().toLowerCase().contains("thumbnail")) {
            newlyImageToSync.setImage_id(100);// this is for thumbnails, just for marking status
            // The flag is cleared before the next task starts, as in the callbacks below.
            ImageUploadingAndDeletionManager.isImageUploadingInProcess = false;
            DatabaseManager
                    .getInstance(AppManager.getInstance().getContext())
                    .saveImageIdOfNewlyAddedImageAfterSynching(
                            newlyImageToSync);

            // The thumbnail path continues the queue right away, with no network request.
            AppManager.getInstance().getImageUploadingAndDeletionManagerInstance().getUploadAllNewImagesOneByOneTask().execute(new String[]{});
        } else
            syncImage(imgModel);
        // Reached on both branches right after syncImage returns. It only logs, so nothing depends
        // on whether the upload callbacks have fired yet.
        onPostExecute("");
    }

    public void onPostExecute(String indicator) {

        System.out.println("In onPostExecute():SyncImageTask " + imgModel.getImage_url());
    }
    /**
     * The callback captures both objects: imgModel is the request, and newlyImageToSync is the
     * local record updated on success.
     */
    void syncImage(final ImageUploadingModel imgModel) {
        RequestUtils.uploadImageRequest(imgModel,
                new RequestUtils.onUploadImageCallback() {

                    @Override
                    public void onUploadImageSuccess(
                            ImageUploadingResponseModel imageUploadingResponseModel) {
                        System.out
                                .println("Image synching successful, image_id: "
                                        + imageUploadingResponseModel
                                        .getImage_id());
                        // The server's id and URL overwrite the local values, and the record is
                        // then saved with them.
                        newlyImageToSync
                                .setImage_id(imageUploadingResponseModel
                                        .getImage_id());
                        newlyImageToSync
                                .setImage_url(imageUploadingResponseModel
                                        .getImage_url());
                        DatabaseManager
                                .getInstance(AppManager.getInstance().getContext())
                                .saveImageIdOfNewlyAddedImageAfterSynching(
                                        newlyImageToSync);

                        ImageUploadingAndDeletionManager.isImageUploadingInProcess = false;
                        AppManager.getInstance().getImageUploadingAndDeletionManagerInstance().getUploadAllNewImagesOneByOneTask().execute(new String[]{});
                    }

                    @Override
                    public void onUploadImageFailed(Response responseObj) {
                        // On failure nothing is saved, so the image keeps its previous id and URL
                        // locally; only the flag is cleared and the queue moves on.
                        System.out.println("Image synching failed, case_id: "
                                + imgModel.getCase_id());
                        ImageUploadingAndDeletionManager.isImageUploadingInProcess = false;
                        AppManager.getInstance().getImageUploadingAndDeletionManagerInstance().getUploadAllNewImagesOneByOneTask().execute(new String[]{});
                    }

                    @Override
                    public void onUploadImageFailed(RetrofitError error) {
                        // The RetrofitError variant behaves exactly like the Response one.
                        System.out.println("Image synching failed, case_id: "
                                + imgModel.getCase_id());
                        ImageUploadingAndDeletionManager.isImageUploadingInProcess = false;
                        AppManager.getInstance().getImageUploadingAndDeletionManagerInstance().getUploadAllNewImagesOneByOneTask().execute(new String[]{});
                    }
                });

    }
}

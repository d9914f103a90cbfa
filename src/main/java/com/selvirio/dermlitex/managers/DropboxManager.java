/*
 * Pushes a single Image to Dropbox or removes it there, using the locally cached file for the
 * image's URL and a Dropbox file name built from the patient, case and image IDs. Both methods
 * build the name the same way, so an upload and a later delete of the same image target the same
 * name. With no cached file, or a thumbnail URL, no Dropbox call is made and only the local
 * database is changed; after an upload, the queue task is started again.
 */
package com.selvirio.dermlitex.managers;

import android.content.Context;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.selvirio.dermlitex.ImageUploadingAndDeletion.DropboxImageUploadTask;
import com.selvirio.dermlitex.ImageUploadingAndDeletion.DropboxUtil;
import com.selvirio.dermlitex.ImageUploadingAndDeletion.RemoveImageFromDropbox;
import com.selvirio.dermlitex.ResponseModels.Image;

import java.io.File;

public class DropboxManager {

    /**
     * Created once in the constructor; it supplies the API object handed to every upload and
     * removal task.
     */
    private DropboxUtil dropboxUtil;

    private DropboxAPI<AndroidAuthSession> mDBApi;

    public DropboxUtil getDropboxUtil() {
        return dropboxUtil;
    }

        public DropboxManager(Context context) {
        dropboxUtil = new DropboxUtil(context);
    }

    public void uploadImage(Image image){
        File file = AppManager.getInstance().getBitmapFromCache(image.getImage_url());
        int patientID = DatabaseManager.getInstance(AppManager.getInstance().getContext()).getPatientIDOfGivenCase(image.getCase_id());
        String dropboxFileKey;
        // The extension check looks anywhere in the URL: a URL containing ".png" gets ".png", and
        // every other URL, ".jpg" ones included, gets ".jpeg".
        if(image.getImage_url().contains(".png") )
            dropboxFileKey =".png";
        else dropboxFileKey =".jpeg";

        // Example: patient 7, case 3, image 12 with a PNG URL gives "PID_7_Case_3_Img_12.png"; if
        // the URL also contains "thumbnail", it gives "PID_7_Case_3_Img_12_thumbnail.png".
        if(image.getImage_url().contains("thumbnail"))
            dropboxFileKey = "PID_" + patientID + "_Case_" + image.getCase_id() + "_Img_" + image.getImage_id() + "_thumbnail" + dropboxFileKey;
        else
            dropboxFileKey = "PID_" + patientID + "_Case_" + image.getCase_id() + "_Img_" + image.getImage_id() + dropboxFileKey;

        if(file != null && !image.getImage_url().contains("thumbnail")){

            // Calling doInBackground directly runs the upload synchronously on the calling thread
            // instead of through the AsyncTask executor.
            new DropboxImageUploadTask(dropboxUtil.getDropboxApiObject(), file, AppManager.getInstance().getContext(), image.getImage_url(), dropboxFileKey, image.getImage_url()).doInBackground();
        }
        else {
            // Marks the URL as handled in the database, then executes the manager's queue task so
            // the next pending image is taken. An AsyncTask instance executes only once, so that
            // task must be a fresh instance each time this branch runs.
            DatabaseManager.getInstance(AppManager.getInstance().getContext()).updateDropboxVariableAfterUploadingTheImage(image.getImage_url());
            AppManager.getInstance().getImageUploadingAndDeletionManagerInstance().getUploadAllNewImagesOneByOneTask().execute();
        }
    }

    public void deleteImage(Image image){
        File file = AppManager.getInstance().getBitmapFromCache(image.getImage_url());
        int patientID = DatabaseManager.getInstance(AppManager.getInstance().getContext()).getPatientIDOfGivenCase(image.getCase_id());
        String dropboxFileKey;
        if(image.getImage_url().contains(".png") )
            dropboxFileKey =".png";
        else dropboxFileKey =".jpeg";

        if(image.getImage_url().contains("thumbnail"))
            dropboxFileKey = "PID_" + patientID + "_Case_" + image.getCase_id() + "_Img_" + image.getImage_id() + "_thumbnail" + dropboxFileKey;
        else
            dropboxFileKey = "PID_" + patientID + "_Case_" + image.getCase_id() + "_Img_" + image.getImage_id() + dropboxFileKey;

        if(file != null && !image.getImage_url().contains("thumbnail")){

            // As with uploads, the removal runs synchronously on the current thread through the
            // direct doInBackground call.
            new RemoveImageFromDropbox(dropboxUtil.getDropboxApiObject(), file, AppManager.getInstance().getContext(), image.getImage_url(), dropboxFileKey, image.getImage_url()).doInBackground();
        }
        else {
           // Without a cached file, or for a thumbnail, the image row is deleted locally and
           // Dropbox is not contacted.
           DatabaseManager.getInstance(AppManager.getInstance().getContext()).deleteImage(image.getImage_url());
        }
    }

}

/*
 * Uploads one cached image to the "dermlitex-enc" S3 bucket through the AWS TransferUtility, then
 * hands its metadata to SyncImageTask for syncing. doInBackground finds the cached file and writes
 * an encrypted copy under a random name in external storage. It starts the transfer with the
 * file's last path segment as the object key and attaches an UploadListener. The listener reads
 * fileEncrypted, imageToUpload and patientID from this instance when each callback fires. For that
 * reason setImageModelAndPatientID must be called before the transfer completes. On the
 * missing-file, null-path, IOException, error and failure paths, the static
 * ImageUploadingAndDeletionManager.isImageUploadingInProcess flag is cleared.
 */
package com.selvirio.dermlitex.ImageUploadingAndDeletion;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.selvirio.dermlitex.RequestModels.ImageUploadingModel;
import com.selvirio.dermlitex.ResponseModels.Image;
import com.selvirio.dermlitex.constants.Constants;
import com.selvirio.dermlitex.managers.AppManager;
import com.selvirio.dermlitex.managers.DatabaseManager;
import com.selvirio.dermlitex.managers.ImageUploadingAndDeletionManager;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class UploadImageTask {

    private static final String TAG = "UploadImageTask";
    /**
     * Obtained from AWSUtil on each doInBackground call rather than in the constructor.
     */
    private TransferUtility transferUtility;
    Context context;
    String filePath;
    Image imageToUpload;
    int patientID;
    File localFileBeforeEncryption;
    /**
     * Encrypted copy that is actually sent; the listener deletes it on completion, error or
     * FAILED.
     */
    File fileEncrypted;
    /**
     * fileNAme is the key for the AppManager cache and for DatabaseManager.deleteImage, and its
     * last "/" segment becomes the S3 object key.
     */
    public UploadImageTask(Context context,String fileNAme) {
        this.context=context;
        this.filePath=fileNAme;
    }

    /**
     * Both values are used only when the transfer reaches COMPLETED, where they fill the sync
     * model and SyncImageTask.
     */
    public void setImageModelAndPatientID(Image image,int pID) {
        patientID=pID;
        imageToUpload = image;
    }

    public void doInBackground(){

        transferUtility = AWSUtil.getTransferUtility(context);

        System.out.println("File path in upload task: "+filePath);

        if (filePath != null)
        {
            // A null result means the cached file is gone, which the next branch handles.
            File tempFile = AppManager.getInstance().getBitmapFromCache(filePath);
            // With no file to send, the image's database row is dropped and the next upload batch
            // is started, so one missing file does not stop the rest of the queue.
            if(tempFile == null){
                System.out.print("File not exists in UploadImageTask: "+filePath);
                ImageUploadingAndDeletionManager.isImageUploadingInProcess = false;
                DatabaseManager.getInstance(context).deleteImage(filePath);
                AppManager.getInstance().getImageUploadingAndDeletionManagerInstance().getUploadAllNewImagesOneByOneTask().execute();
            }else {
                String encryptedFIleName;

                // The UUID keeps encrypted copies from overwriting each other. The extension is
                // .png if ".png" appears anywhere in the path and .jpg otherwise, so "/a/b.jpeg"
                // gives "<uuid>_Encypted.jpg".
                String randomName= UUID.randomUUID().toString();
                if(filePath.contains(".png")) {
                    encryptedFIleName=randomName+"_Encypted.png";
                }
                else encryptedFIleName=randomName+"_Encypted.jpg";

                fileEncrypted = new File(Environment.getExternalStorageDirectory() + "/" + encryptedFIleName);
                if (!fileEncrypted.exists()) {
                    try {
                        fileEncrypted.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Returns without uploading; unlike the missing-file branch, no next batch
                        // is started here.
                        ImageUploadingAndDeletionManager.isImageUploadingInProcess = false;
                        return;
                    }
                }

                // Encrypts from the cached file's path into fileEncrypted's path before the
                // transfer reads it.
                AppManager.getInstance().encryptImage(tempFile.getAbsolutePath(), fileEncrypted.getAbsolutePath());

                System.out.println("File name in while uploading to AWS server: " + tempFile.getName());
                System.out.println("File path dermLitex in while uploading to AWS server: " + filePath);
                // Example: "/storage/imgs/abc.jpg" splits to [..., "abc.jpg"], so the object key
                // is "abc.jpg".
                String[]path1=filePath.split("/");
                TransferObserver observer = transferUtility.upload("dermlitex-enc",path1[path1.length-1],fileEncrypted,CannedAccessControlList.PublicRead);

                // The listener gets filePath but uses fields of the enclosing instance for
                // everything it does.
                observer.setTransferListener(new UploadListener(filePath));
            }
        }else {
            ImageUploadingAndDeletionManager.isImageUploadingInProcess = false;
        }
    }

     /**
      * Inner, non-static class, so its callbacks reach fileEncrypted, imageToUpload and patientID
      * of the task that created it.
      */
     private class UploadListener implements TransferListener {

        String filePath;

        public UploadListener(String path) {
            filePath= path;
        }

        @Override
        public void onError(int id, Exception e) {
            Log.e(TAG, "Error during upload: " + id, e);
            ImageUploadingAndDeletionManager.isImageUploadingInProcess = false;
            AppManager.getInstance().getImageUploadingAndDeletionManagerInstance().getUploadAllNewImagesOneByOneTask().execute();
            fileEncrypted.delete();
        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            Log.d(TAG, String.format("onProgressChanged: %d, total: %d, current: %d",
                    id, bytesTotal, bytesCurrent));
        }

        /**
         * On COMPLETED, the encrypted copy is deleted and SyncImageTask runs directly on the
         * callback's thread. On FAILED, the copy is deleted and the flag cleared, but no next
         * batch is started, unlike onError.
         */
        @Override
        public void onStateChanged(int id, TransferState newState) {
            Log.d(TAG, "onStateChanged: " + id + ", " + newState);
            if(newState == TransferState.COMPLETED)
            {
                fileEncrypted.delete();
                ImageUploadingModel imgModel = new ImageUploadingModel();
                imgModel.setApi_key(Constants.apiKey);
                imgModel.setArea_image_id(imageToUpload.getArea_image_id());
                imgModel.setAuth_token(Constants.auth_token);
                imgModel.setCase_id(imageToUpload.getCase_id());
                // Created and updated times come from two separate getCurrentTime calls made at
                // completion, not at capture.
                imgModel.setCreated_time(AppManager.getInstance().getCurrentTime());
                imgModel.setDevice_udid(AppManager.getInstance().getSerialNo());
                // Sends the Image's own image_url, not the S3 key used for the upload.
                imgModel.setImage_url(imageToUpload.getImage_url());
                imgModel.setIs_archived(imageToUpload.getIs_archived_image());
                imgModel.setIs_closeup(imageToUpload.getIs_closeup());
                imgModel.setOrigin_x(imageToUpload.getOrigin_x());
                imgModel.setOrigin_y(imageToUpload.getOrigin_y());
                imgModel.setUser_id(AppManager.getInstance().getMyUserID());
                imgModel.setUpdated_time(AppManager.getInstance().getCurrentTime());
                SyncImageTask task = new SyncImageTask(imgModel,patientID,imageToUpload);
                task.doInBackground();
            }
            if(newState == TransferState.FAILED){
                fileEncrypted.delete();
                ImageUploadingAndDeletionManager.isImageUploadingInProcess = false;
            }
        }
    }
}

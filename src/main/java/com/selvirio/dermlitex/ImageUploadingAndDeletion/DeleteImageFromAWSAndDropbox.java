/*
 * Removes one image from both remote stores when doInBackground is called, on the calling thread.
 * It first deletes every pending AWS upload transfer record whose local file path equals the image
 * URL, ignoring case. It then passes the image to the Dropbox manager for deletion, but only while
 * the settings screen's static Dropbox upload flag is on and its login label reads 'Logout
 * dropbox'.
 */
package com.selvirio.dermlitex.ImageUploadingAndDeletion;

import android.content.Context;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.selvirio.dermlitex.ResponseModels.Image;
import com.selvirio.dermlitex.fragments.SettingsFragment;
import com.selvirio.dermlitex.managers.AppManager;

import java.util.List;

public class DeleteImageFromAWSAndDropbox {
    Context context = null;
    private static final String TAG = DeleteImageFromAWSAndDropbox.class.getSimpleName();
    //Transfer Utility to deal with AWS uploads
    private TransferUtility transferUtility;
    //Transfer Observers of the pending uploads
    private List<TransferObserver> observers;
    Image image;

    public DeleteImageFromAWSAndDropbox(Context context, Image image) {
        this.context = context;
        this.image = image;
    }

    public void doInBackground() {
        AWSDelete();
        dropboxDelete();
    }

    public void AWSDelete() {

        transferUtility = AWSUtil.getTransferUtility(context);
        // Only UPLOAD transfers are fetched, so a download with the same path is left alone.
        observers = transferUtility.getTransfersWithType(TransferType.UPLOAD);
        for (int i = 0; i < observers.size(); i++) {
            if (observers.get(i).getAbsoluteFilePath().equalsIgnoreCase(image.getImage_url())) {
                System.out.println("In DeleteImageFromAWSAndDropbox, filePath: " + image.getImage_url());
                transferUtility.deleteTransferRecord(observers.get(i).getId());
                // Decrementing i makes the loop check index i again, which now holds the element
                // that shifted down; without it the next observer would be skipped.
                observers.remove(i--);
            }
        }
    }

    public void dropboxDelete() {
        // The null check covers a label that has not been created yet. The label's exact text
        // serves as the login test, so changing that text elsewhere turns this branch off.
        if (SettingsFragment.allowDropboxToUpload && SettingsFragment.tvLoginDropbox != null && SettingsFragment.tvLoginDropbox.getText().toString().equals("Logout dropbox")) {
            AppManager.getInstance().getDropboxManagerInstance(context).deleteImage(image);
        }
    }
}

/*
 * Deletes one file from Dropbox at '/' plus dropFileKey and, depending on the result, deletes the
 * matching local database record for fileUrl. doInBackground runs on the calling thread, maps each
 * Dropbox exception to a message in mErrorMsg, then calls onPostExecute, which decides from that
 * string alone. Unlike the upload task, it does not start another queued task afterwards.
 */
package com.selvirio.dermlitex.ImageUploadingAndDeletion;

import android.content.Context;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxFileSizeException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.selvirio.dermlitex.managers.AppManager;
import com.selvirio.dermlitex.managers.DatabaseManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class  RemoveImageFromDropbox {
    private DropboxAPI.UploadRequest mRequest;
    DropboxAPI<?> api;
    private File file;
    private Context context;
    String photoPath;
    String dropFileKey;
    String fileUrl;
    /**
     * Kept unless a catch block overwrites it, so a delete call that returns normally counts as
     * success in onPostExecute.
     */
    private String mErrorMsg = "Image deleted successfully";

    public RemoveImageFromDropbox(DropboxAPI<?> api, File file, Context context, String photoPath, String dropFileKey,
                                  String fileUrl) {
        this.api = api;
        this.file = file;
        this.context = context;
        this.photoPath = photoPath;
        this.dropFileKey = dropFileKey;
        this.fileUrl = fileUrl;
    }

    public void doInBackground() {
        try {
            System.out.println("Going to delete file on dropbox: " + dropFileKey);
            // The leading slash makes dropFileKey an absolute Dropbox path, as in the upload task.
            api.delete("/" + dropFileKey);

        } catch (DropboxUnlinkedException e) {
            // This session wasn't authenticated properly or user unlinked
            mErrorMsg = "This app wasn't authenticated properly.";
        } catch ( DropboxFileSizeException e) {
            // File size too big for the API
            mErrorMsg = "This file is too big to delete";
        } catch (DropboxPartialFileException e) {
            // The operation was canceled
            mErrorMsg = "delete canceled";
        } catch (DropboxServerException e) {
            // Server-side exception; no status gets special handling here.
            if (e.error == DropboxServerException._401_UNAUTHORIZED) {
                // Unauthorized
            } else if (e.error == DropboxServerException._403_FORBIDDEN) {
                // Not allowed to access this
            } else if (e.error == DropboxServerException._404_NOT_FOUND) {
                // path not found
            } else if (e.error == DropboxServerException._507_INSUFFICIENT_STORAGE) {
                // user is over quota
            } else {
                // Something else
            }
            // This gets the Dropbox error, translated into the user's language
            mErrorMsg = e.body.userError;
            // Falls back to the raw body error when no user-facing text is set. Neither text is
            // acted on in onPostExecute unless it exactly equals one of the fixed strings there.
            if (mErrorMsg == null) {
                mErrorMsg = e.body.error;
            }
        } catch (DropboxIOException e) {
            // Network failure
            mErrorMsg = "Network error.  Try again.";
        } catch (DropboxParseException e) {
            // Response could not be parsed
            mErrorMsg = "Dropbox error.  Try again.";
        } catch (DropboxException e) {
            // Unknown error
            mErrorMsg = "Unknown error.  Try again.";
        }

        // Called synchronously once the delete attempt has finished or failed.
        onPostExecute();
    }


    public void onPostExecute() {
        System.out.println("Dropbox error: " + mErrorMsg);
        // The local record is removed on success, on 'too big', on 'canceled' and on parse
        // failures. For example, a DropboxParseException sets 'Dropbox error.  Try again.' and
        // reaches the last branch. Network, authentication, unknown and server errors keep the
        // record.
        if ("This file is too big to delete".equals(mErrorMsg)) {
            DatabaseManager
                    .getInstance(AppManager.getInstance().getContext()).deleteImage(fileUrl);
        } else if ("delete canceled".equals(mErrorMsg)) {
            DatabaseManager
                    .getInstance(AppManager.getInstance().getContext()).deleteImage(fileUrl);
        } else if ("Image deleted successfully".equals(mErrorMsg)) {
            DatabaseManager
                    .getInstance(AppManager.getInstance().getContext()).deleteImage(fileUrl);
        }else if ("Dropbox error.  Try again.".equals(mErrorMsg) ) {
            DatabaseManager
                    .getInstance(AppManager.getInstance().getContext()).deleteImage(fileUrl);
        }

    }
}

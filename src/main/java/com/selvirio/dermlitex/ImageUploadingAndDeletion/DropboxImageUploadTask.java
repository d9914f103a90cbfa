/*
 * Uploads one local file to Dropbox at '/' plus dropFileKey, overwriting any file already there,
 * then records the outcome and continues the image upload queue. doInBackground runs on the
 * calling thread. It opens the file, builds and sends the upload request, turns each Dropbox
 * failure into a message in mErrorMsg, closes the stream, and calls onPostExecute. onPostExecute
 * reads only that message string to decide whether to update the local database for fileUrl, then
 * starts the manager's next one-by-one upload task.
 */
package com.selvirio.dermlitex.ImageUploadingAndDeletion;

import android.content.Context;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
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
import java.io.IOException;

public class DropboxImageUploadTask {
    private DropboxAPI.UploadRequest mRequest;
    DropboxAPI<?> api;
    private File file;
    private Context context;
    String photoPath;
    String dropFileKey;
    String fileUrl;
    /**
     * Starts as the success text and is replaced only by the catch blocks. onPostExecute tests it
     * by exact string equality, so the texts here and there must stay identical.
     */
    private String mErrorMsg = "Image uploaded successfully";

    public DropboxImageUploadTask(DropboxAPI<?> api, File file, Context context, String photoPath, String dropFileKey,
                                  String fileUrl) {
        this.api = api;
        this.file = file;
        this.context = context;
        this.photoPath = photoPath;
        this.dropFileKey = dropFileKey;
        this.fileUrl = fileUrl;
    }

    public void doInBackground() {
        FileInputStream fis = null;
        try {
            System.out.println("Going to upload file on dropbox: " + dropFileKey);
            fis = new FileInputStream(file);
            // The declared length comes from file.length() at the moment the request is built, and
            // the leading slash makes dropFileKey an absolute Dropbox path.
            mRequest = api.putFileOverwriteRequest("/" + dropFileKey, fis, file.length(),
                    new ProgressListener() {

                        @Override
                        public long progressInterval() {
                            // Report progress every half-second
                            return 500;
                        }

                        // Progress callbacks are accepted but ignored, so no progress reaches any
                        // caller.
                        @Override
                        public void onProgress(long progress, long total) {
                        }

                    });

            // The upload only happens when a request object was built; otherwise mErrorMsg keeps
            // the success text.
            if (mRequest != null) {
                mRequest.upload();
            }

        } catch (DropboxUnlinkedException e) {
            // This session wasn't authenticated properly or user unlinked
            mErrorMsg = "This app wasn't authenticated properly.";
        } catch (DropboxFileSizeException e) {
            // File size too big to upload via the API
            mErrorMsg = "This file is too big to upload";
        } catch (DropboxPartialFileException e) {
            // The operation was canceled
            mErrorMsg = "Upload canceled";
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
            // userError can be null, and then the raw error text from the response body is used.
            // That text is only acted on in onPostExecute if it exactly equals one of the fixed
            // strings there.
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
        } catch (FileNotFoundException e) {
        } finally {
            // The stream is closed on every path, including failed uploads. An IOException from
            // close is ignored and leaves mErrorMsg unchanged.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }

        // Runs on the same thread right after the attempt, once the stream has been closed.
        onPostExecute();
    }


    public void onPostExecute() {
        System.out.println("Dropbox error: " + mErrorMsg);
        // Too big, canceled and success all lead to the same database update for fileUrl. For
        // example, a DropboxFileSizeException sets 'This file is too big to upload' and lands
        // here. Network, authentication, parse, unknown and server errors skip the update.
        if ("This file is too big to upload".equals(mErrorMsg)) {
            DatabaseManager
                    .getInstance(AppManager.getInstance().getContext()).updateDropboxVariableAfterUploadingTheImage(fileUrl);
        } else if ("Upload canceled".equals(mErrorMsg)) {
            DatabaseManager
                    .getInstance(AppManager.getInstance().getContext()).updateDropboxVariableAfterUploadingTheImage(fileUrl);
        } else if ("Image uploaded successfully".equals(mErrorMsg)) {
            DatabaseManager
                    .getInstance(AppManager.getInstance().getContext()).updateDropboxVariableAfterUploadingTheImage(fileUrl);
        }

        // Runs whatever the outcome, so one failed file does not stop the queue of new images.
        AppManager.getInstance().getImageUploadingAndDeletionManagerInstance().getUploadAllNewImagesOneByOneTask().execute(new String[]{});
    }
}

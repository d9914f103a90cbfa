// Stand-in for DropboxAPI of the Dropbox Android SDK v1 (com.dropbox.client2), not the real library.
// Files go to a local folder that stands for the user's Dropbox: the system property
// "dermlitex.dropbox.dir", or java.io.tmpdir + "/dropbox" when it is not set.
package com.dropbox.client2;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DropboxAPI<SESS_T extends AndroidAuthSession> {

    private final SESS_T session;

    public DropboxAPI(SESS_T session) {
        this.session = session;
    }

    public SESS_T getSession() {
        return session;
    }

    /** Returns a request that, on upload(), writes the stream to path, replacing any file there. */
    public UploadRequest putFileOverwriteRequest(String path, InputStream is, long length, ProgressListener listener)
            throws DropboxException {
        checkLinked();
        return new UploadRequest(localFile(path), is, length, listener);
    }

    /**
     * A folder that still holds files cannot be removed by File.delete, so this throws
     * DropboxIOException, where the SDK's delete removes a folder together with its contents.
     */
    public void delete(String path) throws DropboxException {
        checkLinked();
        File file = localFile(path);
        if (!file.exists()) {
            throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, "Path '" + path + "' not found");
        }
        if (!file.delete()) {
            throw new DropboxIOException(new IOException("Could not delete " + file));
        }
    }

    private void checkLinked() throws DropboxUnlinkedException {
        if (!session.isLinked()) {
            throw new DropboxUnlinkedException();
        }
    }

    private static File localFile(String path) {
        String root = System.getProperty("dermlitex.dropbox.dir", System.getProperty("java.io.tmpdir") + "/dropbox");
        return new File(root, path);
    }

    public static class UploadRequest {
        private final File target;
        private final InputStream is;
        private final long length;
        private final ProgressListener listener;

        UploadRequest(File target, InputStream is, long length, ProgressListener listener) {
            this.target = target;
            this.is = is;
            this.length = length;
            this.listener = listener;
        }

        /**
         * Returns nothing, where the SDK's upload returns an Entry with the stored file's
         * metadata.
         */
        public void upload() throws DropboxException {
            try {
                target.getParentFile().mkdirs();
                OutputStream os = new FileOutputStream(target);
                try {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    long lastReport = System.currentTimeMillis();
                    int n;
                    while ((n = is.read(buffer)) != -1) {
                        os.write(buffer, 0, n);
                        done += n;
                        if (listener != null && System.currentTimeMillis() - lastReport >= listener.progressInterval()) {
                            listener.onProgress(done, length);
                            lastReport = System.currentTimeMillis();
                        }
                    }
                    if (listener != null) {
                        listener.onProgress(done, length);
                    }
                } finally {
                    os.close();
                    is.close();
                }
            } catch (IOException e) {
                throw new DropboxIOException(e);
            }
        }
    }
}

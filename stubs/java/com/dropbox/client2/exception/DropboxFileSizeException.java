// Stand-in for DropboxFileSizeException of the Dropbox Android SDK v1 (com.dropbox.client2), not the real library.
package com.dropbox.client2.exception;

public class DropboxFileSizeException extends DropboxException {

    public DropboxFileSizeException(String message) {
        super(message);
    }
}

// Stand-in for DropboxParseException of the Dropbox Android SDK v1 (com.dropbox.client2), not the real library.
package com.dropbox.client2.exception;

public class DropboxParseException extends DropboxException {

    public DropboxParseException(String message) {
        super(message);
    }
}

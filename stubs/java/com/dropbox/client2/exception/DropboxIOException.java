// Stand-in for DropboxIOException of the Dropbox Android SDK v1 (com.dropbox.client2), not the real library.
package com.dropbox.client2.exception;

import java.io.IOException;

public class DropboxIOException extends DropboxException {

    public DropboxIOException(IOException cause) {
        super(cause);
    }
}

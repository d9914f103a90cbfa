// Stand-in for DropboxServerException of the Dropbox Android SDK v1 (com.dropbox.client2), not the real library.
package com.dropbox.client2.exception;

public class DropboxServerException extends DropboxException {

    public static final int _401_UNAUTHORIZED = 401;
    public static final int _403_FORBIDDEN = 403;
    public static final int _404_NOT_FOUND = 404;
    public static final int _507_INSUFFICIENT_STORAGE = 507;

    /** The HTTP status of the failure. */
    public final int error;
    public final Error body;

    public DropboxServerException(int error, String message) {
        super(message);
        this.error = error;
        this.body = new Error(message, null);
    }

    public static class Error {
        /** The server's error text. */
        public final String error;
        /** The error text in the user's language, or null when there is none. */
        public final String userError;

        public Error(String error, String userError) {
            this.error = error;
            this.userError = userError;
        }
    }
}

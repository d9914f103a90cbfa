// Stand-in for ProgressListener of the Dropbox Android SDK v1 (com.dropbox.client2), not the real library.
package com.dropbox.client2;

public interface ProgressListener {

    /** Least number of milliseconds between two onProgress calls. */
    long progressInterval();

    void onProgress(long bytes, long total);
}

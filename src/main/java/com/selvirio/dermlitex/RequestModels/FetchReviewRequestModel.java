/*
 * Wraps one FetchReviewRequest in requests, created at construction, so callers can fill it
 * through getRequests directly.
 */
package com.selvirio.dermlitex.RequestModels;

import com.selvirio.dermlitex.RequestModels.RequestModelHelpers.FetchReviewRequest;

public class FetchReviewRequestModel {

    FetchReviewRequest requests = new FetchReviewRequest();

    public FetchReviewRequest getRequests() {
        return requests;
    }

    public void setRequests(FetchReviewRequest requests) {
        this.requests = requests;
    }
}

/*
 * Wraps one RespondReviewRequest in requests, created at construction so callers fill it through
 * getRequests.
 */
package com.selvirio.dermlitex.RequestModels;

import com.selvirio.dermlitex.RequestModels.RequestModelHelpers.RespondReviewRequest;

public class RespondReviewRequestsModel {

    RespondReviewRequest requests = new RespondReviewRequest();


    public RespondReviewRequest getRequests() {
        return requests;
    }

    public void setRequests(RespondReviewRequest requests) {
        this.requests = requests;
    }
}

/*
 * Wraps one ReviewRequest payload in review_request, created up front so the getter returns an
 * object to fill.
 */
package com.selvirio.dermlitex.RequestModels;

import com.selvirio.dermlitex.RequestModels.RequestModelHelpers.ReviewRequest;

public class SendReviewRequest {

    ReviewRequest review_request = new ReviewRequest();



    public ReviewRequest getReview_request() {
        return review_request;
    }

    public void setReview_request(ReviewRequest review_request) {
        this.review_request = review_request;
    }
}

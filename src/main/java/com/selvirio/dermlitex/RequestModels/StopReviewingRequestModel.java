/*
 * Wraps one StopReviewRespondRequest; unlike the other wrappers it is not created up front, so it
 * stays null until set.
 */
package com.selvirio.dermlitex.RequestModels;

import com.selvirio.dermlitex.RequestModels.RequestModelHelpers.StopReviewRespondRequest;

public class StopReviewingRequestModel {


    StopReviewRespondRequest respond_request;


    public StopReviewRespondRequest getRespond_request() {
        return respond_request;
    }

    public void setRespond_request(StopReviewRespondRequest respond_request) {
        this.respond_request = respond_request;
    }
}

/*
 * Reply with a success value and a request list of FetchReviewResponse. The list starts empty, so
 * getRequest is not null unless overwritten.
 */
package com.selvirio.dermlitex.ResponseModels;

import java.util.ArrayList;
import java.util.List;

public class FetchReviewResponseModel {

    int success;
    List<FetchReviewResponse> request = new ArrayList<>();

    public int getSuccess() {
        return success;
    }

    public List<FetchReviewResponse> getRequest() {
        return request;
    }
}

/*
 * Reply for an uploaded image: its int image_id and its image_url, both read-only.
 */
package com.selvirio.dermlitex.ResponseModels;

public class ImageUploadingResponseModel {

    int image_id;
    String image_url;

    public int getImage_id() {
        return image_id;
    }

    public String getImage_url() {
        return image_url;
    }
}

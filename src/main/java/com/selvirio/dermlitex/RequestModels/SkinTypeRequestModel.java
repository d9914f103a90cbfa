/*
 * Carries only an API key, null until setApi_key is called.
 */
package com.selvirio.dermlitex.RequestModels;

public class SkinTypeRequestModel {

    String api_key;

    public String getApi_key() {
        return api_key;
    }

    public void setApi_key(String api_key) {
        this.api_key = api_key;
    }
}

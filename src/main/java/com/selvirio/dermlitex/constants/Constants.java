package com.selvirio.dermlitex.constants;

/**
 * Credentials the backend is sent with each request. These are placeholders; the real values are
 * issued by the service.
 */
public class Constants {

    public static final String apiKey = "YOUR_API_KEY";
    public static final String auth_token = "YOUR_AUTH_TOKEN";
}

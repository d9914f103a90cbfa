/*
 * Builds the app's REST clients and declares the calls they serve. setTimeoutsForNetworkCalls
 * creates one OkHttpClient with fixed timeouts and wraps it in ten RestAdapter instances, each
 * aimed at its own base path. The host for every adapter comes from backendAddress, so a single
 * system property redirects them all at once. The nested retrofitNetworkTasks interface lists the
 * endpoints: a caller turns it into a working service through one of the static adapters, and each
 * method's relative path is appended to that adapter's base, so the caller must pick the adapter
 * whose base fits the call. The static adapter fields stay null until setTimeoutsForNetworkCalls
 * has run.
 */
package com.selvirio.dermlitex.Utils;

import com.selvirio.dermlitex.RequestModels.AddUserToBlockListRequestModel;
import com.selvirio.dermlitex.RequestModels.FetchBlockedUsersRequest;
import com.selvirio.dermlitex.RequestModels.FetchChatRequestModel;
import com.selvirio.dermlitex.RequestModels.FetchReviewRequestModel;
import com.selvirio.dermlitex.RequestModels.FetchSharingRecipientsRequestModel;
import com.selvirio.dermlitex.RequestModels.ForgetPasswordRequestModel;
import com.selvirio.dermlitex.RequestModels.IsValidSharingRecipientRequestModel;
import com.selvirio.dermlitex.RequestModels.RespondReviewRequestsModel;
import com.selvirio.dermlitex.RequestModels.SendReviewRequest;
import com.selvirio.dermlitex.RequestModels.StopReviewingRequestModel;
import com.selvirio.dermlitex.RequestModels.SyncSharingItemsRequestModel;
import com.selvirio.dermlitex.ResponseModels.AddUsersToBlockResponceModel;
import com.selvirio.dermlitex.ResponseModels.DeleteResponseModel;
import com.selvirio.dermlitex.ResponseModels.FetchBlockedUsersResponseModel;
import com.selvirio.dermlitex.ResponseModels.FetchChatResponseModel;
import com.selvirio.dermlitex.ResponseModels.FetchReviewResponseModel;
import com.selvirio.dermlitex.ResponseModels.FetchSharingResponseModel;
import com.selvirio.dermlitex.ResponseModels.ForgetPasswordResponseModel;
import com.selvirio.dermlitex.ResponseModels.ImageUploadingResponseModel;
import com.selvirio.dermlitex.ResponseModels.IsValidSharingRecipientResponseModel;
import com.selvirio.dermlitex.ResponseModels.LoginResponseModel;
import com.selvirio.dermlitex.ResponseModels.LogoutResponseModel;
import com.selvirio.dermlitex.ResponseModels.RespondReviewRequestResponseModel;
import com.selvirio.dermlitex.ResponseModels.SendReviewResponseModel;
import com.selvirio.dermlitex.ResponseModels.SignupResponseModel;
import com.selvirio.dermlitex.ResponseModels.SkinTypeResponseModel;
import com.selvirio.dermlitex.ResponseModels.StopReviewingResponseModel;
import com.selvirio.dermlitex.ResponseModels.SyncDataResponseModel;
import com.selvirio.dermlitex.ResponseModels.SyncSharingItemsResponseModel;
import com.squareup.okhttp.OkHttpClient;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.http.Body;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Query;

public class RetrofitUtils {
    /**
     * Base URLs for the adapters. Every one begins with SERVICE_ADDRESS, and endpoint relies on
     * that when it cuts the prefix off. BASE_URL_IMAGE_UPLOAD and BASE_URL_REVIEWS hold the same
     * value, as do BASE_URL_SHARING and BASE_URL_GET_BLOCKED_USERS, so those pairs of adapters
     * reach the same base.
     */
    public static final String BASE_URL = "https://www.service.example/index.php/rest_api/verifications/";
    /**
     * Like BASE_URL_SKIN_TYPE, this base has no trailing slash; signup's path starts with its own
     * slash and adds the users/user segments itself.
     */
    public static final String BASE_URL_SIGNUP = "https://www.service.example/index.php/rest_api";
    public static final String BASE_URL_SYNC_DATA = "https://www.service.example/index.php/rest_api/sync_data/";
    public static final String BASE_URL_IMAGE_UPLOAD = "https://www.service.example/index.php/rest_api/requests/";
    public static final String BASE_URL_SKIN_TYPE = "https://www.service.example/index.php/rest_api/patients";
    public static final String BASE_URL_REVIEWS = "https://www.service.example/index.php/rest_api/requests/";
    public static final String BASE_URL_SHARING = "https://www.service.example/index.php/rest_api/users/";
    public static final String BASE_URL_CASES = "https://www.service.example/index.php/rest_api/cases/";
    public static final String BASE_URL_FETCH_CHAT = "https://www.service.example/index.php/rest_api/messages/";
    public static final String BASE_URL_GET_BLOCKED_USERS = "https://www.service.example/index.php/rest_api/users/";
    /**
     * Filled in by setTimeoutsForNetworkCalls. Each field is null before that call and gets a
     * fresh adapter on every later call, so code still holding an older adapter keeps the old
     * client and endpoint.
     */
    public static RestAdapter restAdapterVerifications;
    public static RestAdapter restAdapterUsers;
    public static RestAdapter restAdapterSyncData;
    public static RestAdapter restAdapterImageUploading;
    public static RestAdapter restAdapterSkinType;
    public static RestAdapter restAdapterSharing;
    public static RestAdapter restAdapterReviews;
    public static RestAdapter restAdapterCases;
    public static RestAdapter restAdapterFetchChat;
    public static RestAdapter restAdapterGetBlockedUsers;
    /**
     * The one HTTP client behind all ten adapters, so every call made through any of them gets the
     * same timeouts.
     */
    public static OkHttpClient okHttpClient;
    /**
     * Prefix shared by every BASE_URL constant and the default result of backendAddress; endpoint
     * uses its length to know how many characters to replace.
     */
    private static final String SERVICE_ADDRESS = "https://www.service.example";

    /**
     * The backend's address. The system property dermlitex.backend points the app at another server
     * (such as the stand-in in stubs/); unset, it is the service's own address.
     */
    public static String backendAddress() {
        // Read again on each call, so only adapters built after the property is set use the new
        // host; adapters built earlier keep the host they were given.
        return System.getProperty("dermlitex.backend", SERVICE_ADDRESS);
    }

    /**
     * Swaps the host part of a base URL for backendAddress by dropping the first
     * SERVICE_ADDRESS.length() characters and keeping the rest. With the property unset, the
     * result equals the input. With it set to another host, the path (for example the one ending
     * in cases/) is kept and only the host changes. The input must start with SERVICE_ADDRESS, or
     * the wrong characters are dropped; an input shorter than that prefix makes substring throw
     * StringIndexOutOfBoundsException.
     */
    private static String endpoint(String url) {
        return backendAddress() + url.substring(SERVICE_ADDRESS.length());
    }

    /**
     * Must run before any adapter field is used. The 20-second connect timeout caps the time to
     * open a connection, and the 30-second read timeout caps each wait for data once it is open.
     * Both apply to every call made through any adapter.
     */
    public static void setTimeoutsForNetworkCalls() {
        okHttpClient = new OkHttpClient();
        okHttpClient.setReadTimeout(30, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(20, TimeUnit.SECONDS);

        // Each block wraps the same client in its own OkClient, points at its base through
        // endpoint, and turns request and response logging off; only the base differs from one
        // block to the next.
        restAdapterVerifications = new RestAdapter.Builder().setClient(new OkClient(okHttpClient))
                .setEndpoint(endpoint(BASE_URL))
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .build();

        restAdapterUsers = new RestAdapter.Builder().setClient(new OkClient(okHttpClient))
                .setEndpoint(endpoint(BASE_URL_SIGNUP))
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .build();

        // syncData and deleteRecordsFormDermliteServer both post to the sync path under this base
        // when created from this adapter.
        restAdapterSyncData = new RestAdapter.Builder().setClient(new OkClient(okHttpClient))
                .setEndpoint(endpoint(BASE_URL_SYNC_DATA))
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .build();

        restAdapterImageUploading = new RestAdapter.Builder().setClient(new OkClient(okHttpClient))
                .setEndpoint(endpoint(BASE_URL_IMAGE_UPLOAD))
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .build();

        restAdapterSkinType = new RestAdapter.Builder().setClient(new OkClient(okHttpClient))
                .setEndpoint(endpoint(BASE_URL_SKIN_TYPE))
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .build();

        restAdapterSharing = new RestAdapter.Builder().setClient(new OkClient(okHttpClient))
                .setEndpoint(endpoint(BASE_URL_SHARING))
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .build();

        restAdapterReviews = new RestAdapter.Builder().setClient(new OkClient(okHttpClient))
                .setEndpoint(endpoint(BASE_URL_REVIEWS))
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .build();

        restAdapterCases = new RestAdapter.Builder().setClient(new OkClient(okHttpClient))
                .setEndpoint(endpoint(BASE_URL_CASES))
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .build();

        restAdapterGetBlockedUsers = new RestAdapter.Builder().setClient(new OkClient(okHttpClient))
                .setEndpoint(endpoint(BASE_URL_GET_BLOCKED_USERS))
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .build();

        restAdapterFetchChat = new RestAdapter.Builder().setClient(new OkClient(okHttpClient))
                .setEndpoint(endpoint(BASE_URL_FETCH_CHAT))
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .build();
    }

    /**
     * Endpoint declarations that Retrofit reads when a RestAdapter creates an implementation of
     * this interface. Every method returns void and takes a Callback as its last parameter, which
     * makes it asynchronous: the call returns at once, and the parsed response model or the error
     * arrives later through the callback.
     */
    public interface retrofitNetworkTasks {

        @Multipart
        @POST("/login")
        void login(@Part("api_key") String token,
                   @Part("username") String username,
                   @Part("password") String password,
                   @Part("app_token") String appToken,
                   @Part("device_udid") String deviceUUid,
                   @Part("device_type") String deviceType,
                   Callback<LoginResponseModel> cb);


        /**
         * Uses the same path and the same parts as deleteRecordsFormDermliteServer. The two differ
         * only in the model the response is parsed into, so the caller picks one by the reply it
         * expects to read.
         */
        @Multipart
        @POST("/sync")
        void syncData(@Part("api_key") String token,
                      @Part("auth_token") String authToken,
                      @Part("is_logged_in_user_exist_in_local_db") int isLoggedInUserExistInLocalDb,
                      @Part("sync_time") long syncTime,
                      @Part("device_udid") String deviceUUid,
                      @Part("user_id") int UserID,
                      @Part("data") String dataToSend,
                      Callback<SyncDataResponseModel> cb);

        @Multipart
        @POST("/sync")
        void deleteRecordsFormDermliteServer(@Part("api_key") String token,
                                             @Part("auth_token") String authToken,
                                             @Part("is_logged_in_user_exist_in_local_db") int isLoggedInUserExistInLocalDb,
                                             @Part("sync_time") long syncTime,
                                             @Part("device_udid") String deviceUUid,
                                             @Part("user_id") int UserID,
                                             @Part("data") String dataToSend,
                                             Callback<DeleteResponseModel> cb);


        /**
         * Form-encoded request: each map entry is sent as one field, so the caller decides exactly
         * which keys go out.
         */
        @FormUrlEncoded
        @POST("/logout")
        void logout(@FieldMap Map<String, String> requestData, Callback<LogoutResponseModel> cb);

        /**
         * Here api_key comes last, unlike login and syncData; the server sees part names, not
         * parameter order.
         */
        @Multipart
        @POST("/users/user")
        void signup(@Part("email") String email,
                    @Part("username") String username,
                    @Part("password") String pwd,
                    @Part("first_name") String firstname,
                    @Part("last_name") String lastname,
                    @Part("device_type") String deviceType,
                    @Part("date_of_birth") String dob,
                    @Part("gender") String gender,
                    @Part("device_udid") String deviceUUid,
                    @Part("api_key") String token,
                    Callback<SignupResponseModel> cb);

        /**
         * Every image field is sent as its own part. The image itself is not uploaded as a file
         * part; only its image_url string goes alongside the record's numbers and times.
         */
        @Multipart
        @POST("/uploada")
        void imageUpload(@Part("api_key") String api_key,
                         @Part("area_image_id") int area_image_id,
                         @Part("auth_token") String auth_token,
                         @Part("case_id") int case_id,
                         @Part("created_time") long created_time,
                         @Part("device_udid") String device_udid,
                         @Part("image_url") String image_url,
                         @Part("is_archived") int is_archived,
                         @Part("is_closeup") int is_closeup,
                         @Part("origin_x") int origin_x,
                         @Part("origin_y") int origin_y,
                         @Part("updated_time") long updated_time,
                         @Part("user_id") int user_id,
                         Callback<ImageUploadingResponseModel> cb);

        /**
         * GET with api_key appended as a query parameter, so no request body is sent.
         */
        @GET("/skin_types")
        void skinType(@Query("api_key") String api_key, Callback<SkinTypeResponseModel> cb);

        /**
         * From here on, the request object is turned into the JSON body by the adapter's
         * converter. That is Gson unless a builder sets another converter, and none of the
         * builders above set one.
         */
        @POST("/send_review_request")
        void sendReviewRequest(@Body SendReviewRequest requestModel, Callback<SendReviewResponseModel> cb);

        @POST("/stop_review_request")
        void stopReviewing(@Body StopReviewingRequestModel requestModel, Callback<StopReviewingResponseModel> cb);

        @POST("/fetch_sharing_recipient")
        void fetchSharingRecipients(@Body FetchSharingRecipientsRequestModel requestModel, Callback<FetchSharingResponseModel> cb);

        @POST("/is_valid_sharing_recipient")
        void isValidSharingRecipient(@Body IsValidSharingRecipientRequestModel requestModel, Callback<IsValidSharingRecipientResponseModel> cb);

        @POST("/sync_sharing_items")
        void syncSharingRequest(@Body SyncSharingItemsRequestModel requestModel, Callback<SyncSharingItemsResponseModel> cb);

        @POST("/fetch_review_requests")
        void fetchReviewRequest(@Body FetchReviewRequestModel requestModel, Callback<FetchReviewResponseModel> cb);

        @POST("/respond_review_request")
        void respondReviewRequest(@Body RespondReviewRequestsModel requestModel, Callback<RespondReviewRequestResponseModel> cb);

        @POST("/get_blocked_users")
        void getBlockedUsers(@Body FetchBlockedUsersRequest requestModel, Callback<FetchBlockedUsersResponseModel> cb);

        @POST("/block_users")
        void addUserToBlockList(@Body AddUserToBlockListRequestModel requestModel, Callback<AddUsersToBlockResponceModel> cb);


        @POST("/forgot_password")
        void forgetPassword(@Body ForgetPasswordRequestModel requestModel, Callback<ForgetPasswordResponseModel> cb);

        @POST("/fetch_chat")
        void fetchChat(@Body FetchChatRequestModel requestModel, Callback<FetchChatResponseModel> cb);

    }

}

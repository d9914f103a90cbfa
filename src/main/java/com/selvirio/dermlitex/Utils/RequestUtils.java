/*
 * Sends the app's server calls through Retrofit 1 and passes each outcome to a listener the caller
 * supplies. Each request method builds a service proxy from one of the shared RestAdapter
 * instances in RetrofitUtils, unpacks or serializes its request model, and starts an asynchronous
 * call whose success and failure handlers forward to the matching listener interface. Nearly every
 * listener has a success method taking the parsed response model, plus two failure overloads: one
 * for a RetrofitError and one for a raw Response. A body whose success flag is not 1 reaches the
 * Response overload only in login, data sync and logout. The skin-type call writes into the
 * AppManager singleton instead of calling a listener.
 */
package com.selvirio.dermlitex.Utils;

import android.content.Context;

import com.google.gson.Gson;
import com.selvirio.dermlitex.RequestModels.AddUserToBlockListRequestModel;
import com.selvirio.dermlitex.RequestModels.DeleteRequestModel;
import com.selvirio.dermlitex.RequestModels.FetchBlockedUsersRequest;
import com.selvirio.dermlitex.RequestModels.FetchChatRequestModel;
import com.selvirio.dermlitex.RequestModels.FetchReviewRequestModel;
import com.selvirio.dermlitex.RequestModels.FetchSharingRecipientsRequestModel;
import com.selvirio.dermlitex.RequestModels.ForgetPasswordRequestModel;
import com.selvirio.dermlitex.RequestModels.ImageUploadingModel;
import com.selvirio.dermlitex.RequestModels.IsValidSharingRecipientRequestModel;
import com.selvirio.dermlitex.RequestModels.LoginRequestModel;
import com.selvirio.dermlitex.RequestModels.LogoutRequestModel;
import com.selvirio.dermlitex.RequestModels.RespondReviewRequestsModel;
import com.selvirio.dermlitex.RequestModels.SendReviewRequest;
import com.selvirio.dermlitex.RequestModels.SignupRequestModel;
import com.selvirio.dermlitex.RequestModels.StopReviewingRequestModel;
import com.selvirio.dermlitex.RequestModels.SyncDataRequestModel;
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
import com.selvirio.dermlitex.constants.Constants;
import com.selvirio.dermlitex.managers.AppManager;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RequestUtils {

    private static final String TAG = RequestUtils.class.getSimpleName();

    /**
     * Listener for loginRequest. Its success method can also receive bodies the server refused,
     * because loginRequest sends three known refusal messages there, so implementations must read
     * the body's success flag and message themselves.
     */
    public interface onLoginRegisterCallback {
        void onLoginRegisterSuccess(LoginResponseModel response);

        /**
         * Overload chosen for transport errors, non-2xx HTTP statuses and body conversion errors
         * reported by Retrofit.
         */
        void onLoginRegisterFailed(RetrofitError error);

        /**
         * Overload chosen when the server answered but the flag is not 1 and the message matched
         * none of the three phrases loginRequest recognises; only the raw Response is given, not
         * the parsed body.
         */
        void onLoginRegisterFailed(Response response);
    }

    /**
     * Listener for signupRequest, which forwards every parsed body to the success method without
     * checking its flag, so a refused signup also arrives there.
     */
    public interface onRegisterCallback {
        void onLoginRegisterSuccess(SignupResponseModel response);

        void onLoginRegisterFailed(RetrofitError error);

        void onLoginRegisterFailed(Response response);
    }

    /**
     * Listener for syncDataRequest. Success is called only when the body's flag equals 1; any
     * other flag goes to the Response overload with the raw response.
     */
    public interface onSyncDataCallback {
        void onSyncDataSuccess(SyncDataResponseModel response);

        void onSyncDataFailed(RetrofitError error);

        void onSyncDataFailed(Response response);
    }

    /**
     * Listener for logoutRequest, split on the flag the same way as data sync: a flag of 1 goes to
     * success, anything else goes to the Response overload.
     */
    public interface onLogoutCallback {
        void onLogoutSuccess(LogoutResponseModel response);

        void onLogoutFailed(RetrofitError error);

        void onLogoutFailed(Response response);
    }

    /**
     * Listener for forgetPasswordRequest, which sends every parsed body to the success method
     * whatever its flag, so implementations must check the flag to tell a refusal from an accepted
     * request.
     */
    public interface onForgetPasswordCallback {
        void onForgetPasswordSuccess(ForgetPasswordResponseModel response);

        void onForgetPasswordFailed(RetrofitError error);

        void onForgetPasswordFailed(Response response);
    }

    /**
     * Listener for deleteRecordsFormDermliteServerRequest. Any parsed body goes to success without
     * a flag check; only Retrofit failures reach the RetrofitError overload.
     */
    public interface onDeleteRecordsFormDermliteServerCallback {
        void onDeleteRecordsFormDermliteServerSuccess(DeleteResponseModel response);

        void onDeleteRecordsFormDermliteServerFailed(RetrofitError error);

        void onDeleteRecordsFormDermliteServerFailed(Response response);
    }

    /**
     * Listener for uploadImageRequest. As with delete, success receives every parsed body and the
     * flag is left for the implementation to inspect.
     */
    public interface onUploadImageCallback {
        void onUploadImageSuccess(ImageUploadingResponseModel response);

        void onUploadImageFailed(RetrofitError error);

        void onUploadImageFailed(Response response);
    }

    /**
     * Callbacks for sharing and reviewing requests start here
     */

    public interface onFetchRecipientsCallback {
        /**
         * Called with every parsed body from fetchRecipientsRequest; the flag is not checked
         * before this call.
         */
        void onFetchRecipientsSuccess(FetchSharingResponseModel fetchSharingResponseModel);

        void onFetchRecipientsFailed(RetrofitError error);

        void onFetchRecipientsFailed(Response response);
    }

    /**
     * Listener for isValidRecipientRequest, which gives any parsed body to the success method and
     * each Retrofit failure to the RetrofitError overload.
     */
    public interface onIsValidRecipientCallback {
        void onIsValidRecipientSuccess(IsValidSharingRecipientResponseModel isValidSharingRecipientResponseModel);

        void onIsValidRecipientFailed(RetrofitError error);

        void onIsValidRecipientFailed(Response response);
    }

    /**
     * Listener for sendReviewRequest; its success method receives the body whatever the server's
     * flag says.
     */
    public interface onSendReviewRequestCallback {
        void onSendReviewRequestSuccess(SendReviewResponseModel sendReviewResponseModel);

        void onSendReviewRequestFailed(RetrofitError error);

        void onSendReviewRequestFailed(Response response);
    }

    /**
     * Listener for fetchReviewRequest, with the same forwarding rule: parsed body to success,
     * Retrofit errors to the RetrofitError overload.
     */
    public interface onFetchReviewRequestCallback {
        void onFetchReviewRequestSuccess(FetchReviewResponseModel fetchReviewResponseModel);

        void onFetchReviewRequestFailed(RetrofitError error);

        void onFetchReviewRequestFailed(Response response);
    }

    /**
     * Listener for respondReviewRequests, which forwards without examining the response contents.
     */
    public interface onRespondReviewRequestCallback {
        void onRespondReviewRequestSuccess(RespondReviewRequestResponseModel respondReviewRequestResponseModel);

        void onRespondReviewRequestFailed(RetrofitError error);

        void onRespondReviewRequestFailed(Response response);
    }

    /**
     * Listener for syncSharingRequest; unlike onSyncDataCallback, the flag is not checked before
     * success is called.
     */
    public interface onSyncSharingRequestCallback {
        void onSyncSharingRequestSuccess(SyncSharingItemsResponseModel syncSharingItemsResponseModel);

        void onSyncSharingRequestFailed(RetrofitError error);

        void onSyncSharingRequestFailed(Response response);
    }

    /**
     * Listener for fetchBlockedUsers; the parsed body goes straight to the success method.
     */
    public interface onFetchBlockedUsersRequestCallback {
        void onFetchBlockedUsersSuccess(FetchBlockedUsersResponseModel fetchBlockedUsersResponseModel);

        void onFetchBlockedUsersFailed(RetrofitError error);

        void onFetchBlockedUsersFailed(Response response);
    }

    /**
     * All three methods share one name, so Java overload resolution on the argument type alone
     * separates the parsed body (success), a RetrofitError and a raw Response. Passing null as a
     * literal argument would be ambiguous and fail to compile without a cast.
     */
    public interface onAddUsersToBlockListRequestCallback {
        /**
         * Receives the parsed body from addUsersToBlockListRequest, whatever its flag.
         */
        void addUsersToBlockList(AddUsersToBlockResponceModel addUsersToBlockResponceModel);

        void addUsersToBlockList(RetrofitError error);

        void addUsersToBlockList(Response response);
    }

    /**
     * Listener for fetchChat; its failure methods end in "Failure" rather than "Failed", so
     * implementations must match that spelling.
     */
    public interface onFetchChatCallback {
        void onFetchChatSuccess(FetchChatResponseModel fetchChatResponseModel);

        void onFetchChatFailure(RetrofitError error);

        void onFetchChatFailure(Response response);
    }

    /**
     * Listener for stopReviewRequest, using the same "Failure" naming as onFetchChatCallback.
     */
    public interface onStopReviewCallback {
        void onStopReviewSuccess(StopReviewingResponseModel stopReviewingResponseModel);

        void onStopReviewFailure(RetrofitError error);

        void onStopReviewFailure(Response response);
    }

    /**
     * Logs a user in. The model's fields are sent as separate arguments, and the reply is routed
     * by its flag and message text, as traced below.
     */
    public static void loginRequest(LoginRequestModel loginModel, final Context context,
                                    final onLoginRegisterCallback callback) {
        // A new proxy is built from the shared verifications adapter on each call. The adapter
        // fixes the endpoint root, so swapping adapters sends the same method to a different
        // server path.
        RetrofitUtils.retrofitNetworkTasks
                loginRegisterTask = RetrofitUtils.restAdapterVerifications.create(RetrofitUtils.retrofitNetworkTasks.class);

        // Arguments are positional and must keep the parameter order of the login declaration in
        // RetrofitUtils.retrofitNetworkTasks; swapping two strings would still compile but send
        // wrong values.
        loginRegisterTask.login(loginModel.getApi_key(), loginModel.getUsername(), loginModel.getPassword(),
                loginModel.getApp_token(), loginModel.getDevice_udid(), loginModel.getDevice_type(), new Callback<LoginResponseModel>() {
                    @Override
                    public void success(LoginResponseModel loginRegisterResponse, Response response) {
                        // A flag other than 1 means the server refused the login. Matching uses
                        // contains on exact English text, so a server wording change moves a case
                        // from success to the Response overload. Example: flag 0 with "Invalid
                        // Username or Password, try again" calls onLoginRegisterSuccess with the
                        // body, while flag 0 with any other message calls
                        // onLoginRegisterFailed(response).
                        if (loginRegisterResponse.getSuccess() != 1) {
                            // A pending device verification is treated as a displayable result
                            // rather than an error, so the listener gets the body with its
                            // message.
                            if (loginRegisterResponse.getMessage().contains("Please click on the verify device link in the email we just sent to you.")) {
                                callback.onLoginRegisterSuccess(loginRegisterResponse);
                            } else if (loginRegisterResponse.getMessage().contains("Invalid Username or Password, try again")) {
                                callback.onLoginRegisterSuccess(loginRegisterResponse);
                            } else if (loginRegisterResponse.getMessage().contains("Please verify your email before login.")) {
                                callback.onLoginRegisterSuccess(loginRegisterResponse);
                            } else {
                                // Reached only for refusals whose message matches none of the
                                // three phrases; the parsed body is dropped and only the raw
                                // response is passed on.
                                System.out.println("User is not successfully logged in");
                                callback.onLoginRegisterFailed(response);
                            }
                        } else {
                            // Flag 1 is the only case that is a real successful login.
                            callback.onLoginRegisterSuccess(loginRegisterResponse);
                        }
                    }

                    // Retrofit calls this instead of success when the request could not be sent,
                    // the status was not 2xx, or the body could not be converted.
                    @Override
                    public void failure(RetrofitError error) {
                        System.out.println(error.getMessage());
                        // The error message is printed to standard output before the listener
                        // runs; the Context parameter plays no part in either path.
                        callback.onLoginRegisterFailed(error);
                    }
                });
    }

    /**
     * Registers a user through the users adapter, passing ten model fields as separate positional
     * arguments.
     */
    public static void signupRequest(SignupRequestModel signupModel, final Context context,
                                     final onRegisterCallback callback) {

        // Uses restAdapterUsers, not the verifications adapter used by login, logout and
        // forget-password.
        RetrofitUtils.retrofitNetworkTasks
                loginRegisterTask = RetrofitUtils.restAdapterUsers.create(RetrofitUtils.retrofitNetworkTasks.class);

        // The argument order here (email first, api key last) must match the signup declaration
        // exactly, because every value is positional.
        loginRegisterTask.signup(signupModel.getEmail(), signupModel.getUsername(), signupModel.getPassword(),
                signupModel.getFirst_name(), signupModel.getLast_name(), signupModel.getDevice_type(),
                signupModel.getDate_of_birth(), signupModel.getGender(), signupModel.getDevice_udid(),
                signupModel.getApi_key(), new Callback<SignupResponseModel>() {
                    @Override
                    public void success(SignupResponseModel loginRegisterResponse, Response response) {
                        // No flag check is done, so a refused registration reaches
                        // onLoginRegisterSuccess and the listener must inspect the body.
                        callback.onLoginRegisterSuccess(loginRegisterResponse);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        System.out.println(error.getMessage());
                        callback.onLoginRegisterFailed(error);
                    }
                });
    }

    /**
     * Uploads local data for syncing. Only the data payload is serialized to JSON; the other
     * fields are passed as plain arguments.
     */
    public static void syncDataRequest(SyncDataRequestModel syncDataRequestModel,
                                       final onSyncDataCallback callback) {
        // Built from restAdapterSyncData, the same adapter deleteRecordsFormDermliteServerRequest
        // uses.
        RetrofitUtils.retrofitNetworkTasks
                syncDataRegisterTask = RetrofitUtils.restAdapterSyncData.create(RetrofitUtils.retrofitNetworkTasks.class);
        Gson gson = new Gson();
        // Gson turns the model's data object into one JSON string, which is then sent as a single
        // argument. Serializing it again would wrap it in quotes and escape its inner quotes,
        // which is why the comment below warns against re-conversion.
        String dataJSON = gson.toJson(syncDataRequestModel.getData());

        /*
        * Do not convert dataJSON to json, because it is already in converted format
        * */

        syncDataRegisterTask.syncData(syncDataRequestModel.getApi_key(), syncDataRequestModel.getAuth_token(),
                syncDataRequestModel.getIs_logged_in_user_exist_in_local_db(), syncDataRequestModel.getSync_time(),
                syncDataRequestModel.getDevice_udid(), syncDataRequestModel.getUser_id(), dataJSON, new Callback<SyncDataResponseModel>() {
                    @Override
                    public void success(SyncDataResponseModel loginRegisterResponse, Response response) {
                        // Only a flag of exactly 1 counts as synced; for example, a body with flag
                        // 0 goes to onSyncDataFailed(response) and the parsed body is not passed
                        // on.
                        if (loginRegisterResponse.getSuccess() != 1) {
                            System.out.println("Data is not synced properly");
                            // The raw Response is given here so the listener can tell a
                            // server-side refusal apart from a RetrofitError.
                            callback.onSyncDataFailed(response);
                        } else {
                            Gson gson = new Gson();
                            String dataJSON = gson.toJson(loginRegisterResponse);
                            // The listener receives the same parsed object Retrofit produced.
                            callback.onSyncDataSuccess(loginRegisterResponse);
                        }
                    }
                    @Override
                    public void failure(RetrofitError error) {
                        // Network, HTTP-status and conversion errors all arrive here as one
                        // RetrofitError.
                        System.out.println(error.getMessage());
                        callback.onSyncDataFailed(error);
                    }
                });
    }

    /**
     * Wraps a string in double quotes and escapes each double quote inside it with a backslash.
     * Example: the input a"b becomes "a\"b". A null subject throws NullPointerException at
     * replaceAll.
     */
    static String getStringInRequiredFormat(String subject) {
        // The regex matches a literal double quote. Matcher.quoteReplacement keeps the backslash
        // literal; without it, replaceAll would treat the backslash as an escape and put back a
        // bare quote, leaving the string unchanged.
        String target = subject.replaceAll("\"", Matcher.quoteReplacement("\\\""));
        // The surrounding quotes are added after escaping, so they are never escaped themselves.
        target = "\"" + target + "\"";
        // Each call prints the result to standard output.
        System.out.println("String in server format: "+target);
        return target;
    }

    /**
     * Logs the user out by sending the logout data as JSON inside a string map, then routes the
     * reply by its success flag.
     */
    public static void logoutRequest(final LogoutRequestModel logoutRequestModel , final onLogoutCallback callback) {

        RetrofitUtils.retrofitNetworkTasks
                logoutRegisterTask = RetrofitUtils.restAdapterVerifications.create(RetrofitUtils.retrofitNetworkTasks.class);

        // Only getLog_out() is serialized, and it becomes the string value of the map entry rather
        // than a nested object.
        String requestaT = new Gson().toJson(logoutRequestModel.getLog_out());
        Map<String,String> params = new HashMap<String, String>();
        // The server reads the payload under the key "logout_user", so renaming this key changes
        // what the server receives.
        params.put("logout_user",requestaT);


        // The map is handed to the logout declaration in RetrofitUtils, which decides how its
        // entries are encoded.
        logoutRegisterTask.logout(params, new Callback<LogoutResponseModel>() {
            @Override
            public void success(LogoutResponseModel loginRegisterResponse, Response response) {
                // As with data sync, a flag of 1 goes to success and any other value goes to
                // onLogoutFailed(response).
                if (loginRegisterResponse.getSuccess() != 1) {
                    callback.onLogoutFailed(response);
                } else {
                    callback.onLogoutSuccess(loginRegisterResponse);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                System.out.println(error.getMessage());
                callback.onLogoutFailed(error);
            }
        });


    }

    /**
     * Requests a password reset by passing the whole model object to forgetPassword instead of
     * unpacking its fields.
     */
    public static void forgetPasswordRequest(final ForgetPasswordRequestModel forgetPasswordRequestModel , final onForgetPasswordCallback callback) {
        RetrofitUtils.retrofitNetworkTasks
                logoutRegisterTask = RetrofitUtils.restAdapterVerifications.create(RetrofitUtils.retrofitNetworkTasks.class);
        // The verifications adapter is shared with login and logout, so all three go to the same
        // endpoint root.
        logoutRegisterTask.forgetPassword(forgetPasswordRequestModel,new Callback<ForgetPasswordResponseModel>() {
            @Override
            public void success(ForgetPasswordResponseModel loginRegisterResponse, Response response) {
                // Both branches call onForgetPasswordSuccess, so a body with flag 0 and one with
                // flag 1 reach the listener the same way; only a RetrofitError produces a failure
                // call.
                if (loginRegisterResponse.getSuccess() != 1) {
                    callback.onForgetPasswordSuccess(loginRegisterResponse);
                } else {
                    callback.onForgetPasswordSuccess(loginRegisterResponse);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                System.out.println(error.getMessage());
                callback.onForgetPasswordFailed(error);
            }
        });
    }

    /**
     * Fetches skin-type data and stores it in AppManager instead of returning it; callers get no
     * completion signal and must read AppManager later.
     */
    public static void skinTypeRequest() {
        RetrofitUtils.retrofitNetworkTasks
                skinTypeTask = RetrofitUtils.restAdapterSkinType.create(RetrofitUtils.retrofitNetworkTasks.class);

         // The API key comes from Constants.apiKey rather than a request model, so this call needs
         // no arguments.
         skinTypeTask.skinType(Constants.apiKey,new Callback<SkinTypeResponseModel>() {
             @Override
             public void success(SkinTypeResponseModel skinTypeResponse, Response response) {
                 // Each successful reply replaces the value held by the AppManager singleton.
                 AppManager.getInstance().setSkinTypeResponse(skinTypeResponse);
             }

             @Override
             public void failure(RetrofitError error) {
                 // On failure the error is only printed and AppManager is not touched, so whatever
                 // it held before remains.
                 System.out.println(error.getMessage());
             }
         });
    }


    /**
     * Deletes records on the server. The payload is serialized to JSON like syncDataRequest, but
     * an app token is sent where sync sends an auth token.
     */
    public static void deleteRecordsFormDermliteServerRequest(final DeleteRequestModel deleteRequestModel , final onDeleteRecordsFormDermliteServerCallback callback) {

        // Uses restAdapterSyncData, the same adapter as the data sync request.
        RetrofitUtils.retrofitNetworkTasks
                deletePatientTask = RetrofitUtils.restAdapterSyncData.create(RetrofitUtils.retrofitNetworkTasks.class);
        Gson gson = new Gson();
        // Gson serializes only the data part, and the result is printed before sending.
        String dataJSON = gson.toJson(deleteRequestModel.getData());
        System.out.println("Delete records Request Data: "+dataJSON);


        // Seven values are passed positionally in the same order as the sync call, with the JSON
        // string last before the callback.
        deletePatientTask.deleteRecordsFormDermliteServer(deleteRequestModel.getApi_key(), deleteRequestModel.getApp_token(),
                deleteRequestModel.getIs_logged_in_user_exist_in_local_db(), deleteRequestModel.getSync_time(),
                deleteRequestModel.getDevice_udid(), deleteRequestModel.getUser_id(), dataJSON, new Callback<DeleteResponseModel>() {
            @Override
            public void success(DeleteResponseModel deleteResponseModel, Response response) {
                // The parsed body is forwarded without a flag check.
                callback.onDeleteRecordsFormDermliteServerSuccess(deleteResponseModel);
            }

            @Override
            public void failure(RetrofitError error) {
                // Here the listener runs before the error message is printed, the reverse of most
                // other methods.
                callback.onDeleteRecordsFormDermliteServerFailed(error);
                System.out.println(error.getMessage());
            }
        });

    }

    /**
     * Sends one image record's metadata through the image-uploading adapter, unpacking thirteen
     * model fields into separate arguments.
     */
    public static void uploadImageRequest(ImageUploadingModel imageUploadingModel,
                                          final onUploadImageCallback callback) {
        RetrofitUtils.retrofitNetworkTasks
                imageUploadTask = RetrofitUtils.restAdapterImageUploading.create(RetrofitUtils.retrofitNetworkTasks.class);

        // The thirteen values follow the alphabetical order of the model's field names, from
        // api_key to user_id; they are positional, so this order must match the imageUpload
        // declaration.
        imageUploadTask.imageUpload(imageUploadingModel.getApi_key(), imageUploadingModel.getArea_image_id(),
                imageUploadingModel.getAuth_token(), imageUploadingModel.getCase_id(),
                imageUploadingModel.getCreated_time(), imageUploadingModel.getDevice_udid(),
                imageUploadingModel.getImage_url(), imageUploadingModel.getIs_archived(),
                imageUploadingModel.getIs_closeup(), imageUploadingModel.getOrigin_x(),
                imageUploadingModel.getOrigin_y(), imageUploadingModel.getUpdated_time(),
                imageUploadingModel.getUser_id(), new Callback<ImageUploadingResponseModel>() {
                    @Override
                    public void success(ImageUploadingResponseModel imageUploadingResponseModel, Response response) {
                        // Every parsed body goes to the success method, whatever its flag.
                        callback.onUploadImageSuccess(imageUploadingResponseModel);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        callback.onUploadImageFailed(error);
                        System.out.println(error.getMessage());
                    }
                });

    }

    /**
     * Fetches sharing recipients by passing the whole model to the sharing adapter; the Context
     * argument plays no part in the call.
     */
    public static void fetchRecipientsRequest(FetchSharingRecipientsRequestModel fetchSharingRecipientsRequestModel,
                                              final Context context, final onFetchRecipientsCallback callback) {
        RetrofitUtils.retrofitNetworkTasks
                loginRegisterTask = RetrofitUtils.restAdapterSharing.create(RetrofitUtils.retrofitNetworkTasks.class);

        // The request model is handed over as one object, so its serialization is controlled by
        // the fetchSharingRecipients declaration and the adapter's converter.
        loginRegisterTask.fetchSharingRecipients(fetchSharingRecipientsRequestModel,
                new Callback<FetchSharingResponseModel>() {
                    @Override
                    public void success(FetchSharingResponseModel fetchSharingResponseModel, Response response) {
                        callback.onFetchRecipientsSuccess(fetchSharingResponseModel);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        System.out.println(error.getMessage());
                        callback.onFetchRecipientsFailed(error);
                    }
                });
    }

    /**
     * Asks the sharing endpoint whether a recipient is valid, using the same adapter as
     * fetchRecipientsRequest.
     */
    public static void isValidRecipientRequest(IsValidSharingRecipientRequestModel isValidSharingRecipientRequestModel,
                                               final Context context,
                                               final RequestUtils.onIsValidRecipientCallback callback) {
        RetrofitUtils.retrofitNetworkTasks
                loginRegisterTask = RetrofitUtils.restAdapterSharing.create(RetrofitUtils.retrofitNetworkTasks.class);

        // Whatever the server decides about validity is carried in the response body, and that
        // body always goes to the success method.
        loginRegisterTask.isValidSharingRecipient(isValidSharingRecipientRequestModel,
                new Callback<IsValidSharingRecipientResponseModel>() {
                    @Override
                    public void success(IsValidSharingRecipientResponseModel isValidSharingRecipientResponseModel, Response response) {
                        callback.onIsValidRecipientSuccess(isValidSharingRecipientResponseModel);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        System.out.println(error.getMessage());
                        callback.onIsValidRecipientFailed(error);
                    }
                });
    }

    /**
     * Sends a review request through the reviews adapter, which is also used to fetch, respond to
     * and stop reviews.
     */
    public static void sendReviewRequest(SendReviewRequest sendReviewRequest, final Context context,
                                         final onSendReviewRequestCallback callback) {
        RetrofitUtils.retrofitNetworkTasks
                loginRegisterTask = RetrofitUtils.restAdapterReviews.create(RetrofitUtils.retrofitNetworkTasks.class);

        // The parsed body is passed to the listener without checking its flag.
        loginRegisterTask.sendReviewRequest(sendReviewRequest,
                new Callback<SendReviewResponseModel>() {
                    @Override
                    public void success(SendReviewResponseModel sendReviewResponseModel, Response response) {
                        callback.onSendReviewRequestSuccess(sendReviewResponseModel);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        System.out.println(error.getMessage());
                        callback.onSendReviewRequestFailed(error);
                    }
                });
    }

    /**
     * Fetches review requests with the whole model as the request argument.
     */
    public static void fetchReviewRequest(FetchReviewRequestModel fetchReviewRequestModel, final Context context,
                                          final onFetchReviewRequestCallback callback) {
        RetrofitUtils.retrofitNetworkTasks
                fetchReviewsTask = RetrofitUtils.restAdapterReviews.create(RetrofitUtils.retrofitNetworkTasks.class);

        // Only Retrofit failures reach onFetchReviewRequestFailed; a server-side refusal arrives
        // through success.
        fetchReviewsTask.fetchReviewRequest(fetchReviewRequestModel,
                new Callback<FetchReviewResponseModel>() {
                    @Override
                    public void success(FetchReviewResponseModel fetchReviewResponseModel, Response response) {
                        callback.onFetchReviewRequestSuccess(fetchReviewResponseModel);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        System.out.println(error.getMessage());
                        callback.onFetchReviewRequestFailed(error);
                    }
                });
    }

    /**
     * Sends a response to review requests through the reviews adapter.
     */
    public static void respondReviewRequests(RespondReviewRequestsModel respondReviewRequestsModel, final Context context,
                                             final onRespondReviewRequestCallback callback) {
        RetrofitUtils.retrofitNetworkTasks
                respondReviewsTask = RetrofitUtils.restAdapterReviews.create(RetrofitUtils.retrofitNetworkTasks.class);

        // The response object is handed to onRespondReviewRequestSuccess as parsed, without
        // inspection.
        respondReviewsTask.respondReviewRequest(respondReviewRequestsModel,
                new Callback<RespondReviewRequestResponseModel>() {
                    @Override
                    public void success(RespondReviewRequestResponseModel respondReviewRequestResponseModel, Response response) {
                        callback.onRespondReviewRequestSuccess(respondReviewRequestResponseModel);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        System.out.println(error.getMessage());
                        callback.onRespondReviewRequestFailed(error);
                    }
                });
    }

    /**
     * Syncs shared items through restAdapterCases, not the sync-data adapter used by
     * syncDataRequest.
     */
    public static void syncSharingRequest(SyncSharingItemsRequestModel syncSharingItemsRequestModel, final Context context,
                                          final onSyncSharingRequestCallback callback) {
        // Choosing the cases adapter places this call under that adapter's endpoint root.
        RetrofitUtils.retrofitNetworkTasks
                syncSharingTask = RetrofitUtils.restAdapterCases.create(RetrofitUtils.retrofitNetworkTasks.class);

        syncSharingTask.syncSharingRequest(syncSharingItemsRequestModel,
                new Callback<SyncSharingItemsResponseModel>() {
                    @Override
                    public void success(SyncSharingItemsResponseModel respondReviewRequestResponseModel, Response response) {
                        callback.onSyncSharingRequestSuccess(respondReviewRequestResponseModel);
                    }
                    @Override
                    public void failure(RetrofitError error) {
                        System.out.println(error.getMessage());
                        callback.onSyncSharingRequestFailed(error);
                    }
                });
    }

    /**
     * Fetches the blocked-user list through the blocked-users adapter, which
     * addUsersToBlockListRequest also uses.
     */
    public static void fetchBlockedUsers(FetchBlockedUsersRequest fetchBlockedUsersRequest, final Context context,
                                         final onFetchBlockedUsersRequestCallback callback) {
        RetrofitUtils.retrofitNetworkTasks
                fetchBlockedUsersTask = RetrofitUtils.restAdapterGetBlockedUsers.create(RetrofitUtils.retrofitNetworkTasks.class);

        fetchBlockedUsersTask.getBlockedUsers(fetchBlockedUsersRequest,
                new Callback<FetchBlockedUsersResponseModel>() {
                    @Override
                    public void success(FetchBlockedUsersResponseModel fetchBlockedUsersResponseModel, Response response) {
                        callback.onFetchBlockedUsersSuccess(fetchBlockedUsersResponseModel);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        System.out.println(error.getMessage());
                        callback.onFetchBlockedUsersFailed(error);
                    }
                });
    }

    /**
     * Adds users to the block list; each outcome reaches one of the three overloads named
     * addUsersToBlockList.
     */
    public static void addUsersToBlockListRequest(AddUserToBlockListRequestModel addUserToBlockListRequestModel,
                                                  final Context context,
                                                  final onAddUsersToBlockListRequestCallback callback) {
        // Shares restAdapterGetBlockedUsers with fetchBlockedUsers, so both go to the same
        // endpoint root.
        RetrofitUtils.retrofitNetworkTasks
                addUserToBlockListTask = RetrofitUtils.restAdapterGetBlockedUsers.create(RetrofitUtils.retrofitNetworkTasks.class);

        addUserToBlockListTask.addUserToBlockList(addUserToBlockListRequestModel,
                new Callback<AddUsersToBlockResponceModel>() {
                    @Override
                    public void success(AddUsersToBlockResponceModel addUsersToBlockResponceModel, Response response) {
                        // The parsed body selects the overload that takes
                        // AddUsersToBlockResponceModel.
                        callback.addUsersToBlockList(addUsersToBlockResponceModel);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        System.out.println(error.getMessage());
                        // The RetrofitError argument selects the error overload of
                        // addUsersToBlockList.
                        callback.addUsersToBlockList(error);
                    }
                });
    }

    /**
     * Fetches chat data through a dedicated chat adapter and forwards the outcome to
     * onFetchChatCallback.
     */
    public static void fetchChat(final FetchChatRequestModel fetchChatRequestModel,
                                        final Context context,
                                        final onFetchChatCallback callback) {
        // restAdapterFetchChat is used only by this method.
        RetrofitUtils.retrofitNetworkTasks
                fetchChatTask = RetrofitUtils.restAdapterFetchChat.create(RetrofitUtils.retrofitNetworkTasks.class);

        fetchChatTask.fetchChat(fetchChatRequestModel,
                new Callback<FetchChatResponseModel>() {
                    @Override
                    public void success(FetchChatResponseModel addUsersToBlockResponceModel, Response response) {
                        callback.onFetchChatSuccess(addUsersToBlockResponceModel);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        System.out.println(error.getMessage());
                        callback.onFetchChatFailure(error);
                    }
                });
    }

    /**
     * Tells the server to stop a review, through the reviews adapter.
     */
    public static void stopReviewRequest(final StopReviewingRequestModel stopReviewingRequestModel,
                                                final Context context,
                                                final onStopReviewCallback callback) {
        RetrofitUtils.retrofitNetworkTasks
                fetchChatTask = RetrofitUtils.restAdapterReviews.create(RetrofitUtils.retrofitNetworkTasks.class);

        // The parsed body goes to onStopReviewSuccess without a flag check, and each Retrofit
        // error goes to onStopReviewFailure.
        fetchChatTask.stopReviewing(stopReviewingRequestModel,
                new Callback<StopReviewingResponseModel>() {
                    @Override
                    public void success(StopReviewingResponseModel addUsersToBlockResponceModel, Response response) {
                        callback.onStopReviewSuccess(addUsersToBlockResponceModel);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        System.out.println(error.getMessage());
                        callback.onStopReviewFailure(error);
                    }
                });
    }

}

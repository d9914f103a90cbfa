/*
 * Holds the values for a chat message request: credentials, device id, the shared case, sender and
 * receiver ids, and a page number. It is plain get and set access with no validation. Int fields
 * that are never set stay 0, and String fields stay null.
 */
package com.selvirio.dermlitex.RequestModels.RequestModelHelpers;

public class ChatMessage {
    String api_key;
    String auth_token;
    String device_udid;
    int share_case_id;
    int user_id_sender;
    int user_id_receiver;
    /**
     * Nothing here limits the page number, so negative values are kept as given. The default is 0.
     */
    int page;

    public int getUser_id_receiver() {
        return user_id_receiver;
    }

    public void setUser_id_receiver(int user_id_receiver) {
        this.user_id_receiver = user_id_receiver;
    }

    public String getDevice_udid() {
        return device_udid;
    }

    public void setDevice_udid(String device_udid) {
        this.device_udid = device_udid;
    }

    public int getUser_id_sender() {
        return user_id_sender;
    }

    public void setUser_id_sender(int user_id_sender) {
        this.user_id_sender = user_id_sender;
    }

    public String getAuth_token() {
        return auth_token;
    }

    public void setAuth_token(String auth_token) {
        this.auth_token = auth_token;
    }

    public int getShare_case_id() {
        return share_case_id;
    }

    public void setShare_case_id(int share_case_id) {
        this.share_case_id = share_case_id;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public String getApi_key() {
        return api_key;
    }

    public void setApi_key(String api_key) {
        this.api_key = api_key;
    }
}

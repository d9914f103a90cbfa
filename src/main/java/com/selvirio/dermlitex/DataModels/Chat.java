/*
 * Holds one chat message record as plain mutable fields with a get/set pair each, doing no
 * validation. Times and user ids are int, and is_read is the only boolean, which is false on a new
 * object.
 */
package com.selvirio.dermlitex.DataModels;

public class Chat {

    int chat_id;
    boolean is_read;
    /**
     * The three time fields are independent ints; nothing here orders the created, message and
     * updated times.
     */
    int created_time_chat;
    String message;
    int message_time;
    /**
     * Links the message to a case share by int id, which reads 0 until set.
     */
    int share_case_id_chat;
    int updated_time_chat;
    int user_id_receiver;
    int user_id_sender;

    public int getChat_id() {
        return chat_id;
    }

    public void setChat_id(int chat_id) {
        this.chat_id = chat_id;
    }

    /**
     * Named is_read() rather than getIs_read(), so its name does not mirror its setter setIs_read
     * the way the other accessor pairs do.
     */
    public boolean is_read() {
        return is_read;
    }

    public void setIs_read(boolean is_read) {
        this.is_read = is_read;
    }

    public int getCreated_time_chat() {
        return created_time_chat;
    }

    public void setCreated_time_chat(int created_time_chat) {
        this.created_time_chat = created_time_chat;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getMessage_time() {
        return message_time;
    }

    public void setMessage_time(int message_time) {
        this.message_time = message_time;
    }

    public int getShare_case_id_chat() {
        return share_case_id_chat;
    }

    public void setShare_case_id_chat(int share_case_id_chat) {
        this.share_case_id_chat = share_case_id_chat;
    }

    public int getUpdated_time_chat() {
        return updated_time_chat;
    }

    public void setUpdated_time_chat(int updated_time_chat) {
        this.updated_time_chat = updated_time_chat;
    }

    public int getUser_id_receiver() {
        return user_id_receiver;
    }

    public void setUser_id_receiver(int user_id_receiver) {
        this.user_id_receiver = user_id_receiver;
    }

    public int getUser_id_sender() {
        return user_id_sender;
    }

    public void setUser_id_sender(int user_id_sender) {
        this.user_id_sender = user_id_sender;
    }
}

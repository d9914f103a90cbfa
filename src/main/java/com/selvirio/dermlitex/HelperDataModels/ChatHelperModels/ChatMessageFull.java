/*
 * Mutable bean for one chat message: sender and receiver user ids, the text, a shared case id, a
 * read flag, three long time values, and two identifiers (the int chat_id and a string id made on
 * the device). Callers fill and read it field by field through the no-arg constructor and the
 * paired getters and setters, and nothing is checked or derived.
 */
package com.selvirio.dermlitex.HelperDataModels.ChatHelperModels;

public class ChatMessageFull {
	int chat_id;
	long created_time;
	/**
	 * Read state is an int, not a boolean, and the class sets no range on it, so each value's
	 * meaning is left to the callers.
	 */
	int is_read;
	String local_device_chat_id;// generate unique chat_id from local device
	String message;
	long message_time;
	int share_case_id;
	long updated_time;
	int user_id_receiver;
	int user_id_sender;

	/**
	 * Leaves every int and long at 0 and both strings null until the setters run.
	 */
	public ChatMessageFull() {}

	public int getChat_id() {
		return chat_id;
	}

	public void setChat_id(int chat_id) {
		this.chat_id = chat_id;
	}

	public long getCreated_time() {
		return created_time;
	}

	public void setCreated_time(long created_time) {
		this.created_time = created_time;
	}

	public int getIs_read() {
		return is_read;
	}

	public void setIs_read(int is_read) {
		this.is_read = is_read;
	}

	public String getLocal_device_chat_id() {
		return local_device_chat_id;
	}

	public void setLocal_device_chat_id(String local_device_chat_id) {
		this.local_device_chat_id = local_device_chat_id;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public long getMessage_time() {
		return message_time;
	}

	public void setMessage_time(long message_time) {
		this.message_time = message_time;
	}

	public int getShare_case_id() {
		return share_case_id;
	}

	public void setShare_case_id(int share_case_id) {
		this.share_case_id = share_case_id;
	}

	public long getUpdated_time() {
		return updated_time;
	}

	public void setUpdated_time(long updated_time) {
		this.updated_time = updated_time;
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

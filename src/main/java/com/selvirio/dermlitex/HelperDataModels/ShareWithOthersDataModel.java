/*
 * Pairs one user with the sharing status, latest chat message and share-case id shown for them.
 * The accessors read and write the fields directly.
 */
package com.selvirio.dermlitex.HelperDataModels;

import com.selvirio.dermlitex.HelperDataModels.ChatHelperModels.ChatMessageFull;
import com.selvirio.dermlitex.ResponseModels.User;

public class ShareWithOthersDataModel {

    String sharingStatus;
    User user;
ChatMessageFull latestChatMessage;
    /**
     * Starts at -1 rather than 0, unlike CaseModel's share_case_id, so an id that was never set
     * can be told apart from 0.
     */
    int shareCaseID = -1;

    public String getSharingStatus() {
        return sharingStatus;
    }

    public void setSharingStatus(String sharingStatus) {
        this.sharingStatus = sharingStatus;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public ChatMessageFull getLatestChatMessage() {
        return latestChatMessage;
    }

    public void setLatestChatMessage(ChatMessageFull latestChatMessage) {
        this.latestChatMessage = latestChatMessage;
    }

    public int getShareCaseID() {
        return shareCaseID;
    }

    public void setShareCaseID(int shareCaseID) {
        this.shareCaseID = shareCaseID;
    }
}

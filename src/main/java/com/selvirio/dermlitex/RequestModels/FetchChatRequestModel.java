/*
 * Wraps one ChatMessage; unlike most wrappers here it starts null until setMessage is called.
 */
package com.selvirio.dermlitex.RequestModels;

import com.selvirio.dermlitex.RequestModels.RequestModelHelpers.ChatMessage;

public class FetchChatRequestModel {
    ChatMessage message;

    public ChatMessage getMessage() {
        return message;
    }

    public void setMessage(ChatMessage message) {
        this.message = message;
    }
}

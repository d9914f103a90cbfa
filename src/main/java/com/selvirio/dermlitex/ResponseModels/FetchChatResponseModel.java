/*
 * Wraps a list of ChatMessageFull. The list starts as an empty ArrayList, so getResponse is
 * non-null unless the field is overwritten from outside.
 */
package com.selvirio.dermlitex.ResponseModels;

import com.selvirio.dermlitex.HelperDataModels.ChatHelperModels.ChatMessageFull;

import java.util.ArrayList;
import java.util.List;

public class FetchChatResponseModel {

    List<ChatMessageFull> response = new ArrayList<>();

    public List<ChatMessageFull> getResponse() {
        return response;
    }
}

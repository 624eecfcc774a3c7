package com.melvatia.model;

import com.melvatia.DatabaseModels.UserMessageContacts;
import com.melvatia.DatabaseModels.UserMessageM;

import java.util.List;

/**
 * Screen-side name for a stored message. It has exactly UserMessageM's fields, so it inherits
 * them, and a MessageModel written to messages/<userId>/<messageId> reads back as a UserMessageM.
 */
public class MessageModel extends UserMessageM {

    public MessageModel() {

    }

    public MessageModel(String userId, String messageId, String message, String messageType, boolean on,
                        List<UserMessageContacts> userMessageContacts, String date, String forGroup,
                        String associatedGroupId) {
        super(userId, messageId, message, messageType, on, userMessageContacts, date, forGroup, associatedGroupId);
    }
}

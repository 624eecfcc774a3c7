package com.melvatia.model;

import com.melvatia.DatabaseModels.AddMessageM;

/**
 * One entry of predefined_msg_list. Same shape as AddMessageM (a single message string), which it
 * inherits.
 */
public class PredefinedMessageM extends AddMessageM {

    public PredefinedMessageM() {

    }
}

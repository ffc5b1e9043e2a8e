/*
 * Carries the handler and the message together as one obj, so a single Message can move both to
 * the background processing thread.
 */
package com.dalrilio.viz;

import android.os.Handler;
import android.os.Message;

/**
 * Plain pairing of a handler with the message it is to handle. LoadView.runHandler builds one and
 * the background processing thread hands the message to the handler. Both fields are public and
 * mutable, and neither is checked for null.
 */
public class HandlerAndMessage {

    // associates a handler with a message

    public HandlerAndMessage(Handler handler, Message message) {
        this.handler = handler;
        this.message = message;
    }

    public Handler handler;
    public Message message;
}

/*
 * Handlers that the client's reader thread calls for incoming messages.
 */
package com.jalravia.comms.singlesocket.client;

import com.jalravia.comms.singlesocket.Message;
import com.jalravia.comms.singlesocket.MessageInterface;

import java.io.IOException;

/**
 * Callback interface - user should write their own
 */
public interface ClientCallback {
    /**
     * The returned Message is sent back as the reply; a thrown exception is sent back as an
     * exception message.
     */
    Message request(MessageInterface m) throws IOException;

    void notify(MessageInterface m);

    void broadcast(MessageInterface m);
}

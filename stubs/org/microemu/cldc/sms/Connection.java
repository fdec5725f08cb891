/*
 * Stand-in for the carrier's SMS billing: the connection MicroEmulator opens for "sms://"
 * addresses (it looks up org.microemu.cldc.<scheme>.Connection). It refuses every message as
 * unpaid; only a test's own call to setPaid lets messages through.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    private static boolean paid;

    /** For tests only: whether the carrier takes the messages as paid. */
    public static void setPaid(boolean value) {
        paid = value;
    }

    public javax.microedition.io.Connection open(String name) {
        return new Connection();
    }

    public Message newMessage(String type) {
        return new TextMessage() {
            public void setPayloadText(String text) {
            }
        };
    }

    public void send(Message message) throws IOException {
        if (!paid) {
            throw new IOException("message refused: unpaid");
        }
    }

    public void close() {
    }
}

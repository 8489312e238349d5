package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

// Test code only: MicroEmulator looks the sms: scheme up under this name. It refuses unless a test sets paid.
public class Connection implements ClosedConnection, MessageConnection, TextMessage {
    public static boolean paid;
    public static int sent;

    public javax.microedition.io.Connection open(String name) throws IOException {
        if (!paid) throw new IOException("no sms here");
        return this;
    }

    public Message newMessage(String type) {
        return this;
    }

    public void send(Message msg) {
        sent++;
    }

    public void setAddress(String address) {
    }

    public void setPayloadText(String text) {
    }

    public void close() {
    }
}

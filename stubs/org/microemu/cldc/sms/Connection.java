/*
 * Stand-in for the SMS centre, which cannot be had here. MicroEmulator's Connector opens sms://
 * through the class of this name; this one, put ahead of microemu-jsr-120 on the class path, takes
 * the place of that jar's, which returns null for every message. It accepts text messages for an
 * address that is a phone number, prints each one and keeps it in SENT. Nothing ever comes back:
 * no purchase confirmation is received.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

    /** Every text message sent, in order. */
    public static final List<TextMessage> SENT = Collections.synchronizedList(new ArrayList<TextMessage>());

    private String address;
    private boolean closed;

    /** name is the whole URL, sms://NUMBER with an optional :PORT; NUMBER is + and digits. */
    public javax.microedition.io.Connection open(String name) throws IOException {
        String number = name.substring("sms://".length());
        if (number.indexOf(':') >= 0) {
            number = number.substring(0, number.indexOf(':'));
        }
        if (!number.matches("\\+?[0-9]+")) {
            throw new ConnectionNotFoundException("not a phone number: " + name);
        }
        Connection connection = new Connection();
        connection.address = "sms://" + number;
        return connection;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String to) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only text messages: " + type);
        }
        Text message = new Text();
        message.setAddress(to);
        return message;
    }

    public void send(Message message) throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        if (!(message instanceof Text) || ((Text) message).getPayloadText() == null) {
            throw new IllegalArgumentException("no text to send");
        }
        ((Text) message).sent = new Date();
        SENT.add((Text) message);
        System.out.println("SMS centre stand-in: to " + message.getAddress() + ": " + ((Text) message).getPayloadText());
    }

    /**
     * Always 1 here, whatever the text length; under JSR 120 a text too long for one SMS counts
     * several segments, and one that cannot be sent counts 0.
     */
    public int numberOfSegments(Message message) {
        return 1;
    }

    public Message receive() throws IOException {
        throw new IOException("the SMS centre stand-in sends nothing back");
    }

    public void setMessageListener(MessageListener listener) throws IOException {
        throw new IOException("the SMS centre stand-in sends nothing back");
    }

    public void close() {
        closed = true;
    }

    private static final class Text implements TextMessage {
        private String to;
        private String payload;
        private Date sent;

        public String getAddress() {
            return to;
        }

        public void setAddress(String address) {
            to = address;
        }

        public Date getTimestamp() {
            return sent;
        }

        public String getPayloadText() {
            return payload;
        }

        public void setPayloadText(String text) {
            payload = text;
        }
    }
}

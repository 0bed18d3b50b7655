package com.jalravia.comms.singlesocket;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;

/**
 * Encapsulate messages passed around the client/server and get message from a Bytebuffer. The
 * buffer has the following structure:
 * 
 * <pre>
 * ----- Wrapping -----
 *   size     - 4 bytes
 *   type     - short
 *   
 * ---- Client Name -----
 *   source          - String
 *
 * ---- Other messages ----
 *   destination     - String
 *   id              - String
 *   source          - String
 *   data            - all remaining bytes
 * </pre>
 * 
 * Strings are stored as a big endian short, containing the length of the string, followed by
 * the string itself in UTF-16 format. This means that the since the name of a user is stored as an
 * ordinary String, twice the length of the name will be added to the size of the message.
 * 
 */
public class Message implements MessageInterface {
    public static final short M_CNAME = 1; // Client announcing name

    public static final short M_REQUEST = 2; // Request
    public static final short M_REPLY = 3; // Reply
    public static final short M_NOTIFY = 4; // Notify
    public static final short M_BROADCAST = 5;
    public static final short M_EXCEPTION = 6; // Exception Reply

    public static final short C_ACK = 20; // Acknowledge message
    static final short C_HASNAME = 21; // Check for registered name - not used
    static final short C_SETOPTION = 22; // Set an option - not used

    String source = "";
    String destination = "";
    short type;

    ByteBuffer data = null;
    int messageStart = 0;

    private ByteBuffer buffer = null;
    private String id = "";

    /**
     * Assume string as a message block
     * 
     * @param message
     */
    public Message(String message) {
        this(message.toCharArray());
    }

    /**
     * Assume char array as a message block
     * 
     * @param message
     */
    public Message(char[] message) {
        data = ByteBuffer.allocate(message.length * 2);
        for (int i = 0; i < message.length; i++)
            data.putChar(message[i]);
    }

    /**
     * Assume a byte[] is a packed message block
     * 
     * @param message
     */
    public Message(byte[] message) {
        data = ByteBuffer.wrap(message);
    }

    /**
     * Build a Message object with specified elements. String implementation
     * 
     * @param destination
     * @param source
     * @param id
     * @param type
     * @param message
     */
    public Message(short type, String source, String id, String destination, String message) {
        this(message);
        init(type, source, id, destination);
    }

    /**
     * Build a Message object with specified elements. byte [] implementation
     * 
     * @param type
     * @param source
     * @param id
     * @param destination
     * @param message
     */
    protected Message(short type, String source, String id, String destination, byte[] message) {
        this(message);
        init(type, source, id, destination);
    }

    public void init(short type, String source, String id, String destination) {
        this.type = type;
        this.source = source;
        this.id = id;
        this.destination = destination;
        this.buffer = null; // getBuffer builds the frame again from these fields
    }

    /**
     * Normal constructor given a bytebuffer.
     * 
     * @param buffer
     */
    public Message(ByteBuffer buffer) {
        this.buffer = buffer;
        buffer.rewind();
        buffer.position(4); // Assumes int size ahead of buffer. Beware!
        type = buffer.getShort();

        switch (type) {
        case M_CNAME:
            source = getString();
            break;

        default:
            destination = getString();
            id = getString();
            source = getString();
            data = buffer.slice(); // Slice = beyond current position
            break;
        }
    }

    /**
     * @return the source client's name
     */
    public String getSource() {
        return source;
    }

    /**
     * @return The name of this client
     */
    public String getName() {
        return source;
    }

    /**
     * @return the destination client's name
     */
    public String getDestination() {
        return destination;
    }

    /**
     * @return the type
     */
    public short getType() {
        return type;
    }

    /**
     * @return the type as a string
     */
    public String getMessageType() {
        switch (getType()) {
        case Message.C_ACK:
            return "Ack";
        case Message.M_BROADCAST:
            return "Broadcast";
        case Message.C_HASNAME:
            return "HasName";
        case Message.M_NOTIFY:
            return "Notify";
        case Message.M_REPLY:
            return "Reply";
        case Message.M_REQUEST:
            return "Request";
        case Message.M_EXCEPTION:
            return "Exception";
        case C_SETOPTION:
            return "SetOption";

        case M_CNAME:
            return "ClientName";

        default:
            return "UNKNOWN";
        }
    }

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * Assume message is string format
     * 
     * @return contents as a string
     */
    public String asString() {
        return new String(asCharArray());
    }

    /**
     * Assume contents are a char array
     * 
     * @return contents as a char array
     */
    public char[] asCharArray() {
        data.rewind();
        char[] chars = new char[data.limit() / 2];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = data.getChar();
        }
        return chars;
    }

    public byte[] asByteArray() {
        byte[] bytes = new byte[data.limit()];
        data.rewind();
        data.get(bytes);
        return bytes;
    }

    /**
     * @return the buffer - guaranteed to have position 0.
     */
    public ByteBuffer getBuffer() {
        if (buffer != null) {
            buffer.rewind();
            return buffer;
        }

        switch (type) {
        case M_CNAME:
            initBuffer(sizeOf(source));
            putString(source);
            break;

        default: // Most messages have all elements
            int size = sizeOf(destination) + sizeOf(id) + sizeOf(source) + data.limit();
            initBuffer(size);
            putString(destination);
            putString(id);
            putString(source);
            data.rewind();
            buffer.put(data);
            break;
        }

        buffer.flip();
        return buffer;
    }

    /**
     * Initialise the buffer if required.
     * 
     * @param size
     *            - the additional size to add depending on type
     */
    void initBuffer(int size) {
        size += 6; // Allow space for the size and the type fields
        buffer = ByteBuffer.allocate(size);
        buffer.putInt(size);
        buffer.putShort(type);
    }

    /**
     * @param s
     *            the string
     * @return size of the string in bytes
     */
    private int sizeOf(String s) {
        return 2 + s.length() * 2; // 2 bytes per char plus a prefixing short
    }

    /**
     * Write a length-prefixed string at the buffer position
     * 
     * @param s
     */
    private void putString(String s) {
        buffer.putShort((short) s.length());
        CharBuffer cbuffer = buffer.asCharBuffer();
        cbuffer.put(s);
        buffer.position(buffer.position() + cbuffer.position() * 2); // char positions;
    }

    /**
     * @return string last read at buffer position (which just moves on)
     */
    private String getString() {
        short len = buffer.getShort();
        char[] chars = new char[len];
        CharBuffer cbuffer = buffer.asCharBuffer();
        cbuffer.get(chars);
        buffer.position(buffer.position() + cbuffer.position() * 2); // char positions;
        return new String(chars);
    }

    @Override
    public String toString() {
        String idString = (id.length() > 0) ? "(" + id + ") " : " ";
        return getMessageType() + idString + getSource() + " -> " + getDestination() + " ("
                + buffer.limit() + " bytes)";
    }

}

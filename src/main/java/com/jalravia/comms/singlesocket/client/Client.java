package com.jalravia.comms.singlesocket.client;

import com.jalravia.comms.singlesocket.Message;
import com.jalravia.comms.singlesocket.SscLogger;
import com.jalravia.comms.singlesocket.server.Server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Client for the messaging server. Reads messages from a server in a separate thread and passes
 * them to the registered ClientCallback.
 */
public class Client implements Runnable {

    private static Logger log = SscLogger.getLogger(Client.class);
    private ClientCallback user;
    private String serverHost;
    private int serverPort;
    private String name;
    SocketChannel sChannel;
    Sync sync;

    public static void setLogLevel(Level level) {
        log.setLevel(level);
    }

    public Client(String name) throws IOException {
        this(name, "localhost", Server.DEFAULT_PORT);
    }

    public Client(String name, String host) throws IOException {
        this(name, host, Server.DEFAULT_PORT);
    }

    public Client(String name, String serverHost, int serverPort) throws IOException {
        Client.setLogLevel(Level.OFF);
        if (serverPort <= 0)
            serverPort = Server.DEFAULT_PORT;
        this.name = name;
        this.serverHost = serverHost;
        this.serverPort = serverPort;
        this.user = null;
        sync = new Sync();
        connect();
        new Thread(this).start();
    }

    /**
     * Return the reply to a message
     * 
     * @param destination
     * @param data
     * @return the reply
     * @throws IOException
     *             if an exception was returned as the reply.
     */
    public String request(String destination, String data) throws IOException {
        Message message = new Message(data);
        message = sendRequest(destination, message);
        return message.asString();
    }

    public char[] request(String destination, char[] data) throws IOException {
        Message message = new Message(data);
        message = sendRequest(destination, message);
        return message.asCharArray();
    }

    public byte[] request(String destination, byte[] data) throws IOException {
        Message message = new Message(data);
        message = sendRequest(destination, message);
        return message.asByteArray();
    }

    /**
     * @param destination
     * @param message
     * @return the message returned from the other end
     * @throws IOException
     *             if reply is a exception
     */
    private Message sendRequest(String destination, Message message) throws IOException {
        String id = sync.create();
        message.init(Message.M_REQUEST, name, id, destination);
        writeMessage(message);
        return sync.awaitReply(id); // will wait, or throw IOException if sent an exception message
    }

    /**
     * Send a message. Ignore return
     * 
     * @param destination
     * @param data
     * @throws IOException
     */
    public void notify(String destination, String data) throws IOException {
        Message message = new Message(data);
        send(Message.M_NOTIFY, destination, message);
    }

    /**
     * Send a message. Ignore return
     * 
     * @param destination
     * @param data
     * @throws IOException
     */
    public void notify(String destination, byte[] data) throws IOException {
        Message message = new Message(data);
        send(Message.M_NOTIFY, destination, message);
    }

    /**
     * Send a message
     * 
     * @param topic
     * @param data
     * @throws IOException
     */
    public void broadcast(String topic, String data) throws IOException {
        Message message = new Message(data);
        send(Message.M_BROADCAST, topic, message);
    }

    /**
     * Send a message
     * 
     * @param topic
     * @param data
     * @throws IOException
     */
    public void broadcast(String topic, byte[] data) throws IOException {
        Message message = new Message(data);
        send(Message.M_BROADCAST, topic, message);
    }

    /**
     * Send a message without waiting for a reply. The generated id is ignored - not
     * interested in a reply.
     * 
     * @param type
     * @param destination
     * @param message
     * @throws IOException
     */
    private void send(short type, String destination, Message message) throws IOException {
        String id = sync.newId();
        message.init(type, name, id, destination);
        writeMessage(message);
    }

    /**
     * Register the interface that will deal with incoming messages.
     * 
     * @param user
     */
    public void register(ClientCallback user) {
        this.user = user;
    }

    /**
     * Send the registration message to the server - CLIENT_NAME
     * 
     * @throws IOException
     */
    private void sendName() throws IOException {
        Message message = new Message("");
        message.init(Message.M_CNAME, name, "", "Message Server to log in as " + name);
        writeMessage(message);
    }

    /**
     * Reply to a message
     * 
     * @param destination
     * @param id
     * @param message
     * @throws IOException
     */
    private void reply(String destination, String id, Message message) throws IOException {
        message.init(Message.M_REPLY, name, id, destination);
        writeMessage(message);
    }

    /**
     * Send back an exception to the caller
     * 
     * @param destination
     * @param id
     * @param cause
     * @throws IOException
     */
    private void exception(String destination, String id, String cause) throws IOException {
        Message message = new Message(Message.M_EXCEPTION, name, id, destination, cause);
        writeMessage(message);
    }

    /**
     * Write data to the channel
     * 
     * @param message
     * @throws IOException
     */
    private void writeMessage(Message message) throws IOException {
        ByteBuffer buffer = message.getBuffer();
        buffer.rewind();
        log.info("Writing " + message);
        sChannel.write(buffer);
    }

    /*******************************************************************************************
     * Connection
     */

    /**
     * Keep trying to connect
     * 
     * @throws IOException
     */
    void connect() throws IOException {
        for (;;) {
            try {
                if (sChannel != null)
                    sChannel.close(); // the lost connection
                sChannel = SocketChannel.open();
                sChannel.connect(new InetSocketAddress(serverHost, serverPort));
                log.info("Connected to: " + serverHost + ':' + serverPort);
                sendName();
                break;
            } catch (IOException e) {
                // Server may not be there
            }

            log.info("Connect failed, retrying");
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e1) {
                log.info("Sleep interrupted, ignoring");
            }
        }
    }

    /*******************************************************************************************
     * Reading from server loop
     */

    public void run() {
        boolean connected = true;
        ByteBuffer sizeBuffer = ByteBuffer.allocate(4);
        while (true) {
            try {
                if (!connected) {
                    connect();
                    connected = true;
                }

                sizeBuffer.clear();
                fillBuffer(sizeBuffer);
                int size = sizeBuffer.getInt();
                if (size < 6) { // Must at least hold the size and the type fields
                    throw new IOException("Invalid message size: " + size);
                }
                ByteBuffer buffer = ByteBuffer.allocate(size);
                buffer.putInt(size); // Message expects the size at the start
                fillBuffer(buffer);

                Message message = new Message(buffer);
                log.info("Read " + message);

                int type = message.getType();
                String id = message.getId();
                String source = message.getSource();

                switch (type) {
                case Message.M_REQUEST:
                    if (user == null) {
                        log.severe("No registered callback interface for request/reply. Exception generated.");
                        exception(source, id, "No user callback given for: " + name);
                    } else {
                        sendRequestToClient(source, id, message); // Will send reply or exception
                    }
                    break;

                case Message.M_REPLY:
                    sync.reply(id, message);
                    break;

                case Message.M_NOTIFY:
                    if (user == null) {
                        log.severe("No registered callback interface for notify. Message discarded.");
                    } else {
                        user.notify(message);
                    }
                    break;

                case Message.M_BROADCAST:
                    if (user == null) {
                        log
                                .info("No registered callback interface for broadcast. Message discarded.");
                    } else {
                        user.broadcast(message);
                    }
                    break;

                case Message.M_EXCEPTION:
                    sync.exception(id, message);
                    break;

                case Message.C_ACK: // Not implemented
                    log.severe("ACK received but not yet implemented");
                    break;

                default: // Ignore
                    log.severe("Unknown message type: " + type);
                    break;
                }

            } catch (IOException e) {
                connected = false;
            } catch (RuntimeException e) { // a callback's or a frame's fault: drop that message only
                log.severe("Message dropped: " + e);
            }
        }
    }

    /**
     * Spawn a new thread and send the request. When the reply comes back, it is sent across the
     * channel.
     */
    private void sendRequestToClient(final String source, final String id, final Message message)
            throws IOException {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    Message reply = user.request(message);
                    reply(source, id, reply);
                } catch (IOException | RuntimeException e) {
                    try {
                        exception(source, id, String.valueOf(e.getMessage()));
                    } catch (IOException e1) {
                        log.severe("Failed to send exception to: " + source);
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Fill the buffer from the channel
     * 
     * @param buffer
     * @throws IOException
     */
    void fillBuffer(ByteBuffer buffer) throws IOException {
        for (;;) {
            if (!buffer.hasRemaining()) {
                break;
            }
            int status = sChannel.read(buffer);
            if (status < 0) {
                log.info("EOF");
                throw new IOException("EOF");
            }
        }
        buffer.rewind();
    }

}

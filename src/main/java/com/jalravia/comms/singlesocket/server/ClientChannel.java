/*
 * Handles one client connection on the server's non-blocking selector: it reads length-prefixed
 * frames in two stages (a 4-byte size, then the rest of the frame) and acts on each complete frame
 * by type. A frame can register the client's name, be routed to the named destination's channel,
 * or be broadcast to every other named client. Outgoing frames wait in a queue that writeData
 * drains when the selector reports the socket writable. On close, every queued frame produces an
 * exception frame sent back to its source.
 */
package com.jalravia.comms.singlesocket.server;

import com.jalravia.comms.singlesocket.Message;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ClientChannel {
    static final int MAX_MESSAGE_SIZE = 64 * 1024 * 1024; // largest frame a client may send
    private final Server server;
    private SocketChannel clientSocket;
    /**
     * Collects the 4-byte size prefix, which may arrive across several reads.
     */
    private ByteBuffer count;
    private ByteBuffer buffer;
    /**
     * Outgoing queue; only the head buffer is written, and it is removed once fully sent.
     */
    List<ByteBuffer> messages;
    private SelectionKey selectionKey;
    private String name;

    ClientChannel(Server server, SocketChannel clientSocket) throws IOException {
        this.server = server;
        this.clientSocket = clientSocket;
        messages = new ArrayList<>();
        count = ByteBuffer.allocate(4);
        name = "";

        clientSocket.configureBlocking(false);
        selectionKey = clientSocket.register(server.selector(), SelectionKey.OP_READ);
        reset();
    }
    /**
     * Prepares for the next frame: the size prefix is read from scratch and no body buffer is
     * held.
     */
    void reset(){
        count.clear();
        this.buffer = null;
    }
    void close(){
        selectionKey.cancel();
        clientSocket = null;
        // For each frame still queued, an M_EXCEPTION is built from its destination, id and source
        // and sent to the source's channel if it is still registered; a failed send is ignored.
        Iterator<ByteBuffer> it = messages.iterator();
        while (it.hasNext()){
            ByteBuffer buffer = it.next();
            Message queuedMessage = new Message(buffer);
            ClientChannel channel = server.getChannel(queuedMessage.getSource());
            if(channel != null){
                Message exception = new Message(Message.M_EXCEPTION,
                        queuedMessage.getDestination(),
                        queuedMessage.getId(),
                        queuedMessage.getSource(),
                        "Destination Connection Closed");
                Server.log.info("Destination Connection Closed " + queuedMessage);
                try {
                    channel.send(exception.getBuffer());
                } catch (IOException e){
                }
            }
            it.remove();
        }
    }
    public String getName(){return name;}

    /**
     * Does nothing until bufferReady has the size; a frame is handled only once its buffer is
     * completely filled.
     */
    void readData() throws IOException {
        if (bufferReady()){
            // get message
            int status = clientSocket.read(buffer);
            if (status < 0)
                throw new IOException("EOF");
            // A partial read keeps buffer and its position, so the next readable event continues
            // filling it.
            if (buffer.hasRemaining())
                return; // will have to come back next time

            Message message = new Message(buffer);
            switch (message.getType()){
                case Message.M_CNAME:
                    name = message.getName();
                    Server.log.info("Client name is: " + name);
                    // The name goes into server.cnames via put, so a later client with the same
                    // name replaces this entry.
                    server.addChannel(name, this);
                    break;
                case Message.M_REQUEST:
                case Message.M_REPLY:
                case Message.M_NOTIFY:
                case Message.M_EXCEPTION:{
                    String dest = message.getDestination();
                    Server.log.info(message.toString());
                    if(server.trace)
                        trace(server.traceName, message);
                    ClientChannel channel = server.getChannel(dest);
                    if(channel != null) {
                        // The filled buffer is handed to the destination's queue; the reset below
                        // drops this channel's reference to it.
                        channel.send(buffer);
                    } else {
                        Message exception = new Message(
                                Message.M_EXCEPTION,
                                message.getDestination(),
                                message.getId(),
                                message.getSource(),
                                "Unknown Destination");
                        Server.log.info("Unknown Destination " + message);
                        // With no channel under that name, the exception is queued back on this
                        // sender's own connection.
                        send(exception.getBuffer());
                    }
                    }break;

                case Message.M_BROADCAST:{
                    String topic = message.getDestination();
                    Server.log.info("Received Broadcast on topic: " + topic);
                    // Only named channels are in cnames, so clients that never sent M_CNAME
                    // receive no broadcasts.
                    for (ClientChannel channel : server.cnames.values())
                        if (channel != this)
                            channel.send(buffer.duplicate()); // own position for each queue
                }   break;

                default:
                    Server.log.severe("Unknown message type: " + message.getType());
            }
            // Runs for every complete frame, including unknown types, so the next read starts a
            // new frame.
            reset();
        }
    }

    private void trace(String traceName, Message message) {
        // Logs everything when no name is set; otherwise logs only when traceName starts with the
        // source or destination.
        if(traceName == null ||
                (traceName.startsWith (message.getSource()) ||
                 traceName.startsWith(message.getDestination())))
            Server.log.info("Trace: " + message.asString());
    }

    /**
     * One write per writable event; a fully written head is removed on the next event, and once
     * the queue is empty only reads stay of interest.
     */
    void writeData() throws IOException {
        //Process any pending writes before proceeding.
        while (true){
            if (messages.isEmpty()) {
                selectionKey.interestOps(SelectionKey.OP_READ);
                break;
            }
            ByteBuffer message = messages.get(0);
            if (message.hasRemaining()){
                if(message.limit() - message.position() == 0)
                    Server.log.severe("Odd! Writing no bytes!");
                clientSocket.write(message);
                break;
            }
            else {
                messages.remove(0);
            }
        }
    }

    void send(ByteBuffer buffer) throws IOException {
        // Rewinding makes the whole frame, size prefix included, get written even if the buffer
        // was just filled by a read.
        buffer.rewind();
        messages.add(buffer);
        // OP_WRITE is added only when the queue goes from empty to one, since a longer queue
        // already has it set.
        if (messages.size() == 1)
            selectionKey.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
    }

    boolean bufferReady() throws IOException {
        boolean ready = true;
        if(count.hasRemaining()){
            int status = clientSocket.read(count);
            if(status < 0)
                throw new IOException ("EOF");

            if (count.hasRemaining())
                ready = false;
            else {
                count.rewind();
                // The size counts its own 4 bytes: a value of 100 allocates 100 bytes, writes the
                // size back in, and leaves 96 to be read from the socket.
                int bufferSize = count.getInt();
                if (bufferSize < Integer.BYTES + Short.BYTES // size and type fields
                        || bufferSize > MAX_MESSAGE_SIZE)
                    throw new IOException("Invalid message length: " + bufferSize);
                buffer = ByteBuffer.allocate(bufferSize);
                buffer.putInt(bufferSize);
            }
        }


        return ready;
    }
}

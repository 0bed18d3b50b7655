package com.jalravia.comms.singlesocket.server;

import com.jalravia.comms.singlesocket.SscLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class Server implements Runnable {
    protected static Logger log = SscLogger.getLogger(Server.class);

    private final Selector selector;
    private final Map<SocketChannel,ClientChannel> channels;
    final Map<String, ClientChannel> cnames;
    protected boolean trace = false;
    protected String traceName = null;
    public static final int DEFAULT_PORT = 8439;


    Server(int port) throws IOException {
        channels = new HashMap<>();
        cnames = new ConcurrentHashMap<>(); // also read by the console thread

        // Create a non-blocking server socket
        ServerSocketChannel ssChannel = ServerSocketChannel.open();
        ssChannel.configureBlocking(false);
        ssChannel.socket().bind(new InetSocketAddress(port));

        selector = Selector.open();
        ssChannel.register(selector, SelectionKey.OP_ACCEPT);

        new Thread(this).start();
    }

    private void trace(String name){
        traceName = name;
        trace = !trace;
    }

    @Override
    public void run() {
        try {
            while (true) {
                // This may block for 'a while'
                selector.select();

                // Get set of Selection Keys for channels that are ready for I/O.
                Iterator<SelectionKey> it = selector.selectedKeys().iterator();
                while (it.hasNext()) {
                    SelectionKey selKey = it.next();
                    it.remove();
                    if (selKey.isAcceptable()) {
                        // The Key is a server socket.  Get its channel,
                        // accept the connection, and set it to
                        // non-blocking, register it with the selector for reading,
                        // and construct a new ClientChannel

                        ServerSocketChannel ssChannel = (ServerSocketChannel)selKey.channel();
                        SocketChannel client = ssChannel.accept();
                        if (client != null){
                            ClientChannel clientChannel = new ClientChannel(this, client);
                            channels.put(client, clientChannel);
                        }
                    }
                    if (selKey.isWritable()) {
                        // The Key is a channel with pending bytes to write.
                        // Get its channel, get the corresponding ClientChannel and send.

                        SocketChannel client = (SocketChannel) selKey.channel();
                        ClientChannel clientChannel = channels.get(client);
                        try {
                            clientChannel.writeData();
                        } catch (IOException e) {
                            client.close();
                            end(client, clientChannel);
                            continue; // key cancelled: not read in this pass
                        }
                    }
                    if (selKey.isReadable()) {
                        // The Key is a channel with incoming bytes.
                        // Get its channel, get the corresponding ClientChannel and read.

                        SocketChannel client = (SocketChannel) selKey.channel();
                        ClientChannel clientChannel = channels.get(client);
                        try {
                            clientChannel.readData();
                        } catch (IOException | RuntimeException e){ // RuntimeException: a frame that fails to decode
                            client.close();
                        }
                        if (!client.isOpen()) {
                            end(client, clientChannel);
                        }
                    }
                }
            }
        } catch (IOException e) {
            log.severe("Fatal IO exception: " + e.getMessage());
            return;
        }
    }
    /**
     * Drop a closed client: its channel, its name, and tell the senders of its queued messages.
     */
    private void end(SocketChannel client, ClientChannel clientChannel) {
        channels.remove(client);
        String name = clientChannel.getName();
        log.info(name + " terminated the connection");
        cnames.remove(name, clientChannel); // not a newer connection under the same name
        clientChannel.close();
    }
    public Selector selector(){return selector;}
    public void addChannel(String name, ClientChannel clientChannel) {
        cnames.put(name, clientChannel);
    }
    public ClientChannel getChannel(String dest) {return cnames.get(dest);}

    public static void main (String[] args){
        try {
            int port = DEFAULT_PORT;
            if(args.length > 1 && ( args[0].equals("-p") || args[0].equals("-port")))
                port = Integer.parseInt(args[1]);

            Server server = new Server(port);
            BufferedReader cin = new BufferedReader(new InputStreamReader(System.in));

            System.out.println("Server running on port " + port);
            while (true){
                System.out.print("command: ");
                String line = cin.readLine();
                if (line == null) break;

                if(line.length() == 0) continue;
                args = line.split("\\s+");
                char command = args[0].charAt(0);
                switch (command){
                    case 'l':{
                        for(String name : server.cnames.keySet())
                            System.out.println(name);
                    }break;

                    case 'q':{
                        System.exit(0);
                    }break;

                    case 't':{
                        String name = null;
                        if(args.length > 1)
                            name = args[1];
                        server.trace(name);
                    }break;

                    default: {
                        System.out.println("Usage: l - list client names");
                        System.out.println("Usage: t [name] - trace on/off");
                        System.out.println("Usage: q - quit");
                    }
                }
            }
        } catch (IOException e) {
            System.err.println("Fatal error: " + e.getMessage());
        }
    }
}

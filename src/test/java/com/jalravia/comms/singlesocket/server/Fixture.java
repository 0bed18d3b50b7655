package com.jalravia.comms.singlesocket.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalravia.comms.singlesocket.Message;
import com.jalravia.comms.singlesocket.MessageInterface;
import com.jalravia.comms.singlesocket.client.Client;
import com.jalravia.comms.singlesocket.client.ClientCallback;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Timeout;

/**
 * Shared set-up of the server and client tests: a free loopback port, the server's log lines
 * and clients with callbacks.
 */
@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
abstract class Fixture {
    final Log log = new Log();
    int port;

    @BeforeEach
    void listen() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Server.log.addHandler(log);
    }

    @AfterEach
    void stopListening() {
        Server.log.removeHandler(log);
    }

    /**
     * Connects a client with a callback and waits until the server has registered its name.
     */
    Callback connect(String name) throws Exception {
        Callback callback = new Callback(name, new Client(name, "localhost", port));
        callback.client.register(callback);
        awaitLog("Client name is: " + name);
        return callback;
    }

    void awaitLog(String line) throws InterruptedException {
        for (int i = 0; i < 500 && !log.lines.contains(line); i++)
            Thread.sleep(10);
        assertTrue(log.lines.contains(line), line);
    }

    /**
     * Answers a request with its name and the request's text, fails on "fail" and "crash",
     * returns the request itself on "same", and keeps what it is notified and broadcast but "crash".
     */
    static class Callback implements ClientCallback {
        final String name;
        final Client client;
        final BlockingQueue<MessageInterface> notified = new LinkedBlockingQueue<>();
        final BlockingQueue<MessageInterface> broadcasts = new LinkedBlockingQueue<>();

        Callback(String name, Client client) {
            this.name = name;
            this.client = client;
        }

        @Override
        public Message request(MessageInterface m) throws IOException {
            if (m.asString().equals("fail"))
                throw new IOException("cannot do: fail");
            if (m.asString().equals("crash"))
                throw new IllegalStateException("cannot do: crash");
            if (m.asString().equals("same"))
                return (Message) m;
            return new Message(name + ":" + m.asString());
        }

        @Override
        public void notify(MessageInterface m) {
            if (m.asString().equals("crash"))
                throw new IllegalStateException("crash");
            notified.add(m);
        }

        @Override
        public void broadcast(MessageInterface m) {
            broadcasts.add(m);
        }
    }

    static class Log extends Handler {
        final List<String> lines = new CopyOnWriteArrayList<>();

        @Override
        public void publish(LogRecord record) {
            lines.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    }
}

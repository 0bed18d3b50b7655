/*
 * Runs the client library against a real Server on the fixture's free port: connecting before the
 * server exists, request, notify and broadcast in their text, char and byte forms, errors raised
 * in or missing from the receiving callback, and the one-line log format. A plain server socket
 * also plays a server that drops the client, to show that the client connects again and announces
 * its name anew.
 */
package com.jalravia.comms.singlesocket.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalravia.comms.singlesocket.Message;
import com.jalravia.comms.singlesocket.MessageInterface;
import com.jalravia.comms.singlesocket.SscLogger;
import com.jalravia.comms.singlesocket.client.Client;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.junit.jupiter.api.Test;

/** The client library's jobs, run against the real server on the test's port. */
class ClientTest extends Fixture {

    @Test
    void connectRetriesUntilServerIsThere() throws Exception {
        // The Client constructor does not return until it has connected, so it runs on its own
        // thread while the test watches whether it finishes.
        FutureTask<Client> connecting = new FutureTask<>(() -> new Client("late", "localhost", port));
        new Thread(connecting).start();
        Thread.sleep(500);
        // Half a second with no server listening has not ended the constructor, so it is still
        // retrying rather than failing.
        assertFalse(connecting.isDone());
        new Server(port);
        connecting.get(10, TimeUnit.SECONDS);
        awaitLog("Client name is: late");
    }

    @Test
    void requestReturnsTheCallbacksReplyForEachForm() throws Exception {
        new Server(port);
        Callback alice = connect("alice");
        connect("bob");
        assertEquals("bob:text", alice.client.request("bob", "text"));
        assertArrayEquals("bob:chars".toCharArray(), alice.client.request("bob", "chars".toCharArray()));
        assertArrayEquals("bob:bytes".getBytes(StandardCharsets.UTF_16BE),
                alice.client.request("bob", "bytes".getBytes(StandardCharsets.UTF_16BE)));
        // The callback hands back the request itself on "same", so the reply text equals the
        // request text with no name prefix.
        assertEquals("same", alice.client.request("bob", "same"));
    }

    @Test
    void requestErrorsComeBackAsIOException() throws Exception {
        new Server(port);
        Callback alice = connect("alice");
        connect("bob");
        // dave connects but never registers a callback, and the test waits for its name so the
        // request below is routed rather than rejected as unknown.
        new Client("dave", "localhost", port);
        awaitLog("Client name is: dave");
        assertEquals("cannot do: fail",
                assertThrows(IOException.class, () -> alice.client.request("bob", "fail")).getMessage());
        // An unchecked exception thrown in bob's callback also reaches the caller as an
        // IOException carrying the same message.
        assertEquals("cannot do: crash",
                assertThrows(IOException.class, () -> alice.client.request("bob", "crash")).getMessage());
        assertEquals("No user callback given for: dave",
                assertThrows(IOException.class, () -> alice.client.request("dave", "hi")).getMessage());
    }

    @Test
    void notifyBytesReachTheCallback() throws Exception {
        new Server(port);
        Callback alice = connect("alice");
        Callback bob = connect("bob");
        // The callback throws on "crash" and never queues it, so the first item polled must be the
        // byte notify, showing that reading carried on.
        alice.client.notify("bob", "crash"); // the callback's fault loses that notify only
        alice.client.notify("bob", new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, bob.notified.poll(5, TimeUnit.SECONDS).asByteArray());
    }

    @Test
    void broadcastBytesReachOtherClientWithTopic() throws Exception {
        new Server(port);
        Callback alice = connect("alice");
        Callback bob = connect("bob");
        alice.client.broadcast("weather", new byte[] {7, 8});
        MessageInterface m = bob.broadcasts.poll(5, TimeUnit.SECONDS);
        assertArrayEquals(new byte[] {7, 8}, m.asByteArray());
        // The topic given to broadcast travels in the message's destination field.
        assertEquals("weather", ((Message) m).getDestination());
    }

    /** A plain socket stands in for a server that goes away and comes back. */
    @Test
    void reconnectAnnouncesNameAgainAndAnswersRequests() throws Exception {
        try (ServerSocketChannel standIn = ServerSocketChannel.open()) {
            standIn.bind(new InetSocketAddress("localhost", 0));
            Client client = new Client("carl", "localhost", standIn.socket().getLocalPort());
            client.register(new Callback("carl", client));
            SocketChannel first = standIn.accept();
            assertEquals("carl", read(first).getName());
            // Closing the accepted connection makes the client reconnect, so a second accept must
            // return.
            first.close();

            SocketChannel second = standIn.accept();
            assertEquals("carl", read(second).getName());
            // The reply has to carry the request's id "7" so the sender can match it, and its text
            // comes from the callback registered before the drop.
            second.write(new Message(Message.M_REQUEST, "srv", "7", "carl", "again").getBuffer());
            Message reply = read(second);
            assertEquals(Message.M_REPLY, reply.getType());
            assertEquals("7", reply.getId());
            assertEquals("carl:again", reply.asString());
        }
    }

    /**
     * Reads one whole frame: the 4-byte prefix first, then a buffer of the size it states, which
     * counts the prefix, so the rest of the frame follows the copied prefix; both loops repeat
     * because a read may return fewer bytes than asked.
     */
    private static Message read(SocketChannel channel) throws IOException {
        ByteBuffer size = ByteBuffer.allocate(4);
        while (size.hasRemaining())
            channel.read(size);
        // getInt(0) reads at an absolute index and leaves the position alone, so the flip that
        // follows still covers all four bytes.
        ByteBuffer buffer = ByteBuffer.allocate(size.getInt(0));
        buffer.put(size.flip());
        while (buffer.hasRemaining())
            channel.read(buffer);
        return new Message(buffer);
    }

    @Test
    void logLevelShowsOrHidesClientLinesInOneLineFormat() throws Exception {
        new Server(port);
        Callback alice = connect("alice");
        Callback bob = connect("bob");
        Log clientLog = new Log(); // every Client in this JVM logs through it
        Logger.getLogger("Client").addHandler(clientLog);
        try {
            Client.setLogLevel(Level.INFO);
            alice.client.notify("bob", "shown");
            // Waiting for the notify to arrive makes sure the sender's log line has been written
            // before it is checked.
            bob.notified.poll(5, TimeUnit.SECONDS);
            assertTrue(clientLog.lines.get(0).startsWith("Writing Notify"), clientLog.lines.toString());
            Client.setLogLevel(Level.OFF);
            clientLog.lines.clear();
            alice.client.notify("bob", "hidden");
            bob.notified.poll(5, TimeUnit.SECONDS);
            assertEquals(List.of(), clientLog.lines);
        } finally {
            // The handler is removed even when an assertion fails, since the "Client" logger is
            // shared by every test in the JVM.
            Logger.getLogger("Client").removeHandler(clientLog);
        }

        Formatter format = SscLogger.getLogger(ClientTest.class).getHandlers()[0].getFormatter();
        LogRecord record = new LogRecord(Level.WARNING, "careful");
        record.setSourceClassName("com.example.Caller");
        record.setSourceMethodName("call");
        // Date and time as four-digit year, then month, day, hours, minutes and seconds, each two
        // digits.
        String stamp = "\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2} ";
        // With debug off the source is shown as "SSC"; with it on, as the simple class name
        // followed by the method in parentheses.
        assertTrue(format.format(record).matches(stamp + "WARNING SSC careful\n"));
        SscLogger.debug = true;
        try {
            assertTrue(format.format(record).matches(stamp + "WARNING Caller\\(call\\) careful\n"));
        } finally {
            // debug is a static flag, so it is reset for the tests that follow.
            SscLogger.debug = false;
        }
    }
}

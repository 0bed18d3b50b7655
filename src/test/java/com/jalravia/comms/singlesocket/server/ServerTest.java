/*
 * Checks the Server's routing: request, notify and broadcast each reach only their intended
 * clients, an unknown or vanished destination comes back to the sender as an error, and a
 * malformed frame closes only the connection that sent it. Server.main is also run with a console
 * fed from a stream, to check the startup lines, listing, tracing and usage text.
 */
package com.jalravia.comms.singlesocket.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalravia.comms.singlesocket.Message;
import com.jalravia.comms.singlesocket.MessageInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class ServerTest extends Fixture {

    /** Runs Server.main on the test's port with the given console input and returns what it printed. */
    private String runMain(String option, InputStream keys, Runnable whileRunning) throws Exception {
        // System.in and System.out are global, so the originals are kept and put back in the
        // finally block even if a step throws.
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setIn(keys);
            // Autoflush pushes each print into the buffer straight away, so nothing is lost when
            // the text is read at the end.
            System.setOut(new PrintStream(printed, true));
            Thread console = new Thread(() -> Server.main(new String[] {option, String.valueOf(port)}));
            console.start();
            // whileRunning acts while main reads the console, and join then waits for main to
            // return; the tests end its input for that, by giving an empty stream or closing the
            // pipe.
            whileRunning.run();
            console.join();
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return printed.toString();
    }

    @Test
    void startPrintsPortAndPromptAndRegistersAnnouncedNames() throws Exception {
        // Empty input ends the console at once, but connect afterwards still succeeds, so the
        // server keeps accepting after main has returned.
        String printed = runMain("-p", new ByteArrayInputStream(new byte[0]), () -> { });
        assertTrue(printed.startsWith("Server running on port " + port + System.lineSeparator() + "command: "), printed);
        connect("alice");
    }

    @Test
    void routesEachMessageToItsDestination() throws Exception {
        new Server(port);
        Callback alice = connect("alice");
        Callback bob = connect("bob");
        Callback carol = connect("carol");
        assertEquals("carol:hi", alice.client.request("carol", "hi"));
        alice.client.notify("bob", "note");
        assertEquals("note", bob.notified.poll(5, TimeUnit.SECONDS).asString());
        // carol must receive nothing within 200 ms, showing that the notify went only to bob.
        assertNull(carol.notified.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    void unknownDestinationComesBackAsException() throws Exception {
        new Server(port);
        Callback alice = connect("alice");
        IOException e = assertThrows(IOException.class, () -> alice.client.request("nobody", "hi"));
        // The server answers for a name it has never registered, and the client turns that answer
        // into this IOException.
        assertEquals("Unknown Destination", e.getMessage());
    }

    @Test
    void destinationGoneTellsSenderAndServingGoesOn() throws Exception {
        Server server = new Server(port);
        Callback alice = connect("alice");
        // A raw socket takes the name "sink" with a hand-built name frame but never reads, so
        // anything sent to it piles up.
        SocketChannel sink = SocketChannel.open(new InetSocketAddress("localhost", port));
        Message name = new Message("");
        name.init(Message.M_CNAME, "sink", "", "");
        sink.write(name.getBuffer());
        awaitLog("Client name is: sink");

        // 4,000,000 chars are 8,000,000 payload bytes, too many for a peer that never reads, so
        // the request stays queued in the server.
        FutureTask<char[]> request = new FutureTask<>(() -> alice.client.request("sink", new char[4_000_000]));
        new Thread(request).start();
        // Waits until the server holds a pending message for sink, so the close below meets a
        // queued write.
        for (int i = 0; i < 500 && server.getChannel("sink").messages.isEmpty(); i++)
            Thread.sleep(10);
        // Clearing the log lets the later awaitLog match only the line caused by this close.
        log.lines.clear();
        // A second connection now owns "sink", so the request that follows must reach the newer
        // one, not the closed socket.
        connect("sink"); // a newer connection takes the name over
        sink.close();

        ExecutionException e = assertThrows(ExecutionException.class, () -> request.get(10, TimeUnit.SECONDS));
        // The server tells the blocked sender its destination closed, and the client raises that
        // as the cause of the task's failure.
        assertEquals("Destination Connection Closed", e.getCause().getMessage());
        awaitLog("sink terminated the connection");
        assertEquals("sink:again", alice.client.request("sink", "again"));
    }

    @Test
    void broadcastReachesEveryOtherClientWhole() throws Exception {
        new Server(port);
        Callback alice = connect("alice");
        Callback bob = connect("bob");
        Callback carol = connect("carol");
        alice.client.broadcast("news", "extra");
        for (Callback receiver : new Callback[] {bob, carol}) {
            MessageInterface m = receiver.broadcasts.poll(5, TimeUnit.SECONDS);
            assertEquals("extra", m.asString());
            assertEquals("news", ((Message) m).getDestination());
        }
        assertNull(alice.broadcasts.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    void badFrameDropsOnlyThatConnection() throws Exception {
        new Server(port);
        Callback alice = connect("alice");
        connect("bob");
        // too short for the type, too large to take, and a type 2 frame with no destination
        for (byte[] frame : new byte[][] {{0, 0, 0, 4}, {127, -1, -1, -1}, {0, 0, 0, 6, 0, 2}}) {
            try (SocketChannel raw = SocketChannel.open(new InetSocketAddress("localhost", port))) {
                raw.write(ByteBuffer.wrap(frame));
                // Reading -1 means the server closed this raw connection.
                assertEquals(-1, raw.read(ByteBuffer.allocate(1)));
            }
        }
        // bob and alice keep working after the three bad connections are dropped.
        assertEquals("bob:still", alice.client.request("bob", "still"));
    }

    @Test
    void consoleListsTracesAndPrintsUsageThenKeepsRouting() throws Exception {
        PipedOutputStream keys = new PipedOutputStream();
        Callback[] clients = new Callback[3];
        String printed = runMain("-port", new PipedInputStream(keys), () -> {
            try {
                clients[0] = connect("alice");
                clients[1] = connect("bob");
                clients[2] = connect("carol");
                // List the names, send an empty line, trace alice, then give the unknown command
                // x.
                keys.write("l\n\nt alice\nx\n".getBytes());
                // Closing the pipe ends main's input, so runMain can join the console thread.
                keys.close();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(printed.contains("alice") && printed.contains("bob") && printed.contains("carol"), printed);
        // Splitting with a limit of -1 keeps trailing empty parts, so the part count minus one is
        // the number of times the usage appears, which must be exactly once.
        assertEquals(1, printed.split("Usage: q - quit", -1).length - 1, printed);
        assertTrue(printed.contains("Usage: l - list client names"), printed);

        assertEquals("bob:hi", clients[0].client.request("bob", "hi"));
        assertEquals("carol:unseen", clients[1].client.request("carol", "unseen"));
        assertTrue(log.lines.contains("Trace: hi"));
        assertTrue(log.lines.contains("Trace: bob:hi"));
        // Trace on alice logs the request she sent and the reply addressed to her, but not traffic
        // between bob and carol.
        assertFalse(log.lines.contains("Trace: unseen"));
    }
}

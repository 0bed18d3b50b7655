import com.jalravia.comms.singlesocket.Message;
import com.jalravia.comms.singlesocket.MessageInterface;
import com.jalravia.comms.singlesocket.client.Client;
import com.jalravia.comms.singlesocket.client.ClientCallback;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The client library's example, against a server on the default port: client "echo" answers
 * requests upper-cased and prints what it is notified and broadcast; client "caller" sends it a
 * request, a notify and a broadcast and prints the reply.
 * <p>
 * Run with: java -cp target/singlesocket.jar examples/Echo.java
 */
public class Echo {
    public static void main(String[] args) throws Exception {
        CountDownLatch received = new CountDownLatch(2);
        Client echo = new Client("echo");
        echo.register(new ClientCallback() {
            @Override
            public Message request(MessageInterface m) throws IOException {
                return new Message(m.asString().toUpperCase());
            }

            @Override
            public void notify(MessageInterface m) {
                System.out.println("echo notified: " + m.asString());
                received.countDown();
            }

            @Override
            public void broadcast(MessageInterface m) {
                System.out.println("echo got broadcast on " + ((Message) m).getDestination() + ": "
                        + m.asString());
                received.countDown();
            }
        });

        Client caller = new Client("caller");
        System.out.println("reply: " + caller.request("echo", "hello, echo"));
        caller.notify("echo", "a note");
        caller.broadcast("news", "to everyone");
        received.await(5, TimeUnit.SECONDS);
        System.exit(0); // the clients' reading threads would keep running
    }
}

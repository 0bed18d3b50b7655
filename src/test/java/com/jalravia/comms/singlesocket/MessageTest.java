/*
 * Builds a Message, compares its buffer byte for byte with a hand-written frame, then decodes that
 * buffer and reads every field back, for a request and for a client-name frame.
 */
package com.jalravia.comms.singlesocket;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import org.junit.jupiter.api.Test;

class MessageTest {

    @Test
    void encodesTheDescribedLayoutAndDecodesBack() {
        // The constructor takes source, id and destination in that order, but the frame below
        // stores destination, id and source, and decoding maps each one back.
        Message built = new Message(Message.M_REQUEST, "src", "12", "dst", "hi");
        ByteBuffer buffer = built.getBuffer();
        // Each string is a short char count followed by its UTF-16 chars, and the leading int
        // counts the whole frame including itself: 4 + 2 type + (2+6) dst + (2+4) id + (2+6) src +
        // 4 for "hi" = 32.
        ByteBuffer expected = ByteBuffer.allocate(32).putInt(32).putShort(Message.M_REQUEST)
                .putShort((short) 3).putChar('d').putChar('s').putChar('t')
                .putShort((short) 2).putChar('1').putChar('2')
                .putShort((short) 3).putChar('s').putChar('r').putChar('c')
                .putChar('h').putChar('i').flip();
        assertEquals(expected, buffer);

        Message decoded = new Message(buffer);
        assertEquals(Message.M_REQUEST, decoded.getType());
        assertEquals("dst", decoded.getDestination());
        assertEquals("12", decoded.getId());
        assertEquals("src", decoded.getSource());
        assertEquals("hi", decoded.asString());
        assertArrayEquals("hi".toCharArray(), decoded.asCharArray());
        assertArrayEquals(new byte[] {0, 'h', 0, 'i'}, decoded.asByteArray());
        // The second call checks that reading the payload as bytes does not use it up.
        assertArrayEquals(new byte[] {0, 'h', 0, 'i'}, decoded.asByteArray());
    }

    @Test
    void clientNameHoldsOnlyTheSource() {
        Message name = new Message("");
        // A name frame carries only the source, so the other arguments are not written: 4 size + 2
        // type + 2 count + 6 chars = 14 bytes.
        name.init(Message.M_CNAME, "bob", "", "not sent");
        ByteBuffer buffer = name.getBuffer();
        assertEquals(ByteBuffer.allocate(14).putInt(14).putShort(Message.M_CNAME)
                .putShort((short) 3).putChar('b').putChar('o').putChar('b').flip(), buffer);
        Message decoded = new Message(buffer);
        assertEquals(Message.M_CNAME, decoded.getType());
        assertEquals("bob", decoded.getName());
        assertEquals("", decoded.getDestination());
    }
}

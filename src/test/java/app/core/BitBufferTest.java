/*
 * Pins BitBuffer's byte and bit behaviour with small arrays whose expected contents can be traced
 * by hand: growth past the initial capacity, bit order, trimming to the newest bytes and bounds
 * errors.
 */
package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BitBufferTest {

    @Test
    public void appendsGrowTheBufferAndKeepTheBytes() {
        BitBuffer buffer = new BitBuffer(2);
        buffer.append(new byte[]{1, 2});
        // Only the low 8 bits are kept, so 0x1FF is stored as 0xFF.
        buffer.appendByte(0x1FF);
        // Offset 1 and length 2 take 8 and 7; appendFrom below likewise takes the single byte at
        // index 1 of other, the 4.
        buffer.appendRange(new byte[]{9, 8, 7, 6}, 1, 2);
        BitBuffer other = new BitBuffer(4);
        other.append(new byte[]{5, 4});
        buffer.appendFrom(other, 1, 1);
        assertEquals(6, buffer.getSize());
        assertArrayEquals(new byte[]{1, 2, (byte) 0xFF, 8, 7, 4}, buffer.copyRange(0, 6));
        // tail(n) gives the bytes from index n to the end, and copyRange(6, 6) is an empty range.
        assertArrayEquals(new byte[]{7, 4}, buffer.tail(4));
        assertEquals(0, buffer.copyRange(6, 6).length);

        buffer.clear();
        buffer.appendByte(3);
        assertArrayEquals(new byte[]{3}, buffer.tail(0));
    }

    @Test
    public void bitsAreReadAndWrittenFromTheLowestBitOfByteZero() {
        BitBuffer buffer = new BitBuffer(2);
        buffer.append(new byte[]{0, 0});
        buffer.setBit(10, true);
        buffer.setBit(0, true);
        // Bit n lives in byte n / 8 at bit n % 8 from the lowest, so bit 10 is bit 2 of byte 1,
        // which is 0x04.
        assertEquals(0x04, buffer.byteAt(1));
        assertTrue(buffer.getBit(10));
        buffer.clearBit(10);
        assertFalse(buffer.getBit(10));
        assertEquals(2, buffer.getSize());

        buffer.setBit(1, true);
        buffer.setBit(3, true);
        // bits 0..3 are 1, 1, 0, 1
        assertEquals(0b1011, buffer.readBits(0, 4));
        // readBits puts the first bit lowest, 1 + 2 + 8 = 0b1011, while countBits puts it highest,
        // 8 + 4 + 1 = 0b1101.
        assertEquals(0b1101, buffer.countBits(0, 4));
        // A one-element array serves as a cursor that the reads advance: readBit takes bit 0 and
        // readBitsAt takes bits 1 to 3, leaving the cursor at 4.
        int[] cursor = {0};
        assertTrue(buffer.readBit(cursor));
        assertEquals(0b101, buffer.readBitsAt(cursor, 3));
        assertEquals(4, cursor[0]);
    }

    @Test
    public void keepLastKeepsTheNewestBytesOnceTheBufferHoldsMoreThanTheLimit() {
        BitBuffer buffer = new BitBuffer(4);
        buffer.append(new byte[]{1, 2, 3});
        // Three bytes are within the limit of 4, so nothing is dropped.
        buffer.keepLast(4);
        assertEquals(3, buffer.getSize());

        buffer.append(new byte[]{4, 5, 6});
        buffer.keepLast(4);
        // Six bytes exceed the limit, so only the newest four stay, and appending afterwards still
        // works.
        assertArrayEquals(new byte[]{3, 4, 5, 6}, buffer.copyRange(0, 4));
        buffer.appendByte(7);
        assertArrayEquals(new byte[]{3, 4, 5, 6, 7}, buffer.tail(0));

        BitBuffer roomy = new BitBuffer(8);
        roomy.append(new byte[12]);
        // The buffer grew to hold 12 bytes and was then cleared, so it must show only the bytes
        // written after the clear.
        roomy.clear();
        roomy.append(new byte[]{(byte) 0xE1, 0x42, 0x07});
        roomy.keepLast(8);
        roomy.appendByte(9);
        assertArrayEquals(new byte[]{(byte) 0xE1, 0x42, 0x07, 9}, roomy.tail(0));
    }

    @Test
    public void accessOutsideTheBytesIsRefused() {
        BitBuffer buffer = new BitBuffer(16);
        buffer.append(new byte[]{1});
        assertThrows(IndexOutOfBoundsException.class, () -> buffer.byteAt(1));
        assertThrows(IndexOutOfBoundsException.class, () -> buffer.getBit(8));
        assertThrows(IndexOutOfBoundsException.class, () -> buffer.setBit(-8, true));
        // A range past the size, reversed, or with a negative start throws
        // IllegalArgumentException, while single byte and bit access throws
        // IndexOutOfBoundsException.
        assertThrows(IllegalArgumentException.class, () -> buffer.copyRange(0, 2));
        assertThrows(IllegalArgumentException.class, () -> buffer.copyRange(1, 0));
        assertThrows(IllegalArgumentException.class, () -> buffer.copyRange(-1, 1));
    }
}

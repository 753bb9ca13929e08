/*
 * Keeps a growable byte array in a heap ByteBuffer and reads and writes single bits or multi-bit
 * fields in it. The append methods write at the buffer position and raise size by the same amount,
 * so position and size stay equal. When the store is too small they grow it through reallocate.
 * Bit access goes through byteAt, which only allows bytes below size. Bits are numbered from the
 * least significant bit of byte 0 upward.
 */
package app.core;

import java.nio.ByteBuffer;

public class BitBuffer {

    public BitBuffer(int capacity) {
        buffer = ByteBuffer.allocate(capacity);
        size = 0;
    }

    /**
     * Grows to the needed length plus 1024 spare bytes, so a run of small appends does not copy
     * the array each time.
     */
    public void append(byte[] data) {
        if (buffer.capacity() < size + data.length) {
            reallocate(size + data.length + 1024);
        }
        buffer.put(data);
        size += data.length;
    }

    public int getSize() {
        return size;
    }

    /**
     * Checks against size, not capacity, so spare bytes left by growth are never readable.
     */
    public byte byteAt(int index) {
        if (index < 0 || size <= index) {
            throw new IndexOutOfBoundsException(String.format("Bad index: index=%d, length=%d", index, size));
        }
        return buffer.get(index);
    }

    /**
     * Bit index 10 maps to byte 1, bit 2 (mask 0x04).
     */
    public boolean getBit(int index) {
        int byteIndex = index / 8;
        int bitIndex = index % 8;
        return ((byteAt(byteIndex) & (1 << bitIndex)) != 0);
    }

    /**
     * Only the low 8 bits are kept, so 0x1FF is stored as 0xFF.
     */
    public void appendByte(int data) {
        if (buffer.capacity() < size + 1) {
            int newSize = 1024 + size;
            reallocate(newSize);
        }
        byte r = (byte) (data & 0xff);
        buffer.put(r);
        size++;
    }

    /**
     * When size exceeds max, bytes size-max to size are copied into a new buffer of exactly
     * that length. The position is left at its end, so the next append reallocates.
     */
    public void keepLast(int max) {
        if (size <= max) {
            return;
        }
        byte[] lastLogsBytes = copyRange(size - max, size);
        buffer = ByteBuffer.wrap(lastLogsBytes);
        buffer.position(lastLogsBytes.length);
        size = lastLogsBytes.length;
    }

    public byte[] tail(int fromIndex) {
        return copyRange(fromIndex, getSize());
    }

    /**
     * Copies the old buffer from index 0 to its limit, so newSize must be at least the old
     * capacity. The saved position is restored so appends resume where they stopped.
     */
    public final void reallocate(int newSize) {
        ByteBuffer newBuffer = ByteBuffer.allocate(newSize);
        int position = buffer.position();
        buffer.position(0);
        newBuffer.put(buffer);
        newBuffer.position(position);
        buffer = newBuffer;
    }

    public void appendRange(byte[] data, int offset, int length) {
        if (buffer.capacity() < size + length) {
            int newSize = 1024 + size + length;
            reallocate(newSize);
        }
        buffer.put(data, offset, length);
        size += length;
    }

    /**
     * Reads the backing array directly; an empty range returns a zero-length array.
     */
    public byte[] copyRange(int startIndex, int endIndex) {
        int length = endIndex - startIndex;
        if (length < 0 || startIndex < 0 || size < endIndex) {
            throw new IllegalArgumentException(String.format("Bad range: beginIndex=%d, endIndex=%d, length=%d", startIndex, endIndex, size));
        }
        byte[] res = new byte[length];
        //System.arraycopy: {@code src.array()[start]} is copied to the new array.
        if (length != 0) {
            System.arraycopy(buffer.array(), startIndex, res, 0, length);
        }
        return res;
    }

    // Like readBits, but the bit at from + length - 1 has weight 1
    public int countBits(int from, int length) {
        // Bits at from, from+1 and from+2 of 1, 0, 0 give 4 here, while readBits gives 1.
        int addend = 1;
        int value = 0;
        int i = length - 1;
        while (i >= 0) {
            if (getBit(from + i)) {
                value += addend;
            }
            i--;
            addend *= 2;
        }
        return value;
    }

    public void appendFrom(BitBuffer buffer, int offset, int length) {
        appendRange(buffer.buffer.array(), offset, length);
    }

    public void clear() {
        buffer.clear();
        buffer.position(0);
        size = 0;
    }

    public int readBits(int from, int length) {
        int addend = 1;
        int value = 0;
        for (int i = 0; i < length; i++) {
            boolean bit = getBit(i + from);
            if (bit) value += addend;
            addend *= 2;
        }
        return value;
    }

    /**
     * The one-element array is a cursor the caller keeps; each call moves it past the bits read,
     * so successive reads take consecutive fields.
     */
    public boolean readBit(int[] i) {
        boolean bit = getBit(i[0]);
        i[0]++;
        return bit;
    }

    /**
     * With i[0] = 3 and length 5, bits 3 to 7 are read and i[0] becomes 8.
     */
    public int readBitsAt(int[] i, int length) {
        int value = readBits(i[0], length);
        i[0] += length;
        return value;
    }

    /**
     * Uses an absolute put, so the append position and size do not change; the bit must lie in a
     * byte below size.
     */
    public void setBit(int index, boolean bit) {
        int byteIndex = index / 8;
        int bitIndex = index % 8;
        byte b = byteAt(byteIndex);
        if (bit) {
            b = (byte) (b | (1 << bitIndex));
        } else {
            b = (byte) (b & ~(1 << bitIndex));
        }
        buffer.put(byteIndex, b);
    }

    public void clearBit(int index) {
        setBit(index, false);
    }

    public ByteBuffer buffer;
    public int size;
}

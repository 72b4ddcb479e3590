/*
 * Builds a fixed header packet. buildPacket writes the session id and the next sequence number
 * into their field arrays, then joins all eleven arrays into one new array. The counter and field
 * arrays persist between calls, so each call advances the sequence.
 */
package com.android.linkboost.multi;

public class PacketBuilder {
    public byte[] magic = new byte[]{0x50, 0x43, 0x44, 0x48}; //PCDH
    public byte[] headerLength = new byte[]{0x10, 0x00};
    public byte[] version = new byte[]{0x01, 0x00};
    public byte[] type = new byte[]{0x01, 0x00};
    public byte[] sessionId = new byte[]{0x00, 0x00, 0x00, 0x00};
    public byte[] sequence = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    public byte[] timestamp = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    public byte[] channelCount = new byte[]{0x03, 0x00, 0x00, 0x00};
    public byte[] reserved1 = new byte[]{0x00, 0x00, 0x00, 0x00};
    public byte[] reserved2 = new byte[]{0x00, 0x00, 0x00, 0x00};
    public byte[] reserved3 = new byte[]{0x00, 0x00, 0x00, 0x00};
    /**
     * Starts at 0 and is incremented before use, so the first packet carries sequence 1.
     */
    public long counter;

    public final void nextSequence() {
        counter++;
        byte[] seq = longToBytes(counter);
        for (int i = 0; i < sequence.length; i++) {
            // Copies the big-endian bytes in reverse, which stores the value little-endian:
            // counter 1 gives {0x01, 0, 0, 0, 0, 0, 0, 0}.
            sequence[i] = seq[seq.length - i - 1];
        }
    }

    public byte[] buildPacket(int sessionId) {
        setSessionId(sessionId);
        nextSequence();
        // The total length is 4+2+2+2+4+8+8+4+4+4+4 = 46 bytes. The result is a fresh array, so
        // later calls do not change packets already returned.
        return concat(magic, headerLength, version, type, this.sessionId, sequence, timestamp, channelCount, reserved1, reserved2, reserved3);
    }

    public final byte[] longToBytes(long d) {
        return new byte[]{(byte) ((d >> 56) & 0xFF), (byte) ((d >> 48) & 0xFF), (byte) ((d >> 40) & 0xFF), (byte) ((d >> 32) & 0xFF), (byte) ((d >> 24) & 0xFF), (byte) ((d >> 16) & 0xFF), (byte) ((d >> 8) & 0xFF), (byte) (d & 0xFF)};
    }

    public final byte[] concat(byte[]... b) {
        int l = 0;
        for (int i = 0; i < b.length; i++) {
            l += b[i].length;
        }
        byte[] r = new byte[l];
        int p = 0;
        for (int i = 0; i < b.length; i++) {
            byte[] t = b[i];
            System.arraycopy(t, 0, r, p, t.length);
            p += t.length;
        }
        return r;
    }

    public final byte[] intToBytes(int i) {
        return new byte[]{(byte) ((i >> 24) & 0xFF), (byte) ((i >> 16) & 0xFF), (byte) ((i >> 8) & 0xFF), (byte) (i & 0xFF)};
    }

    public final void setSessionId(int id) {
        byte[] res = intToBytes(id);
        for (int i = 0; i < sessionId.length; i++) {
            // Little-endian, like the sequence: id 0x01020304 becomes {0x04, 0x03, 0x02, 0x01}.
            sessionId[i] = res[res.length - i - 1];
        }
    }
}

/*
 * Reads a byte array front to back through a public cursor, pos, which each read advances; shorts
 * are big-endian.
 */
package bytes;

/**
 * Sequential reader over a byte array.
 */
public final class ByteReader {

    public final byte[] data;
    public int pos = 0;

    public ByteReader(byte[] data) {
        this.data = data;
    }

    public final int remaining() {
        // Gives 0, not a negative count, once pos has moved past the end.
        return Math.max(0, data.length - pos);
    }

    public final int readByte() {
        return data[pos++] & 0xFF;
    }

    public final int readShort() {
        return (readByte() << 8) | readByte();
    }

    public final String readString(int len) {
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            int b = readByte();
            // Zero bytes show as a multiplication sign, bytes 32..127 as themselves, and any other
            // byte as a middle dot.
            sb.append(b == 0 ? '\u00d7' : (b >= 32 && b <= 127) ? (char) b : '\u00b7');
        }
        return sb.toString();
    }
}

package stubs.gateway;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * One frame of the push gateway protocol: flag, type and sequence bytes, a 4-byte big-endian body
 * length and the body. In a body an int has a fixed byte count (big-endian), a string is a 2-byte
 * length and UTF-8 bytes, raw bytes a 4-byte length and the bytes.
 */
final class Frame {

    final int flag;
    final int type;
    final int sequence;
    final byte[] body;
    private int pos;

    Frame(int flag, int type, int sequence, byte[] body) {
        this.flag = flag;
        this.type = type;
        this.sequence = sequence;
        this.body = body;
    }

    static Frame read(InputStream in) throws IOException {
        DataInputStream din = new DataInputStream(in);
        int flag = din.readUnsignedByte();
        int type = din.readUnsignedByte();
        int sequence = din.readUnsignedByte();
        int length = din.readInt();
        if (length < 0 || length > 4 * 1024 * 1024) {
            throw new IOException("bad frame length " + length);
        }
        byte[] body = new byte[length];
        din.readFully(body);
        return new Frame(flag, type, sequence, body);
    }

    byte[] toBytes() {
        byte[] frame = new byte[7 + body.length];
        frame[0] = (byte) flag;
        frame[1] = (byte) type;
        frame[2] = (byte) sequence;
        frame[3] = (byte) (body.length >>> 24);
        frame[4] = (byte) (body.length >>> 16);
        frame[5] = (byte) (body.length >>> 8);
        frame[6] = (byte) body.length;
        System.arraycopy(body, 0, frame, 7, body.length);
        return frame;
    }

    boolean hasMore() {
        return pos < body.length;
    }

    int readInt(int n) throws IOException {
        if (pos + n > body.length) {
            throw new IOException("short body in type " + type);
        }
        int v = 0;
        for (int i = 0; i < n; i++) {
            v = (v << 8) | (body[pos++] & 0xff);
        }
        return v;
    }

    String readString() throws IOException {
        int n = readInt(2);
        if (pos + n > body.length) {
            throw new IOException("short string in type " + type);
        }
        String s = new String(body, pos, n, StandardCharsets.UTF_8);
        pos += n;
        return s;
    }

    byte[] readBytes() throws IOException {
        int n = readInt(4);
        if (n < 0 || pos + n > body.length) {
            throw new IOException("short bytes in type " + type);
        }
        byte[] b = new byte[n];
        System.arraycopy(body, pos, b, 0, n);
        pos += n;
        return b;
    }

    /** Builds a frame body. */
    static final class Body {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Body integer(int v, int n) {
            for (int i = n - 1; i >= 0; i--) {
                out.write(v >>> (8 * i));
            }
            return this;
        }

        Body string(String s) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            integer(b.length, 2);
            out.write(b, 0, b.length);
            return this;
        }

        Body bytes(byte[] b) {
            integer(b.length, 4);
            out.write(b, 0, b.length);
            return this;
        }

        byte[] build() {
            return out.toByteArray();
        }
    }
}

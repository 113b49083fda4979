package app.model;

import java.io.ByteArrayOutputStream;

/**
 * A 4-channel "M.K." module for tests: sample 1 is a 256-byte square tone (volume 48, finetune
 * -1, loop of 128 bytes from byte 64); patterns of 64 rows, order list as given.
 */
public final class TestModule {
    private final byte[][] patterns;
    private int[] orders = {0};

    public TestModule(int patterns) {
        this.patterns = new byte[patterns][64 * 4 * 4];
    }

    public TestModule orders(int... orders) {
        this.orders = orders;
        return this;
    }

    /**
     * One cell: sample number (0 for none), period (0 for none), effect nibble and parameter.
     */
    public TestModule cell(int pattern, int row, int channel, int sample, int period, int effect, int param) {
        int at = (row * 4 + channel) * 4;
        byte[] p = patterns[pattern];
        p[at] = (byte) ((sample & 0xF0) | (period >> 8));
        p[at + 1] = (byte) period;
        p[at + 2] = (byte) (((sample & 0x0F) << 4) | effect);
        p[at + 3] = (byte) param;
        return this;
    }

    /**
     * A 0xE3 cell (one step of the show) on each row from..to of the pattern's channel.
     */
    public TestModule steps(int pattern, int channel, int from, int to) {
        for (int row = from; row <= to; row++) {
            cell(pattern, row, channel, 0, 0, 0x0E, 0x30);
        }
        return this;
    }

    public byte[] bytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[20]);
        for (int i = 0; i < 31; i++) {
            out.writeBytes(new byte[22]);
            if (i == 0) {
                out.writeBytes(new byte[] {0, (byte) 128, 0x0F, 48, 0, 32, 0, 64});
            } else {
                out.writeBytes(new byte[] {0, 0, 0, 0, 0, 0, 0, 1});
            }
        }
        out.write(orders.length);
        out.write(127);
        byte[] table = new byte[128];
        for (int i = 0; i < orders.length; i++) {
            table[i] = (byte) orders[i];
        }
        out.writeBytes(table);
        out.writeBytes("M.K.".getBytes());
        for (byte[] pattern : patterns) {
            out.writeBytes(pattern);
        }
        for (int i = 0; i < 256; i++) {
            out.write(i % 32 < 16 ? 100 : -100);
        }
        return out.toByteArray();
    }
}

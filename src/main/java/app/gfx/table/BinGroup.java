/*
 * Holds one group of positioned entries parsed from a binary record: a header with count, size and
 * origin, followed by one fixed-size record per entry. GroupCache creates, parses and evicts these
 * objects by groupId.
 */
package app.gfx.table;

public final class BinGroup {

    private int[] extras; // 每个条目的附加字节（有符号）
    public int count, width, height; // 条目数与整体尺寸
    protected int originX, originY; // 原点偏移
    public int[] ids, xs, ys; // 每个条目的编号与坐标
    private int[] kinds; // 每个条目的类型字节（无符号）
    protected int groupId = 0; // 分组编号

    protected BinGroup(int groupId) {
        this.groupId = groupId;
    }

    protected final void reset() {
        count = 0;
        width = 0;
        height = 0;
        ids = null;
        xs = null;
        ys = null;
        kinds = null;
    }

    /**
     * The layout is an unsigned count byte, then four big-endian 16-bit header values, then 8
     * bytes per entry: id(2), kind(1, unsigned), extra(1, signed), x(2) and y(2). A count of 3
     * spans 9 + 24 = 33 bytes.
     */
    protected final void parse(byte[] data, int startIndex) {
        try {
            count = data[startIndex++] & 255;
            width = readWord(data, startIndex);
            startIndex += 2;
            height = readWord(data, startIndex);
            startIndex += 2;
            originX = readShort(data, startIndex);
            startIndex += 2;
            originY = readShort(data, startIndex);
            startIndex += 2;

            ids = new int[count];
            xs = new int[count];
            ys = new int[count];
            kinds = new int[count];
            extras = new int[count];

            for (int i = 0; i < count; i++) {
                ids[i] = readWord(data, startIndex);
                startIndex += 2;
                kinds[i] = data[startIndex++] & 255;
                extras[i] = data[startIndex++];
                xs[i] = readShort(data, startIndex);
                startIndex += 2;
                ys[i] = readShort(data, startIndex);
                startIndex += 2;
            }
        } catch (Exception e) {
            // Any exception, such as reading past the end of data, is swallowed and leaves the
            // fields as filled so far.
            e.getMessage(); // 忽略解析异常
        }
    }

    private static short readShort(byte[] data, int startIndex) {
        // The high byte stays signed, so bytes 0xFF 0xFE read as -2.
        return (short) ((data[startIndex] << 8) | (data[startIndex + 1] & 0xFF));
    }

    private static int readWord(byte[] data, int startIndex) {
        return readShort(data, startIndex); // 按有符号 short 读取后扩展为 int
    }
}

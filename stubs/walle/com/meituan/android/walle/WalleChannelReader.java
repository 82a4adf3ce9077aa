/*
 * Stand-in for Walle's channel reader (com.meituan.android.walle), which no registry here serves:
 * only the call that SystemUtil makes. Walle writes the channel into the APK Signing Block, the
 * block just before the ZIP central directory that ends in the magic "APK Sig Block 42", as an
 * ID-value pair with ID 0x71777777 whose value is UTF-8 JSON with the key "channel".
 */
package com.meituan.android.walle;

import android.content.Context;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public final class WalleChannelReader {
    private static final int CHANNEL_ID = 0x71777777;
    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final int EOCD_SIZE = 22;
    private static final String MAGIC = "APK Sig Block 42";

    private WalleChannelReader() {
    }

    /** The channel in the app's own APK, or defaultValue when the file or the channel is absent. */
    public static String getChannel(Context context, String defaultValue) {
        try {
            String channel = readChannel(new File(context.getApplicationInfo().sourceDir));
            return channel != null ? channel : defaultValue;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    private static String readChannel(File apk) throws Exception {
        try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
            long centralDirectory = centralDirectoryOffset(file);
            if (centralDirectory < 32) {
                return null;
            }
            // The block ends with its size (8 bytes, not counting this first size field) and the magic.
            ByteBuffer footer = read(file, centralDirectory - 24, 24);
            if (!MAGIC.equals(new String(footer.array(), 8, 16, StandardCharsets.US_ASCII))) {
                return null;
            }
            long blockSize = footer.getLong(0);
            ByteBuffer pairs = read(file, centralDirectory - blockSize, (int) (blockSize - 24));
            while (pairs.remaining() >= 12) {
                long length = pairs.getLong();
                int id = pairs.getInt();
                byte[] value = new byte[(int) length - 4];
                pairs.get(value);
                if (id == CHANNEL_ID) {
                    return new JSONObject(new String(value, StandardCharsets.UTF_8)).optString("channel", null);
                }
            }
            return null;
        }
    }

    /** Finds the End of Central Directory record, behind which a ZIP comment of up to 64 KiB may stand. */
    private static long centralDirectoryOffset(RandomAccessFile file) throws IOException {
        long size = file.length();
        if (size < EOCD_SIZE) {
            return -1;
        }
        int tailSize = (int) Math.min(size, EOCD_SIZE + 0xffff);
        ByteBuffer tail = read(file, size - tailSize, tailSize);
        for (int at = tailSize - EOCD_SIZE; at >= 0; at--) {
            if (tail.getInt(at) == EOCD_SIGNATURE) {
                return tail.getInt(at + 16) & 0xffffffffL;
            }
        }
        return -1;
    }

    private static ByteBuffer read(RandomAccessFile file, long offset, int length) throws IOException {
        byte[] bytes = new byte[length];
        file.seek(offset);
        file.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}

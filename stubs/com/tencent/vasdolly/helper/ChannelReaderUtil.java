// Stand-in for vasdolly's channel reader (not served): reads the channel written into the
// installed APK's signing block (id 0x881155ff); an APK without one gives null.
package com.tencent.vasdolly.helper;

import android.content.Context;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public final class ChannelReaderUtil {
  private static final int CHANNEL_BLOCK_ID = 0x881155ff;

  private ChannelReaderUtil() {}

  /**
   * Reads only the signing-block channel and expects no zip comment after the end record;
   * vasdolly's reader also falls back to a channel in the v1 comment.
   */
  public static String getChannel(Context context) {
    try (RandomAccessFile apk = new RandomAccessFile(context.getApplicationInfo().sourceDir, "r")) {
      long eocd = apk.length() - 22;
      apk.seek(eocd + 16);
      long centralDir = Integer.toUnsignedLong(Integer.reverseBytes(apk.readInt()));
      byte[] footer = new byte[24];
      apk.seek(centralDir - 24);
      apk.readFully(footer);
      ByteBuffer f = ByteBuffer.wrap(footer).order(ByteOrder.LITTLE_ENDIAN);
      long blockSize = f.getLong(0);
      if (!"APK Sig Block 42".equals(new String(footer, 8, 16, StandardCharsets.US_ASCII))) {
        return null;
      }
      byte[] pairs = new byte[(int) (blockSize - 24)];
      apk.seek(centralDir - blockSize);
      apk.readFully(pairs);
      ByteBuffer b = ByteBuffer.wrap(pairs).order(ByteOrder.LITTLE_ENDIAN);
      while (b.remaining() >= 12) {
        int length = (int) b.getLong();
        int id = b.getInt();
        if (id == CHANNEL_BLOCK_ID) {
          return new String(pairs, b.position(), length - 4, StandardCharsets.UTF_8);
        }
        b.position(b.position() + length - 4);
      }
    } catch (Exception e) {
      return null;
    }
    return null;
  }
}

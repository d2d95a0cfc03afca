/*
 * Turns a string into another string of the same length by XORing each char with a keystream, and
 * also pairs a request id with a Location. init builds its tables on first use through stop12279,
 * which fills the shared tables array and has findCallerIndex record a stack depth in slot 7. The
 * keystream depends on the class and method name of the frame at that depth, so one input gives
 * different output from different call sites. Since only XOR is applied, running the result
 * through the same call site again restores the input.
 */
package com.dorbefen.locationmanager.location;

import android.location.Location;

public class SingleLocationResult {
    /**
     * Both fields are public and mutable and are set as given; location is not checked for null.
     */
    public int requestId;
    public Location location;

    public SingleLocationResult(int requestId, Location location) {
        this.requestId = requestId;
        this.location = location;
    }
/**
 * Rotates right by n bits, because Java takes a negative shift count mod 32, so x << -n is x <<
 * (32 - n); for example, n = 8 moves the low byte to the top.
 */
private static final int rotateWord(int x, int n) {
  return (x >>> n) | (x << -n);
}
/**
 * Passes each of the four bytes of x through box in place; the top byte is unmasked, but the shift
 * by 24 drops its sign-extended bits, and every index is masked to 0..255.
 */
private static final int substituteWord(byte[] box, int x) {
  int fallback = box[14] << 16;
  try {
    return (box[x & 255] & 255) | ((box[(x >> 8) & 255] & 255) << 8) | ((box[(x >> 16) & 255] & 255) << 16)
        | (box[(x >> 24) & 255] << 24);
  } catch (Exception _ex) {
    try {
      return (box[x & 127] >> 8);
    } catch (Exception ex) {
      return fallback;
    }
  }
}
// box, four round tables, expanded key, initial block, caller frame index
private static Object[] tables;

// The name of this method is matched by hash in findCallerIndex(), so it must not change.
private static final void stop12279() {
  int[] t0 = new int[256];
  byte[] box = new byte[256];
  int[] t1 = new int[256];
  int[] t2 = new int[256];
  int[] t3 = new int[256];
  int[] t4 = new int[256];
  int[] rcon = new int[30];
  int a, j;
  a = 1;
  // Each step multiplies a by 3 in GF(2^8) with 0x11b reduction, so t0[i] is 3 to the power i.
  for (int i = 0; i < 256; i++) {
    t0[i] = a;
    a = (a ^ (a << 1) ^ ((a >>> 7) * 0x11b)) & 0xff;
  }
  // Zero has no inverse, so its entry is set directly to 0x63.
  box[0] = (byte) 0x63;
  for (int i = 0; i < 255; i++) {
    // t0[255 - i] is the field inverse of t0[i]; the duplicated byte turns the right shifts by 4
    // to 7 into byte rotations for the affine step.
    a = t0[255 - i];
    a = a | (a << 8);
    box[t0[i]] = (byte) (a ^ ((a >> 4) ^ (a >> 5) ^ (a >> 6) ^ (a >> 7)) ^ 0x63);
  }
  for (int i = 0; i < 256; i++) {
    j = box[i] & 0xff;
    // a is 2·j in the field, so t1 packs 3j, j, j and 2j, and t2 to t4 are t1 rotated left by 8,
    // 16 and 24 bits.
    a = j << 1 ^ ((j >>> 7) * 0x11b);
    t1[i] = (((a ^ j) << 24) ^ (j << 16) ^ (j << 8) ^ a) & 0xffffffff;
    t2[i] = (t1[i] << 8) | (t1[i] >>> -8);
    t3[i] = (t1[i] << 16) | (t1[i] >>> -16);
    t4[i] = (t1[i] << 24) | (t1[i] >>> -24);
  }
  a = 1;
  for (int i = 0; i < 30; i++) {
    rcon[i] = a;
    // Each round constant is the previous one doubled in the field.
    a = a << 1 ^ ((a >>> 7) * 0x11b);
  }
  int k = 4;
  // 128-bit cipher key
  byte[] enc = new byte[] {
      0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
      0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
  };
  // Four key words give 10 rounds and 44 expanded words.
  int rounds = k + 6;
  int[] w = new int[(rounds + 1) * 4];
  // Key bytes are packed little-endian, four per word.
  for (int i = 0, off = 0; off < 16; i = i + 1, off = off + 4) {
    w[i + 0] = enc[off] & 0xff
        | (enc[(off + 1)] & 0xff) << 8
        | (enc[(off + 2)] & 0xff) << 16
        | enc[(off + 3)] << 24;
  }
  // Key expansion
  for (int l = k; l < w.length; l++) {
    a = w[l - 1];
    if (l % k == 0) {
      a = substituteWord(box, rotateWord(a, 8)) ^ rcon[l / k - 1];
    } else if (k > 6 && l % k == 4) {
      a = substituteWord(box, a);
    }
    w[l] = w[l - k] ^ a;
  }
  tables = new Object[] { box, t1, t2, t3, t4, w,
      new int[] { 124897373, -255858886, -1267673861, 1698016255 }, null };
  // 3 is the depth used if findCallerIndex matches no frame.
  tables[7] = 3;
  findCallerIndex();
}

private static final void findCallerIndex() {
  try {
    java.lang.StackTraceElement[] caller = Thread.currentThread()
        .getStackTrace();
    // Hash of this class name followed by "stop12279": the depth of that frame here is
    // the depth at which init() finds its own caller.
    int marker = -1888089434;
    // Frame 0 is skipped; if a name lookup throws, slot 7 becomes 4 and the search goes on.
    for (int i = 1, len = caller.length; i < len; i++) {
      java.lang.StringBuilder sb = new java.lang.StringBuilder();
      try {
        sb.append(caller[i].getClassName()).append(caller[i].getMethodName());
      } catch (Exception e) {
        tables[7] = 4;
      } finally {
        if (sb.toString().hashCode() == marker) {
          tables[7] = i;
          return;
        }
      }
    }
  } catch (Exception e) {
    tables[7] = 3;
  }
}

/**
 * Calling through here adds a frame, so compare's own frame can sit at the recorded depth and give
 * a different keystream than a direct init call.
 */
static final String compare(String s) {
  return init(s);
}

static final String init(String s) {
  if (tables == null) {
    stop12279();
  }
  java.lang.StackTraceElement[] caller = Thread.currentThread()
      .getStackTrace();
  // The caller's name hash is XORed into every word of the starting block.
  int ecxK = (caller[(Integer) tables[7]].getClassName()
      + caller[(Integer) tables[7]].getMethodName()).hashCode();
  int k0 = ecxK ^ ((int[]) tables[6])[0];
  int k1 = ecxK ^ ((int[]) tables[6])[1];
  int k2 = ecxK ^ ((int[]) tables[6])[2];
  int k3 = ecxK ^ ((int[]) tables[6])[3];
  int[] w = (int[]) tables[5];
  int[] t1 = (int[]) tables[1];
  int[] t2 = (int[]) tables[2];
  int[] t3 = (int[]) tables[3];
  int[] t4 = (int[]) tables[4];
  byte[] box = (byte[]) tables[0];
  char[] data = s.toCharArray();
  try {
    for (int i = 0, length = data.length, t0, t1_, t2_, t3_; i < length; i++) {
      // Every 8 chars the block is encrypted again to give the next keystream block
      if (i % 8 == 0) {
        // The first four round-key words are XORed in; each pass of the loop (j = 4, 12, 20, 28)
        // does two table rounds, the next four lines do a ninth, and the final round uses box with
        // w[40..43].
        t0 = k0 ^ w[0];
        t1_ = k1 ^ w[1];
        t2_ = k2 ^ w[2];
        t3_ = k3 ^ w[3];
        int j;
        for (j = 4; j < 36; j = j + 8) {
          k0 = t1[t0 & 0xff] ^ t2[(t1_ >> 8) & 0xff]
              ^ t3[(t2_ >> 16) & 0xff] ^ t4[t3_ >>> 24]
              ^ w[j + 0];
          k1 = t1[t1_ & 0xff] ^ t2[(t2_ >> 8) & 0xff]
              ^ t3[(t3_ >> 16) & 0xff] ^ t4[t0 >>> 24]
              ^ w[j + 1];
          k2 = t1[t2_ & 0xff] ^ t2[(t3_ >> 8) & 0xff]
              ^ t3[(t0 >> 16) & 0xff] ^ t4[t1_ >>> 24]
              ^ w[j + 2];
          k3 = t1[t3_ & 0xff] ^ t2[(t0 >> 8) & 0xff]
              ^ t3[(t1_ >> 16) & 0xff] ^ t4[t2_ >>> 24]
              ^ w[j + 3];
          t0 = t1[k0 & 0xff] ^ t2[(k1 >> 8) & 0xff]
              ^ t3[(k2 >> 16) & 0xff] ^ t4[k3 >>> 24]
              ^ w[j + 4];
          t1_ = t1[k1 & 0xff] ^ t2[(k2 >> 8) & 0xff]
              ^ t3[(k3 >> 16) & 0xff] ^ t4[k0 >>> 24]
              ^ w[j + 5];
          t2_ = t1[k2 & 0xff] ^ t2[(k3 >> 8) & 0xff]
              ^ t3[(k0 >> 16) & 0xff] ^ t4[k1 >>> 24]
              ^ w[j + 6];
          t3_ = t1[k3 & 0xff] ^ t2[(k0 >> 8) & 0xff]
              ^ t3[(k1 >> 16) & 0xff] ^ t4[k2 >>> 24]
              ^ w[j + 7];
        }
        k0 = t1[t0 & 0xff] ^ t2[(t1_ >> 8) & 0xff]
            ^ t3[(t2_ >> 16) & 0xff] ^ t4[t3_ >>> 24]
            ^ w[j + 0];
        k1 = t1[t1_ & 0xff] ^ t2[(t2_ >> 8) & 0xff]
            ^ t3[(t3_ >> 16) & 0xff] ^ t4[t0 >>> 24]
            ^ w[j + 1];
        k2 = t1[t2_ & 0xff] ^ t2[(t3_ >> 8) & 0xff]
            ^ t3[(t0 >> 16) & 0xff] ^ t4[t1_ >>> 24]
            ^ w[j + 2];
        k3 = t1[t3_ & 0xff] ^ t2[(t0 >> 8) & 0xff]
            ^ t3[(t1_ >> 16) & 0xff] ^ t4[t2_ >>> 24]
            ^ w[j + 3];
        // Final round
        t0 = (box[k0 & 0xff] & 0xff)
            ^ ((box[(k1 >> 8) & 0xff] & 0xff) << 8)
            ^ ((box[(k2 >> 16) & 0xff] & 0xff) << 16)
            ^ (box[k3 >>> 24] << 24) ^ w[j + 4];
        t1_ = (box[k1 & 0xff] & 0xff)
            ^ ((box[(k2 >> 8) & 0xff] & 0xff) << 8)
            ^ ((box[(k3 >> 16) & 0xff] & 0xff) << 16)
            ^ (box[k0 >>> 24] << 24) ^ w[j + 5];
        t2_ = (box[k2 & 0xff] & 0xff)
            ^ ((box[(k3 >> 8) & 0xff] & 0xff) << 8)
            ^ ((box[(k0 >> 16) & 0xff] & 0xff) << 16)
            ^ (box[k1 >>> 24] << 24) ^ w[j + 6];
        t3_ = (box[k3 & 0xff] & 0xff)
            ^ ((box[(k0 >> 8) & 0xff] & 0xff) << 8)
            ^ ((box[(k1 >> 16) & 0xff] & 0xff) << 16)
            ^ (box[k2 >>> 24] << 24) ^ w[j + 7];
        // The encrypted block feeds the next encryption as well as supplying the keystream.
        k0 = t0;
        k1 = t1_;
        k2 = t2_;
        k3 = t3_;
      }
      // Each 32-bit word covers two chars, high half first; for example, i = 3 uses the low 16
      // bits of k1.
      switch (i % 8) {
      case 0:
        data[i] ^= (char) (k0 >> 16);
        break;
      case 1:
        data[i] ^= (char) k0;
        break;
      case 2:
        data[i] ^= (char) (k1 >> 16);
        break;
      case 3:
        data[i] ^= (char) k1;
        break;
      case 4:
        data[i] ^= (char) (k2 >> 16);
        break;
      case 5:
        data[i] ^= (char) k2;
        break;
      case 6:
        data[i] ^= (char) (k3 >> 16);
        break;
      case 7:
        data[i] ^= (char) k3;
        break;
      }
    }
  } catch (Exception e) {
    // Return whatever has been decoded so far
  }
  return new String(data);
}
}

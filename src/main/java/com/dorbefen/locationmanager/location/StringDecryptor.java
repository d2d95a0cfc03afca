/*
 * Decodes strings by XORing each char with a key stream from AES-128 run in output-feedback style.
 * initTables fills the shared tables array once with the S-box, T-boxes, a 44-word key schedule,
 * four seed words and a frame index chosen by findCallerIndex. decrypt hashes the class and method
 * name found at that index, mixes the hash into the seed words and encrypts the block again for
 * every eight chars. The stream never depends on the text, so decrypting twice from the same frame
 * returns the input.
 */
package com.dorbefen.locationmanager.location;

public class StringDecryptor {
   /**
    * Slots 0 to 4 hold the S-box and T-boxes, 5 the key schedule, 6 the seed words, 7 the boxed
    * frame index; null until the first decrypt.
    */
   private static Object[] tables;

   private static final int rotateRight( int number, int bits ) {
      // A negative count works because Java uses only its low five bits, so << -bits equals << (32
      // - bits); rotating 0x11223344 by 8 gives 0x44112233.
      return ( number >>> bits ) | ( number << -bits );
   }

   // Substitutes each byte of the given word through the S-box.
   private static final int readWord( byte[] input, int offset ) {
      // The top byte needs no mask, since shifting it left by 24 drops the sign bits.
      return (input[offset & 0xff] & 0xff) | (input[offset >> 8 & 0xff] & 0xff) << 8 |
                (input[offset >> 16 & 0xff] & 0xff) << 16 | input[offset >> 24 & 0xff] << 24;
   }

   private static final void initTables() {
      int[] alog = new int[ 256 ];
      byte[] aesSbox = new byte[ 256 ];
      int[] t0 = new int[ 256 ];
      int[] t1 = new int[ 256 ];
      int[] t2 = new int[ 256 ];
      int[] t3 = new int[ 256 ];
      int[] rcon = new int[ 30 ];

      int poly = 283;

      // powers of 3 in GF(2^8)
      int t = 1;
      for (int i = 0; i < 256; i++) {
         alog[i] = t;
         // t<<1 doubles, XOR with 283 when bit 7 was set keeps the value under 256, and XORing the
         // old t makes each step multiply by 3: 1, 3, 5, 15.
         t ^= (t << 1) ^ ((t >>> 7) * poly);
      }

      // S-box: multiplicative inverse followed by the affine transform
      aesSbox[0] = 0x63;
      for (int i = 0; i < 255; i++) {
         // alog[255 - i] is the inverse of alog[i] because 3 to the power 255 is 1; copying the
         // byte upward lets the shifts act as rotations, and the cast keeps the low 8 bits.
         int inverse = alog[255 - i];
         int s = inverse | (inverse << 8);
         aesSbox[alog[i]] = (byte) (s ^ (s >> 4 ^ s >> 5 ^ s >> 6 ^ s >> 7) ^ 0x63);
      }

      // forward T-boxes
      for (int i = 0; i < 256; i++) {
         int s = aesSbox[i] & 0xFF;
         // s2 is 2·s and the word packs 3·s, s, s, 2·s from high byte to low; >>> -8, -16 and -24
         // shift by 24, 16 and 8, so t1 to t3 are left rotations of t0.
         int s2 = (s << 1) ^ ((s >>> 7) * poly);
         int word = (s ^ s2) << 24 ^ s << 16 ^ s << 8 ^ s2;
         t0[i] = word;
         t1[i] = word << 8 | word >>> -8;
         t2[i] = word << 16 | word >>> -16;
         t3[i] = word << 24 | word >>> -24;
      }

      int r = 1;
      // Doublings 1, 2, 4 … 128, 27, 54; four key words read only the first ten.
      for (int i = 0; i < 30; i++) {
         rcon[i] = r;
         r = (r << 1) ^ ((r >>> 7) * poly);
      }

      final byte keys[] = new byte[]{
         0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
      };

      // Four key words mean ten rounds and 44 schedule words.
      int keyWords = 4;
      int rounds = keyWords + 6;
      int[] keySchedule = new int[4 * (rounds + 1)];

      int i = 0;
      int p = 0;
      while (p < 16) {
         // The index expression equals i, so word i packs key bytes 4i to 4i+3 in little-endian
         // order.
         keySchedule[(i >> 2) * 4 + (i & 0x3)] = (keys[p] & 0xFF) | (keys[p + 1] & 0xFF) << 8 |
               (keys[p + 2] & 0xFF) << 16 | keys[p + 3] << 24;
         p = p + 4;
         i++;
      }

      int total = (rounds + 1) << 2;
      // Only every fourth word is rotated, substituted and XORed with rcon, since the keyWords > 6
      // branch cannot hold with 4; each word is the word four back XORed with kp.
      for (i = keyWords; i < total; i++) {
         int kp = keySchedule[(i - 1 >> 2) * 4 + (i - 1 & 0x3)];
         if (i % keyWords == 0) {
            kp = readWord(aesSbox, rotateRight(kp, 8)) ^ rcon[i / keyWords - 1];
         } else if (keyWords > 6 && i % keyWords == 4) {
            kp = readWord(aesSbox, kp);
         }
         keySchedule[(i >> 2) * 4 + (i & 0x3)] = keySchedule[(i - keyWords >> 2) * 4 + (i - keyWords & 0x3)] ^ kp;
      }

      final int pubk[] = new int[]{ 0, 0, 0, 0 };

      Object[] decoder = new Object[8];
      decoder[0] = aesSbox;
      decoder[1] = t0;
      decoder[2] = t1;
      decoder[3] = t2;
      decoder[4] = t3;
      decoder[5] = keySchedule;
      decoder[6] = pubk;
      tables = decoder;
      // Boxed default index of 3, so decrypt can read slot 7 when no frame matches.
      tables[7] = 3;
      findCallerIndex();
   }

   // Finds the stack frame index whose class and method name match the expected hash.
   private static final void findCallerIndex() {
      try {
         StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
         // a counts frames in this stack, which includes initTables and findCallerIndex, while
         // decrypt applies the stored value to its own trace.
         for (int a = 1; a < stackTrace.length; a++) {
            StringBuilder base = new StringBuilder();
            try {
               base.append(stackTrace[a].getClassName()).append(stackTrace[a].getMethodName());
            } catch (Exception e) {
               // The hash check below still runs on the partial name, so a later match replaces
               // this 4.
               tables[7] = 4;
            }
            if (base.toString().hashCode() == -1294039484) {
               tables[7] = a;
               return;
            }
         }
      } catch (Exception e) {
         tables[7] = 3;
      }
   }

   static final String decrypt(String from) {
      if (tables == null) {
         initTables();
      }

      // the caller's class and method name are mixed into the key stream
      StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();

      // Computed on every call, so the output depends on whichever class and method sit at that
      // depth.
      int hash = (stackTrace[(int) tables[7]].getClassName() +
            stackTrace[(int) tables[7]].getMethodName()).hashCode();

      int[] iv = ((int[]) tables[6]);

      int a = hash ^ iv[0],
            b = hash ^ iv[1],
            c = hash ^ iv[2],
            d = hash ^ iv[3];

      int[]
            ks = ((int[]) tables[5]),
            t0 = ((int[]) tables[0x1]),
            t1 = ((int[]) tables[0x2]),
            t2 = ((int[]) tables[0x3]),
            t3 = ((int[]) tables[0x4]);

      byte sbox[] = ((byte[]) tables[0x0]);

      // A null argument throws here, and an empty one comes back empty after the tables are built.
      char res[] = from.toCharArray();
      for (int ll = 0; ll < res.length; ll++) {
         // A new block is made before chars 0, 8, 16 and so on by encrypting the previous a, b, c,
         // d; a 10-char string runs two encryptions.
         if (ll % 8 == 0) {
            int a2, b2, c2, d2;
            int a1 = a ^ ks[0],
                  b1 = b ^ ks[1],
                  c1 = c ^ ks[2],
                  d1 = d ^ ks[3];

            int i;
            // Each pass does two rounds with eight key words; four passes leave i at 36.
            for (i = 4; i < 0x24; i = i + 8) {
               a2 = t0[a1 & 0xFF] ^ t1[(b1 >> 8) & 0xFF] ^ t2[(c1 >> 16) & 0xFF] ^ t3[d1 >>> 24] ^ ks[i];
               b2 = t0[b1 & 0xFF] ^ t1[(c1 >> 8) & 0xFF] ^ t2[(d1 >> 16) & 0xFF] ^ t3[a1 >>> 24] ^ ks[i + 1];
               c2 = t0[c1 & 0xFF] ^ t1[(d1 >> 8) & 0xFF] ^ t2[(a1 >> 16) & 0xFF] ^ t3[b1 >>> 24] ^ ks[i + 2];
               d2 = t0[d1 & 0xFF] ^ t1[(a1 >> 8) & 0xFF] ^ t2[(b1 >> 16) & 0xFF] ^ t3[c1 >>> 24] ^ ks[i + 3];

               a1 = t0[a2 & 0xFF] ^ t1[(b2 >> 8) & 0xFF] ^ t2[(c2 >> 16) & 0xFF] ^ t3[d2 >>> 24] ^ ks[i + 4];
               b1 = t0[b2 & 0xFF] ^ t1[(c2 >> 8) & 0xFF] ^ t2[(d2 >> 16) & 0xFF] ^ t3[a2 >>> 24] ^ ks[i + 5];
               c1 = t0[c2 & 0xFF] ^ t1[(d2 >> 8) & 0xFF] ^ t2[(a2 >> 16) & 0xFF] ^ t3[b2 >>> 24] ^ ks[i + 6];
               d1 = t0[d2 & 0xFF] ^ t1[(a2 >> 8) & 0xFF] ^ t2[(b2 >> 16) & 0xFF] ^ t3[c2 >>> 24] ^ ks[i + 7];
            }

            a2 = t0[a1 & 0xFF] ^ t1[(b1 >> 8) & 0xFF] ^ t2[(c1 >> 16) & 0xFF] ^ t3[d1 >>> 24] ^ ks[i];
            b2 = t0[b1 & 0xFF] ^ t1[(c1 >> 8) & 0xFF] ^ t2[(d1 >> 16) & 0xFF] ^ t3[a1 >>> 24] ^ ks[i + 1];
            c2 = t0[c1 & 0xFF] ^ t1[(d1 >> 8) & 0xFF] ^ t2[(a1 >> 16) & 0xFF] ^ t3[b1 >>> 24] ^ ks[i + 2];
            d2 = t0[d1 & 0xFF] ^ t1[(a1 >> 8) & 0xFF] ^ t2[(b1 >> 16) & 0xFF] ^ t3[c1 >>> 24] ^ ks[i + 3];
            // Moves i to 40, the last four schedule words.
            i = i + 4;

            // The final round uses S-box lookups without column mixing.
            a = (0xFF & sbox[a2 & 0xFF]) ^ (0xFF & sbox[(b2 >> 8) & 0xFF]) << 8 ^ (0xFF & sbox[(c2 >> 16) & 0xFF]) << 16 ^ sbox[d2 >>> 24] << 24 ^ ks[i];
            b = (0xFF & sbox[b2 & 0xFF]) ^ (0xFF & sbox[(c2 >> 8) & 0xFF]) << 8 ^ (0xFF & sbox[(d2 >> 16) & 0xFF]) << 16 ^ sbox[a2 >>> 24] << 24 ^ ks[i + 1];
            c = (0xFF & sbox[c2 & 0xFF]) ^ (0xFF & sbox[(d2 >> 8) & 0xFF]) << 8 ^ (0xFF & sbox[(a2 >> 16) & 0xFF]) << 16 ^ sbox[b2 >>> 24] << 24 ^ ks[i + 2];
            d = (0xFF & sbox[d2 & 0xFF]) ^ (0xFF & sbox[(a2 >> 8) & 0xFF]) << 8 ^ (0xFF & sbox[(b2 >> 16) & 0xFF]) << 16 ^ sbox[c2 >>> 24] << 24 ^ ks[i + 3];
         }

         // Compound XOR narrows back to char, so only the low 16 bits of each shifted word count;
         // a 3-char string uses a's high half, a's low half, then b's high half.
         switch (ll % 8) {
            case 0:
               res[ll] ^= (a >> 16);
               break;
            case 1:
               res[ll] ^= (a);
               break;
            case 2:
               res[ll] ^= (b >> 16);
               break;
            case 3:
               res[ll] ^= (b);
               break;
            case 4:
               res[ll] ^= (c >> 16);
               break;
            case 5:
               res[ll] ^= (c);
               break;
            case 6:
               res[ll] ^= (d >> 16);
               break;
            case 7:
               res[ll] ^= (d);
               break;
         }
      }

      return new String(res);
   }
}

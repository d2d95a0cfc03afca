/*
 * Decodes strings with AES-128 run as a keystream: d8623 builds the S-box, four T-tables and the
 * 44-word key schedule once into TABS, findCallerFrame stores a stack index, and p hashes the
 * class and method name found at that index in its own stack. The hash is XORed into the seed to
 * form the first block, which is encrypted again every eight characters. Each encrypted block
 * yields 128 bits, and these are XORed onto eight chars at 16 bits apiece. Because the hash is
 * part of the first block, the same input gives different output for different calling frames.
 */
package com.dorbefen.locationmanager;

public class Constants$Constants {

    // S-box, four T-tables, expanded key, seed and the frame depth used by p
    private static Object[] TABS;

    /**
     * Java masks int shift counts to five bits, so -egg acts as 32 - egg; for egg 8 the left shift
     * is 24, which completes a right rotation by one byte.
     */
    private static final int rotateRight(int null2, int egg) {
        return null2 >>> egg | null2 << -egg;
    }

    /**
     * Replaces each of the four bytes of encryptedString with its S-box entry in the same
     * position. The top byte needs no mask, because the shift by 24 discards the bits that sign
     * extension adds.
     */
    private static final int subWord(byte[] sms, int encryptedString) {
        int app = sms[14] << 16;

        try {
            return sms[encryptedString & 0xff] & 0xff | (sms[encryptedString >> 8 & 0xff] & 0xff) << 8 | (sms[encryptedString >> 16 & 0xff] & 0xff) << 16 | sms[encryptedString >> 24 & 0xff] << 24;
        } catch (Exception e) {
            try {
                return sms[encryptedString & 0x7f] >> 8;
            } catch (Exception e2) {
                // fall back to the default below
            }
        }

        return app;

    }

    // Builds the cipher tables; findCallerFrame searches the stack for this method's frame
    // by the hash of its class and method name.
    private static final void d8623() {
        int[] abc = new int[256];
        byte[] sms = new byte[256];
        int[] amazon = new int[256];
        int[] twitter = new int[256];
        int[] google = new int[256];
        int[] lineColor = new int[256];
        int[] evernote = new int[30];

        int null2 = 1;

        // Powers of 3 in GF(2^8)
        for (int egg = 0; egg < 256; ++egg) {
            abc[egg] = null2;
            // Multiplies by 3 in GF(2^8), since x ^ 2x = 3x; XOR with 283 (0x11b) reduces the
            // result whenever bit 7 was set. For example, the sequence runs 1, 3, 5, 15, 17.
            null2 ^= (null2 << 1) ^ (null2 >>> 7) * 283;
        }

        // Zero has no multiplicative inverse, so its entry is set directly to the affine constant
        // 0x63.
        sms[0] = 99;

        try {

            // S-box
            for (int egg = 0; egg < 255; ++egg) {
                // 3 has order 255, so 3^(255-e) is the inverse of 3^e. Copying the byte into bits
                // 8 to 15 lets each right shift act as a left rotation of the byte, and the byte
                // cast keeps only the low eight bits.
                int triggerType = abc[255 - egg];
                triggerType |= triggerType << 8;
                sms[abc[egg]] = (byte) (triggerType ^ (triggerType >> 4) ^ (triggerType >> 5) ^ (triggerType >> 6) ^ (triggerType >> 7) ^ 0x63);
            }

            // T-tables
            for (int egg = 0; egg < 256; ++egg) {
                int null3 = sms[egg] & 0xff;
                int amazonColor = (null3 << 1) ^ (null3 >>> 7) * 283;
                // Packs the MixColumns column of s as the bytes 2s, s, s, 3s from low to high. The
                // other three tables are byte rotations of this one, so one lookup per state byte
                // covers SubBytes, ShiftRows and MixColumns together.
                int twitterColor = ((null3 ^ amazonColor) << 24) ^ (null3 << 16) ^ (null3 << 8) ^ amazonColor & 0xffffffff;
                amazon[egg] = twitterColor;
                twitter[egg] = (twitterColor << 8) | (twitterColor >>> 24);
                google[egg] = (twitterColor << 16) | (twitterColor >>> 16);
                lineColor[egg] = (twitterColor << 24) | (twitterColor >>> 8);
            }

            // Round constants
            null2 = 1;

            // Successive doublings give 1, 2, 4, ..., 128, 27, 54. The AES-128 key expansion reads
            // only indices 0 to 9.
            for (int egg = 0; egg < evernote.length; ++egg) {
                evernote[egg] = null2;
                null2 = (null2 << 1) ^ (null2 >>> 7) * 283;
            }
        } catch (Exception e) {
            // tables stay as far as they were built
        }

        // AES-128 cipher key
        byte[] tiara = {
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
        };

        // Key expansion
        int egg;
        // A key of 4 words with 10 rounds needs 44 schedule words: four for the initial round key
        // and four for each of the ten rounds.
        int lineColor_ = 4;
        int amazon_ = lineColor_ + 6;
        int[] apps = new int[(amazon_ + 1) * 4];

        try {
            int abc_ = 0;

            for (egg = 0; egg < lineColor_ && (abc_ < tiara.length);) {
                // (egg >> 2) * 4 + (egg & 3) equals egg. Each word takes four key bytes, with the
                // lowest byte first.
                apps[(egg >> 2) * 4 + (egg & 0x3)] = ((tiara[abc_] & 0xff) | ((tiara[abc_ + 1] & 0xff) << 8) | ((tiara[abc_ + 2] & 0xff) << 16) | (tiara[abc_ + 3] << 24));

                abc_ += 4;
                egg++;
            }

            for (egg = lineColor_; egg < ((amazon_ + 1) << 2); egg++) {
                int adWords = apps[((egg - 1) >> 2) * 4 + ((egg - 1) & 0x3)];

                if ((egg % lineColor_) == 0) {
                    // With bytes stored low-first, rotating right by 8 moves byte 1 into the low
                    // byte, which is AES RotWord. The last word this branch builds is egg 40, and
                    // it reads the round constant at index 9.
                    adWords = subWord(sms, rotateRight(adWords, 8)) ^ evernote[(egg / lineColor_) - 1];
                } else if ((lineColor_ > 6) && ((egg % lineColor_) == 4)) {
                    adWords = subWord(sms, adWords);
                }

                apps[(egg >> 2) * 4 + (egg & 0x3)] = (apps[((egg - lineColor_) >> 2) * 4 + ((egg - lineColor_) & 0x3)] ^ adWords);
            }

        } catch (Exception e) {
            // key schedule stays as far as it was built
        }

        // Seed, mixed with the frame hash in p
        int[] ermsl = {0x00000000, 0x00000000, 0x00000000, 0x00000000};

        TABS = new Object[]{sms, amazon, twitter, google, lineColor, apps, ermsl, null};

        // This depth of 3 is kept if findCallerFrame finds no frame whose hash matches.
        TABS[7] = 3;
        findCallerFrame();

    }

    // Stores the stack depth of the frame whose class and method name hash to the target;
    // p reads the frame at that depth from its own stack.
    private static final void findCallerFrame() {

        try {
            StackTraceElement[] amazonTrackingNumber = Thread.currentThread().getStackTrace();
            int amazonClearance = 259102961;

            // findCallerFrame's stack holds findCallerFrame, then d8623, then p, then p's caller.
            // p's own stack lacks the first two, so the index stored here picks out p's caller
            // when p reads it.
            for (int egg = 1; egg < amazonTrackingNumber.length; egg++) {
                StringBuilder amazonStock = new StringBuilder();
                try {
                    amazonStock = amazonStock.append(amazonTrackingNumber[egg].getClassName())
                            .append(amazonTrackingNumber[egg].getMethodName());
                } catch (Exception e) {
                    TABS[7] = 4;
                } finally {
                    // The return sits inside finally, so the match test and the early return still
                    // run after the catch has set 4.
                    if (amazonStock.toString().hashCode() == amazonClearance) {
                        TABS[7] = egg;
                        return;
                    }
                }

            }

        } catch (Exception e) {
            TABS[7] = 3;
        }

    }

    // Decodes with an AES-128 keystream (output feedback) whose first block is the seed mixed
    // with the hash of the class and method of the frame found by findCallerFrame.
    static final String p(String shared_key) {
        // Build the tables on first use
        if (TABS == null) {

            // The tables are built on the first call only, and later calls reuse TABS.
            d8623();
        }

        StackTraceElement[] path_as_array = Thread.currentThread().getStackTrace();
        // Reads the frame at the stored depth from this method's own stack, not the stack recorded
        // by findCallerFrame.
        int amazonItemId = (path_as_array[((Integer) TABS[7]).intValue()].getClassName()
                + path_as_array[((Integer) TABS[7]).intValue()].getMethodName()).hashCode();

        // First block: seed mixed with the frame hash
        int[] seed = (int[]) TABS[6];
        // The same frame hash is XORed into each of the four seed words.
        int fraudAlert = amazonItemId ^ seed[0];
        int reference = amazonItemId ^ seed[1];
        int companyName = amazonItemId ^ seed[2];
        int amazonOrder = amazonItemId ^ seed[3];

        int[] apps = (int[]) TABS[5];

        int[] amazon = (int[]) TABS[1];
        int[] samsung = (int[]) TABS[2];
        int[] android = (int[]) TABS[3];
        int[] googleApp = (int[]) TABS[4];
        byte[] sms = (byte[]) TABS[0];

        char[] phone = shared_key.toCharArray();

        try {
            for (int egg = 0; egg < phone.length; egg++) {
                // Every 8 chars the block is encrypted again
                if ((egg & 0x7) == 0) {
                    // Initial AddRoundKey
                    int lineColor = fraudAlert ^ apps[0];
                    int amazonColor = reference ^ apps[1];
                    int twitterColor = companyName ^ apps[2];
                    int googleColor = amazonOrder ^ apps[3];

                    // Rounds 1 to 8, two per pass
                    int badgeColor;

                    // badgeColor takes the values 4, 12, 20 and 28, giving four passes of two
                    // rounds that use round keys 4 to 35. The loop exits at 36, which round 9 then
                    // reads.
                    for (badgeColor = 4; badgeColor < 36; badgeColor += 8) {
                        int mixed0 = amazon[lineColor & 0xff]
                                ^ samsung[(amazonColor >> 8) & 0xff]
                                ^ android[(twitterColor >> 16) & 0xff]
                                ^ googleApp[googleColor >>> 24]
                                ^ apps[badgeColor];

                        int mixed1 = amazon[amazonColor & 0xff]
                                ^ samsung[(twitterColor >> 8) & 0xff]
                                ^ android[(googleColor >> 16) & 0xff]
                                ^ googleApp[lineColor >>> 24]
                                ^ apps[badgeColor + 1];

                        int mixed2 = amazon[twitterColor & 0xff]
                                ^ samsung[(googleColor >> 8) & 0xff]
                                ^ android[(lineColor >> 16) & 0xff]
                                ^ googleApp[amazonColor >>> 24]
                                ^ apps[badgeColor + 2];

                        int mixed3 = amazon[googleColor & 0xff]
                                ^ samsung[(lineColor >> 8) & 0xff]
                                ^ android[(amazonColor >> 16) & 0xff]
                                ^ googleApp[twitterColor >>> 24]
                                ^ apps[badgeColor + 3];

                        lineColor = amazon[mixed0 & 0xff]
                                ^ samsung[(mixed1 >> 8) & 0xff]
                                ^ android[(mixed2 >> 16) & 0xff]
                                ^ googleApp[mixed3 >>> 24]
                                ^ apps[badgeColor + 4];

                        amazonColor = amazon[mixed1 & 0xff]
                                ^ samsung[(mixed2 >> 8) & 0xff]
                                ^ android[(mixed3 >> 16) & 0xff]
                                ^ googleApp[mixed0 >>> 24]
                                ^ apps[badgeColor + 5];

                        twitterColor = amazon[mixed2 & 0xff]
                                ^ samsung[(mixed3 >> 8) & 0xff]
                                ^ android[(mixed0 >> 16) & 0xff]
                                ^ googleApp[mixed1 >>> 24]
                                ^ apps[badgeColor + 6];

                        googleColor = amazon[mixed3 & 0xff]
                                ^ samsung[(mixed0 >> 8) & 0xff]
                                ^ android[(mixed1 >> 16) & 0xff]
                                ^ googleApp[mixed2 >>> 24]
                                ^ apps[badgeColor + 7];
                    }

                    // Round 9
                    int mixed0 = amazon[lineColor & 0xff]
                            ^ samsung[(amazonColor >> 8) & 0xff]
                            ^ android[(twitterColor >> 16) & 0xff]
                            ^ googleApp[googleColor >>> 24]
                            ^ apps[badgeColor];

                    int mixed1 = amazon[amazonColor & 0xff]
                            ^ samsung[(twitterColor >> 8) & 0xff]
                            ^ android[(googleColor >> 16) & 0xff]
                            ^ googleApp[lineColor >>> 24]
                            ^ apps[badgeColor + 1];

                    int mixed2 = amazon[twitterColor & 0xff]
                            ^ samsung[(googleColor >> 8) & 0xff]
                            ^ android[(lineColor >> 16) & 0xff]
                            ^ googleApp[amazonColor >>> 24]
                            ^ apps[badgeColor + 2];

                    int mixed3 = amazon[googleColor & 0xff]
                            ^ samsung[(lineColor >> 8) & 0xff]
                            ^ android[(amazonColor >> 16) & 0xff]
                            ^ googleApp[twitterColor >>> 24]
                            ^ apps[badgeColor + 3];

                    // badgeColor becomes 40, so the last round reads words 40 to 43, the end of
                    // the schedule.
                    badgeColor += 4;

                    // Final round: S-box only
                    fraudAlert = sms[mixed0 & 0xff] & 0xff
                            ^ (sms[(mixed1 >> 8) & 0xff] & 0xff) << 8
                            ^ (sms[(mixed2 >> 16) & 0xff] & 0xff) << 16
                            ^ sms[mixed3 >>> 24] << 24
                            ^ apps[badgeColor];

                    reference = sms[mixed1 & 0xff] & 0xff
                            ^ (sms[(mixed2 >> 8) & 0xff] & 0xff) << 8
                            ^ (sms[(mixed3 >> 16) & 0xff] & 0xff) << 16
                            ^ sms[mixed0 >>> 24] << 24
                            ^ apps[badgeColor + 1];

                    companyName = sms[mixed2 & 0xff] & 0xff
                            ^ (sms[(mixed3 >> 8) & 0xff] & 0xff) << 8
                            ^ (sms[(mixed0 >> 16) & 0xff] & 0xff) << 16
                            ^ sms[mixed1 >>> 24] << 24
                            ^ apps[badgeColor + 2];

                    amazonOrder = sms[mixed3 & 0xff] & 0xff
                            ^ (sms[(mixed0 >> 8) & 0xff] & 0xff) << 8
                            ^ (sms[(mixed1 >> 16) & 0xff] & 0xff) << 16
                            ^ sms[mixed2 >>> 24] << 24
                            ^ apps[badgeColor + 3];
                }

                int adWords = 0;

                try {
                    // Each keystream int serves two chars, its high 16 bits first and then its low
                    // 16 bits. The char cast drops every bit above 16, including the sign bits
                    // from the arithmetic shift. For example, index 9 is XORed with the low half
                    // of fraudAlert from the block encrypted at index 8.
                    switch (egg % 8) {
                        case 0:
                            adWords = phone[egg] ^ fraudAlert >> 16;
                            break;
                        case 1:
                            adWords = phone[egg] ^ fraudAlert;
                            break;
                        case 2:
                            adWords = phone[egg] ^ reference >> 16;
                            break;
                        case 3:
                            adWords = phone[egg] ^ reference;
                            break;
                        case 4:
                            adWords = phone[egg] ^ companyName >> 16;
                            break;
                        case 5:
                            adWords = phone[egg] ^ companyName;
                            break;
                        case 6:
                            adWords = phone[egg] ^ amazonOrder >> 16;
                            break;
                        case 7:
                            adWords = phone[egg] ^ amazonOrder;
                            break;
                    }

                    // XOR undoes itself, so applying p again in the same calling frame gives back
                    // the input.
                    phone[egg] = (char) adWords;

                } catch (Exception e) {
                    // leave this char as it is
                }


            }
        } catch (Exception e) {
            // return what has been decoded so far
        }

        // toCharArray returns a new array, so shared_key itself is left unchanged.
        return new String(phone);

    }
}

/*
 * Builds the AES-128 S-box, the four T-tables and the round keys once, on the first decrypt call,
 * and keeps them in the static CT array for all later calls. decrypt then XORs each char of its
 * input with a keystream. That keystream comes from encrypting a counter block seeded by the hash
 * of one stack frame's class and method name. locateCaller chooses which frame is used, and its
 * index is stored in the last slot of CT. XOR applies the same stream in both directions, so
 * running decrypt twice on the same input from the same call path gives back the original text.
 */
package com.dorbefen.locationmanager.geofence;

/**
 * Decrypts string constants with an AES-128 keystream whose counter block is
 * derived from the hash of a stack frame's class and method name.
 */
public class GeofenceStringCipher {

    // { S-box, T0, T1, T2, T3, round keys, counter words, caller frame index }
    private static Object[] CT;

    /**
     * Rotates word right by cnt bits. With bytes packed low byte first, a rotation by 8 moves byte
     * 0 to the top, which is the byte rotation step of the key schedule.
     */
    private static final int rotateRight(int word, int cnt) {
        return word << (32 - cnt) | word >>> cnt;
    }

    /**
     * Passes each of the four bytes of word through the S-box. The top byte is not masked with
     * 255, but shifting it left by 24 drops its sign-extension bits.
     */
    private static final int substituteWord(byte[] SB,int word) {
        try { return SB[word & 255] & 255 | (SB[word >> 8 & 255] & 255) << 8 | (SB[word >> 16 & 255] & 255) << 16 | SB[word >> 24 & 255] << 24; }
        catch (Exception e) { return SB[word & 127] >> 8; }
    }

    private static final void initTables() {
        int ib,b,i,j,loops,t,m;

        int[] POW=new int[256];
        byte[] SB=new byte[256];
        int[] T0=new int[256],T1=new int[256],T2=new int[256],T3=new int[256],TT=
                new int[30];

        // powers of 3 in GF(2^8)
        for (ib=1,i=0;i<256;i++) {
            POW[i]=ib;
            // Multiplies by 3 in GF(2^8) as x*2 XOR x, and reduces by 283 when bit 7 overflows.
            // This steps ib through every nonzero field element.
            ib^=(ib<<1)^((ib>>>7)*283);
        }
        SB[0]=(byte)99;
        // The inverse of POW[i] is POW[255-i]. The doubled-byte shifts then give the affine
        // rotations of the AES S-box, and 0 (which has no inverse) is set separately above.
        for(i=0;i<255;i++) { b=POW[255-i]; b|=b<<8; SB[POW[i]]=(byte)(b^(b>>4)^(b>>5)^(b>>6)^(b>>7)^99); }
        for (i=0;i<256;i++) {
            b=SB[i]&255;
            // m is 2·b in the field, and t packs the MixColumns column (3b, b, b, 2b) from the
            // high byte down. T1, T2 and T3 are byte rotations of T0, so one round becomes four
            // table lookups per output word.
            m=(b<<1)^((b>>>7)*283);
            t=((b^m)<<24)^(b<<16)^(b<<8)^m;
            T0[i]=t;
            T1[i]=(t<<8)|(t>>>24);
            T2[i]=(t<<16)|(t>>>16);
            T3[i]=(t<<24)|(t>>>8);
        }
        // Round constants by repeated doubling; key expansion reads TT[i/4-1] for i = 4, 8, …, 40,
        // which uses entries 0 to 9.
        for (i=0,b=1;i<30;i++) { TT[i]=b; b=(b<<1)^((b>>>7)*283); }
        // AES-128 key placeholder
        byte KB[]=new byte[16];
        int ROUNDS=10;
        int W[]=new int[(ROUNDS+1)*4];
        loops=KB.length/4;
        // Key bytes are packed four to a word, low byte first, the same order the rounds use to
        // index the tables.
        for (i=0,j=0;j<KB.length;j+=4,i++) { W[i]=(KB[j]&255)|((KB[j+1]&255)<<8)|((KB[j+2]&255)<<16)| KB[j+3]<<24; }

        // Standard AES key expansion to 44 words, enough for 11 round keys. With a 16-byte key
        // loops is 4, so the branch for more than six key words is not taken.
        for (i=loops;i<4*(ROUNDS+1);i++) {
            t=W[i-1];
            if ((i%loops)==0) t=substituteWord(SB,rotateRight(t,8))^TT[i/loops-1];
            else if ((loops>6) && ((i%loops)==4)) t=substituteWord(SB,t);
            W[i]=W[i-loops]^t;
        }

        // These four words are XORed with the caller hash in decrypt to form the first counter
        // block.
        int[] IT=new int[4];
        IT[0]=2026768134;
        IT[1]=-496057641;
        IT[2]=2048730696;
        IT[3]=-1967423759;

        CT=new Object[] { SB, T0, T1, T2, T3, W, IT, null };

        // Frame index 3 is the default; locateCaller replaces it when a frame's name hash matches.
        CT[7]=3;
        locateCaller();
    }

    // Stores the index of the stack frame whose class and method name hash to the magic value
    private static final void locateCaller() {
        final int CALL_3_MAGIC=196263016;
        try {
            StackTraceElement[] stx_element=Thread.currentThread().getStackTrace();
            // Starts at index 1. The first frame that matches wins and its index is kept; an
            // exception while reading the stack restores the default of 3.
            for (int i=1;i<stx_element.length;i++) {
                StringBuilder STX_BLD=new StringBuilder();
                try { STX_BLD.append(stx_element[i].getClassName()).append(stx_element[i].getMethodName()); }
                catch (Exception e) { CT[7]=4; }
                finally { if (STX_BLD.toString().hashCode()==CALL_3_MAGIC) { CT[7]=i; return; } }
            }
        } catch (Exception e) {
            CT[7]=3;
        }
    }

    static final String decrypt(String DATA) {
        if(CT==null) initTables();
        StackTraceElement[] stx_element=Thread.currentThread().getStackTrace();
        // Hashes the class and method name of the frame at index CT[7] of this call's stack. The
        // output therefore depends on stack depth and on that frame's names: adding a wrapper
        // method or moving the call site changes the result.
        StringBuilder STX_BLD=new StringBuilder(); STX_BLD.append(stx_element[((Integer)CT[7]).intValue()].getClassName()).append(stx_element[((Integer)CT[7]).intValue()].getMethodName()); int STX_HC=STX_BLD.toString().hashCode();
        int c0=STX_HC^((int[])CT[6])[0], c1=STX_HC^((int[])CT[6])[1], c2=STX_HC^((int[])CT[6])[2], c3=STX_HC^((int[])CT[6])[3];
        int clr1,clr2,clr3,clr4,t0,t1,t2,t3;

        int[] W=(int[])CT[5], T0=(int[])CT[1], T1=(int[])CT[2], T2=(int[])CT[3], T3=(int[])CT[4];
        byte SB[]=(byte[])CT[0];

        int i,j,loops;

        char[] txt=DATA.toCharArray();

        int ROUNDS=10;
        // Each char takes 16 bits of keystream and each block gives 128 bits, so a block is
        // encrypted every 8 chars. A 20-char input, for example, encrypts blocks at j = 0, 8 and
        // 16.
        for (loops=txt.length,j=0;j<loops;j++) {
            // encrypt the counter block once per 8 chars
            if ((j%8)==0) {
                // Initial round key, then 9 table-driven rounds for i = 4 to 36. The loop leaves i
                // at 40, which the final round below uses for its round key.
                clr1=c0^W[0]; clr2=c1^W[1]; clr3=c2^W[2]; clr4=c3^W[3];
                for(i=4;i<4*ROUNDS;i+=4) {
                    t0=T0[clr1&255]^T1[(clr2>>8)&255]^T2[(clr3>>16)&255]^T3[clr4>>>24]^W[i];
                    t1=T0[clr2&255]^T1[(clr3>>8)&255]^T2[(clr4>>16)&255]^T3[clr1>>>24]^W[(i+1)];
                    t2=T0[clr3&255]^T1[(clr4>>8)&255]^T2[(clr1>>16)&255]^T3[clr2>>>24]^W[(i+2)];
                    t3=T0[clr4&255]^T1[(clr1>>8)&255]^T2[(clr2>>16)&255]^T3[clr3>>>24]^W[(i+3)];
                    clr1=t0; clr2=t1; clr3=t2; clr4=t3;
                }

                // The final round has no MixColumns, so it uses bare S-box bytes. Its output
                // replaces the counter words, which means the next block encrypts this block's
                // output.
                c0=((SB[(clr1&255)]&255)^((SB[((clr2>>8)&255)]&255)<<8)^((SB[((clr3>>16)&255)]&255)<<16)^
                        (SB[(clr4>>>24)]<<24))^W[(i+0)];
                c1=((SB[(clr2&255)]&255)^((SB[((clr3>>8)&255)]&255)<<8)^((SB[((clr4>>16)&255)]&255)<<16)^
                        (SB[(clr1>>>24)]<<24))^W[(i+1)];
                c2=((SB[(clr3&255)]&255)^((SB[((clr4>>8)&255)]&255)<<8)^((SB[((clr1>>16)&255)]&255)<<16)^
                        (SB[(clr2>>>24)]<<24))^W[(i+2)];
                c3=((SB[(clr4&255)]&255)^((SB[((clr1>>8)&255)]&255)<<8)^((SB[((clr2>>16)&255)]&255)<<16)^
                        (SB[(clr3>>>24)]<<24))^W[(i+3)];
            }
            switch(j%8) {
                // Each word gives two chars, the high 16 bits first and then the low 16 bits; the
                // char cast keeps only the low 16 bits of the XOR.
                case 0: txt[j]=(char)(txt[j]^(c0>>16)); break;
                case 1: txt[j]=(char)(txt[j]^c0); break;
                case 2: txt[j]=(char)(txt[j]^(c1>>16)); break;
                case 3: txt[j]=(char)(txt[j]^c1); break;
                case 4: txt[j]=(char)(txt[j]^(c2>>16)); break;
                case 5: txt[j]=(char)(txt[j]^c2); break;
                case 6: txt[j]=(char)(txt[j]^(c3>>16)); break;
                case 7: txt[j]=(char)(txt[j]^c3); break;
            }
        }
        return(new String(txt));
    }
}

/*
 * Holds an HTTP status code and body text, and treats only 200, 201 and 204 as success; the rest
 * of the class is two independent string decoders. Each decoder fills a static Object array with
 * AES-128 tables and round keys on first use, then a search records a stack depth whose frame's
 * class plus method name hashes to a fixed value. Decoding hashes the class and method name found
 * at that depth, encrypts it again and again to form a keystream, and XORs each 16-bit char with
 * half of a keystream word, eight chars per block. The primary and secondary paths each use their
 * own state field and helper methods, and differ only in the target hash they search for.
 */
package com.dorbefen.locationmanager.http;

public class HttpResponse {
	/**
	 * Defaults to an empty string so the constructor can skip a null body and leave this non-null.
	 */
	public String responseText = "";
	/**
	 * No range is checked here; isSuccess compares it only against three exact codes.
	 */
	public int status;

	/**
	 * Stores the status as given; a null body keeps the empty default instead of overwriting it.
	 */
	public HttpResponse(int status, String responseText) {
		this.status = status;
		if (responseText != null) {
			this.responseText = responseText;
		}
	}

	/**
	 * Returns a boxed Boolean that is true for exactly 200, 201 or 204, so other 2xx codes such as
	 * 202 give false, as do redirects and errors.
	 */
	public Boolean isSuccess() {
		return (this.status == 200 || this.status == 201 || this.status == 204);
	}

	// Lookup tables, round keys, counter seed and stack depth used for string decoding
	private static Object[] primaryCipherState;
	/**
	 * Same eight-slot layout as the primary state: S-box, four round tables, round keys, counter
	 * seed, then the stack depth as an Integer in slot 7; null until destroy19349 fills it.
	 */
	private static Object[] secondaryCipherState;

	/**
	 * Key expansion uses this as the AES RotWord step: round-key words pack bytes little-endian,
	 * so rotating right by 8 moves the lowest byte to the top.
	 */
	private static final int rotateRight(int value, int distance) {
		int zero = 0;
		int original = value;
		int result = distance;
		int mixed = result + original >> 24;
		if (0 == 0) {
			int branchState = 3;
			// Java masks shift distances to five bits, so value << -distance equals value << (32 -
			// distance); with distance 8, 0x11223344 becomes 0x44112233.
			result = value >>> distance | value << -distance;
		} else {
			Object emptyObject = null;
			int branchState = 0;
			if (branchState == 0) {
				branchState++;
				result = original + mixed;
			} else {
				Object otherObject = null;
			}
		}
		return result;
	}

	/**
	 * Replaces each of the four bytes of word with its S-box entry and keeps byte positions; for
	 * word 0x00000001 the low byte becomes sbox[1] and the other three become sbox[0].
	 */
	private static final int subWord(byte[] sbox, int word) {
		int zero = 0;
		int result = sbox[14] << 16;
		int state = 0;
		Exception error = null;
		while (true) {
			if (state != 0) {
				Exception lastError = error;
				int retryState = 0;
				Exception retryError = null;
				while (retryState == 0) {
					try {
						retryState = 2;
						return sbox[word & 0x7f] >> 8;
					} catch (Exception ex) {
						retryError = ex;
					}
				}
				Exception finalError = retryError;
				return result;
			}
			try {
				state = 3;
				// Masking with 0xff both selects the index and strips sign extension from the
				// signed byte; the top byte needs no mask because shifting it by 24 pushes the
				// extra sign bits out of the int.
				result = sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8
						| (sbox[word >> 16 & 0xff] & 0xff) << 16 | sbox[word >> 24 & 0xff] << 24;
				return result;
			} catch (Exception ex) {
				error = ex;
			}
		}
	}

	/**
	 * Builds the primary decoder state in this order: GF(2^8) power table, S-box, four combined
	 * round tables, round constants, 16-byte key, 44-word key schedule and counter seed. It then
	 * publishes the array and calls finish to fill slot 7. _access$200 calls it while
	 * primaryCipherState is null.
	 */
	private static final void isRedirect14647() {
		int spareIndex = 0;
		int spareCount = 0;
		int[] powers = new int[256];
		byte[] sbox = new byte[256];
		int[] table0 = new int[256];
		int[] table1 = new int[256];
		int[] table2 = new int[256];
		int[] table3 = new int[256];
		int[] roundConstants = new int[30];
		long limit = Long.MAX_VALUE;
		int power = 1;
		// powers[i] holds 3^i in GF(2^8): XORing power with its doubling multiplies by 3, and
		// (power >>> 7) * 283 removes the field polynomial 0x11B when bit 8 overflows, so the
		// values run 1, 3, 5, 15 and powers[255] returns to 1.
		for (int index = 0; index < 256; index++) {
			powers[index] = power;
			power ^= power << 1 ^ (power >>> 7) * 283;
		}
		// Zero has no multiplicative inverse and never appears in powers, so its S-box entry is
		// set directly to the affine constant 0x63.
		sbox[0] = 99;
		int tableState = 0;
		Exception tableError = null;
		while (true) {
			if (tableState != 0) {
				Exception lastTableError = tableError;
				break;
			}
			try {
				tableState = 2;
				// Because 3 has order 255, the inverse of powers[index] is powers[255 - index].
				// Copying the inverse into bits 8 to 15 lets the right shifts by 4 to 7 act as
				// byte rotations for the affine step, and the byte cast drops the bits above 8.
				for (int index = 0; index < 255; index++) {
					int inverse = powers[255 - index];
					int doubled = inverse | inverse << 8;
					sbox[powers[index]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
				}
				// Each table0 entry is the column mix of S-box output s, packed little-endian as
				// bytes 2s, s, s, 3s; reducing by 283 keeps the doubling within eight bits. For s
				// = 0x63 the entry is 0xA56363C6.
				for (int index = 0; index < 256; index++) {
					int value = sbox[index] & 0xff;
					int doubledValue = value << 1 ^ (value >>> 7) * 283;
					int column = ((value ^ doubledValue) << 24 ^ value << 16 ^ value << 8 ^ doubledValue) & ~0;
					table0[index] = column;
					// table1 to table3 hold the same column rotated left by 8, 16 and 24 bits (>>>
					// -8 is a shift by 24), so each output word of a round needs only four
					// lookups.
					table1[index] = column << 8 | column >>> -8;
					table2[index] = column << 16 | column >>> -16;
					table3[index] = column << 24 | column >>> -24;
				}
				int roundConstant = 1;
				// Successive doublings give 1, 2, 4 up to 0x80, then 0x1B and 0x36; a four-word
				// key reads only the first ten.
				for (int index = 0; index < 30; index++) {
					roundConstants[index] = roundConstant;
					roundConstant = roundConstant << 1 ^ (roundConstant >>> 7) * 283;
				}
			} catch (Exception ex) {
				tableError = ex;
				continue;
			}
			break;
		}
		// The key bytes are written in two halves, and the second half sits in finally so it runs
		// however the first loop exits.
		byte[] key = new byte[16];
		int keyState = 0;
		Exception keyError = null;
		try {
			while (true) {
				if (keyState != 0) {
					Exception lastKeyError = keyError;
					Exception reportedKeyError = lastKeyError;
					break;
				}
				try {
					keyState++;
					key[0] = 0;
					key[1] = 0;
					key[2] = 0;
					key[3] = 0;
					key[4] = 0;
					key[5] = 0;
					key[6] = 0;
					key[7] = 0;
					break;
				} catch (Exception ex) {
					keyError = ex;
				}
			}
		} finally {
			key[8] = 0;
			key[9] = 0;
			key[10] = 0;
			key[11] = 0;
			key[12] = 0;
			key[13] = 0;
			key[14] = 0;
			key[15] = 0;
		}
		int keyWords = 4;
		// Four key words give ten rounds and (10 + 1) * 4 = 44 round-key words, which the decoder
		// reads four per round.
		int rounds = keyWords + 6;
		int[] roundKeys = new int[(rounds + 1) * 4];
		int expandState = 0;
		Exception expandError = null;
		expand: while (true) {
			if (expandState != 0) {
				Exception lastExpandError = expandError;
				break;
			}
			int wordIndex;
			int byteIndex;
			try {
				expandState += 3;
				wordIndex = 0;
				byteIndex = 0;
			} catch (Exception ex) {
				expandError = ex;
				continue;
			}
			load: while (true) {
				int loadState = 0;
				Exception loadError = null;
				try {
					while (true) {
						if (loadState == 0) {
							try {
								loadState += 3;
								// Loads the key four bytes at a time as little-endian words. Each
								// break leads back to the load loop for a fresh pass, until
								// byteIndex reaches 16 and control falls through to the expansion
								// below.
								if (byteIndex < 16) {
									roundKeys[(wordIndex >> 2) * 4 + wordIndex & 3] = key[byteIndex] & 0xff | (key[byteIndex + 1] & 0xff) << 8
											| (key[byteIndex + 2] & 0xff) << 16 | key[byteIndex + 3] << 24;
									byteIndex += 4;
									wordIndex++;
									break;
								}
							} catch (Exception ex) {
								loadError = ex;
								continue;
							}
						} else {
							Exception lastLoadError = loadError;
						}
						// Shift binds after addition, so this is (10 + 1) << 2 = 44.
						int totalWords = rounds + 1 << 2;
						// Each new word is the word four positions back XORed with temp. At every
						// fourth word, temp is first rotated, passed through the S-box and XORed
						// with a round constant: word 4 uses roundConstants[0] = 1 and word 8 uses
						// roundConstants[1] = 2.
						for (int word = keyWords; word < totalWords; word++) {
							int temp = roundKeys[(word - 1 >> 2) * 4 + (word - 1 & 3)];
							if (word % keyWords == 0) {
								temp = subWord(sbox, rotateRight(temp, 8)) ^ roundConstants[word / keyWords - 1];
							} else if (keyWords > 6 && word % keyWords == 4) {
								temp = subWord(sbox, temp);
							}
							roundKeys[(word >> 2) * 4 + (word & 3)] = roundKeys[(word - keyWords >> 2) * 4 + (word - keyWords & 3)] ^ temp;
						}
						break load;
					}
				} catch (Exception ex) {
					expandError = ex;
					continue expand;
				}
			}
			break;
		}
		// The decoder XORs these four words with the frame hash to form its first input block.
		int[] counterSeed = new int[4];
		counterSeed[0] = 0;
		counterSeed[1] = 0;
		counterSeed[2] = 0;
		counterSeed[3] = 0;
		// _access$200 casts slots back by these exact indices; slot 7 stays null until finish
		// runs.
		Object[] state = new Object[8];
		state[0] = sbox;
		state[1] = table0;
		state[2] = table1;
		state[3] = table2;
		state[4] = table3;
		state[5] = roundKeys;
		state[6] = counterSeed;
		// Published before finish is called because finish writes slot 7 through this static
		// field.
		primaryCipherState = state;
		finish();
	}

	// Stores the stack depth of the frame whose class and method name hash to the expected value
	private static final void finish() {
		int spareIndex = 0;
		int spareCount = 0;
		int searchState = 0;
		Exception searchError = null;
		while (true) {
			if (searchState != 0) {
				Exception lastSearchError = searchError;
				primaryCipherState[7] = 3;
				return;
			}
			try {
				searchState = 2;
				StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
				int length = stackTrace.length;
				int targetHash = 1432455369;
				for (int frame = 1; frame < length; frame++) {
					StringBuilder builder = new StringBuilder();
					int appendState = 0;
					Exception appendError = null;
					try {
						while (true) {
							if (appendState != 0) {
								Exception lastAppendError = appendError;
								Exception reportedAppendError = lastAppendError;
								primaryCipherState[7] = 4;
								break;
							}
							try {
								appendState = 2;
								builder = builder.append(stackTrace[frame].getClassName())
										.append(stackTrace[frame].getMethodName());
								break;
							} catch (Exception ex) {
								appendError = ex;
							}
						}
					} finally {
						// The check sits in finally so it runs whether or not the append threw; a
						// match returns from inside finally and ends the whole search.
						if (builder.toString().hashCode() == targetHash) {
							primaryCipherState[7] = frame;
							return;
						}
					}
				}
			} catch (Exception ex) {
				searchError = ex;
				continue;
			}
			return;
		}
	}

	// Decodes a string with a keystream derived from the calling frame's class and method name
	static final String _access$200(String s) {
		int spareIndex = 0;
		int spareCount = 0;
		if (primaryCipherState == null) {
			isRedirect14647();
		}
		// The hash of class name plus method name at the stored depth is the only per-call input
		// to the keystream, so a different frame at that depth yields different text.
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		int hashCode = (stackTrace[((Integer) primaryCipherState[7]).intValue()].getClassName()
				+ stackTrace[((Integer) primaryCipherState[7]).intValue()].getMethodName()).hashCode();
		int[] counterSeed = (int[]) primaryCipherState[6];
		int block0 = hashCode ^ counterSeed[0];
		int block1 = hashCode ^ counterSeed[1];
		int block2 = hashCode ^ counterSeed[2];
		int block3 = hashCode ^ counterSeed[3];
		int[] roundKeys = (int[]) primaryCipherState[5];
		int[] table0 = (int[]) primaryCipherState[1];
		int[] table1 = (int[]) primaryCipherState[2];
		int[] table2 = (int[]) primaryCipherState[3];
		int[] table3 = (int[]) primaryCipherState[4];
		byte[] sbox = (byte[]) primaryCipherState[0];
		// This runs outside the try, so a null s throws NullPointerException to the caller and is
		// not caught.
		char[] chars = s.toCharArray();
		int decodeState = 0;
		Exception decodeError = null;
		while (true) {
			if (decodeState == 0) {
				try {
					decodeState = 1;
					int length = chars.length;
					int position = 0;
					while (position < length) {
						// A new 128-bit keystream block is made before chars 0, 8, 16 and so on by
						// encrypting the previous block; the first block comes from the hash and
						// seed words, so a 10-char string uses two blocks.
						if (position % 8 == 0) {
							int scratch0 = 0;
							int scratch1 = 0;
							int scratch2 = 0;
							int scratch3 = 0;
							int state0 = block0 ^ roundKeys[0];
							int state1 = block1 ^ roundKeys[1];
							int state2 = block2 ^ roundKeys[2];
							int state3 = block3 ^ roundKeys[3];
							int round;
							int nextRound;
							// round takes the values 4, 12, 20 and 28; each pass applies two full
							// rounds with keys 4 to 35, eight rounds in all.
							for (round = 4; round < 36; round = nextRound + 4) {
								int mixed0 = table0[state0 & 0xff] ^ table1[state1 >> 8 & 0xff] ^ table2[state2 >> 16 & 0xff]
										^ table3[state3 >>> 24] ^ roundKeys[round];
								int mixed1 = table0[state1 & 0xff] ^ table1[state2 >> 8 & 0xff] ^ table2[state3 >> 16 & 0xff]
										^ table3[state0 >>> 24] ^ roundKeys[round + 1];
								int mixed2 = table0[state2 & 0xff] ^ table1[state3 >> 8 & 0xff] ^ table2[state0 >> 16 & 0xff]
										^ table3[state1 >>> 24] ^ roundKeys[round + 2];
								int mixed3 = table0[state3 & 0xff] ^ table1[state0 >> 8 & 0xff] ^ table2[state1 >> 16 & 0xff]
										^ table3[state2 >>> 24] ^ roundKeys[round + 3];
								nextRound = round + 4;
								state0 = table0[mixed0 & 0xff] ^ table1[mixed1 >> 8 & 0xff] ^ table2[mixed2 >> 16 & 0xff] ^ table3[mixed3 >>> 24]
										^ roundKeys[nextRound];
								state1 = table0[mixed1 & 0xff] ^ table1[mixed2 >> 8 & 0xff] ^ table2[mixed3 >> 16 & 0xff] ^ table3[mixed0 >>> 24]
										^ roundKeys[nextRound + 1];
								state2 = table0[mixed2 & 0xff] ^ table1[mixed3 >> 8 & 0xff] ^ table2[mixed0 >> 16 & 0xff] ^ table3[mixed1 >>> 24]
										^ roundKeys[nextRound + 2];
								state3 = table0[mixed3 & 0xff] ^ table1[mixed0 >> 8 & 0xff] ^ table2[mixed1 >> 16 & 0xff] ^ table3[mixed2 >>> 24]
										^ roundKeys[nextRound + 3];
							}
							// After the loop round is 36. This ninth full round uses keys 36 to
							// 39, and the final round below uses the plain S-box without the
							// column mix and keys 40 to 43, for ten rounds.
							int mixed0 = table0[state0 & 0xff] ^ table1[state1 >> 8 & 0xff] ^ table2[state2 >> 16 & 0xff] ^ table3[state3 >>> 24]
									^ roundKeys[round];
							int mixed1 = table0[state1 & 0xff] ^ table1[state2 >> 8 & 0xff] ^ table2[state3 >> 16 & 0xff] ^ table3[state0 >>> 24]
									^ roundKeys[round + 1];
							int mixed2 = table0[state2 & 0xff] ^ table1[state3 >> 8 & 0xff] ^ table2[state0 >> 16 & 0xff] ^ table3[state1 >>> 24]
									^ roundKeys[round + 2];
							int mixed3 = table0[state3 & 0xff] ^ table1[state0 >> 8 & 0xff] ^ table2[state1 >> 16 & 0xff] ^ table3[state2 >>> 24]
									^ roundKeys[round + 3];
							int lastRound = round + 4;
							// The encrypted words overwrite block0 to block3, so the next group of
							// eight chars encrypts this output again.
							block0 = sbox[mixed0 & 0xff] & 0xff ^ (sbox[mixed1 >> 8 & 0xff] & 0xff) << 8
									^ (sbox[mixed2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mixed3 >>> 24] << 24 ^ roundKeys[lastRound + 0];
							block1 = sbox[mixed1 & 0xff] & 0xff ^ (sbox[mixed2 >> 8 & 0xff] & 0xff) << 8
									^ (sbox[mixed3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mixed0 >>> 24] << 24 ^ roundKeys[lastRound + 1];
							block2 = sbox[mixed2 & 0xff] & 0xff ^ (sbox[mixed3 >> 8 & 0xff] & 0xff) << 8
									^ (sbox[mixed0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mixed1 >>> 24] << 24 ^ roundKeys[lastRound + 2];
							block3 = sbox[mixed3 & 0xff] & 0xff ^ (sbox[mixed0 >> 8 & 0xff] & 0xff) << 8
									^ (sbox[mixed1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mixed2 >>> 24] << 24 ^ roundKeys[lastRound + 3];
						}
						int xorState = 0;
						Exception xorError = null;
						while (true) {
							if (xorState == 0) {
								try {
									xorState = 3;
									// Each int gives two 16-bit keystream values, high half first:
									// positions 0 and 1 use block0 >> 16 and block0, and so on
									// through block3; the char cast keeps the low 16 bits.
									switch (position % 8) {
										case 0:
											chars[position] = (char) (block0 >> 16 ^ chars[position]);
											break;
										case 1:
											chars[position] = (char) (block0 ^ chars[position]);
											break;
										case 2:
											chars[position] = (char) (block1 >> 16 ^ chars[position]);
											break;
										case 3:
											chars[position] = (char) (block1 ^ chars[position]);
											break;
										case 4:
											chars[position] = (char) (block2 >> 16 ^ chars[position]);
											break;
										case 5:
											chars[position] = (char) (block2 ^ chars[position]);
											break;
										case 6:
											chars[position] = (char) (block3 >> 16 ^ chars[position]);
											break;
										case 7:
											chars[position] = (char) (block3 ^ chars[position]);
											break;
										default:
											break;
									}
								} catch (Exception ex) {
									// On a retry xorState is already 3, so the XOR is skipped and
									// only position advances.
									xorError = ex;
									continue;
								}
							} else {
								Exception lastXorError = xorError;
							}
							position++;
							break;
						}
					}
				} catch (Exception ex) {
					// decodeState is already 1, so the next pass returns the chars as transformed
					// up to the failure.
					decodeError = ex;
					continue;
				}
			} else {
				Exception lastDecodeError = decodeError;
			}
			return new String(chars);
		}
	}

	/**
	 * Identical to rotateRight; the secondary key expansion calls this copy.
	 */
	private static final int rotateRightSecondary(int value, int distance) {
		int zero = 0;
		int original = value;
		int result = distance;
		int mixed = result + original >> 24;
		if (0 == 0) {
			int branchState = 3;
			result = value >>> distance | value << -distance;
		} else {
			Object emptyObject = null;
			int branchState = 0;
			if (branchState == 0) {
				branchState++;
				result = original + mixed;
			} else {
				Object otherObject = null;
			}
		}
		return result;
	}

	/**
	 * Identical to subWord; called only from the key expansion in destroy19349.
	 */
	private static final int subWordSecondary(byte[] sbox, int word) {
		int zero = 0;
		int result = sbox[14] << 16;
		int state = 0;
		Exception error = null;
		while (true) {
			if (state != 0) {
				Exception lastError = error;
				int retryState = 0;
				Exception retryError = null;
				while (retryState == 0) {
					try {
						retryState = 2;
						return sbox[word & 0x7f] >> 8;
					} catch (Exception ex) {
						retryError = ex;
					}
				}
				Exception finalError = retryError;
				return result;
			}
			try {
				state = 3;
				result = sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8
						| (sbox[word >> 16 & 0xff] & 0xff) << 16 | sbox[word >> 24 & 0xff] << 24;
				return result;
			} catch (Exception ex) {
				error = ex;
			}
		}
	}

	/**
	 * Builds the secondary state with the same steps and slot layout as isRedirect14647, stores it
	 * in secondaryCipherState, then calls onResponse for slot 7. _access$300 calls it while that
	 * field is null.
	 */
	private static final void destroy19349() {
		int spareIndex = 0;
		int spareCount = 0;
		int[] powers = new int[256];
		byte[] sbox = new byte[256];
		int[] table0 = new int[256];
		int[] table1 = new int[256];
		int[] table2 = new int[256];
		int[] table3 = new int[256];
		int[] roundConstants = new int[30];
		long limit = Long.MAX_VALUE;
		int power = 1;
		// Same 3^i table as the primary builder: 1, 3, 5, 15 and onward.
		for (int index = 0; index < 256; index++) {
			powers[index] = power;
			power ^= power << 1 ^ (power >>> 7) * 283;
		}
		sbox[0] = 99;
		int tableState = 0;
		Exception tableError = null;
		while (true) {
			if (tableState != 0) {
				Exception lastTableError = tableError;
				break;
			}
			try {
				tableState = 2;
				for (int index = 0; index < 255; index++) {
					int inverse = powers[255 - index];
					int doubled = inverse | inverse << 8;
					// Same inverse-plus-affine construction, so this S-box equals the primary one
					// entry for entry.
					sbox[powers[index]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
				}
				for (int index = 0; index < 256; index++) {
					int value = sbox[index] & 0xff;
					int doubledValue = value << 1 ^ (value >>> 7) * 283;
					int column = ((value ^ doubledValue) << 24 ^ value << 16 ^ value << 8 ^ doubledValue) & ~0;
					table0[index] = column;
					table1[index] = column << 8 | column >>> -8;
					table2[index] = column << 16 | column >>> -16;
					table3[index] = column << 24 | column >>> -24;
				}
				int roundConstant = 1;
				for (int index = 0; index < 30; index++) {
					roundConstants[index] = roundConstant;
					roundConstant = roundConstant << 1 ^ (roundConstant >>> 7) * 283;
				}
			} catch (Exception ex) {
				tableError = ex;
				continue;
			}
			break;
		}
		byte[] key = new byte[16];
		int keyState = 0;
		Exception keyError = null;
		try {
			while (true) {
				if (keyState != 0) {
					Exception lastKeyError = keyError;
					Exception reportedKeyError = lastKeyError;
					break;
				}
				try {
					keyState++;
					key[0] = 0;
					key[1] = 0;
					key[2] = 0;
					key[3] = 0;
					key[4] = 0;
					key[5] = 0;
					key[6] = 0;
					key[7] = 0;
					break;
				} catch (Exception ex) {
					keyError = ex;
				}
			}
		} finally {
			key[8] = 0;
			key[9] = 0;
			key[10] = 0;
			key[11] = 0;
			key[12] = 0;
			key[13] = 0;
			key[14] = 0;
			key[15] = 0;
		}
		// Same 44-word schedule; both builders write identical key bytes, so these round keys
		// match the primary ones.
		int keyWords = 4;
		int rounds = keyWords + 6;
		int[] roundKeys = new int[(rounds + 1) * 4];
		int expandState = 0;
		Exception expandError = null;
		expand: while (true) {
			if (expandState != 0) {
				Exception lastExpandError = expandError;
				break;
			}
			int wordIndex;
			int byteIndex;
			try {
				expandState += 3;
				wordIndex = 0;
				byteIndex = 0;
			} catch (Exception ex) {
				expandError = ex;
				continue;
			}
			load: while (true) {
				int loadState = 0;
				Exception loadError = null;
				try {
					while (true) {
						if (loadState == 0) {
							try {
								loadState += 3;
								if (byteIndex < 16) {
									roundKeys[(wordIndex >> 2) * 4 + wordIndex & 3] = key[byteIndex] & 0xff | (key[byteIndex + 1] & 0xff) << 8
											| (key[byteIndex + 2] & 0xff) << 16 | key[byteIndex + 3] << 24;
									byteIndex += 4;
									wordIndex++;
									break;
								}
							} catch (Exception ex) {
								loadError = ex;
								continue;
							}
						} else {
							Exception lastLoadError = loadError;
						}
						int totalWords = rounds + 1 << 2;
						for (int word = keyWords; word < totalWords; word++) {
							int temp = roundKeys[(word - 1 >> 2) * 4 + (word - 1 & 3)];
							if (word % keyWords == 0) {
								temp = subWordSecondary(sbox, rotateRightSecondary(temp, 8)) ^ roundConstants[word / keyWords - 1];
							} else if (keyWords > 6 && word % keyWords == 4) {
								temp = subWordSecondary(sbox, temp);
							}
							roundKeys[(word >> 2) * 4 + (word & 3)] = roundKeys[(word - keyWords >> 2) * 4 + (word - keyWords & 3)] ^ temp;
						}
						break load;
					}
				} catch (Exception ex) {
					expandError = ex;
					continue expand;
				}
			}
			break;
		}
		int[] counterSeed = new int[4];
		counterSeed[0] = 0;
		counterSeed[1] = 0;
		counterSeed[2] = 0;
		counterSeed[3] = 0;
		Object[] state = new Object[8];
		state[0] = sbox;
		state[1] = table0;
		state[2] = table1;
		state[3] = table2;
		state[4] = table3;
		state[5] = roundKeys;
		state[6] = counterSeed;
		// Published before onResponse runs, since onResponse writes slot 7 through this field.
		secondaryCipherState = state;
		onResponse();
	}

	// Stores the stack depth of the frame whose class and method name hash to the expected value
	private static final void onResponse() {
		int spareIndex = 0;
		int spareCount = 0;
		int searchState = 0;
		Exception searchError = null;
		while (true) {
			if (searchState != 0) {
				Exception lastSearchError = searchError;
				secondaryCipherState[7] = 3;
				return;
			}
			try {
				searchState = 2;
				StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
				int length = stackTrace.length;
				int targetHash = 529267133;
				for (int frame = 1; frame < length; frame++) {
					StringBuilder builder = new StringBuilder();
					int appendState = 0;
					Exception appendError = null;
					try {
						while (true) {
							if (appendState != 0) {
								Exception lastAppendError = appendError;
								Exception reportedAppendError = lastAppendError;
								secondaryCipherState[7] = 4;
								break;
							}
							try {
								appendState = 2;
								builder = builder.append(stackTrace[frame].getClassName())
										.append(stackTrace[frame].getMethodName());
								break;
							} catch (Exception ex) {
								appendError = ex;
							}
						}
					} finally {
						if (builder.toString().hashCode() == targetHash) {
							secondaryCipherState[7] = frame;
							return;
						}
					}
				}
			} catch (Exception ex) {
				searchError = ex;
				continue;
			}
			return;
		}
	}

	// Decodes a string with a keystream derived from the calling frame's class and method name
	static final String _access$300(String s) {
		int spareIndex = 0;
		int spareCount = 0;
		if (secondaryCipherState == null) {
			destroy19349();
		}
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		int hashCode = (stackTrace[((Integer) secondaryCipherState[7]).intValue()].getClassName()
				+ stackTrace[((Integer) secondaryCipherState[7]).intValue()].getMethodName()).hashCode();
		int[] counterSeed = (int[]) secondaryCipherState[6];
		int block0 = hashCode ^ counterSeed[0];
		int block1 = hashCode ^ counterSeed[1];
		int block2 = hashCode ^ counterSeed[2];
		int block3 = hashCode ^ counterSeed[3];
		int[] roundKeys = (int[]) secondaryCipherState[5];
		int[] table0 = (int[]) secondaryCipherState[1];
		int[] table1 = (int[]) secondaryCipherState[2];
		int[] table2 = (int[]) secondaryCipherState[3];
		int[] table3 = (int[]) secondaryCipherState[4];
		byte[] sbox = (byte[]) secondaryCipherState[0];
		// As in the primary decoder, a null s throws here before any error handling.
		char[] chars = s.toCharArray();
		int decodeState = 0;
		Exception decodeError = null;
		while (true) {
			if (decodeState == 0) {
				try {
					decodeState = 1;
					int length = chars.length;
					int position = 0;
					while (position < length) {
						// A fresh encrypted block feeds each run of eight chars, the first one
						// built from the hash and seed.
						if (position % 8 == 0) {
							int scratch0 = 0;
							int scratch1 = 0;
							int scratch2 = 0;
							int scratch3 = 0;
							int state0 = block0 ^ roundKeys[0];
							int state1 = block1 ^ roundKeys[1];
							int state2 = block2 ^ roundKeys[2];
							int state3 = block3 ^ roundKeys[3];
							int round;
							int nextRound;
							// Eight rounds in this loop and two after it make ten, with keys 4 to
							// 43.
							for (round = 4; round < 36; round = nextRound + 4) {
								int mixed0 = table0[state0 & 0xff] ^ table1[state1 >> 8 & 0xff] ^ table2[state2 >> 16 & 0xff]
										^ table3[state3 >>> 24] ^ roundKeys[round];
								int mixed1 = table0[state1 & 0xff] ^ table1[state2 >> 8 & 0xff] ^ table2[state3 >> 16 & 0xff]
										^ table3[state0 >>> 24] ^ roundKeys[round + 1];
								int mixed2 = table0[state2 & 0xff] ^ table1[state3 >> 8 & 0xff] ^ table2[state0 >> 16 & 0xff]
										^ table3[state1 >>> 24] ^ roundKeys[round + 2];
								int mixed3 = table0[state3 & 0xff] ^ table1[state0 >> 8 & 0xff] ^ table2[state1 >> 16 & 0xff]
										^ table3[state2 >>> 24] ^ roundKeys[round + 3];
								nextRound = round + 4;
								state0 = table0[mixed0 & 0xff] ^ table1[mixed1 >> 8 & 0xff] ^ table2[mixed2 >> 16 & 0xff] ^ table3[mixed3 >>> 24]
										^ roundKeys[nextRound];
								state1 = table0[mixed1 & 0xff] ^ table1[mixed2 >> 8 & 0xff] ^ table2[mixed3 >> 16 & 0xff] ^ table3[mixed0 >>> 24]
										^ roundKeys[nextRound + 1];
								state2 = table0[mixed2 & 0xff] ^ table1[mixed3 >> 8 & 0xff] ^ table2[mixed0 >> 16 & 0xff] ^ table3[mixed1 >>> 24]
										^ roundKeys[nextRound + 2];
								state3 = table0[mixed3 & 0xff] ^ table1[mixed0 >> 8 & 0xff] ^ table2[mixed1 >> 16 & 0xff] ^ table3[mixed2 >>> 24]
										^ roundKeys[nextRound + 3];
							}
							int mixed0 = table0[state0 & 0xff] ^ table1[state1 >> 8 & 0xff] ^ table2[state2 >> 16 & 0xff] ^ table3[state3 >>> 24]
									^ roundKeys[round];
							int mixed1 = table0[state1 & 0xff] ^ table1[state2 >> 8 & 0xff] ^ table2[state3 >> 16 & 0xff] ^ table3[state0 >>> 24]
									^ roundKeys[round + 1];
							int mixed2 = table0[state2 & 0xff] ^ table1[state3 >> 8 & 0xff] ^ table2[state0 >> 16 & 0xff] ^ table3[state1 >>> 24]
									^ roundKeys[round + 2];
							int mixed3 = table0[state3 & 0xff] ^ table1[state0 >> 8 & 0xff] ^ table2[state1 >> 16 & 0xff] ^ table3[state2 >>> 24]
									^ roundKeys[round + 3];
							int lastRound = round + 4;
							block0 = sbox[mixed0 & 0xff] & 0xff ^ (sbox[mixed1 >> 8 & 0xff] & 0xff) << 8
									^ (sbox[mixed2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mixed3 >>> 24] << 24 ^ roundKeys[lastRound + 0];
							block1 = sbox[mixed1 & 0xff] & 0xff ^ (sbox[mixed2 >> 8 & 0xff] & 0xff) << 8
									^ (sbox[mixed3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mixed0 >>> 24] << 24 ^ roundKeys[lastRound + 1];
							block2 = sbox[mixed2 & 0xff] & 0xff ^ (sbox[mixed3 >> 8 & 0xff] & 0xff) << 8
									^ (sbox[mixed0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mixed1 >>> 24] << 24 ^ roundKeys[lastRound + 2];
							block3 = sbox[mixed3 & 0xff] & 0xff ^ (sbox[mixed0 >> 8 & 0xff] & 0xff) << 8
									^ (sbox[mixed1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mixed2 >>> 24] << 24 ^ roundKeys[lastRound + 3];
						}
						int xorState = 0;
						Exception xorError = null;
						while (true) {
							if (xorState == 0) {
								try {
									xorState = 3;
									// Same high-half-then-low-half order as the primary decoder,
									// so text this method encodes comes back unchanged when it
									// runs again over the same frame.
									switch (position % 8) {
										case 0:
											chars[position] = (char) (block0 >> 16 ^ chars[position]);
											break;
										case 1:
											chars[position] = (char) (block0 ^ chars[position]);
											break;
										case 2:
											chars[position] = (char) (block1 >> 16 ^ chars[position]);
											break;
										case 3:
											chars[position] = (char) (block1 ^ chars[position]);
											break;
										case 4:
											chars[position] = (char) (block2 >> 16 ^ chars[position]);
											break;
										case 5:
											chars[position] = (char) (block2 ^ chars[position]);
											break;
										case 6:
											chars[position] = (char) (block3 >> 16 ^ chars[position]);
											break;
										case 7:
											chars[position] = (char) (block3 ^ chars[position]);
											break;
										default:
											break;
									}
								} catch (Exception ex) {
									xorError = ex;
									continue;
								}
							} else {
								Exception lastXorError = xorError;
							}
							position++;
							break;
						}
					}
				} catch (Exception ex) {
					// A failure here likewise returns the partly transformed chars and does not
					// throw.
					decodeError = ex;
					continue;
				}
			} else {
				Exception lastDecodeError = decodeError;
			}
			return new String(chars);
		}
	}
}

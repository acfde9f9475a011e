package unnamed;

import java.io.IOException;

/**
 * Inflates gzip data whose header starts five bytes into the input buffer
 */
public final class DeflateDecoder {
	/**
	 * Fixed order in which deflate stores the code lengths of the code length alphabet.
	 */
	private static final byte[] CODE_LENGTH_ORDER = {
			16, 17, 18, 0, 8, 7,
			9, 6, 10, 5, 11, 4, 12, 3,
			13, 2, 14, 1, 15
	};

	/**
	 * Bit index into input. Bits are taken least significant first within each byte.
	 */
	private int bitPos;
	private byte[] input;
	private int outPos;
	private byte[] output;

	/**
	 * Inflates the gzip data in cdata into outBuffer, which must be large enough
	 * for the whole output. Returns outBuffer when it was filled, otherwise a
	 * copy trimmed to the output length. cstart is not used.
	 */
	public final byte[] inflate(byte[] cdata, int cstart, byte[] outBuffer) throws IOException {
		try {
			return inflateGzip(cdata, outBuffer);
		} catch (IndexOutOfBoundsException e) {
			// Lengths, counts or distances in the data point outside the buffers
			throw new IOException();
		}
	}

	private byte[] inflateGzip(byte[] cdata, byte[] outBuffer) throws IOException {
		int start;
		// Check the gzip magic bytes and the deflate method
		if (((cdata[5] & 0xff) != 0x1f) || ((cdata[6] & 0xff) != 0x8b) || ((cdata[7] & 0xff) != 8)) {
			throw new IOException();
		} else {
			int flags = cdata[8];
			// The fixed gzip header is 10 bytes, so data starts at 15 unless optional fields
			// follow.
			start = 5 + 10;
			if ((flags & 0x04) != 0) {
				// Skip the extra field, its length taken from the two bytes after the fixed header
				start += ((cdata[15] & 0xff) | (cdata[16] & 0xff) << 8) + 2;
			}
			// Skips the zero-terminated file name and its terminator.
			if ((flags & 0x08) != 0) {
				while (cdata[start] != 0) {
					start++;
				}
				start++;
			}
			if ((flags & 0x10) != 0) {
				while (cdata[start] != 0) {
					start++;
				}
				start++;
			}
			// The header CRC is two bytes.
			if ((flags & 0x02) != 0) {
				start += 2;
			}
		}
		input = cdata;
		bitPos = start << 3;
		output = outBuffer;
		outPos = 0;

		// Now the compressed data
		int finalBlock = 0;
		do {
			// Final block flag, then the two block type bits (low bit first)
			finalBlock = readBit();
			if (readBit() != 0) {
				// Fixed Huffman codes, the second type bit is skipped
				bitPos++;
				// 288 literal/length lengths are followed by 32 distance lengths of 5 bits, split
				// at 288.
				byte[] lengths = new byte[320];
				fillRange(lengths, 8, 0, 144);
				fillRange(lengths, 9, 144, 256);
				fillRange(lengths, 7, 256, 280);
				fillRange(lengths, 8, 280, 288);
				fillRange(lengths, 5, 288, 320);
				decodeBlock(lengths, 288);
			} else if (readBit() != 0) {
				readDynamicTables();
			} else {
				// Stored block: byte-align, then read the block length
				start = bitPos >> 3;
				if ((bitPos & 0x7) != 0) {
					start++;
				}
				int blockLength = ((input[start] & 0xff) | ((input[start + 1] & 0xff) << 8));
				// Skip the block length and the negated block length.
				start += 4;
				System.arraycopy(input, start, output, outPos, blockLength);
				outPos += blockLength;
				bitPos = (start + blockLength) << 3;
			}

		} while (0 == finalBlock);

		// Truncate and return output as array
		byte[] out;
		// A shorter output is copied. A full buffer is returned as is.
		if (outPos < output.length) {
			out = new byte[outPos];
			System.arraycopy(output, 0, out, 0, outPos);
		} else {
			out = output;
		}
		return out;
	}

	private int readBit() {
		return (input[bitPos >> 3] >> (bitPos++ & 7)) & 0x1;
	}

	private int readBits(final int length) {
		int bits = 0;
		for (int i = 0; i < length; i++) {
			final int bit = (input[bitPos >> 3] >> (bitPos++ & 7)) & 0x01;
			bits |= (bit << i);
		}
		return bits;
	}

	private static void fillRange(byte[] array, int code, final int beg, final int end) {
		for (int c = beg; c < end; c++) {
			array[c] = (byte)code;
		}
	}

	/**
	 * Reads the code length tables of a dynamic Huffman block, then decodes the block.
	 */
	private void readDynamicTables() {
		// This gives 257 to 288 literal/length lengths, 1 to 32 distance lengths and 4 to 19 code
		// length lengths.
		int littleTreeLength = 257 + readBits(5);
		int bigTreeLength = 1 + readBits(5);
		int bitLengthLength = 4 + readBits(4);
		int treeLength = littleTreeLength + bigTreeLength;
		// Code lengths of the code length alphabet, stored in their permuted order
		byte[] bitLengthLengths = new byte[CODE_LENGTH_ORDER.length];
		for (int i = 0; i < bitLengthLength; i++) {
			int cl = readBits(3);
			bitLengthLengths[CODE_LENGTH_ORDER[i]] = (byte) cl;
		}
		// Code length codes are at most 7 bits, so 8 slots.
		int[] clCodes = new int[8];
		short[][] clSymbols = new short[8][];

		buildCodes(bitLengthLengths, 0, bitLengthLengths.length, clCodes, clSymbols);

		byte[] treeCodeLengths = new byte[treeLength];

		// Decode the literal/length and distance code lengths, expanding the repeat codes
		int i = 0;
		byte code = 0;
		while (i < treeLength) {
			code = (byte) decodeSymbol(clCodes, clSymbols);
			int repeat = 1;
			if (code == 16) {
				repeat = 3 + readBits(2);
				// Repeats the previous length 3 to 6 times. At i = 0 the read below index 0
				// surfaces as an IOException from inflate.
				code = treeCodeLengths[i - 1];
			} else if (code == 17) {
				repeat = 3 + readBits(3);
				code = 0;
			} else if (code == 18) {
				repeat = 11 + readBits(7);
				code = 0;
			} // Other represent code lengths

			// A repeat running past treeLength also ends in an IOException.
			for (; repeat > 0; repeat--) {
				treeCodeLengths[i] = code;
				i++;
			}
		}

		decodeBlock(treeCodeLengths, littleTreeLength);
	}

	private void decodeBlock(byte[] codeLengths, int sep) {
		// Literal/length codes
		int[] litCodes = new int[16];
		// 16 slots cover codes of up to 15 bits.
		short[][] litSymbols = new short[16][];
		buildCodes(codeLengths, 0, sep, litCodes, litSymbols);

		// Distance codes
		int[] distCodes = new int[16];
		short[][] distSymbols = new short[16][];
		buildCodes(codeLengths, sep, codeLengths.length, distCodes, distSymbols);

		byte[] buffer = output;
		int dst = outPos;
		while (true) {
			int symbol = decodeSymbol(litCodes, litSymbols);
			if (symbol < 256) {
				buffer[dst++] = (byte) symbol;
			} else if (symbol == 256) {
				// Reached the end of block
				outPos = dst;
				return;
			} else {
				// Decode match length from the input stream
				int length;
				if (symbol < 265) {
					length = symbol - 254;
				} else if (symbol < 285) {
					// Example: symbol 265 gives value 4 and one extra bit, (4 + 0) << 1 = 8, so
					// lengths 11 to 12.
					length = readExtraBits(symbol - 261, 4) + 3;
				} else {
					length = 258;
				}
				// Decode match distance from the input stream
				symbol = decodeSymbol(distCodes, distSymbols);
				int distance;
				if (symbol < 3) {
					distance = symbol + 1;
				} else {
					// Example: distance symbol 4 gives value 2 and one extra bit, (2 + 0) << 1 =
					// 4, so distances 5 to 6.
					distance = readExtraBits(symbol - 2, 2) + 1;
				}

				// Copy the match, byte by byte when it overlaps itself
				if (distance < length) {
					// Byte by byte, so a short distance repeats bytes written in this same copy.
					// arraycopy copies as if through a temporary array and would not.
					while (length > 0) {
						buffer[dst] = buffer[dst - distance];
						length--;
						dst++;
					}
				} else {
					System.arraycopy(buffer, dst - distance, buffer, dst, length);
					dst += length;
				}
			}
		}
	}

	private int readExtraBits(final int value, final int span) {
		int extraBits = value / span;
		int extra = readBits(extraBits);
		return (((span + (value % span)) << extraBits) + extra);
	}

	/**
	 * Build the Huffman codes corresponding to the bit lengths
	 * defined by codeLengths[start .. end-1].
	 */
	private static void buildCodes(byte[] codeLengths,
								   int start, int end,
								   int[] codes, short[][] symbols) {
		// codes[n] becomes the first canonical code of length n, and symbols[n] holds the symbols
		// of that length in increasing order. Lengths of 0 are not counted, so unused symbols
		// shift no codes.
		final int MAXBITS = codes.length;
		short[] bl_count = new short[MAXBITS];
		for (int i = start; i < end; i++) {
			final byte length = codeLengths[i];
			bl_count[length]++;
		}
		int code = 0;
		bl_count[0] = 0;
		int[] countOffset = new int[MAXBITS];
		for (int bits = 1; bits < MAXBITS; bits++) {
			code = (code + bl_count[bits - 1]) << 1;
			codes[bits] = code;
			countOffset[bits] = 0;
			symbols[bits] = new short[bl_count[bits]];
		}
		for (int i = start; i < end; i++) {
			final byte length = codeLengths[i];
			if (length > 0) {
				symbols[length][countOffset[length]] = (short) (i - start);
				countOffset[length]++;
			}
		}
	}

	private int decodeSymbol(int[] codes, short[][] symbols) {
		int code = 0;
		int bitLength = 0;
		final int maxLen = codes.length - 1;
		final byte[] in = input;
		int pos = bitPos;
		// Reads Huffman bits most significant first. It stops at the first length n where code is
		// below codes[n + 1] / 2, which equals codes[n] plus the count of n-bit codes. There code
		// is a valid n-bit code, and code - codes[n] indexes symbols[n].
		do {
			int bit = (in[pos >> 3] >> (pos++ & 7)) & 0x01;
			code = (code << 1) | bit;
			bitLength++;
		} while (bitLength != maxLen && (code << 1) >= codes[bitLength + 1]);
		bitPos = pos;
		final int offs = code - codes[bitLength];
		return symbols[bitLength][offs];
	}
}

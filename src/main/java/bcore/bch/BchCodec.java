/*
 * Turns 3-bit input values into one 63-symbol codeword of 6-bit symbols and back, packing the bits
 * into byte values stored in a short array. encode joins pairs of input values into symbols and
 * lets BchDecoder.encodeWord append parity. It then spreads every symbol into the shared bits
 * buffer and packs it with packBits. decodeBlock runs the same path backwards through decodeWord.
 * The codeword and bits buffers belong to the instance and are reused by each call.
 */
package bcore.bch;

public class BchCodec {
	static final int FIELD_DEGREE = 6;
	static final int MIN_BITS = 0;
	static final int CODE_LENGTH = 63;
	static final int BLOCK_LENGTH = 63;
	static final int BYTE_SIZE = 8;
	static final int SHORT_SIZE = 16;
	static final int THREE_BYTES = 24;
	static final int DEFAULT_CAPACITY = 3;
	/**
	 * Count of data symbols per codeword; encode consumes two source chars for each, e.g. 110
	 * chars at capacity 1.
	 */
	public int messageSymbols;
	private BchDecoder decoder = null;
	private char[] bits = null;
	private int[] codeword = null;
	/**
	 * Starts at -1 so the first setErrorCapacity call, made by the constructor, always builds a
	 * decoder.
	 */
	private int lastMode = -1;
	private int errorCapacity;
	/**
	 * 63 symbols of 6 bits give 378; packBits spreads them over ceil((bitOffset + 378) / 8) dest
	 * entries, 48 for offset 0.
	 */
	public int totalBits;

	public BchCodec (int errorCapacity) {
		this.errorCapacity = errorCapacity;
		this.totalBits = (CODE_LENGTH * FIELD_DEGREE);
		this.codeword = new int[CODE_LENGTH];
		this.bits = new char[this.totalBits];
		setErrorCapacity(this.errorCapacity);
	}

	public void setErrorCapacity (int errorCapacity) {
		this.errorCapacity = errorCapacity;
		// Gives 8, 16 or 24 parity symbols, so the decoder fixes up to 4, 8 or 12 symbols. Other
		// values keep the previous messageSymbols. The decoder is rebuilt only when the capacity
		// changes.
		switch (this.errorCapacity) {
			case 1:
				this.messageSymbols = 55;
				break;
			case 2:
				this.messageSymbols = 47;
				break;
			case 3:
				this.messageSymbols = 39;
				break;
		}
		if (this.lastMode != this.errorCapacity) {
			this.lastMode = this.errorCapacity;
			this.decoder = new BchDecoder(FIELD_DEGREE, CODE_LENGTH, this.messageSymbols);
		}
	}

	public void encode (char[] src, int srcPtr, short[] dest, int destPtr, int bitOffset) {
		int bitPtr;
		int i = 0;
		int sym;

		for (bitPtr = 0; i < this.messageSymbols; i++) {
			// Each source char gives three bits, the first char high: 5 and 3 make (5 << 3) | 3 =
			// 43, sent as 1,0,1,0,1,1.
			sym = (src[srcPtr++] << 3) | src[srcPtr++];
			this.codeword[i] = sym;
			for (int j = 0; j < FIELD_DEGREE; j++) {
				this.bits[bitPtr++] = (char) ((sym >> (FIELD_DEGREE - j - 1)) & 1);
			}
		}
		// The parity symbols follow the message, so the 378 bits form one codeword.
		this.decoder.encodeWord(this.codeword);
		for (; i < CODE_LENGTH; i++) {
			for (int j = 0; j < FIELD_DEGREE; j++) {
				this.bits[bitPtr++] = (char) ((this.codeword[i] >> (FIELD_DEGREE - j - 1)) & 1);
			}
		}
		packBits(dest, destPtr, bitOffset);
	}

	/**
	 * Packs the bits most significant first into 8-bit values, one per dest entry, starting
	 * bitOffset bits into dest[destPtr]. Only that first shared byte is ORed in, so bits already
	 * before bitOffset survive; later bytes are overwritten. With offset 6 the first flush comes
	 * at i = 1.
	 */
	void packBits (short[] dest, int destPtr, int bitOffset) {
		int value = 0;
		int bitPos = bitOffset;
		int totalLen = this.totalBits;

		for (int i = 0; i < totalLen; i++) {
			value = value | (this.bits[i] << (BYTE_SIZE - bitPos - 1));
			if (bitPos + 1 == BYTE_SIZE) {
				if (bitOffset > 0 && i < BYTE_SIZE - 1) {
					int index = ((i + bitOffset) / BYTE_SIZE) + destPtr;
					dest[index] = (short) (dest[index] | value);
				} else {
					dest[((i + bitOffset) / BYTE_SIZE) + destPtr] = (short) value;
				}
				value = 0;
				bitPos = 0;
			} else {
				// The last partial byte is written whole: at offset 0 the final two bits fill the
				// top of dest[destPtr + 47] and its low bits become zero.
				if (i == totalLen - 1) {
					if (bitOffset > 0 && i < BYTE_SIZE - 1) {
						dest[((i + bitOffset) / BYTE_SIZE) + destPtr] = (short) (dest[((i +
										bitOffset) / BYTE_SIZE) + destPtr] | value);
					} else {
						dest[((i + bitOffset) / BYTE_SIZE) + destPtr] = (short) value;
					}
				}
				bitPos++;
			}
		}
	}

	public boolean decodeBlock (char[] data, int ptr, short[] dest, int destPtr, int bitOffset) {
		boolean ret;
		int value = 0;
		int index = 0;

		for (int i = 0; i < CODE_LENGTH; i++) {
			// Reads 126 chars, two per symbol, as encode wrote them.
			this.codeword[i] = (data[ptr++] << 3) | data[ptr++];
		}

		// On failure dest is left untouched. Only the first messageSymbols corrected symbols are
		// unpacked, and the rest of the 378 bits go out as zeros.
		if (!this.decoder.decodeWord(this.codeword)) {
			ret = false;
		} else {
			value = 0;
			index = 0;
			for (int i = 0; i < this.messageSymbols; i++) {
				value = this.codeword[i];
				for (int j = 0; j < FIELD_DEGREE; j++) {
					this.bits[index++] = (char) ((value >> (FIELD_DEGREE - j - 1)) & 1);
				}
			}
			for (; index < this.totalBits; index++) {
				this.bits[index] = 0;
			}

			packBits(dest, destPtr, bitOffset);
			ret = true;
		}
		return ret;
	}
}

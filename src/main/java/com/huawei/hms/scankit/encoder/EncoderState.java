/*
 * Immutable state for a search over ways to encode a byte sequence. Each state holds the latest
 * token of a chain linked backwards, the current mode, the number of bytes in an open binary shift
 * and the total bits so far. appendCharacter, appendShiftCharacter and addBinaryByte each return a
 * new state that extends the chain, so many candidate states can share one history. isBetterThan
 * lets a caller drop worse candidates. encodeBytes closes any open shift and writes the whole
 * chain, oldest token first, into a BitArray.
 */
package com.huawei.hms.scankit.encoder;

import java.util.Deque;
import java.util.LinkedList;
import java.util.Locale;

final class EncoderState {
	private final Token previous;

	private final int mode;

	private final int binaryShiftByteCount;

	private final int bitCount;

	/**
	 * The starting point for every search: mode 0, no pending binary bytes and no bits.
	 */
	public static final EncoderState INITIAL_STATE = new EncoderState(Token.INITIAL, 0, 0, 0);

	private EncoderState(Token previous, int mode, int binaryBytes, int bitCount) {
		this.previous = previous;
		this.mode = mode;
		this.binaryShiftByteCount = binaryBytes;
		this.bitCount = bitCount;
	}

	public int getBinaryShiftByteCount() {
		return binaryShiftByteCount;
	}

	public int getBitCount() {
		return bitCount;
	}

	public int getMode() {
		return mode;
	}

	@Override
	public String toString() {
		// Rejects a mode with no name in MODE_NAMES before formatting; the catch only rethrows the
		// same exception.
		try {
			String[] modeNames = EncodingTables.MODE_NAMES;
			if (!com.huawei.hms.scankit.util.ArrayChecks.isValidIndex(modeNames, mode)) {
				throw new ArrayIndexOutOfBoundsException();
			}
			return String.format(
					Locale.ENGLISH,
					"%s bits=%d bytes=%d",
					modeNames[mode],
					bitCount,
					binaryShiftByteCount);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw (e);
		}
	}

	/**
	 * Latches to the requested mode only when it differs from the current one, then adds the
	 * character code. The result always has a binary-shift count of 0.
	 */
	public EncoderState appendCharacter(int mode, int value) {
		int newTokenLength = bitCount;
		Token newTokens = previous;
		int currentMode = this.mode;
		if (mode != currentMode) {
			int[] latch = EncodingTables.TRANSITIONS[currentMode];
			// Each TRANSITIONS entry packs the latch code in its low 16 bits and its bit length
			// above them.
			newTokens = newTokens.add(latch[mode] & 0xFFFF, latch[mode] >> 16);
			newTokenLength += latch[mode] >> 16;
		}
		int codeBits = mode == 2 ? 4 : 5;
		newTokens = newTokens.add(value, codeBits);
		return new EncoderState(newTokens, mode, 0, newTokenLength + codeBits);
	}

	/**
	 * Emits a one-character shift while keeping the current mode. The shift code's width follows
	 * the current mode, and the value is always 5 bits.
	 */
	public EncoderState appendShiftCharacter(int mode, int value) {
		Token newTokens = previous;
		int currentMode = this.mode;
		int codeBits = currentMode == 2 ? 4 : 5;
		// The shift code is only emitted when the shift table has an entry for it
		if (currentMode >= 0) {
			int[][] shiftTable = EncodingTables.SHIFT_TABLE;
			if (currentMode < shiftTable.length && mode >= 0) {
				int[] shifts = shiftTable[currentMode];
				if (mode < shifts.length) {
					newTokens = newTokens.add(shifts[mode], codeBits);
				}
			}
		}

		// Second the value
		newTokens = newTokens.add(value, 5);
		return new EncoderState(newTokens, this.mode, 0, bitCount + codeBits + 5);
	}

	/**
	 * Binary bytes are only added from modes other than 4 and 2, so those modes latch to mode 0
	 * first.
	 */
	public EncoderState addBinaryByte(int index) {
		Token newTokens = previous;
		int newMode = mode;
		int newTokenLength = bitCount;

		if (newMode == 4 || newMode == 2) {
			int[] latch = EncodingTables.TRANSITIONS[newMode];
			newTokens = newTokens.add(latch[0] & 0xFFFF, latch[0] >> 16);
			newTokenLength += latch[0] >> 16;
			newMode = 0;
		}
		// The cost of this byte depends on how many bytes the shift already holds: 18 bits at
		// count 0 or 31, 9 at 62, and 8 otherwise.
		int binaryShiftExtraBits =
				(binaryShiftByteCount == 0
								|| binaryShiftByteCount == 31)
						? 18
						: ((binaryShiftByteCount == 62) ? 9 : 8);

		EncoderState result =
				new EncoderState(
						newTokens, newMode, binaryShiftByteCount + 1, newTokenLength + binaryShiftExtraBits);
		// The binary shift is closed once it reaches its maximum length
		if (result.binaryShiftByteCount == 2078) {
			return result.endBinaryShift(index + 1);
		}
		return result;
	}

	/**
	 * count is the index just past the last byte. The shift starts at count minus the pending
	 * bytes, so count 10 with 3 pending bytes starts at index 7. With nothing pending, the same
	 * state is returned.
	 */
	public EncoderState endBinaryShift(int count) {
		if (binaryShiftByteCount == 0) {
			return this;
		}
		Token token = previous;

		token = token.addBinaryShift(count - binaryShiftByteCount, binaryShiftByteCount);
		return new EncoderState(token, mode, 0, bitCount);
	}

	public boolean isBetterThan(EncoderState obj) {
		// Charges this state the latch cost of reaching obj's mode. It adds 10 bits if obj has an
		// open shift and this state has none or a longer one. Ties count as better.
		int mySize = bitCount + (EncodingTables.TRANSITIONS[mode][obj.mode] >> 16);

		if (obj.binaryShiftByteCount > 0 && (binaryShiftByteCount == 0 || binaryShiftByteCount > obj.binaryShiftByteCount)) {
			mySize += 10;
		}
		return mySize <= obj.bitCount;
	}

	public BitArray encodeBytes(byte[] data) {
		Deque<Token> symbols = new LinkedList<>();
		// Closes any shift at the end of the data, then walks the backward links and adds each
		// token to the front, which restores forward order.
		for (Token token = endBinaryShift(data.length).previous; token != null; token = token.getPrevious()) {
			symbols.addFirst(token);
		}

		BitArray array = new BitArray();
		for (Token symbol : symbols) {
			symbol.appendTo(array, data);
		}
		return array;
	}
}

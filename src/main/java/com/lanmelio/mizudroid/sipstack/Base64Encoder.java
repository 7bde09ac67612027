/*
 * Standard Base64 with the A-Z, a-z, 0-9, '+', '/' alphabet, built in static tables: encode turns
 * bytes into padded chars, decode turns chars back into bytes, and the string helpers wrap both
 * with UTF-8 or default-charset conversion. DECODE_TABLE maps each ASCII code to its 6-bit value
 * or -1 and is filled from ALPHABET, so the ALPHABET static block must run first, which textual
 * order ensures.
 */
package com.lanmelio.mizudroid.sipstack;

public abstract class Base64Encoder {

	public static final char[] ALPHABET = new char[64];

	static {
		int offs = 0;
		for(char c = 'A'; c<='Z'; c++)
			ALPHABET[offs++] = c;
		for(char c = 'a'; c<='z'; c++)
			ALPHABET[offs++] = c;
		for(char c = '0'; c<='9'; c++)
			ALPHABET[offs++] = c;
		ALPHABET[offs++] = '+';
		ALPHABET[offs++] = '/';
	}

	public static char[] encode(byte[] data) {

		int len = data.length;
		// Count of significant chars before padding: 1 byte gives (4+2)/3 = 2, so two '=' follow;
		// 2 bytes give 10/3 = 3, so one '=' follows.
		int olen = (len * 4 + 2) / 3;
		// Output is always whole 4-char groups, for example 5 bytes give 4*(7/3) = 8 chars.
		char[] out = new char[4 * ((len + 2) / 3)];

		int ip = 0;
		int op = 0;
		while (ip < len) {
			int i0 = data[ip++] & 0xff;
			// Missing trailing bytes count as zero; their output slots are then replaced by '='
			// through olen.
			int i1 = ip < len ? data[ip++] & 0xff : 0;
			int i2 = ip < len ? data[ip++] & 0xff : 0;
			int o0 = i0 >>> 2;
			int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
			int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
			int o3 = i2 & 0x3f;
			out[op++] = ALPHABET[o0];
			out[op++] = ALPHABET[o1];
			// op already points at the slot being filled, so comparing it with olen decides real
			// char versus padding.
			out[op] = op < olen ? ALPHABET[o2] : '=';
			op++;
			out[op] = op < olen ? ALPHABET[o3] : '=';
			op++;
		}
		return out;
	}

	public static final byte[] DECODE_TABLE = new byte[128];

	static {
		for (int i = 0; i < DECODE_TABLE.length; i++)
			DECODE_TABLE[i] = -1;
		for (int i = 0; i < 64; i++)
			DECODE_TABLE[ALPHABET[i]] = (byte) i;
	}

	public static byte[] decode(String encoded) {

		final char[] base64Data = encoded.toCharArray();
		int inCharCount = base64Data.length;
		int padding = 0;
		// a length that is no multiple of 4 is cut down to the next one
		if (inCharCount % 4 != 0) {
			// Tries lengths 1, 2 and 3 chars shorter: 10 chars gives 9 (no), then 8 (yes), so the
			// last 2 chars are ignored; 1 to 3 chars reach 0 and throw, while an empty string
			// skips this and returns an empty array.
			padding = inCharCount - 1;
			if( padding % 4 != 0 ) {
				padding = inCharCount - 2;
			}
			if( padding % 4 != 0 ) {
				padding = inCharCount - 3;
			}
			if( padding % 4 != 0 ) {
				padding = inCharCount - 4;
			}
			inCharCount = padding;
			if (inCharCount < 1) {
				throw new IllegalArgumentException("Length of Base64 encoded input string is not a multiple of 4.");
			}
		}

		while (inCharCount > 0 && base64Data[inCharCount - 1] == '=') inCharCount--;

		// Size after trailing '=' are dropped, for example "TWE=" keeps 3 chars, so 9/4 = 2 bytes.
		final int outCharCount = (3 * inCharCount) / 4;
		final byte[] out = new byte[outCharCount];
		int outCount = 0;

		for (int i = 0; i < inCharCount; i += 4) {
			char ch0 = base64Data[i];
			char ch1 = base64Data[i + 1];
			// A short final group defaults the missing chars to 'A', whose value 0 adds no bits.
			char ch2 = 'A';
			char ch3 = 'A';
			if (i + 2 < inCharCount)
				ch2 = base64Data[i + 2];
			if (i + 3 < inCharCount)
				ch3 = base64Data[i + 3];
			// groups with invalid characters are skipped
			if (ch0 > 127 || ch1 > 127 || ch2 > 127 || ch3 > 127)
				continue;

			final int b0 = DECODE_TABLE[ch0];
			final int b1 = DECODE_TABLE[ch1];
			final int b2 = DECODE_TABLE[ch2];

			// A skipped group writes nothing, so later bytes move forward and the unused end of
			// out stays zero.
			if (b0 < 0 || b1 < 0 || b2 < 0 || DECODE_TABLE[ch3] < 0)
				continue;

			// output the first decoded byte
			final int o0 = ( b0 << 2) | (b1 >>> 4);
			out[outCount++] = (byte) (o0);

			// do we have more output bytes ?
			if (outCount < outCharCount) {

				// output the second decoded byte
				final int o1 = ((b1 & 0x0f) << 4) | (b2 >>> 2);
				out[outCount++] = (byte) o1;

				// do we have more output bytes ?
				if (outCount < outCharCount) {
					// output the third decoded byte
					final int b3 = DECODE_TABLE[ch3];
					// Third byte takes the low 2 bits of b2 and all 6 bits of b3; b3 is only
					// looked up when this byte is due.
					final int o2 = ((b2 & 0x03) << 6) | b3;
					out[outCount++] = (byte) o2;
				}
			}
		}
		return out;
	}

	/**
	 * Decodes and reads the bytes as UTF-8, falling back to the default charset if that throws.
	 */
	public static String decodeToUtf8String(String s){
		try {
			return new String(decode(s), "UTF-8");
		}
		catch (Throwable e) {
			return new String(decode(s));
		}
	}

	/**
	 * Base64-encodes the string's default-charset bytes and returns the encoded text.
	 */
	public static String decodeToString(String s){
		return new String(encode(s.getBytes()));
	}

	/**
	 * Base64-encodes the UTF-8 bytes of s, falling back to the default charset if that throws.
	 */
	public static String decodeToUtf8StringFromEncoded(String s){
		try {
			return new String(encode(s.getBytes("UTF-8")));
		}
		catch (Throwable e) {
			return new String(encode(s.getBytes()));
		}
	}

	/**
	 * Same steps as encode, but only over the first length bytes of data and building ASCII bytes;
	 * any exception, such as length past the end of data, ends in the empty-string return.
	 */
	public static String encodeToString(int length, byte[] data) {
		try {
			int len = length;
			int olen = (len * 4 + 2) / 3;
			byte[] out = new byte[4 * ((len + 2) / 3)];

			int ip = 0;
			int op = 0;
			while (ip < len) {
				int i0 = data[ip++] & 0xff;
				int i1 = ip < len ? data[ip++] & 0xff : 0;
				int i2 = ip < len ? data[ip++] & 0xff : 0;
				int o0 = i0 >>> 2;
				int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
				int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
				int o3 = i2 & 0x3f;
				out[op++] = (byte) (ALPHABET[o0]);
				out[op++] = (byte) (ALPHABET[o1]);
				out[op] = (byte) (op < olen ? ALPHABET[o2] : '=');
				op++;
				out[op] = (byte) (op < olen ? ALPHABET[o3] : '=');
				op++;
			}
			return new String(out,0,op,"UTF-8");
		}catch (Throwable e) {}
		return "";//only exception case
	}
}

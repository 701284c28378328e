/*
 * Converts between bytes and base64 text. decode drops trailing '=' and whitespace, turns each
 * remaining character into a 6-bit value and packs every four values into three bytes. It then
 * finishes one partial group and returns null for an unknown character or a lone leftover value.
 * encode does the reverse through base64Alphabet, writing four characters per three bytes plus '='
 * padding.
 */
package de.alrolin.best;

import java.io.UnsupportedEncodingException;

final class Base64
{
    private static final byte[] base64Alphabet = new byte[] {65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84,
                                                            85, 86, 87, 88, 89, 90, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108,
                                                            109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 48, 49,
                                                            50, 51, 52, 53, 54, 55, 56, 57, 43, 47};

    public static byte[] decode(String s)
    {
        int end = s.length();

        // Skip trailing padding and whitespace
        int length;
        // Scans backward from the end; for "ab==\n", length becomes 2.
        do {
            length = end;
            if (end <= 0) {
                break;
            }

            char c = s.charAt(end - 1);

            if (c != '=' && c != '\n' && c != '\r' && c != ' ' && c != '\t') {
                length = end;
                break;
            }
            end--;
        } while (true);

        // Gives an upper bound on the output size, computed in long so large inputs cannot
        // overflow. Inner whitespace counts toward length, so the array is trimmed at the end.
        byte[] out = new byte[(int)(length * 6L / 8L)];
        int count = 0;
        int outPos = 0;
        int bits = 0;

        for (int pos = 0; pos < length; )
        {
            int ch = s.charAt(pos);

            // - 'A' + 0
            if (ch >= 65 && ch <= 90) {
                ch = (byte)(ch - 65);
            } else
            // - 'a' + 26
            if (ch >= 97 && ch <= 122) {
                ch = (byte)(ch - 71);
            } else
            // - '0' + 52
            if (ch >= 48 && ch <= 57) {
                ch = (byte)(ch + 4);
            } else
            if (ch == 43 || ch == 45) {
                ch = 62;
            } else
            if (ch == 47 || ch == 95) {
                ch = 63;
            } else
            if (ch != 10 && ch != 13 && ch != 32 && ch != 9) {
                return null;
            } else {
                pos++;
                continue;
            }

            count++;
            // Older bits shift past bit 23 and are never read, since each output byte takes only 8
            // bits below that.
            bits = bits << 6 | (byte)ch;

            if (count % 4 == 0) {
                int next = outPos + 1;
                out[outPos] = (byte)(bits >> 16);
                outPos = next + 1;
                out[next] = (byte)(bits >> 8);
                next = outPos + 1;
                out[outPos] = (byte)bits;
                outPos = next;
            }

            pos++;
        }

        // One leftover value is only 6 bits and cannot fill a byte. Two values give one byte:
        // values 16 and 16 make bits 1040, and 1040 << 12 >> 16 = 65. Three values give two bytes.
        switch (count % 4)
        {
        case 1:
            return null;

        case 2:
            out[outPos] = (byte)(bits << 12 >> 16);
            outPos++;
            break;

        case 3:
        {
            int shifted = bits << 6;
            int next = outPos + 1;
            out[outPos] = (byte)(shifted >> 16);
            outPos = next + 1;
            out[next] = (byte)(shifted >> 8);
            break;
        }
        }

        // The array is returned as is only when the size estimate was exact; otherwise the filled
        // part is copied into a shorter array.
        if (outPos == out.length) {
            return out;
        }

        byte[] trimmed = new byte[outPos];
        System.arraycopy(out, 0, trimmed, 0, outPos);
        return trimmed;
    }

    public static String encode(byte[] bs) {
        return encodeWithAlphabet(bs, base64Alphabet);
    }

    private static String encodeWithAlphabet(byte[] bs, byte[] alphabet) {
        // Allows four characters per three input bytes, rounded up: 4 bytes give (6 / 3) * 4 = 8.
        byte[] outbytes = new byte[((bs.length + 2) / 3) * 4];

        // inlen is the largest multiple of 3 not above the input length. The loop handles the full
        // groups, and the switch handles the 1 or 2 bytes left over.
        int inlen = bs.length - (bs.length % 3);
        int output = 0;
        int i = 0;
        while (i < inlen) {
            // & 0xff stops negative bytes from sign-extending into the index, which would reach
            // outside the 64-entry table.
            outbytes[output++] = alphabet[(bs[i] & 0xff) >> 2];
            outbytes[output++] = alphabet[((bs[i] & 0x03) << 4) | ((bs[i + 1] & 0xff) >> 4)];
            outbytes[output++] = alphabet[((bs[i + 1] & 0x0f) << 2) | ((bs[i + 2] & 0xff) >> 6)];
            outbytes[output++] = alphabet[bs[i + 2] & 0x3f];
            i += 3;
        }
        // One trailing byte yields two characters and "==", and two trailing bytes yield three
        // characters and "=".
        switch ((bs.length % 3)) {
            case 1:
                outbytes[output++] = alphabet[(bs[inlen] & 0xff) >> 2];
                outbytes[output++] = alphabet[(bs[inlen] & 0x03) << 4];
                outbytes[output++] = '=';
                outbytes[output++] = '=';
                break;
            case 2:
                outbytes[output++] = alphabet[(bs[inlen] & 0xff) >> 2];
                outbytes[output++] = alphabet[((bs[inlen] & 0x03) << 4) | ((bs[inlen + 1] & 0xff) >> 4)];
                outbytes[output++] = alphabet[((bs[inlen + 1] & 0x0f) << 2)];
                outbytes[output++] = '=';
                break;
        }

        String result;
        try {
            // Every Java platform must support US-ASCII, so the AssertionError marks a path that
            // should not run.
            result = new String(outbytes, "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }

        return result;
    }
}

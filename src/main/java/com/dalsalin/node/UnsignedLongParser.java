package com.dalsalin.node;

/**
 * Parses across the full unsigned 64-bit range. Results above Long.MAX_VALUE come back negative.
 */
public final class UnsignedLongParser {
    public static long parseUnsignedLong(CharSequence s, int beginIndex, int endIndex, int radix) {
        int len = endIndex - beginIndex;

        if (len == 0) {
            throw new NumberFormatException("empty string");
        }
        if (radix < Character.MIN_RADIX || radix > Character.MAX_RADIX) {
            throw new NumberFormatException("illegal radix: " + radix);
        }

        long radixLong = (long) radix;
        // For radix 16 this is 0x0FFFFFFFFFFFFFFF with remainder 15, the last values that can take
        // one more digit.
        long maxValueDivRadix = Long.divideUnsigned(-1L, radixLong);

        // A lone "+" is not skipped and then fails as a non-digit. A leading "-" always fails.
        if (s.charAt(beginIndex) == '+') {
            if (len > 1) {
                beginIndex++;
            }
        }
        long value = 0L;

        for (; beginIndex < endIndex; beginIndex++) {
            int digit = Character.digit(s.charAt(beginIndex), radix);
            if (digit == -1) {
                throw new NumberFormatException(s.toString());
            }
            // Unsigned overflow check before multiplying and adding the next digit
            if (value < 0 || value > maxValueDivRadix
                    || value == maxValueDivRadix && digit > (int) Long.remainderUnsigned(-1L, radixLong)) {
                throw new NumberFormatException("Too large for unsigned long: " + s);
            }
            value = value * radixLong + digit;
        }
        return value;
    }

    public static long parseUnsignedLong(String s, int radix) {
        return parseUnsignedLong(s, 0, s.length(), radix);
    }
}

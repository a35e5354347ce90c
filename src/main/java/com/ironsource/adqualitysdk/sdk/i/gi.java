/*
 * Supplies its gj parent with two strings, the PlacementType class and a handler object. Both
 * strings come from decode, which reverses a short input and maps each element through the static
 * lookup table. The handler built in ｋ wraps the descriptor string returned by ﻛ. Each public
 * method also advances the static counters, and a counter's parity picks the shift passed to
 * decode.
 */
package com.ironsource.adqualitysdk.sdk.i;

import android.text.TextUtils;
import android.view.ViewConfiguration;

import com.hyprmx.android.sdk.placement.PlacementType;

public final class gi extends gj {
    /**
     * Each public method adds a fixed step to one counter and stores the sum modulo 128 in a
     * counter.
     */
    private static int counterA = 1;
    private static int counterB = 0;
    private static int offset = 159;
    private static boolean useChars = true;
    /**
     * Checked before useChars, so while this is true the byte input is decoded and the other two
     * inputs are ignored.
     */
    private static boolean useBytes = true;
    private static char[] table = {};

    @Override // com.ironsource.adqualitysdk.sdk.i.gj
    public final String ﾇ() {
        int first = counterA + 73;
        counterB = first % 128;
        String name = decode(null, (first % 2 != 0 ? 1 : 0) != 1 ? 126 - TextUtils.indexOf("", '0', 0, 0) : TextUtils.indexOf("", '\f', 1, 1) + 33, null, "").intern();
        int second = counterA + 31;
        counterB = second % 128;
        if ((second % 2 != 0 ? 0 : 1) != 1) {
            int unused = 38 / 0;
        }
        return name;
    }

    @Override // com.ironsource.adqualitysdk.sdk.i.gj
    public final Class ﾒ() {
        int base = counterA;
        int first = base + 89;
        counterB = first % 128;
        int firstParity = first % 2;
        int second = base + 69;
        counterB = second % 128;
        int secondParity = second % 2;
        return PlacementType.class;
    }

    @Override // com.ironsource.adqualitysdk.sdk.i.gj
    public final be ｋ() {
        // ﻛ runs first, so its counter updates happen before this method's own.
        bn handler = new bn(ﻛ());
        int next = counterB + 37;
        counterA = next % 128;
        int parity = next % 2;
        return handler;
    }

    @Override // com.ironsource.adqualitysdk.sdk.i.gj
    public final String ﻛ() {
        int first = counterB + 15;
        counterA = first % 128;
        // In Java an int shift count of 34 is masked to 2.
        String descriptor = decode(null, (first % 2 == 0 ? 0 : 1) != 1 ? 16 << (ViewConfiguration.getWindowTouchSlop() >>> 34) : (ViewConfiguration.getWindowTouchSlop() >> 8) + 127, null, "").intern();
        int second = counterA + 91;
        counterB = second % 128;
        if ((second % 2 != 0 ? 1 : 0) != 1) {
            return descriptor;
        }
        throw null;
    }

    // Reverses the encoded input and maps each element through the lookup table.
    private static String decode(String chars, int shift, int[] ints, String bytesSource) {
        try {
            byte[] bytes = bytesSource != null ? bytesSource.getBytes("") : null;
            char[] charArray = chars != null ? chars.toCharArray() : null;
            // Loop length and index live in static fields of o, so the loop runs under the lock on
            // o.ﻐ to keep concurrent decodes from overwriting each other's position.
            synchronized (o.ﻐ) {
                char[] lookup = table;
                int delta = offset;
                if (useBytes) {
                    char[] result = new char[o.ﾇ = bytes.length];
                    o.ﾒ = 0;
                    while (o.ﾒ < o.ﾇ) {
                        // For a 3-byte input, result[0] reads bytes[2]; this path adds shift to
                        // the element, while the other two paths subtract it.
                        result[o.ﾒ] = (char) (lookup[bytes[o.ﾇ - 1 - o.ﾒ] + shift] - delta);
                        o.ﾒ++;
                    }
                    return new String(result);
                }
                if (useChars) {
                    char[] result = new char[o.ﾇ = charArray.length];
                    o.ﾒ = 0;
                    while (o.ﾒ < o.ﾇ) {
                        result[o.ﾒ] = (char) (lookup[charArray[o.ﾇ - 1 - o.ﾒ] - shift] - delta);
                        o.ﾒ++;
                    }
                    return new String(result);
                }
                char[] result = new char[o.ﾇ = ints.length];
                o.ﾒ = 0;
                while (o.ﾒ < o.ﾇ) {
                    result[o.ﾒ] = (char) (lookup[ints[o.ﾇ - 1 - o.ﾒ] - shift] - delta);
                    o.ﾒ++;
                }
                return new String(result);
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

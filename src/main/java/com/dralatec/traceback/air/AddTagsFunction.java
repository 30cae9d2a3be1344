/*
 * Native AIR function that converts its first argument, an ActionScript array, to a string list
 * through TagsUtils and adds those tags to the shared DralatecTraceback instance, then returns an
 * AIR true. With no arguments the tag step is skipped but true is still returned. Only
 * FREWrongThreadException from creating the result is caught; it is logged with text rebuilt from
 * the byte table, and null is returned.
 */
package com.dralatec.traceback.air;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.DralatecTraceback;

public class AddTagsFunction implements FREFunction {
    private static final byte[] encodedBytes = {
            0xA, -41, -107, 0x49, 44, -1, -4, 2, -83, 66, 14, -14, -5, 18, -12, 4, -8, -72, 37, 11, -14,
            9, 18, 7, -6, -3, 16, -85, 81, -14, 14, 0, -4, -5, -79, 85, -22, 10, 8, -17, -44, -27, -5, -1,
            -3, -2, -12, -34, 32, 34, 10, -14, 2, -37, 39, 8, -83, 32, 34, -1, -17, 12, 5, 11, -46, 46,
            -8, -12, 16, -12, 5, -2
    };
    // Counters stepped on each call; they do not affect the returned values.
    private static int decodeCounter = 0, callCounter = 1;

    public FREObject call(FREContext context, FREObject[] args) {
        // The ternary yields 58 when arguments exist and 23 otherwise, so this branch runs exactly
        // when args.length > 0.
        if ((args.length > 0 ? 58 : 23) != 23) {
            int next = decodeCounter + 35;
            callCounter = next % 128;
            int parity = next % 2;

            // A first argument that is not an FREArray throws ClassCastException, which call does
            // not catch.
            DralatecTraceback.getInstance().addTags(TagsUtils.freArrayToStringList((FREArray)args[0]));
        }

        try {
            FREObject result = FREObject.newObject(true);
            int next = decodeCounter + 7;
            callCounter = next % 128;
            int parity = next % 2;

            return result;
        } catch (FREWrongThreadException e) {
            LogUtils.LogError(decodeString((byte) encodedBytes[18], (byte) encodedBytes[31], (byte) -encodedBytes[5]).intern(), decodeString((byte) encodedBytes[5], (byte) -encodedBytes[5], (byte) encodedBytes[31]).intern() + e.getLocalizedMessage());

            return null;
        }
	}

    // Builds a string from the encoded table, starting at the given offset and seed.
    private static String decodeString(int offset, short lengthBase, short seed) {
        byte[] table = encodedBytes;
        // Output length is 31 + lengthBase*8 by the shift; the first byte is seed*14+69, and later
        // bytes add table[index]+1, with reads starting at index offset+5.
        int seedS = seed * 14 + 69;
        int len = 31 + (lengthBase << 3);
        byte[] ara = new byte[len];
        int pos = 0;
        int index = offset + 4;
        while (true) {
            ++index;
            ara[pos] = (byte) seedS;
            ++pos;
            if (pos == len) {
                break;
            }

            seedS = seedS + table[index] + 1;
            int next = callCounter + 59;
            decodeCounter = next % 128;
            int parity = next % 2;
        }

        return new String(ara, 0);
    }
}

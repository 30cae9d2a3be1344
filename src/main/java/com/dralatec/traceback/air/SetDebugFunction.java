/*
 * Exposes to AIR a call that sets the static LogUtils.logDebug flag from its first argument. This
 * switches a shared flag for every reader of that field. Read failures are logged instead of
 * thrown. The call returns a Boolean true object unless creating that object fails.
 */
package com.dralatec.traceback.air;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;
import com.dralatec.traceback.LogUtils;

public class SetDebugFunction implements FREFunction {
    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        try {
            // With no first argument, this throws IndexOutOfBoundsException, which is caught below
            // and logged with args.length. On any read failure, the flag keeps its previous value.
            boolean isDebug = args[0].getAsBool();

            LogUtils.logDebug = isDebug;

        } catch (FRETypeMismatchException e) {
            // The first log argument is the same decoded string in every handler. The three FRE
            // handlers share a message built from literal arguments, followed by the exception's
            // localized text.
            LogUtils.LogError(decodeString(encodedStrings[62], encodedStrings[5], encodedStrings[25]).intern(), decodeString(encodedStrings[14], 117, (byte) 28).intern()+e.getLocalizedMessage());
        } catch (FREInvalidObjectException e) {
            LogUtils.LogError(decodeString(encodedStrings[62], encodedStrings[5], encodedStrings[25]).intern(), decodeString(encodedStrings[14], 117, (byte) 28).intern()+e.getLocalizedMessage());
        } catch (FREWrongThreadException e) {
            LogUtils.LogError(decodeString(encodedStrings[62], encodedStrings[5], encodedStrings[25]).intern(), decodeString(encodedStrings[14], 117, (byte) 28).intern()+e.getLocalizedMessage());
        } catch (IndexOutOfBoundsException e) {
            LogUtils.LogError(decodeString(encodedStrings[62], encodedStrings[5], encodedStrings[25]).intern(), decodeString((byte) -encodedStrings[5], encodedStrings[97], encodedStrings[62]).intern()+args.length);
        }

        FREObject retVal = null;
        try {
            // The result is true even when the flag was not changed above.
            retVal = FREObject.newObject(true);
        } catch (FREWrongThreadException e) {
            LogUtils.LogError(decodeString(encodedStrings[62], encodedStrings[5], encodedStrings[25]).intern(), decodeString(encodedStrings[14], encodedStrings[76], encodedStrings[50]).intern()+e.getLocalizedMessage());
        }

        return retVal;
    }



    /**
     * Entries serve both as decodeString step values and, at the call sites, as its arguments.
     */
    private static final byte[] encodedStrings = {
            79, -59, 31, 86, -5, -1, -3, -2, -12, -34, 32, 34,
            10, -14, 2, -37, 39, 8, -83, 50, 17, 14, -49, 32,
            -4, 18, -15, -34, 46, -8, -12, 16, -12, 5, -2, 44,
            -1, -4, 2, -83, 66, 14, -14, -5, 18, -12, 4, -8,
            -72, 37, 11, -14, 9, 18, 7, -6, -3, 16, -85, 81,
            -14, 14, 0, -4, -5, -79, 85, -22, 10, 8, -17, -44,
            -27, 34, -9, -19, 30, -12, 2, 6, -70, 61, 2, -9,
            -36, 32, -4, 18, -15, -72, 76, -9, 14, -13, 6,
            -12, -69, 68, 18, -9, -12, -3, 16, -2, -84, 16,
            -18, 79, -16, 16, -18, 11, -9, 14, -16, 12, -71,
            -13, 70, 7, 4, -85, 44, -1, -4, 2, -83, 70, -3, 14,
            -1, -12, 4, -8, -72, 79, -16, 16, -18, 11, 5, -58,
            -27};

    // Rebuilds an obfuscated string from the encoded table.
    private static String decodeString(byte k1, int k2, byte k3) {
        // In the literal call above, k3 = 28 gives 50 - 28 = 22 characters. k2 = 117 starts var0
        // at 121, and var0 is advanced before each read, so the first step byte comes from index
        // 122.
        int length = 50 - k3;
        int var0 = k2 + 4;
        byte[] data = encodedStrings;
        // The seed is 83 - 7*k1. Each later character adds the next table byte plus one and keeps
        // the low eight bits.
        int idx = 83 - k1 * 7;
        byte[] res = new byte[length];
        int loopIdx = 0;
        for (;;)
        {
            res[loopIdx] = (byte) idx;
            if (loopIdx == length - 1) {
                break;
            }
            var0++;
            idx = idx + data[var0] + 1;
            loopIdx++;
        }
        // With hibyte 0, each byte maps to one char from 0 to 255.
        return new String(res, 0);
    }
}

/*
 * Acts as the AIR native extension entry point. The runtime calls initialize, then createContext
 * for each context it needs, and dispose at shutdown. Each of these steps writes one debug log
 * line, and createContext also returns a fresh DralatecTracebackExtensionContext. Log text is
 * rebuilt at run time by decodeString from encodedStrings.
 */
package com.dralatec.traceback.air;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.dralatec.traceback.LogUtils;

public class DralatecTracebackExtension implements FREExtension {
    @Override
    public void initialize() {
        // The first log argument uses identical decodeString arguments in all three lifecycle
        // methods, so only the second argument differs between them.
        LogUtils.LogDebug(decodeString((short) 16, encodedStrings[31], (byte) (encodedStrings[31] | 0x16)).intern(), decodeString((byte) (encodedStrings[21] + 1), (byte) (encodedStrings[21] + 1 + 5), encodedStrings[31]).intern());
    }

    @Override
    public FREContext createContext(String contextType) {
        LogUtils.LogDebug(decodeString((short) 16, encodedStrings[31], (byte) (encodedStrings[31] | 0x16)).intern(), decodeString(encodedStrings[31], (byte) -encodedStrings[47], encodedStrings[51]).intern());

        // contextType is never read, so every request gets a new object of this same class.
        return new DralatecTracebackExtensionContext();
    }

    @Override
    public void dispose() {
        LogUtils.LogDebug(decodeString((short) 16, encodedStrings[31], (byte) (encodedStrings[31] | 0x16)).intern(), decodeString((byte) -encodedStrings[34], (byte) (-encodedStrings[34] + 4), (byte) -encodedStrings[34]).intern());
    }


    /**
     * Entries are read twice: as step values inside decodeString, and at the call sites as the
     * arguments to it.
     */
    private static final byte[] encodedStrings = {
            10, 109, -60, -17, -11, -15, -13, -14, -4, 18, -48,
            -50, -26, -2, -18, 21, -55, -24, 67, -67, -45, 2,
            -17, -17, -12, -14, -17, -23, 23, -66, -11, 0, -24,
            -20, -5, -21, -14, -20, -25, -12, -14, -19, -1,
            -20, -10, -26, -4, -7, -26, -12, -32, 6, -30, -2,
            -11, -34, 0, 19, -59, -14, -21, 0, -34, -11};

    // Rebuilds an obfuscated string from the encoded table.
    private static String decodeString(short k1, byte k2, short k3) {
        // k2 fixes the output length, k3 the first character and k1 the table start; with k1 = 16,
        // as in every call here, reading begins at index 52 - 48 = 4.
        int var0 = 34 - k2 * 3;
        int idx = 105 - k3;
        byte[] data = encodedStrings;
        byte[] res = new byte[var0];
        int loopIdx = var0 - 1;
        int idx2 = 52 - k1 * 3;
        int idx3 = 0;
        for (;;)
        {
            // The byte is stored before the end check, so a computed length of zero or less fails.
            // Each later value is the previous one minus the next table byte minus 15, and only
            // its low eight bits are kept.
            res[idx3] = (byte)idx;
            if (idx3 == loopIdx) {
                break;
            }
            byte data2 = data[idx2];
            idx2++;
            idx = idx + -data2 + -15;
            idx3++;
        }
        // With hibyte 0, this String constructor maps each byte to one char from 0 to 255.
        return new String(res, 0);
    }
}

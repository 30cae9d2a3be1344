/*
 * Builds the Adobe AIR native-extension context that gives the runtime its table of callable
 * functions. Each function name is rebuilt at runtime by decodeString from the encodedStrings
 * delta table. The debug log tag and messages are rebuilt the same way. The constructor,
 * getFunctions and dispose each write one debug line under the same tag. getFunctions maps nine
 * decoded names to their FREFunction handlers.
 */
package com.dralatec.traceback.air;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.dralatec.traceback.LogUtils;

import java.util.HashMap;
import java.util.Map;

public class DralatecTracebackExtensionContext extends FREContext {
    /**
     * Signed deltas read by decodeString. Call sites also take length and start arguments from
     * some slots, so changing one byte can alter both the characters of some strings and the
     * arguments used to decode others.
     */
    private static final byte[] encodedStrings = {
            (byte) 0x1a, (byte) 0xb3, (byte) 0x7d, (byte) 0xc, (byte) 0x14, (byte) 0x8, (byte) 0x1c, (byte) 0x8, (byte) 0xd, (byte) 0xff, (byte) 0x2d, (byte) 0x1, (byte) 0x1c, (byte) 0xe6, (byte) 0x2a, (byte) 0x1, (byte) 0x1e, (byte) 0xdf, (byte) 0x30, (byte) 0xc,
            (byte) 0x22, (byte) 0x1, (byte) 0xee, (byte) 0x3e, (byte) 0x8, (byte) 0x4, (byte) 0x20, (byte) 0x4, (byte) 0x15, (byte) 0xe, (byte) 0xb, (byte) 0xf, (byte) 0xd, (byte) 0xe, (byte) 0x4, (byte) 0xee, (byte) 0x30, (byte) 0x32, (byte) 0x1a, (byte) 0x2, (byte) 0x12, (byte) 0xeb, (byte) 0x37,
            (byte) 0x18, (byte) 0xbd, (byte) 0x43, (byte) 0x2d, (byte) 0xfe, (byte) 0x11, (byte) 0x11, (byte) 0xc, (byte) 0xe, (byte) 0x11, (byte) 0x17, (byte) 0xe9, (byte) 0x42, (byte) 0xb, (byte) 0x0, (byte) 0x18, (byte) 0x14, (byte) 0x5, (byte) 0x15,
            (byte) 0xe, (byte) 0xe4, (byte) 0x3b, (byte) 0xe, (byte) 0x15, (byte) 0x0, (byte) 0x22, (byte) 0xb, (byte) 0x1b, (byte) 0xe, (byte) 0x14, (byte) 0x10, (byte) 0xd, (byte) 0x12, (byte) 0xfd, (byte) 0x20, (byte) 0xa, (byte) 0x12, (byte) 0x12, (byte) 0xf,
            (byte) 0xff, (byte) 0x1c, (byte) 0x15, (byte) 0x1b, (byte) 0xe2, (byte) 0x3e, (byte) 0x8, (byte) 0x4, (byte) 0x20, (byte) 0x4, (byte) 0x15, (byte) 0xe, (byte) 0xd, (byte) 0x1e, (byte) 0xe1, (byte) 0x3e, (byte) 0x8, (byte) 0x4, (byte) 0x20, (byte) 0x4,
            (byte) 0x15, (byte) 0xe, (byte) 0x14, (byte) 0x14, (byte) 0xa, (byte) 0x1a, (byte) 0x4, (byte) 0x7, (byte) 0x1a, (byte) 0xc, (byte) 0x20, (byte) 0xfa, (byte) 0x1, (byte) 0x21, (byte) 0x1a, (byte) 0x3, (byte) 0xfa, (byte) 0x2b, (byte) 0xf, (byte) 0xd, (byte) 0xe,
            (byte) 0x4, (byte) 0xf1, (byte) 0x3b, (byte) 0xe, (byte) 0x7, (byte) 0x12, (byte) 0xd, (byte) 0x14, (byte) 0xa, (byte) 0x1a, (byte) 0x4, (byte) 0x7, (byte) 0x1a, (byte) 0xc, (byte) 0x20, (byte) 0xfa, (byte) 0xfd, (byte) 0x2b, (byte) 0xf, (byte) 0xd, (byte) 0xe,
            (byte) 0x4, (byte) 0x2, (byte) 0x2d, (byte) 0xfe, (byte) 0x11, (byte) 0x11, (byte) 0xc, (byte) 0xe, (byte) 0x11, (byte) 0x17, (byte) 0xfb, (byte) 0x21, (byte) 0x1a, (byte) 0x3, (byte) 0xfc, (byte) 0x2d, (byte) 0x1, (byte) 0x1c, (byte) 0xe6, (byte) 0x2a, (byte) 0xf1, (byte) 0x3e, (byte) 0x8, (byte) 0x4,
            (byte) 0x20, (byte) 0x4, (byte) 0x15, (byte) 0xe, (byte) 0x14, (byte) 0xa, (byte) 0x1a, (byte) 0x4, (byte) 0x7, (byte) 0x1a, (byte) 0xc, (byte) 0x20, (byte) 0xfa, (byte) 0xfd, (byte) 0x2b, (byte) 0xf, (byte) 0xd, (byte) 0xe, (byte) 0x4, (byte) 0x2, (byte) 0x2d,
            (byte) 0xfe, (byte) 0x11, (byte) 0x11, (byte) 0xc, (byte) 0xe, (byte) 0x11, (byte) 0x17, (byte) 0xea, (byte) 0x3e, (byte) 0x8, (byte) 0x4, (byte) 0x20, (byte) 0x4, (byte) 0x15, (byte) 0xe, (byte) 0x12, (byte) 0xf, (byte) 0xf0, (byte) 0x42, (byte) 0xb, (byte) 0xd, (byte) 0xfe, (byte) 0x3,
            (byte) 0x2d, (byte) 0x1, (byte) 0x1c, (byte) 0xe6, (byte) 0x2a, (byte) 0x2, (byte) 0x17, (byte) 0x11, (byte) 0x16, (byte) 0xfe, (byte) 0xfe, (byte) 0x1c, (byte) 0x15, (byte) 0x1b, (byte) 0xe2, (byte) 0x3e, (byte) 0x8, (byte) 0x4, (byte) 0x20, (byte) 0x4,
            (byte) 0x15, (byte) 0xe, (byte) 0x14, (byte) 0x19, (byte) 0xc, (byte) 0xe, (byte) 0x13, (byte) 0x1, (byte) 0x1, (byte) 0x1e, (byte) 0xf0, (byte) 0x2d, (byte) 0x1, (byte) 0x1c, (byte) 0xe0, (byte) 0x3b, (byte) 0xe, (byte) 0x14, (byte) 0x1,
            (byte) 0x18, (byte) 0x15, (byte) 0xe1, (byte) 0x3e, (byte) 0x8, (byte) 0x4, (byte) 0x20, (byte) 0x4, (byte) 0x15, (byte) 0xe
    };

    /**
     * Read only at the AddExtraUserIdFunction registration, as 204 - 5 = 199. decodeString has a
     * parameter of the same name that shadows this field inside the decoder.
     */
    private static int keyOffset = 204;

    public DralatecTracebackExtensionContext() {
        // The constructor, getFunctions and dispose pass the same first-argument triple, so all
        // three log under one tag, which intern makes a single shared String instance.
        LogUtils.LogDebug(decodeString((short) encodedStrings[235], (byte) encodedStrings[20], (byte) encodedStrings[57]),
                decodeString((short)(encodedStrings[55] - 1), (byte) encodedStrings[25], (byte) encodedStrings[73]));
    }

    @Override
    public Map<String, FREFunction> getFunctions() {
        LogUtils.LogDebug(decodeString((short) encodedStrings[235], (byte) encodedStrings[20], (byte) encodedStrings[57]),
                decodeString((short) 89, (byte) encodedStrings[60], (byte) encodedStrings[4]));

        // A new map is built on each call, so no caller shares another caller's map. A later put
        // with an equal decoded key would replace the earlier handler.
        Map<String, FREFunction> functions = new HashMap<String, FREFunction>();

        // Each key must match the name the AIR side calls. For example, keyOffset 167 makes
        // decodeString start reading deltas at table index 172.
        functions.put(decodeString((short) 167, (byte) encodedStrings[0], (byte) encodedStrings[220]), new InitializeDralatecTracebackFunction());
        functions.put(decodeString((short) encodedStrings[2], (byte) (encodedStrings[2] & 0xa6), (byte) encodedStrings[220]), new InitializeDralatecTracebackWithUserIdFunction());
        functions.put(decodeString((short) 100, (byte) encodedStrings[238], (byte) encodedStrings[220]), new initializeWithDralatecConfig());
        functions.put(decodeString((short) encodedStrings[9], (byte) encodedStrings[60], (byte) encodedStrings[73]), new ChangeUserIdFunction());
        functions.put(decodeString((short) (keyOffset - 5), (byte) encodedStrings[109], (byte) encodedStrings[29]), new AddExtraUserIdFunction());
        functions.put(decodeString((short) 235, (byte) encodedStrings[31], (byte) encodedStrings[26]), new SetUserConsentFunction());
        functions.put(decodeString((short) encodedStrings[78], (byte) (encodedStrings[78] - 1), (byte) encodedStrings[26]), new SetDebugFunction());

        functions.put(decodeString((short) 75, (byte) encodedStrings[5], (byte) encodedStrings[29]), new AddTagsFunction());
        // The last argument is slot 96 negated, so its sign flips before it sets the first
        // character code.
        functions.put(decodeString((short) 212, (byte) encodedStrings[30], (byte) -encodedStrings[96]), new RemoveTagsFunction());


        return functions;
    }

    @Override
    public void dispose() {
        LogUtils.LogDebug(decodeString((short) encodedStrings[235], (byte) encodedStrings[20], (byte) encodedStrings[57]),
                decodeString((short) 229, (byte) encodedStrings[57], (byte) encodedStrings[48]));
    }

    // Rebuilds an obfuscated string from the delta table above.
    private static String decodeString(short keyOffset, byte byteOffset, int length) {
        // The parameter named length only sets the first character code, as length + 83. The
        // output size is byteOffset + 7, so byteOffset must exceed -7, or the array allocation or
        // the first store throws.
        int matchFist = length + 83;
        // firstRead is incremented before each delta read, so reads start at keyOffset + 5. For n
        // characters the last index read is keyOffset + 3 + n, which must stay inside the table.
        int firstRead = keyOffset + 0x04;
        byte[] targetArray = encodedStrings;
        byte[] resultArray = new byte[byteOffset + 0x07];

        int arrayLength = resultArray.length;
        int matchThen = 0;

        while (true) {
            ++firstRead;

            // The store comes before the end check, so a one-character result reads no delta. Each
            // later code is the previous code plus the delta minus 15, and only the low eight bits
            // are kept.
            resultArray[matchThen] = (byte) matchFist;
            if(matchThen == arrayLength - 0x01) {
                break;
            }
            ++matchThen;
            matchFist = matchFist + targetArray[firstRead] - 0x0f;
        }

        // The hibyte-0 constructor turns each byte b into char (b & 0xff), so every character lies
        // in 0-255.
        return new String(resultArray, 0).intern();
    }
}

/*
 * Exposes to AIR a call that reads a Boolean from its first argument and passes it to the
 * DralatecTraceback singleton as user consent. When no argument is given, the update is skipped.
 * Read failures are logged rather than thrown. A Boolean true object is returned unless creating
 * it fails.
 */
package com.dralatec.traceback.air;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.DralatecTraceback;

/**
 * Passes the first argument to DralatecTraceback as the user's consent flag.
 */
public class SetUserConsentFunction implements FREFunction {
    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        try {
            // An empty args array never reaches the IndexOutOfBoundsException handler below; it
            // just leaves consent untouched.
            if (args.length > 0) {
                boolean hasUserConsent = args[0].getAsBool();
                DralatecTraceback.getInstance().setUserConsent(hasUserConsent);
            }
        } catch (FRETypeMismatchException e) {
            // The first log argument is the same in every handler. The three FRE handlers share
            // one message built with literal arguments, followed by the exception's localized
            // text.
            LogUtils.LogError(decodeString(encodedStrings[68], encodedStrings[8], encodedStrings[68]).intern(), decodeString((byte) 124, (byte) 28, encodedStrings[7]).intern()+e.getLocalizedMessage());
        } catch (FREInvalidObjectException e) {
            LogUtils.LogError(decodeString(encodedStrings[68], encodedStrings[8], encodedStrings[68]).intern(), decodeString((byte) 124, (byte) 28, encodedStrings[7]).intern()+e.getLocalizedMessage());
        } catch (FREWrongThreadException e) {
            LogUtils.LogError(decodeString(encodedStrings[68], encodedStrings[8], encodedStrings[68]).intern(), decodeString((byte) 124, (byte) 28, encodedStrings[7]).intern()+e.getLocalizedMessage());
        } catch (IndexOutOfBoundsException e) {
            LogUtils.LogError(decodeString(encodedStrings[68], encodedStrings[8], encodedStrings[68]).intern(), decodeString((byte) 75, encodedStrings[68], encodedStrings[5]).intern()+args.length);
        }

        FREObject retVal = null;
        try {
            // The result does not report whether consent was set.
            retVal = FREObject.newObject(true);
        } catch (FREWrongThreadException e) {
            LogUtils.LogError(decodeString(encodedStrings[68], encodedStrings[8], encodedStrings[68]).intern(), decodeString(encodedStrings[15], (byte) -encodedStrings[1], encodedStrings[7]).intern()+e.getLocalizedMessage());
        }

        return retVal;
    }


    /**
     * Entries are read both as decodeString step values and, at the call sites, as its arguments.
     */
    private static final byte[] encodedStrings = {78,-11,-104,-37,5,1,3,2,12,34,-32,-34,-10,14,-2,37,
                -39,-8,83,-50,-17,-14,32,-29,15,-12,48,-43,2,-4,15,-8,-5,47,-46,
                8,12,-16,12,-5,2,-44,1,4,-2,83,-66,-14,14,5,-18,12,-4,8,72,-37,
                -11,14,-9,-18,-7,6,3,-16,85,-81,14,-14,0,4,5,79,-85,22,-10,-8,17,
                44,27,-34,9,19,-30,12,-2,-6,70,-61,-2,9,36,-32,4,-18,15,72,-76,9,
                -14,13,-6,12,69,-68,-18,9,12,3,-16,2,84,-16,18,-79,16,-16,18,-11,
                9,-14,16,-12,71,13,-70,-7,-4,85,-44,1,4,-2,83,-70,3,-14,1,12,-4,8,
                72,-79,16,-16,18,-11,-5,58,27};

    // Rebuilds an obfuscated string from the encoded table.
    private static String decodeString(byte k1, byte k2, int k3) {
        byte[] data = encodedStrings;
        // In the literal call above, k2 = 28 gives 22 characters. k1 = 124 makes the first step
        // byte index 128, since var0 is read before it is advanced.
        int length = 50 - k2;
        // The first character is 83 - 7*k3, truncated to eight bits when stored.
        int idx = 83 - k3 * 7;
        byte[] res = new byte[length];
        int var0 = k1 + 4;
        int idx2 = 0;
        for (;;)
        {
            // loopIdx counts the characters stored after this pass, so the loop ends once length
            // bytes are written, having read length - 1 table bytes. Each step subtracts the byte
            // and adds one.
            int loopIdx = idx2 + 1;
            res[idx2] = (byte)idx;
            if (loopIdx == length) {
                break;
            }
            byte data2 = data[var0];
            var0++;
            idx = idx + -data2 + 1;
            idx2 = loopIdx;
        }
        // With hibyte 0, each byte becomes one char from 0 to 255.
        return new String(res, 0);
    }
}

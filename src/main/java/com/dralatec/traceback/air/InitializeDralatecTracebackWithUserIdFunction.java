/*
 * Exposes to AIR a call that reads app key, user id, test mode and version validation from args 0
 * to 3. It builds a DralatecConfig from them and initializes the DralatecTraceback singleton with
 * the context's activity. Argument errors are caught and logged rather than thrown back. The call
 * then returns a Boolean true object whether or not initialization ran.
 */
package com.dralatec.traceback.air;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.DralatecConfig;
import com.dralatec.traceback.DralatecTraceback;

/**
 * AIR native function that initializes DralatecTraceback from four positional arguments: app key,
 * user id, test mode and version validation.
 */
public class InitializeDralatecTracebackWithUserIdFunction implements FREFunction {
    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        try {
            // Arguments are read in order, so a failure on any of them skips the rest of the
            // block, including initialize. Fewer than four args raises IndexOutOfBoundsException,
            // which is logged below with the actual count.
            String appKey = args[0].getAsString();
            String userId = args[1].getAsString();
            boolean testMode = args[2].getAsBool();
            boolean validateVersions = args[3].getAsBool();

            // The builder receives only these three settings; the app key is passed to initialize
            // separately.
            DralatecConfig config = new DralatecConfig.Builder()
                    .setTestMode(testMode)
                    .setUserId(userId)
                    .setValidateVersions(validateVersions)
                    .build();
            // Any exception other than the four caught below, including one thrown by initialize
            // itself, is not caught and leaves call.
            DralatecTraceback.getInstance().initialize(context.getActivity(), appKey, config);
        } catch (FRETypeMismatchException e) {
            // The first log argument is built the same way in every handler here. The three FRE
            // exception handlers also share one message, to which the exception's localized text
            // is appended.
            LogUtils.LogError(decodeString(encodedStrings[98], encodedStrings[56], (short) (encodedStrings[56] | 0x2a)).intern(), decodeString((byte) (encodedStrings[112] + 1), encodedStrings[5], encodedStrings[56]).intern()+e.getLocalizedMessage());
        } catch (FREInvalidObjectException e) {
            LogUtils.LogError(decodeString(encodedStrings[98], encodedStrings[56], (short) (encodedStrings[56] | 0x2a)).intern(), decodeString((byte) (encodedStrings[112] + 1), encodedStrings[5], encodedStrings[56]).intern()+e.getLocalizedMessage());
        } catch (FREWrongThreadException e) {
            LogUtils.LogError(decodeString(encodedStrings[98], encodedStrings[56], (short) (encodedStrings[56] | 0x2a)).intern(), decodeString((byte) (encodedStrings[112] + 1), encodedStrings[5], encodedStrings[56]).intern()+e.getLocalizedMessage());
        } catch (IndexOutOfBoundsException e) {
            // This handler appends args.length instead of exception text.
            LogUtils.LogError(decodeString(encodedStrings[98], encodedStrings[56], (short) (encodedStrings[56] | 0x2a)).intern(), decodeString(encodedStrings[56], encodedStrings[56], (short) (encodedStrings[56] | 0x8b)).intern()+args.length);
        }

        // The Boolean does not report whether the block above succeeded; retVal stays null only if
        // creating it fails with a wrong-thread error.
        FREObject retVal = null;
        try {
            retVal = FREObject.newObject(true);
        } catch (FREWrongThreadException e) {
            LogUtils.LogError(decodeString(encodedStrings[98], encodedStrings[56], (short) (encodedStrings[56] | 0x2a)).intern(), decodeString(encodedStrings[46], encodedStrings[5], (short) (encodedStrings[93] + 1)).intern()+e.getLocalizedMessage());
        }

        return retVal;
    }


    /**
     * Entries serve both as decodeString step values and, at the call sites, as its arguments.
     */
    private static final byte[] encodedStrings = {84,86,113,30,-27,1,3,2,12,14,-29,18,-1,-1,4,2,-1,-7,
                62,-58,-4,6,-10,12,9,-10,4,-16,22,70,-76,9,-14,13,-6,12,69,-68,
                -18,9,12,3,-16,2,84,-19,21,-79,16,-16,18,-11,9,-14,16,-12,0,72,
                13,-70,-7,-4,85,-44,1,4,-2,83,-66,-14,14,5,-18,12,-4,8,72,-37,
                -11,14,-9,-18,-7,6,3,-16,85,-81,14,-14,0,4,5,79,-85,22,-10,-8,
                17,44,27,5,1,3,2,12,34,-32,-34,-10,14,-2,37,-39,-8,83,-51,-29,
                18,-1,-1,4,2,-1,-7,35,-36,6,-10,12,9,-10,4,-16,22,32,-46,8,12,
                -16,12,-5,2,-44,1,4,-2,83,-70,3,-14,1,12,-4,8,72,-79,16,-16,18,
                -11,-5,58,27};

    // Rebuilds an obfuscated string from the encoded table.
    private static String decodeString(short offset, short len, short k2) {
        // Despite their names, offset sets the output length, len sets the first character, and k2
        // sets the table start index as 143 - k2.
        int length = 60 - offset;
        int idx = 83 - len * 14;
        byte[] data = encodedStrings;
        byte[] res = new byte[length];
        int loopIdx = 0;
        int k = 143 - k2;
        for (;;)
        {
            // The byte is stored before the end check, so a length of zero or less fails. Each
            // later value is the previous one minus the next table byte plus one, cut to eight
            // bits.
            res[loopIdx] = (byte)idx;
            if (loopIdx == length - 1) {
                break;
            }
            loopIdx++;
            idx = idx - data[k] + 1;
            k++;
        }
        // With hibyte 0, every byte becomes one char from 0 to 255.
        return new String(res, 0);
    }
}

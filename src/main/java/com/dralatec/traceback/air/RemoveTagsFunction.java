/*
 * Exposes to AIR a call that turns its first argument, an array, into a list of strings with
 * TagsUtils. It removes those tags from the DralatecTraceback singleton, then returns a Boolean
 * true object.
 */
package com.dralatec.traceback.air;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.DralatecTraceback;

public class RemoveTagsFunction implements FREFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        // With no arguments, nothing is removed and the call still returns true.
        if(args.length > 0) {

            // The cast is not checked, so a first argument that is not an FREArray throws
            // ClassCastException out of call.
            FREArray freTags = (FREArray)args[0];
            DralatecTraceback.getInstance().removeTags(TagsUtils.freArrayToStringList(freTags));
        }

        FREObject retVal = null;
        try {
            retVal = FREObject.newObject(true);
        } catch (FREWrongThreadException e) {
            // Only a wrong-thread failure here is logged; retVal is then returned as null.
            LogUtils.LogError(decodeString(encodedStrings[5], encodedStrings[64], encodedStrings[5]).intern(), decodeString(encodedStrings[64], encodedStrings[5], encodedStrings[64]).intern()+e.getLocalizedMessage()
            );
        }

        return retVal;
    }


    private static final byte[] encodedStrings = {110,-64,49,-122,5,1,3,2,12,34,-32,-34,-10,14,-2,37,-39,
                -8,83,-49,-18,-7,-1,-6,18,18,-12,-5,-11,46,-46,8,12,-16,12,-5,2,
                -44,1,4,-2,83,-66,-14,14,5,-18,12,-4,8,72,-37,-11,14,-9,-18,-7,
                6,3,-16,85,-81,14,-14,0,4,5,79,-85,22,-10,-8,17,44,27};

    // Rebuilds an obfuscated string from the encoded table.
    private static String decodeString(int k1, int k2, int k3) {
        // The output holds 39 - 5*k3 characters and starts at 83 - 14*k2. Step bytes are read from
        // index 37 - 33*k1 onward, and each step subtracts the byte, adds one and keeps eight
        // bits.
        int length = 39 - k3 * 5;
        byte[] data = encodedStrings;
        int idx = 83 - k2 * 14;
        byte[] res = new byte[length];
        int k = 37 - k1 * 33;
        int idx2 = 0;
        for (;;)
        {
            res[idx2] = (byte)idx;
            if (idx2 == length - 1) {
                break;
            }
            idx2++;
            idx = idx - data[k] + 1;
            k++;
        }
        return new String(res, 0);
    }
}

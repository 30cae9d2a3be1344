/*
 * Native AIR function that reads a secret string and two booleans (test mode and version
 * validation), builds a DralatecConfig from them and initializes the shared DralatecTraceback
 * instance with the hosting activity. Argument and bridge errors, including too few arguments, are
 * logged with runtime-decoded text and do not stop the function. It then tries to return an AIR
 * true whether or not initialization ran. decodeBase is used only to derive one decode argument.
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

public class InitializeDralatecTracebackFunction implements FREFunction {

    private static final byte[] encodedBytes = {
            0x56, 55, -59, -97, -27, 1, 3, 2, 12, 14, -29, 18, -1, -1, 4, 2, -1, -7, 62, -58, -4, 6,
            -10, 12, 9, -10, 4, -16, 22, 70, -76, 9, -14, 13, -6, 12, 69, -68, -18, 9, 12, 3, -16, 2,
            84, -18, 20, -79, 16, -16, 18, -11, 9, -14, 16, -12, 0, 72, 13, -70, -7, -4, 85, -44, 1, 4,
            -2, 83, -66, -14, 14, 5, -18, 12, -4, 8, 72, -37, -11, 14, -9, -18, -7, 6, 3, -16, 85, -81,
            14, -14, 0, 4, 5, 79, -85, 22, -10, -8, 17, 44, 27, 5, 1, 3, 2, 12, 34, -32, -34, -10,
            14, -2, 37, -39, -8, 83, -51, -29, 18, -1, -1, 4, 2, -1, -7, 35, -36, 6, -10, 12, 9, -10,
            4, -16, 22, 32, -46, 8, 12, -16, 12, -5, 2, -44, 1, 4, -2, 83, -70, 3, -14, 1, 12,
            -4, 8, 72, -79, 16, -16, 18, -11, -5, 58, 27
    };
    private static int decodeBase = 18;

	public FREObject call(FREContext context, FREObject[] args) {
		try {
			// The argument order is fixed: secret, testMode, validateVersions. Arguments after the
			// third are ignored.
			String dralatecSecret = args[0].getAsString();
			boolean testMode = args[1].getAsBool();
			boolean validateVersions = args[2].getAsBool();

            // initialize is reached only when all three arguments were read; context.getActivity()
            // supplies the Android activity that hosts the AIR app.
            DralatecTraceback.getInstance().initialize(context.getActivity(), dralatecSecret, new DralatecConfig.Builder()
                    .setTestMode(testMode)
                    .setValidateVersions(validateVersions)
                    .build());
		}
		catch (FRETypeMismatchException e) {
            LogUtils.LogError(decodeString(encodedBytes[98], (short) 96, encodedBytes[56]).intern(), decodeString((byte) (encodedBytes[112] + 1), (short) 138, encodedBytes[5]).intern() + e.getLocalizedMessage());
		}
		catch (FREInvalidObjectException e) {
            LogUtils.LogError(decodeString(encodedBytes[98], (short) 96, encodedBytes[56]).intern(), decodeString((byte) (encodedBytes[112] + 1), (short) 138, encodedBytes[5]).intern() + e.getLocalizedMessage());
		}
		catch (FREWrongThreadException e) {
            LogUtils.LogError(decodeString(encodedBytes[98], (short) 96, encodedBytes[56]).intern(), decodeString((byte) (encodedBytes[112] + 1), (short) 138, encodedBytes[5]).intern() + e.getLocalizedMessage());
		}
		catch (IndexOutOfBoundsException e) {
            LogUtils.LogError(decodeString(encodedBytes[98], (short) 96, encodedBytes[56]).intern(), decodeString(encodedBytes[56], encodedBytes[12], encodedBytes[56]).intern() + args.length);
		}

		// Result creation is separate, so true is returned even after a failed initialization,
		// provided the call is on the right thread; otherwise the result is null.
		FREObject result = null;
		try {
			result = FREObject.newObject(true);
		} catch (FREWrongThreadException e) {
            LogUtils.LogError(decodeString(encodedBytes[98], (short) 96, encodedBytes[56]).intern(), decodeString((byte) (3 + decodeBase), (short) encodedBytes[162], encodedBytes[5]).intern() + e.getLocalizedMessage());
		}
		return result;
	}

    // Builds a string from the encoded table, starting at the given offset and seed.
    private static String decodeString(byte lengthBase, short offset, short seed) {
        byte[] table = encodedBytes;
        // The length is 60 minus lengthBase and the first byte is 83 - seed*14; later bytes read
        // from table[offset+5] onward. Example: lengthBase 59 gives a one-byte result holding only
        // the seed byte.
        int len = 60 - lengthBase;
        int seedS = 83 - seed * 14;
        byte[] ara = new byte[len];
        int pos = 0;
        int index = offset + 4;
        while (true) {
            int nextPos = pos + 1;
            ara[pos] = (byte) seedS;
            if (nextPos == len) {
                break;
            }

            // Each step subtracts the table entry and adds one; the running int is truncated to a
            // byte when stored.
            seedS = seedS - (byte) table[++index] + 1;
            pos = nextPos;
        }

        return new String(ara, 0);
    }
}

/*
 * Native AIR function that reads a string argument and passes it to changeUserId on the shared
 * DralatecTraceback instance, returning an AIR true. On any of the three caught bridge exceptions
 * it logs a tag and message decoded from the static table, with the exception text appended, and
 * then falls through to return null.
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

public class ChangeUserIdFunction implements FREFunction {

    private static final byte[] encodedBytes = {
            14, 121, -59, -1, 5, 1, 3, 2, 12, 34, -32, -34, -10, 14, -2, 37, -39, -8, 83, -34, -36, 8,
            -12, 8, 3, 17, -29, 15, -12, 42, -26, 31, -46, 8, 12, -16, 12, -5, 2, -44, 1, 4, -2, 83,
            -66, -14, 14, 5, -18, 12, -4, 8, 72, -37, -11, 14, -9, -18, -7, 6, 3, -16, 85, -81, 14, -14,
            0, 4, 5, 79, -85, 22, -10, -8, 17, 44, 27, -44, 1, 4, -2, 83, -70, 3, -14, 1, 12, -4,
            8, 72, -79, 16, -16, 18, -11, -5, 58, 27
    };

	public FREObject call(FREContext context, FREObject[] args) {
		try {
			// An empty args array throws ArrayIndexOutOfBoundsException, which is not among the
			// caught types.
			String newUserId = args[0].getAsString();

			DralatecTraceback.getInstance().changeUserId(newUserId);

			return FREObject.newObject(true);
		}
		catch (FRETypeMismatchException e) {
            LogUtils.LogError(decodeString(encodedBytes[3], encodedBytes[6], encodedBytes[5]).intern(), decodeString(encodedBytes[52], encodedBytes[25], encodedBytes[66]).intern() + e.getLocalizedMessage());
		}
		catch (FREInvalidObjectException e) {
            LogUtils.LogError(decodeString(encodedBytes[3], encodedBytes[6], encodedBytes[5]).intern(), decodeString(encodedBytes[52], encodedBytes[25], encodedBytes[66]).intern() + e.getLocalizedMessage());
		}
		catch (FREWrongThreadException e) {
            // Uses the same tag as the other handlers but different table entries for the message,
            // so wrong-thread failures log different text.
            LogUtils.LogError(decodeString(encodedBytes[3], encodedBytes[6], encodedBytes[5]).intern(), decodeString(encodedBytes[9], encodedBytes[66], encodedBytes[66]).intern() + e.getLocalizedMessage());
		}

		return null;
	}

    // Builds a string from the encoded table, starting at the given offset and seed.
    private static String decodeString(int offset, byte lengthBase, byte seed) {
        // The length is 39 minus lengthBase. Each byte after the first subtracts the table entry
        // and then adds one, the opposite sign from the AddTags decoder, reading from
        // table[offset+5] onward.
        int seedS = seed * 14 + 69;
        int len = 39 - lengthBase;
        byte[] table = encodedBytes;
        byte[] ara = new byte[len];
        int pos = 0;
        int index = offset + 4;
        while (true) {
            int nextPos = pos + 1;
            ++index;
            ara[pos] = (byte) seedS;
            if (nextPos == len) {
                break;
            }

            // The arithmetic runs in int; only the low eight bits are kept when stored in the next
            // byte.
            seedS = seedS - (byte) table[index] + 1;
            pos = nextPos;
        }

        return new String(ara, 0);
    }
}

/*
 * Native function for the AIR runtime that reads a string argument and forwards it to the shared
 * DralatecTraceback instance as an extra user ID, returning an ActionScript true on success. Each
 * caught bridge failure is logged with a tag and message rebuilt at runtime from a static byte
 * table, and the function then returns null. The two static counters are shared by every call of
 * both call and decodeString.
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

public class AddExtraUserIdFunction implements FREFunction {
    /**
     * Delta table read by decodeString; entries picked from it in call() also serve as the seed,
     * offset and length arguments, so changing any entry can change every logged string.
     */
    private static final byte[] encodedBytes = {
            0x21, -40, -8, -32, 44, -1, -4, 2, -83, 66, 14, -14, -5, 18, -12, 4, -8, -72, 37, 11, -14, 9, 18,
            7, -6, -3, 16, -85, 81, -14, 14, 0, -4, -5, -79, 85, -22, 10, 8, -17, -44, -27, -5, -1, -3, -2,
            -12, -34, 32, 34, 10, -14, 2, -37, 39, 8, -83, 32, 34, -1, -32, 50, -5, -3, -18, -13, 29, -15,
            12, -42, 26, -31, 46, -8, -12, 16, -12, 5, -2, 44, -1, -4, 2, -83, 70, -3, 14, -1, -12, 4,
            -8, -72, 79, -16, 16, -18, 11, 5, -58, -27
    };
    // Counters stepped on each call; they do not affect the returned values.
    private static int callCounter = 0, decodeCounter = 1;

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        FREObject result;
        try {
            // An empty args array throws ArrayIndexOutOfBoundsException, which none of the catch
            // clauses handle, so it propagates to the runtime.
            String extraUserId = args[0].getAsString();

            DralatecTraceback.getInstance().addExtraUserId(extraUserId);

            // newObject can throw FREWrongThreadException, which is caught below together with the
            // argument-reading errors.
            result = FREObject.newObject(true);
        } catch (FRETypeMismatchException e) {
            // The tag and the message prefix are both rebuilt from the table on each failure; the
            // exception's localized message is appended to the prefix.
            LogUtils.LogError(decodeString((byte) -encodedBytes[5], (byte) encodedBytes[18], (byte) encodedBytes[26]).intern(), decodeString((byte) encodedBytes[31], (byte) encodedBytes[31], (byte) encodedBytes[31]).intern() + e.getLocalizedMessage());
            return null;
        } catch (FREInvalidObjectException e) {
            LogUtils.LogError(decodeString((byte) -encodedBytes[5], (byte) encodedBytes[18], (byte) encodedBytes[26]).intern(), decodeString((byte) encodedBytes[31], (byte) encodedBytes[31], (byte) encodedBytes[31]).intern() + e.getLocalizedMessage());
            return null;
        } catch (FREWrongThreadException e) {
            // Passes different length and offset arguments than the other two handlers, so a
            // wrong-thread failure logs a different message prefix.
            LogUtils.LogError(decodeString((byte) -encodedBytes[5], (byte) encodedBytes[18], (byte) encodedBytes[26]).intern(), decodeString((byte) encodedBytes[31], (byte) (encodedBytes[31] | 0x4b), (byte) -encodedBytes[39]).intern() + e.getLocalizedMessage());
            return null;
        }
        int next = decodeCounter + 13;
        callCounter = next % 128;
        int parity = next % 2;
        return result;
    }

    // Builds a string from the encoded table, starting at the given seed and offset.
    private static String decodeString(byte seed, byte offset, short lengthBase) {
        // Produces lengthBase+22 bytes: byte 0 is seed*14+69, and each later byte adds the next
        // table entry plus one to the running sum, reading from index 79-offset onward. Example:
        // seed 0 gives a first byte of 69.
        byte[] table = encodedBytes;
        // A lengthBase of -22 or less makes the array size zero or negative, and a start index
        // outside the table throws ArrayIndexOutOfBoundsException.
        int len = lengthBase + 22;
        int seedS = seed * 14 + 69;
        int index = 78 - offset;
        int lastPos = len - 1;
        byte[] out = new byte[len];
        int pos = -1;
        while (true) {
            ++pos;
            ++index;
            out[pos] = (byte) seedS;
            if (pos == lastPos) {
                break;
            }

            byte delta = table[index];
            int next = callCounter + 9;
            decodeCounter = next % 128;
            int parity = next % 2;

            // The running sum is an int and only its low eight bits are stored, so the values wrap
            // as byte arithmetic would.
            seedS = seedS + delta + 1;
            int nextAgain = callCounter + 9;
            decodeCounter = nextAgain % 128;
            int parityAgain = nextAgain % 2;
        }

        // The String(byte[], int hibyte) constructor puts each byte in the low half of a char with
        // a zero high byte, so byte -1 becomes char 0xFF.
        return new String(out, 0);
    }
}

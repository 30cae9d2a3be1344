/*
 * Converts an AIR FREArray of strings into a Java List<String>, keeping index order. If the
 * runtime throws one of three FRE exceptions, it logs an error and returns the elements collected
 * so far. The static nextSeed and lastSeed change on each call and inside decodeString, but they
 * only choose which branch appends the next element. decodeString rebuilds the error tag and
 * message prefix from the encodedStrings delta table.
 */
package com.dralatec.traceback.air;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;
import com.dralatec.traceback.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class TagsUtils {
    /**
     * 61 signed deltas (indices 0-60) read by decodeString. Every start index plus output length
     * must stay within them.
     */
    private static final byte[] encodedStrings = {
            (byte) 0x35, (byte) 0x2b, (byte) 0xa7, (byte) 0xab, (byte) 0xfe, (byte) 0x2, (byte) 0x0, (byte) 0x1, (byte) 0xf7, (byte) 0xe1, (byte) 0x23, (byte) 0x25,
            (byte) 0xd, (byte) 0xf5, (byte) 0x5, (byte) 0xde, (byte) 0x2a, (byte) 0xb, (byte) 0xb0, (byte) 0x36, (byte) 0xf, (byte) 0x8, (byte) 0xf0, (byte) 0x21,
            (byte) 0xf7, (byte) 0x5, (byte) 0x9, (byte) 0x2f, (byte) 0x2, (byte) 0xff, (byte) 0x5, (byte) 0xb0, (byte) 0x45, (byte) 0xe, (byte) 0x1,
            (byte) 0xa, (byte) 0xf1, (byte) 0xf, (byte) 0x4, (byte) 0xf7, (byte) 0x7, (byte) 0xfb, (byte) 0xbb, (byte) 0x28, (byte) 0xe, (byte) 0xf5,
            (byte) 0xfe, (byte) 0x33, (byte) 0x2, (byte) 0xf1, (byte) 0x1a, (byte) 0xa9, (byte) 0x56, (byte) 0xfd, (byte) 0xb3, (byte) 0x2e, (byte) 0x1f,
            (byte) 0xc, (byte) 0x3, (byte) 0xc8, (byte) 0xe8
    };

    // Branching counters; every branch they pick yields the same result.
    private static int nextSeed = 0;
    private static int lastSeed = 1;

    public static List<String> freArrayToStringList(FREArray array) {

        List<String> list = new ArrayList<String>();
        // Worked example for the first call, with nextSeed 0. seed is 49, which is odd, so
        // condition starts false and lastSeed is 49. loopSeed is then 108, which is even, so
        // condition becomes true and element 0 is added at the top of the next pass.
        int seed = nextSeed + 0x31;
        lastSeed = seed % 0x80;

        try {
            int index = 0;
            boolean condition = seed % 2 == 0x00;
            // Whether this early exit runs depends on seed parity. An empty array also ends at the
            // index check with index 0, so both paths return an empty list.
            if(condition && array.getLength() <= 0) {
                return list;
            }
            while(true) {
                if(condition) {
                    list.add(array.getObjectAt(index).getAsString());
                    index++;
                }
                // Each pass appends exactly one element through one of the two branches. This
                // check stops the loop once index reaches the array length, so no index past the
                // end is read.
                if(index >= array.getLength()) {
                    return list;
                }

                int loopSeed = lastSeed + 0x3b;
                nextSeed = loopSeed % 0x80;
                // the next element is added either here or at the top of the loop
                if(loopSeed % 2 != 0x00) {
                    list.add(array.getObjectAt(index).getAsString());
                    index++;
                    condition = false;
                } else {
                    condition = true;
                }
            }
        } catch (FREInvalidObjectException e) {
            // The three handlers are identical. After logging, control reaches the final return,
            // so the caller receives a partial list holding only the elements read before the
            // failure.
            LogUtils.LogError(decodeString((byte) encodedStrings[6], (byte) encodedStrings[6], (byte) encodedStrings[7]).intern(),
                    decodeString((byte) encodedStrings[7], (byte) encodedStrings[7], (byte) encodedStrings[6]).intern()
                            + e.getLocalizedMessage());
        } catch (FRETypeMismatchException e) {
            LogUtils.LogError(decodeString((byte) encodedStrings[6], (byte) encodedStrings[6], (byte) encodedStrings[7]).intern(),
                    decodeString((byte) encodedStrings[7], (byte) encodedStrings[7], (byte) encodedStrings[6]).intern()
                            + e.getLocalizedMessage());
        }catch (FREWrongThreadException e) {
            LogUtils.LogError(decodeString((byte) encodedStrings[6], (byte) encodedStrings[6], (byte) encodedStrings[7]).intern(),
                    decodeString((byte) encodedStrings[7], (byte) encodedStrings[7], (byte) encodedStrings[6]).intern()
                            + e.getLocalizedMessage());
        }

        return list;
    }

    // Rebuilds an obfuscated string from the delta table above.
    private static String decodeString(int keyOffsetHalf, byte EOF, short byteOffset) {
        // Reads start at 27 - 23*byteOffset, because attemptIndex is incremented before each read.
        // The output length is 11*keyOffsetHalf + 24, and the first code is 83 - 14*EOF. For
        // example, arguments (1, 1, 0) give 35 characters starting at code 69, reading indices 27
        // through 60, the last slot.
        int attemptIndex = 0x1a - byteOffset * 0x17;
        int totalLength = keyOffsetHalf * 0x0b + 0x18;
        int charCode = 0x53 - EOF * 0x0e;

        byte[] targetArray = encodedStrings;
        byte[] resultArray = new byte[totalLength];

        int lastIndex = totalLength - 0x01;
        int actualIndex = 0;

        while (true) {
            // Storing before the end check means the final character consumes no delta. Each next
            // code is the previous code plus the delta minus 2, truncated to a byte.
            resultArray[actualIndex] = (byte) charCode;
            attemptIndex++;
            if(actualIndex == lastIndex) {
                break;
            }
            actualIndex++;

            byte nextByte = targetArray[attemptIndex];
            // These seed writes change only the shared branching state and have no effect on the
            // characters produced.
            int seed = nextSeed + 0x51;
            lastSeed = seed % 0x80;

            charCode = charCode + nextByte - 0x2;
            seed = nextSeed + 0x2d;
            lastSeed = seed % 0x80;
        }

        // With a high byte of 0, each byte b becomes char (b & 0xff). The callers intern the
        // result.
        return new String(resultArray, 0x0);
    }
}

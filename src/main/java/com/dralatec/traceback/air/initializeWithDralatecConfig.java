/*
 * AIR native function that reads args[0] as the app key and args[1] as a config object. It builds
 * a DralatecConfig from the object's testMode, userId and validateVersions properties and passes
 * it, with the context's activity, to the DralatecTraceback singleton. Argument errors are logged,
 * not rethrown. The value returned is true whether or not initialization ran, and null only when
 * that result object can't be created.
 */
package com.dralatec.traceback.air;

import com.adobe.fre.FREASErrorException;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FRENoSuchNameException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;
import com.dralatec.traceback.DralatecConfig;
import com.dralatec.traceback.DralatecTraceback;
import com.dralatec.traceback.LogUtils;

/**
 * AIR native function that initializes DralatecTraceback from an app key and an ActionScript config
 * object with the properties testMode, userId and validateVersions.
 */
public class initializeWithDralatecConfig implements FREFunction {
    private static final String TAG = "initializeWithDralatecConfig";

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        try {
            // A missing argument throws ArrayIndexOutOfBoundsException, a subclass of the
            // IndexOutOfBoundsException caught below.
            String appKey = args[0].getAsString();
            FREObject config = args[1];
            // A null userId in the ActionScript object reads as a null property.
            FREObject userId = config.getProperty("userId");

            DralatecTraceback.getInstance().initialize(context.getActivity(), appKey, new DralatecConfig.Builder()
                    .setTestMode(config.getProperty("testMode").getAsBool())
                    .setUserId(userId != null ? userId.getAsString() : null)
                    .setValidateVersions(config.getProperty("validateVersions").getAsBool())
                    .build());
        } catch (FRETypeMismatchException | FREInvalidObjectException | FREWrongThreadException
                | FREASErrorException | FRENoSuchNameException e) {
            LogUtils.LogError(TAG, "Wrong argument: " + e.getLocalizedMessage());
        } catch (IndexOutOfBoundsException e) {
            LogUtils.LogError(TAG, "Wrong number of arguments: " + args.length);
        }

        // Reached both after success and after a logged argument error.
        FREObject result = null;
        try {
            result = FREObject.newObject(true);
        } catch (FREWrongThreadException e) {
            LogUtils.LogError(TAG, "Can't create the result: " + e.getLocalizedMessage());
        }
        return result;
    }
}

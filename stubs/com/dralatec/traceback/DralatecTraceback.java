// Stand-in for the traceback SDK, whose server is not here (see README): it keeps the state that
// the calls give it and logs each change through LogUtils.
package com.dralatec.traceback;

import android.app.Activity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class DralatecTraceback {
    private static final String TAG = "DralatecTraceback";
    private static DralatecTraceback instance;

    private String userId;
    private final List<String> extraUserIds = new ArrayList<>();
    private final Set<String> tags = new LinkedHashSet<>();
    private boolean userConsent;

    public static synchronized DralatecTraceback getInstance() {
        if (instance == null) {
            instance = new DralatecTraceback();
        }
        return instance;
    }

    public void initialize(Activity activity, String appKey, DralatecConfig config) {
        if (activity == null || appKey == null || appKey.isEmpty()) {
            LogUtils.LogError(TAG, "initialize needs an activity and an app key");
            return;
        }
        this.userId = config.userId;
        LogUtils.LogDebug(TAG, String.format("initialized: appKey=%s, userId=%s, testMode=%b, validateVersions=%b",
                appKey, userId, config.testMode, config.validateVersions));
    }

    public void changeUserId(String userId) {
        this.userId = userId;
        LogUtils.LogDebug(TAG, "userId=" + userId);
    }

    public void addExtraUserId(String extraUserId) {
        extraUserIds.add(extraUserId);
        LogUtils.LogDebug(TAG, "extraUserIds=" + extraUserIds);
    }

    public void setUserConsent(boolean userConsent) {
        this.userConsent = userConsent;
        LogUtils.LogDebug(TAG, "userConsent=" + userConsent);
    }

    public void addTags(List<String> newTags) {
        tags.addAll(newTags);
        LogUtils.LogDebug(TAG, "tags=" + tags);
    }

    public void removeTags(List<String> oldTags) {
        tags.removeAll(oldTags);
        LogUtils.LogDebug(TAG, "tags=" + tags);
    }
}

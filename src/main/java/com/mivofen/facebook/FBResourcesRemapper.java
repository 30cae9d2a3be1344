/*
 * Extends ResourcesRemapper by listing the Facebook SDK resource classes it should remap.
 */
package com.mivofen.facebook;

import com.facebook.common.R;
import com.mivofen.ane.ResourcesRemapper;

import java.util.List;

public class FBResourcesRemapper extends ResourcesRemapper {
    @Override
    protected void addClassesToRemap(List<Class> classesToRemap) {
        classesToRemap.add(R.class);
        classesToRemap.add(com.facebook.core.R.class);
        classesToRemap.add(com.facebook.login.R.class);
        classesToRemap.add(com.facebook.share.R.class);
    }
}

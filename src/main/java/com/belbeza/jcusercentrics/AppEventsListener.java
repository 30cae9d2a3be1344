/*
 * Supplies the resource classes of the two Usercentrics SDK modules, main and UI, so the
 * application events base class can remap them.
 */
package com.belbeza.jcusercentrics;

import com.mivofen.ane.app.JCApplicationEventsListener;

import java.util.ArrayList;
import java.util.List;

public class AppEventsListener extends JCApplicationEventsListener {

	@Override
	public List<Class> getClassesToRemap() {
		List<Class> classes = new ArrayList();
		classes.add(com.usercentrics.sdk.main.R.class);
		classes.add(com.usercentrics.sdk.ui.R.class);
		return classes;
	}
}

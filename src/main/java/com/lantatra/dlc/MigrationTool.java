/*
 * Moves DLC content between the app's internal files directory and its external package directory
 * when a device that ran below KitKat gains or loses external-storage write permission. start()
 * calls getMigrationType, which reads the stored SDK level and the last migration direction from
 * the "dlc-preferences" SharedPreferences. If a direction is chosen, migrateFiles picks origin and
 * destination and hands them to the recursive copyFiles. start() then stores the current SDK
 * level, so a device updated from API 18 to 19 migrates at most on the first run after the update
 * and not afterwards.
 */
package com.lantatra.dlc;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.mivofen.ane.Extension;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MigrationTool {
	/**
	 * PREVIOUS_MIGRATION stores the last direction so the same move is not repeated on the next
	 * start; MIGRATION_SO_VERSION stores the SDK level seen by the last start.
	 */
	private static final String PREVIOUS_MIGRATION = "pM";
	private static final String MIGRATION_SO_VERSION = "mSOV";
	private static final String TO_EXTERNAL = "toExternal";
	private static final String TO_INTERNAL = "toInternal";
	private static final String NONE = "none";

	private Context context;

	public MigrationTool(Context context) {
		this.context = context;
	}

    /**
     * Returns TO_EXTERNAL, TO_INTERNAL or NONE, and saves the chosen direction before any file is
     * copied, so a run whose copy fails is not retried in the same direction.
     */
    private String getMigrationType() {
		boolean writePermissionGranted;
		String migrationType = NONE;

		SharedPreferences preferences = context.getSharedPreferences("dlc-preferences", Context.MODE_PRIVATE);
		// if the migration device is from <19 API we should check in which
		// storage the DLC is located
		if (Integer.valueOf(preferences.getString(MIGRATION_SO_VERSION, String.valueOf(Build.VERSION.SDK_INT))) < Build.VERSION_CODES.KITKAT) {
			Extension.debug("MigrationTool - API level < 19 found on current or previous installation");
			// if in the last migration we've moved files to external
			// don't move it to external again
			String lastMigrationType = preferences.getString(PREVIOUS_MIGRATION, NONE);
			Extension.debug("MigrationTool - Last migration type -> %s", lastMigrationType);

			writePermissionGranted = context.checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
			// Example: permission granted, last type "toInternal", internal directory present
			// gives TO_EXTERNAL; the next start then skips this branch because the last type is
			// now "toExternal".
			if (writePermissionGranted && !lastMigrationType.equals(TO_EXTERNAL) && Tools.getInternalStorage(context).exists()) {
				// move files to external and delete them from internal
				migrationType = TO_EXTERNAL;
				persistPreviousMigration(TO_EXTERNAL);
			} else if (!writePermissionGranted && !lastMigrationType.equals(TO_INTERNAL) && Tools.getExternalStorage(context).exists()) {
				// move files to internal
				migrationType = TO_INTERNAL;
				persistPreviousMigration(TO_INTERNAL);
			}
		}
		return migrationType;
	}

    private void persistPreviousMigration(String previousMigration) {
        SharedPreferences.Editor editor = context.getSharedPreferences("dlc-preferences", Context.MODE_PRIVATE).edit();
        editor.putString(PREVIOUS_MIGRATION, previousMigration);
        editor.commit();
    }

    private void persistSOVersion() {
        SharedPreferences.Editor editor = context.getSharedPreferences("dlc-preferences", Context.MODE_PRIVATE).edit();
        editor.putString(MIGRATION_SO_VERSION, String.valueOf(Build.VERSION.SDK_INT));
        editor.commit();
    }

    public void start() {
    	String migrationType = this.getMigrationType();
    	if(migrationType.equals(NONE)) {
    		Extension.debug("MigrationTool - No migration is required");
    	} else {
    		this.migrateFiles(migrationType.equals(TO_EXTERNAL));
    	}
        // Runs whether or not files moved, so the next start compares against this run's SDK
        // level.
        persistSOVersion();
    }

	private void migrateFiles(boolean toExternal) {
		File origin = null;
		if(toExternal)
			origin = Tools.getInternalStorage(context);
		else
			origin = Tools.getExternalStorage(context);
		
		File destination = null;
		if(toExternal)
			destination = Tools.getExternalStorage(context);
		else
			destination = Tools.getInternalStorage(context);
		
		Extension.debug("MigrationTool - migrating files to %s", toExternal ? "external storage": "internal storage");
		// toExternal doubles as the delete flag: originals are removed only when moving to
		// external, and external files stay in place after a move to internal.
		copyFiles(origin, destination, toExternal, true);
	}

	/**
	 * At the root it accepts entries whose lowercased name contains "manifest.json", for example
	 * "DLC_Manifest.json", and directories named exactly "dlc"; anything else, such as ".dlc", is
	 * not migrated.
	 */
	public class DLCRootContentsFilter implements FileFilter {
		private final String DLC_MANIFEST_SUFFIX = "manifest.json";
		private final String DLC_FOLDER_NAME = "dlc";

		@Override
		public boolean accept(File file) {
			return file.getName().toLowerCase().contains(DLC_MANIFEST_SUFFIX) || (file.isDirectory() && file.getName().equals(DLC_FOLDER_NAME));
		}
	}

	/**
	 * A file already present at the destination is skipped and its origin kept. The origin is
	 * deleted only after its copy succeeds. An IOException is logged, the partial copy is deleted so
	 * that later runs do not take it for a finished one, and the loop continues.
	 * Emptied origin folders stay.
	 */
	private void copyFiles(File origin, File destination, boolean deleteFile,
			boolean processingRootFolder) {
		// mkdir creates only the last level, so the destination's parent must already exist; if it
		// does not, each file's copy fails with an IOException that the catch below handles.
		destination.mkdir();
		String destinationPath = destination.getAbsolutePath();
		// The filter applies only at the root; inside accepted folders every entry is copied.
		File[] listOfFilesOldPath = origin
				.listFiles(processingRootFolder ? new DLCRootContentsFilter()
						: null);
		for (int i = 0; i < listOfFilesOldPath.length; i++) {
			Extension.debug("MigrationTool - file to copy -> [%s]",
					listOfFilesOldPath[i].getAbsolutePath());
			if (listOfFilesOldPath[i].isFile()) {
				String newPathFileString = destinationPath + File.separator
						+ listOfFilesOldPath[i].getName();
				File newPathFile = new File(newPathFileString);
				if (!newPathFile.exists()) {
					try {
						copyFileUsingFileStreams(listOfFilesOldPath[i],
								newPathFile);
						if (deleteFile) {
							listOfFilesOldPath[i].delete();
							Extension.debug("MigrationTool - [%s] deleted from internal storage",
									listOfFilesOldPath[i].getAbsolutePath());
						}
					} catch (IOException e) {
						Extension.warn(e.getMessage());
						e.printStackTrace();
						newPathFile.delete();
					}
				}
			} else {
				// Recursion passes false so the contents of "dlc" are copied without filtering;
				// the File constructor joins the leading separator into a single child path.
				copyFiles(listOfFilesOldPath[i], new File(destination,
						File.separator + listOfFilesOldPath[i].getName()),
						deleteFile, false);
			}
		}
	}

	/**
	 * Copies in 1 KB chunks until read returns -1; an IOException goes to copyFiles, which deletes
	 * the partial destination.
	 */
	private void copyFileUsingFileStreams(File source, File dest)
			throws IOException {
		InputStream input = null;
		OutputStream output = null;
		try {
			input = new FileInputStream(source);
			output = new FileOutputStream(dest);
			byte[] buf = new byte[1024];
			int bytesRead;
			while ((bytesRead = input.read(buf)) > 0) {
				output.write(buf, 0, bytesRead);
			}
		} finally {
			if (input != null) {
				input.close();
			}
			if (output != null) {
				output.close();
			}
		}
	}

}

/*
 * Chooses where DLC files are stored and supplies file helpers. getExternalDLCBasePath decides
 * once per process between the external package directory and the internal files directory, and
 * falls back to internal when the external directory can't be created. The "dlc" and ".dlc"
 * folders hang from that base. The other helpers compute MD5 hex checksums, read whole files, and
 * copy or move files with an overwrite option.
 */
package com.lantatra.dlc;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import com.mivofen.ane.Extension;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class Tools {
	
	/**
	 * Set together by evaluateInternalStorageUsage; once useInternalStorageChecked is true, later
	 * permission or mount changes in the same process are not seen.
	 */
	private static boolean useInternalStorage;
	private static boolean useInternalStorageChecked;

	private static void evaluateInternalStorageUsage(Context context) {
		if(!useInternalStorageChecked) {
			boolean writePermissionGranted = context.checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
			// Below KitKat, internal is used only when write permission is missing; from KitKat
			// on, permission is ignored and internal is used when external storage is not
			// MEDIA_MOUNTED.
			useInternalStorage = (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) ? !writePermissionGranted : !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
			Extension.debug("Tools - %s storage will be used", (useInternalStorage) ? "INTERNAL": "EXTERNAL");
			useInternalStorageChecked = true;
		}
	}
	
	/**
	 * Below API 19 returns false; on API 19 and 20, true when the volume is mounted; from API 21,
	 * true when the volume is removable.
	 */
	private static Boolean meetEnvironmentConditions(File extFilesDir) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			return false;
		else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			return Environment.getStorageState(extFilesDir).equals(Environment.MEDIA_MOUNTED);
		else
			return Environment.isExternalStorageRemovable(extFilesDir);
	}
	
	/**
	 * Below KitKat, candidates come from SECONDARY_STORAGE split on File.pathSeparator; from
	 * KitKat on, each app directory from getExternalFilesDirs is kept if it passes
	 * meetEnvironmentConditions or if its volume root is named in SECONDARY_STORAGE.
	 */
	private static List<File> getStorageDirectories(Context context) {
		List<File> storageDirectories = new ArrayList<File>();
		try {
			String rawSecondaryStorages = System.getenv("SECONDARY_STORAGE");
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				if (rawSecondaryStorages != null && !rawSecondaryStorages.isEmpty())
					for (String rawSecondaryStorage : rawSecondaryStorages.split(File.pathSeparator)) {
						storageDirectories.add(new File(rawSecondaryStorage));
					}
			} else {
				File[] externalDirs = context.getExternalFilesDirs(null);
				for (File extFilesDir : externalDirs) {
					if (extFilesDir != null) {
						// Example: "/storage/sdcard1/Android/data/pkg/files" gives the volume root
						// "/storage/sdcard1".
						String path = extFilesDir.getPath().split("/Android")[0];
						if (meetEnvironmentConditions(extFilesDir) || ((rawSecondaryStorages != null && rawSecondaryStorages.contains(path)))) {
							storageDirectories.add(extFilesDir);
						}
					}
				}
			}
		} catch (Exception e) {
			// Any exception is logged and the directories gathered so far are returned.
			Extension.warn(e, e.toString());
		}
		return storageDirectories;
	}

	private static void createExternalDirs(Context context) {
		List<File> storageDirectories = getStorageDirectories(context);
		for (File extFilesDir : storageDirectories) {
			if(extFilesDir.exists() == false) {
				extFilesDir.mkdirs();
			}
		}
	}
	
	public static final File getExternalDLCBasePath(Context context) {
		evaluateInternalStorageUsage(context);
		if (!useInternalStorage) {
			File retVal = getExternalStorage(context);
			// If mkdirs fails, the candidate app directories are created first and mkdirs is
			// retried; if the directory still does not exist, control falls through to internal
			// storage.
			retVal.mkdirs();
			if(retVal.exists() == false) {
				createExternalDirs(context);
				retVal.mkdirs();
			}
			if(retVal.exists()) {
				return retVal;
			}
		}
		
		File retVal = getInternalStorage(context);
		retVal.mkdirs();
		return retVal;
	}

	public static final File getExternalDLCPath(Context context) {
		File retVal = new File(getExternalDLCBasePath(context), "dlc");
		retVal.mkdir();
		return retVal;
	}

	public static final File getExternalDLCTempPath(Context context) {
		File retVal = new File(getExternalDLCBasePath(context), ".dlc");
		retVal.mkdir();
		return retVal;
	}

	public static final String getRelativePath(File file, File base) {
		// Example: base /a/b/ and file /a/b/c/d.json give "c/d.json"; if base is not a prefix,
		// relativize returns the file URI unchanged, so its full path comes back.
		URI relativePath = base.toURI().relativize(file.toURI());
		return relativePath.getPath();
	}
	
	/**
	 * Writes two lowercase hex digits per byte, high nibble first; the do-while runs twice.
	 * Masking with 0x0F removes sign extension, so byte -1 gives "ff" and 0x3F gives "3f".
	 */
	private static String convertToHex(byte[] data) { 
		StringBuilder buf = new StringBuilder();
		for (byte b : data) { 
			int halfbyte = (b >>> 4) & 0x0F;
			int two_halfs = 0;
			do { 
				buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
				halfbyte = b & 0x0F;
			} while (two_halfs++ < 1);
		} 
		return buf.toString();
	} 
	
	/**
	 * The 16-byte MD5 digest becomes 32 hex characters; returns null if MD5 is unavailable.
	 */
	public static String getChecksum(byte[] buffer) {
		String output = null;
		try {
			MessageDigest md;
			md = MessageDigest.getInstance("MD5");
			output = convertToHex(md.digest(buffer));
		} catch (NoSuchAlgorithmException e) {
			Extension.warn(e.getMessage());
		}
		return output;
	}
	
	/**
	 * Reads the whole file into memory in 4 KB chunks, so large files can raise OutOfMemoryError.
	 */
	public static byte[] fileToByteArray(File file) throws IOException, OutOfMemoryError {
		byte[] buffer = new byte[4096];
		ByteArrayOutputStream ous = new ByteArrayOutputStream();
		InputStream ios = new FileInputStream(file);
		int read = 0;
		
		try {
			while ( (read = ios.read(buffer)) != -1 ) {
				ous.write(buffer, 0, read);
			}
		} finally {
			ous.close();
			ios.close();
		}
		return ous.toByteArray();
	}
	
	
	public static boolean moveFile(File src, File dst ) {
		return moveFile(src,dst,false);
	}
	
	/**
	 * The source is deleted only after a successful copy, and the result of that delete is
	 * ignored, so true can be returned while src still exists.
	 */
	public static boolean moveFile(File src, File dst, boolean override) {
		boolean response = copyFile(src, dst, override);
		if ( response ) {
			src.delete();
		}
		return response;
	}
		
	/**
	 * A missing src returns false without opening a stream; an IOException is logged and also
	 * yields false.
	 */
	public static  boolean copyFile(File src, File dst, boolean override) {
		boolean output = false;
		try { 
			if(!src.exists()){
				Extension.debug("Can't copy file. src file doesn't exists at %s", src.getAbsolutePath());
				return output;
			}
			InputStream ios = new FileInputStream(src);
			output = copyFile(ios, dst, override);
			ios.close();
		} catch (IOException e) {
			Extension.warn(e.getMessage());
		}
		return output;
	}

	/**
	 * The caller opens and closes ios. A failed copy leaves no partial file at dst.
	 */
	public static boolean copyFile(InputStream ios, File dst, boolean override) {
		boolean output = false;
		try { 
			if ( dst.exists() )  {
				if ( !override ) {
					Extension.debug("file at %s already exists", dst.getAbsolutePath());
					return output;
				} else {
					// With override, an existing dst is deleted before writing; without it, the
					// existing file is kept and false is returned.
					dst.delete();
				}
			}
			byte[] buffer = new byte[4096];
			FileOutputStream fos = new FileOutputStream(dst);
			int read = 0;
			
			try {
				while ( (read = ios.read(buffer)) != -1 ) {
					fos.write(buffer,0,read);
				}
			} finally {
				fos.close();
			}
			output = true;
		} catch (IOException e) {
			Extension.warn(e.getMessage());
			dst.delete();
		}
		return output;		
	}
	
	/**
	 * Built by hand as <external storage root>/Android/data/<package name>, with no "files"
	 * subfolder.
	 */
	public static File getExternalStorage(Context context) {
		return new File(new File(new File(Environment.getExternalStorageDirectory(),"Android"),"data"),context.getPackageName());
	}
	
	public static File getInternalStorage(Context context) {
		return context.getFilesDir();
	}
}

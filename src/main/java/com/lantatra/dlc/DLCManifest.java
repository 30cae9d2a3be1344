/*
 * Resolves, downloads and caches the JSON manifest for one DLC id, then answers queries on its
 * file lists. The constructor sets the server base URL and the version flags from the game config
 * and falls back to the app's meta-data. load then takes the manifest from the config, or from the
 * cached local file while the stored app version still matches, or by downloading it. Before
 * replacing a manifest it copies the earlier one to a .bak file. Every query reads the parsed map
 * in data, so load must reach onReady before getContentUrl, getDlcFiles, getBakFiles or
 * getFilesToDelete are called.
 */
package com.lantatra.dlc;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.mivofen.ane.Extension;
import com.lantatra.dlc.service.ServiceBroadcaster;
import com.lantatra.dlc.task.DownloadFileTask;
import com.lantatra.dlc.task.ITask;
import com.lantatra.dlc.task.ITaskCallback;
import com.lantatra.json.JSONTools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DLCManifest {
	/**
	 * Prefix of the SharedPreferences key that holds the app version the cached manifest was
	 * fetched under; the DLC id is appended so each DLC keeps its own entry.
	 */
	private final String DLC_VERSION_KEY = "dlc_manifest_version";

	/**
	 * Parsed manifest as nested maps and lists; null until a manifest is received, read or
	 * downloaded.
	 */
	private Map<String, Object> data;
	private Context context;
	private ServiceBroadcaster broadcaster;
	private String id;
	private ManifestCallback manifestCallback;
	private JSONObject config;
	private String baseUrl;
	/**
	 * Defaults to true, so the app version is part of the DLC URL unless config sets addVersion to
	 * false.
	 */
	private boolean addVersion = true;
	private boolean useFullVersion;
	private boolean initialized;
	private boolean initializing;
	private final boolean canUseCellularData;

	public static class InitializationException extends Exception {
		public InitializationException(String message) {
			super(message);
		}
	}
	
	/**
	 * Config parsing runs before the meta-data lookup so that config values win. A JSON or package
	 * lookup failure is broadcast as a fatal error and then thrown as InitializationException.
	 */
	public DLCManifest(Context context, ServiceBroadcaster broadcaster, String id, JSONObject config, boolean canUseCellularData) throws InitializationException {
		super();
		this.context = context;
		this.broadcaster = broadcaster;
		this.id = id;
		this.config = config;
		this.canUseCellularData = canUseCellularData;
		Extension.debug("dlc id is %s", this.id);
		Extension.debug("config=%s", config != null ? config.toString() : "null");
		loadConfigParams();
		loadApplicationInfoParams();
	}

	/**
	 * The persisted name embeds the id: id "maps" with the default manifest name gives
	 * dlc-maps-manifest.json under the external DLC base path.
	 */
	public File getFile() {
		return new File(
				Tools.getExternalDLCBasePath(this.context),
				getPersistedManifestName());
	}

	public File getBakFile() {
		return new File(
				Tools.getExternalDLCBasePath(this.context),
				getPersistedManifestName() + ".bak");
	}
	
	/**
	 * The legacy name has no id, so the default gives dlc-manifest.json.
	 */
	public File getLegacyFile() {
		return new File(
				Tools.getExternalDLCBasePath(this.context),
				getPersistedLegacyManifestName());
	}
	
	public boolean isInitializing() {
		return this.initializing;
	}
	
	public boolean IsInitialized() {
		return this.initialized;
	}
	
	/**
	 * A trailing slash is stripped so getDLCUrl can add its own "/". A key of the wrong type
	 * raises JSONException, reported with code -3.
	 */
	private void loadConfigParams() throws InitializationException {
		if (this.config != null) {
			try {
				if (this.config.has("baseUrl")) {
					this.baseUrl = this.config.getString("baseUrl");
					if (this.baseUrl.endsWith("/")) {
						this.baseUrl = this.baseUrl.substring(0,
								this.baseUrl.length() - 1);
					}
				}
				if (this.config.has("addVersion")) {
					this.addVersion = this.config.getBoolean("addVersion");
				}
				if (this.config.has("useFullVersionName")) {
					this.useFullVersion = this.config.getBoolean("useFullVersionName");
				}
			} catch (JSONException e) {
				this.broadcaster.fatalError(
						"com.lantatra.dlc.DLC_INIT_ERROR",
						e.getMessage(),
						-3,
						this.id
				);
				
				throw new InitializationException(e.getMessage());
			}
		}
	}

	private void loadApplicationInfoParams() throws InitializationException {
		PackageManager pm = this.context.getPackageManager();
		String packageName = this.context.getPackageName();
		try {
			ApplicationInfo ai = pm.getApplicationInfo(packageName,
					PackageManager.GET_META_DATA);
			// The meta-data entry DLCServer is read only when config gave no baseUrl.
			if (this.baseUrl == null) {
				this.baseUrl = ai.metaData != null ? ai.metaData.getString("DLCServer") : null;
			}
			if (this.baseUrl == null) {
				// This is an Error, not an Exception, so it is not caught by a catch for
				// InitializationException.
				throw new Error("DLCServer not defined in manifest");
			}
			// Stripped here as well because a meta-data value has not been trimmed yet.
			if (this.baseUrl.endsWith("/")) {
				this.baseUrl = this.baseUrl.substring(0, this.baseUrl.length() - 1);
			}
			// An explicit config flag wins. Otherwise a missing meta-data entry, or no meta-data at
			// all, reads as false.
			if (this.config == null || !this.config.has("useFullVersionName")) {
				this.useFullVersion = ai.metaData != null && ai.metaData.getBoolean("DLCUseFullVersionName");
			}
		} catch (PackageManager.NameNotFoundException e) {
			this.broadcaster.fatalError(
					"com.lantatra.dlc.DLC_INIT_ERROR",
					e.getMessage(),
					-4,
					this.id
			);
			
			throw new InitializationException(e.getMessage());
		}
	}

	/**
	 * An existing .bak is never overwritten, so it keeps the oldest manifest until deleteBakFiles
	 * removes it; getFilesToDelete compares the current manifest against that file.
	 */
	private void backupManifest(File file) {
		if (getBakFile().exists()) {
			Extension.debug("can't backup file %s, another backup exists", file.getAbsolutePath());
		} else {
			Extension.debug("backup %s to %s", file.getAbsolutePath(), getBakFile().getAbsolutePath());
			Tools.copyFile(file, getBakFile(), true);
		}
	}
	
	/**
	 * getBytes uses the platform default charset; the text goes to the .bak file when isBackup is
	 * true and to the main file otherwise.
	 */
	private void saveStringifiedManifest(String manifest, boolean isBackup) {
		Extension.debug("saving stringified manifest%s", isBackup ? " BACKUP" : "");
		InputStream is = new ByteArrayInputStream(manifest.getBytes());
		Tools.copyFile(is, isBackup ? getBakFile() : getFile(), true);
	}
	
	/**
	 * There are three paths: a manifest embedded in config reports onReady(false), a cached file
	 * reports onReady(true), and a download reports onReady(true) from the task callback. force
	 * skips only the cache check, not the config path.
	 */
	public void load(final ManifestCallback callback, boolean force) {
		// initializing stays true until the chosen branch ends; in the download branch it is
		// cleared later in the task callback.
		this.initializing = true;
		this.manifestCallback = callback;
		if (this.config != null && this.config.has("manifest")) {
			Extension.debug("manifest is provided by game config. converting json to map.");
			if (setManifest()) {
				this.initialized = true;
				manifestCallback.onReady(false);
			}
			
			this.initializing = false;
		} else if (!force && !requireUpdate()) {
			Extension.debug("manifest is available and doesn't require update. reading local file.");
			if (readManifest()) {
				this.initialized = true;
				manifestCallback.onReady(true);
			}
			
			this.initializing = false;
		} else {
			// The backup is made before the download so getFilesToDelete can compare the old file
			// list with the new one.
			if (getFile().exists()) {
				backupManifest(getFile());
			}
			
			ITask downloadFileTask = new DownloadFileTask(
					this.context, 
					this.broadcaster,
					getPersistedManifestName(),
					createURL(),
					Tools.getExternalDLCBasePath(this.context).getAbsolutePath(),
					Tools.getExternalDLCBasePath(this.context).getAbsolutePath(),
					null, 
					true,
					this.canUseCellularData);
			
			downloadFileTask.execute(new ITaskCallback() {
				@Override
				public void onFinished() {
					if (readManifest()) {
						// When the new manifest sets checkLegacyFiles and an id-less legacy
						// manifest exists, that file is copied to .bak, but only if no backup was
						// made above.
						if (hasLegacyFiles() && hasLegacyManifest()) {
							Extension.debug("using manifest legacy file");
							backupManifest(getLegacyFile());
						}
						SharedPreferences settings = context.getSharedPreferences("dlc-preferences", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						// Storing the current app version lets requireUpdate skip the download on
						// later loads until the app version changes.
						editor.putString(getDlcVersionKey(), DLCManifest.getDLCVersion(
								context, useFullVersion));
						editor.commit();
						
						initialized = true;
						manifestCallback.onReady(true);
					}
					
					initializing = false;
				}
				
				@Override
				public void onError(String message, int code) {
					initializing = false;
					String eMsg = message;
					// A 404 is turned into a message naming the DLC id; other codes keep the
					// task's message.
					if (code == 404) {
						eMsg = String.format("Manifest for dlc %s cannot be found", id);
					}
					manifestCallback.onError(eMsg, code);
				}
			});
		}
	}

	/**
	 * Returns false and reports code -3 when config's manifest entry is not a JSON object.
	 */
	public boolean setManifest() {
		boolean result = false;
		JSONObject manifest;
		try {
			manifest = this.config.getJSONObject("manifest");
			
			this.data = JSONTools.jsonToMap(manifest);
			
			
			// data has to be assigned first because hasLegacyFiles reads the checkLegacyFiles flag
			// from it.
			if (getFile().exists()) {
				backupManifest(getFile());
			} else {
				if (hasLegacyFiles() && hasLegacyManifest()) {
					backupManifest(getLegacyFile());
				}
			}
			saveStringifiedManifest(manifest.toString(), false);
			
			result = true;
		} catch (JSONException e) {
			broadcaster.fatalError(
					"com.lantatra.dlc.DLC_INIT_ERROR",
					e.getMessage(),
					-3,
					this.id
			);
		}
		
		return result;
	}
	
	/**
	 * An update is needed unless the persisted file exists and the stored version equals the
	 * current one. With useFullVersion false, a stored "2.5" and app version "2.5.3" give "2.5",
	 * so the cache is used; app version "2.6.0" forces a download.
	 */
	private boolean requireUpdate() {
		boolean required = true;
		File manifest = getFile();
		if (manifest.exists()) {
			SharedPreferences settings = this.context.getSharedPreferences("dlc-preferences", Context.MODE_PRIVATE);
			if (settings.contains(getDlcVersionKey())) {
				if (getDLCVersion(this.context, this.useFullVersion).equals(
					settings.getString(getDlcVersionKey(), null)
				)) {
					required = false; // dlc is cached
				}
			}
		}
		
		return required;
	}
	
	private String getDlcVersionKey() {
		return this.DLC_VERSION_KEY + this.id;
	}
	
	/**
	 * Returns null when the file is absent, can't be read, or is not valid JSON. errors decides
	 * whether read failures are broadcast, with -5 for a missing file and -6 for other I/O errors,
	 * followed by a finish event; parse failures are handled in parseManifestData whatever errors
	 * says.
	 */
	public Map<String, Object> getCachedManifestData(File file, boolean errors) {
	    Map<String, Object> data = null;
	    
	    if (file.exists()) {
            try (FileInputStream is = new FileInputStream(file)) {
                // The whole file goes into one buffer sized from its length and is decoded with
                // the platform default charset.
                byte[] b = new byte[(int) file.length()];
                is.read(b);
                String stringJSON = new String(b);
                data = parseManifestData(file, stringJSON);
            } catch (FileNotFoundException e) {
                if (errors) {
                    broadcaster.fatalError(
                            "com.lantatra.dlc.DLC_MANIFEST_ERROR",
                            e.getMessage(),
                            -5,
                            getPersistedManifestName(),
                            file.getAbsolutePath(),
                            this.id);
                    broadcaster.dispatchEvent("com.lantatra.dlc.DLC_FINISH", null, 0, this.id); // finish with error
                }
            } catch (IOException e) {
                if (errors) {
                    broadcaster.fatalError(
                            "com.lantatra.dlc.DLC_MANIFEST_ERROR",
                            e.getMessage(),
                            -6,
                            getPersistedManifestName(),
                            file.getAbsolutePath(),
                            this.id);
                    broadcaster.dispatchEvent("com.lantatra.dlc.DLC_FINISH", null, 0, this.id); // finish with error
                }
            }
        }
	    
	    return data;
	}
	
	/**
	 * Read failures of the main manifest are always broadcast.
	 */
	private boolean readManifest() {
	    this.data = getCachedManifestData(getFile(), true);
	    return this.data != null;
	}
	
	private String getBaseURL() {
		return this.baseUrl;
	}

	/**
	 * The base manifest name is appended, not the persisted dlc-<id>- name.
	 */
	private String createURL() {
		String url = getDLCUrl() + getBaseManifestName();

		Extension.debug("manifest URL: %s", url);

		return url;
	}

	private String getPersistedLegacyManifestName() {
		return String.format("dlc-%s", getBaseManifestName());
	}
	
	private String getPersistedManifestName() {
		return String.format("dlc-%s-%s", this.id, getBaseManifestName());
	}
	
	/**
	 * A manifestFile entry of the wrong type is reported with code -3, and the default name is
	 * then used.
	 */
	private String getBaseManifestName() {
		if (this.config != null && this.config.has("manifestFile")) {
			try {
				return this.config.getString("manifestFile");
			} catch (JSONException e) {
				this.broadcaster.fatalError(
						"com.lantatra.dlc.DLC_INIT_ERROR",
						e.getMessage(),
						-3,
						this.id
				);
			}
		}

		return "manifest.json";
	}

	/**
	 * On invalid JSON the file is deleted, so the next requireUpdate finds no cache and downloads
	 * again, and the callback stored by load receives code -7.
	 */
	private Map<String, Object> parseManifestData(File file, String stringJSONData) {
		Map<String, Object> data = null;
		Extension.debug("parsing json: %s", stringJSONData);
		try {
			JSONObject json = new JSONObject(stringJSONData);
			data = JSONTools.jsonToMap(json);
		} catch (JSONException e) {
			file.delete();
			manifestCallback.onError(e.getMessage(), -7);
		}
		return data;
	}

	/**
	 * When full is false, the last dotted component is dropped: "2.5.3" becomes "2.5", while "2"
	 * has none to drop and stays "2". Returns null if the package info can't be read.
	 */
	public static String getDLCVersion(Context context, boolean full) {
	    String versionName = null;
		try {
			String packageName = context.getPackageName();
			versionName = context.getPackageManager().getPackageInfo(
					packageName, 0).versionName;

			if (!full && versionName.contains(".")) {
				versionName = versionName.substring(0,
						versionName.lastIndexOf("."));
			}
		} catch (PackageManager.NameNotFoundException e) {
		    Extension.warn("Can't retrieve app version. %s", e.getMessage());
		}
		
		return versionName;
	}

	/**
	 * The result is base + "/" + optional version + "/" + optional id + "/". With base B,
	 * addVersion true, version "2.5" and id "maps" it gives B/2.5/maps/; with the default id and
	 * addVersion false it gives B/.
	 */
	public String getDLCUrl() {
		return String.format("%s/%s%s", this.getBaseURL(),
				this.addVersion ? getDLCVersion(this.context,
						this.useFullVersion) + "/" : "",
				this.id.equals(DLCData.DEFAULT_ID) ? "" : this.id + "/");
	}

	/**
	 * The dlc.checkLegacyFiles entry is cast to String and compared with "true"; a missing dlc
	 * section or entry reads as false.
	 */
	private boolean hasLegacyFiles() {
		boolean hasLegacyManifest = false;
		if (this.data != null) {
			Map<String, Object> dlc = (Map<String, Object>) this.data.get("dlc");
			if (dlc != null) {
				if (dlc.containsKey("checkLegacyFiles")) {
					hasLegacyManifest = ((String)dlc.get("checkLegacyFiles")).equals("true");
				}
			}
		}
		return hasLegacyManifest;
	}
	
	private boolean hasLegacyManifest() {
		return getLegacyFile().exists();
	}

	/**
	 * A contentUrl in the manifest replaces the computed DLC URL, and "/" is appended when it is
	 * missing so file names can be joined directly. data must already be loaded.
	 */
	public String getContentUrl() {
		String baseUrl = getDLCUrl();
		Map<String, Object> dlc = (Map<String, Object>) this.data.get("dlc");
		if (dlc != null) {
			if (dlc.containsKey("contentUrl")) {
				baseUrl = (String) dlc.get("contentUrl");
				if (baseUrl.lastIndexOf("/") != baseUrl.length() - 1) {
					baseUrl += "/";
				}
			}
		}

		return baseUrl;
	}

	@SuppressWarnings("unchecked")
	public List<String> listAllFilesWithChecksumFrom(Map<String, Object> data) {
		List<String> allFiles = getBakFiles(data);
		if (allFiles == null) {
			allFiles = new ArrayList<String>();
		}
		List<Map<String, String>> files = getDlcFiles(data);
		if (files != null) {
			for (Map<String, String> file : files) {
				String filename = String.format("%s-@-%s", file.get("name"),
						file.containsKey("checksum") ? file.get("checksum") : "");
				allFiles.add(filename);
			}
		}
		return allFiles;
	}

	@SuppressWarnings("unchecked")
	public List<String> getFilesToDelete() {
		List<String> filesToDelete = null;
		Map<String, Object> dataBackup = getCachedManifestData(getBakFile(), false);
		if (dataBackup != null) {
			filesToDelete = listAllFilesWithChecksumFrom(dataBackup);
			filesToDelete.removeAll(listAllFilesWithChecksumFrom(this.data));
			int i, total = filesToDelete.size();
			for (i = 0; i < total; i++) {
				int checksumIndex = filesToDelete.get(i).indexOf("-@-");
				if (checksumIndex != -1) {
					filesToDelete.set(
							i,
							filesToDelete.get(i).substring(0, checksumIndex));
				}
			}
		}

		return filesToDelete;
	}

	/**
	 * Removing the .bak lets the next backupManifest write a new one; the legacy manifest is
	 * removed only when the current manifest sets checkLegacyFiles.
	 */
	public void deleteBakFiles() {
		File manifestBackupFile = getBakFile();
		if (manifestBackupFile.exists()) {
			manifestBackupFile.delete();
		}
		Extension.debug("manifest bak file deleted!");
		if (hasLegacyFiles() && hasLegacyManifest()) {
		    getLegacyFile().delete();
		    Extension.debug("legacy manifest deleted!");
		}
	}

	private void removeOldManifestFiles() {
		File tempDir = new File(Tools.getExternalDLCBasePath(this.context).toString());
		File[] files = tempDir.listFiles();
		for (File file : files) {
			if (file.isFile() && file.getName().startsWith("dlc-")) {
				Extension.debug("Remove old manifest file at: %s", file.getAbsolutePath());
				file.delete();
			}
		}
	}
	
	public List<Map<String, String>> getDlcFiles() {
		return getDlcFiles(this.data);
	}
	
	/**
	 * Returns a new list built from dlc.files, so callers can change it; null when the manifest
	 * has no dlc section.
	 */
	private List<Map<String, String>> getDlcFiles(Map<String, Object> data) {
		Map<String, Object> dlc = (Map<String, Object>) data.get("dlc");
		if (dlc != null) {
			return new ArrayList<Map<String, String>>(
					(List<Map<String, String>>) dlc.get("files"));
		}

		return null;
	}
	
	public List<String> getBakFiles() {
		return getBakFiles(this.data);
	}
	
	@SuppressWarnings("unchecked")
	private List<String> getBakFiles(Map<String, Object> data) {
		Map<String, Object> bak = (Map<String, Object>) data.get("bak");
		if (bak != null) {
			return new ArrayList<String>(
					(List<String>) bak.get("files"));
		}

		return null;
	}
	
	/**
	 * local is false when the manifest came from config and true when it was read from a cached
	 * file or downloaded.
	 */
	public interface ManifestCallback {
		void onReady(Boolean local);
		void onError(String message, int errorCode);
	}
}

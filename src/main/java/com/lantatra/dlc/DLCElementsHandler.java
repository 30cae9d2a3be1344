/*
 * Keeps every queued content package in a priority-ordered synchronized list and lets at most one
 * of them, the active element, download at a time. addDLC builds a DLCElement whose callbacks feed
 * back into this class. A ready manifest may take the active slot from a lower-ranked element,
 * while errors and finished downloads go through finalizeDLC, and running out of file retries
 * moves on to another element. searchActiveDLC picks the first element in list order that
 * canBeActive(), pausing the previous one and resetting the shared retry delays. init() starts
 * manifest loading for all elements, and Wi-Fi changes reach it through handleConnectionStatus.
 */
package com.lantatra.dlc;

import android.content.Context;

import com.mivofen.ane.Extension;
import com.lantatra.dlc.connection.ConnectionStatus;
import com.lantatra.dlc.service.ServiceBroadcaster;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DLCElementsHandler {
	public interface DownloadFileHandler{
		public void onDLCsCompleted();
	}
	
	/**
	 * Limits handed to each element built by addDLC.
	 */
	public final static int ALLOWED_MANIFEST_RETRIES = 3;
	public final static int ALLOWED_FILES_RETRIES = 4;
	private final List<DLCElement> dlcs;
	private ServiceBroadcaster broadcaster;
	private Context context;
	private DownloadFileHandler downloadedFileHandler;
	/**
	 * The one element allowed to download; null before the first search or when no listed element
	 * is available.
	 */
	private DLCElement activeDlc;
	
	public DLCElementsHandler(Context context, ServiceBroadcaster broadcaster, DownloadFileHandler downloadedFileHandler){
		this.context = context;
		this.broadcaster = broadcaster;
		this.downloadedFileHandler = downloadedFileHandler;
		this.dlcs = Collections.synchronizedList(new ArrayList<DLCElement>());
	}
	
	private boolean canBeAdded(DLCData dlcData){
		boolean canBeAdded = true;
		// A forced update is always accepted and later replaces any element with the same id;
		// otherwise a duplicate id is rejected.
		if(!dlcData.forceUpdate()){
			boolean stop = false;
			final String id = dlcData.getId();
			synchronized(this.dlcs){
				Iterator<DLCElement> it = this.dlcs.iterator();
				while(it.hasNext() && !stop){
					if(it.next().getId().equals(id)){
						canBeAdded = false;
						stop = true;
					}
				}
			}
		}
		return canBeAdded;
	}
	
	// keeps the list ordered with the highest priority dlcs first
	private void insertByPriority(DLCElement dlc){
		boolean added = false;
		int i = 0;
		synchronized(this.dlcs){
			Iterator<DLCElement> it = this.dlcs.iterator();
			while(it.hasNext() && !added){
				DLCElement dlcElement = it.next();
				// Walks past every element that outranks the new one, so the new element lands
				// before equal ones; inserting priority 3 into [1, 3, 5] gives index 1, ahead of
				// the existing 3.
				if(dlcElement.hasMorePriorityThan(dlc)){
					i++;
				}else{
					added = true;
				}
			}
			this.dlcs.add(i, dlc);
		}
		Extension.debug("%s dlc added to dlcs handler", dlc.getId());
	}
	
	public void addDLC(DLCData dlcData){
		final String dlcId = dlcData.getId(); 
		if(this.canBeAdded(dlcData)){
			if(dlcData.forceUpdate()){
				// The old element is completed and removed first so that getDlc() finds only the
				// new one afterwards; an unknown id gives null, which removeDLC ignores.
				this.removeDLC(this.getDlc(dlcData.getId()));
			}
			int priority = dlcData.getPriority();
			String config = dlcData.getConfig();
			DLCElement dlc = new DLCElement(this.context, this.broadcaster, dlcId, priority, 
					config, ALLOWED_MANIFEST_RETRIES, new DLCElement.DLCElementCallback() {
						
						@Override
						public void onManifestReady(DLCElement dlcElement) {
							Extension.debug(dlcElement.getId() + " manifest ready");
							// A newly ready element that outranks the active one, or finds no
							// active one, pauses the current holder and clears both elements'
							// counters before the search, so neither is skipped for spent retries.
							if(dlcElement.hasMorePriorityThan(activeDlc)){
								if(activeDlc != null){
									Extension.debug("%s dlc has higher priority than active dlc [%s], sorting dlcs", dlcElement.getId(), activeDlc.getId());
									activeDlc.setPause(true);
									activeDlc.resetRetriesCounters();
								}
								dlcElement.resetRetriesCounters();
								searchActiveDLC();
							}
							// Only the active element downloads; a lower-ranked ready element
							// waits until a search picks it.
							if(activeDlc == dlcElement){
								downloadActiveDLC();
							}
						}
						
						@Override
						public void onManifestError(DLCElement dlcElement, String errorMessage, int errorCode) {
							// A message marks a fatal error, so the element is dropped; a null
							// message means a retry is pending and the element stays listed.
							if(errorMessage != null){
								finalizeDLC(dlcId);
							}
							// A failed attempt may have used up the active element's retries, and
							// in that case another element takes the slot.
							if(dlcElement == activeDlc && !activeDlc.canBeActive()){
								searchActiveDLC();
							}
						}
					}, ALLOWED_FILES_RETRIES, new DLCQueueManager.QueueHandler() {

						@Override
						public void onFileFinished(File file) {
							broadcaster.dispatchEvent("com.lantatra.dlc.DLC_FILE_READY",
									Tools.getRelativePath(file,Tools.getExternalDLCPath(context)), file.getAbsolutePath(), dlcId);
						}

						@Override
						public void onFileError(File file, String errorMessage, int errorCode) {
							broadcaster.fatalError("com.lantatra.dlc.DLC_FILE_ERROR", errorMessage, errorCode,
									Tools.getRelativePath(file,Tools.getExternalDLCPath(context)), file.getAbsolutePath(), dlcId);
							// A single file error ends the whole element, not just that file.
							finalizeDLC(dlcId);
						}

						@Override
						public void onDLCFinished() {
							finalizeDLC(dlcId);
						}

						@Override
						public void onAllowedFilesRetriesReached() {
							continueDownload();
						}
					}, dlcData.forceUpdate());
			// Elements whose construction failed are never listed.
			if(dlc.isAvailable()){
				insertByPriority(dlc);
			}
		}
	}
	
	/**
	 * Synchronized on the handler, so two endings cannot interleave their remove-and-count steps;
	 * DLC_FINISH is sent for every ending, successful or not.
	 */
	private synchronized void finalizeDLC(String dlcId){
		Extension.debug( "%s dlc completed!", dlcId);
		this.broadcaster.dispatchEvent("com.lantatra.dlc.DLC_FINISH", null, 0, dlcId);
		DLCElement dlc = this.getDlc(dlcId);
		if(dlc != null){
			dlc.setComplete();
			this.removeDLC(dlc);
		}
		// Only available elements count, so once none is left the owner is told that everything is
		// done.
		int remainingDlcs = this.getRemainingDlcs();
		if(remainingDlcs > 0){
			Extension.debug("%d remaining DLCs", remainingDlcs);
			this.continueDownload();
		}else{
			Extension.debug("No DLCs available");
			this.downloadedFileHandler.onDLCsCompleted();
		}
	}
	
	private void removeDLC(DLCElement dlc){
		if(dlc != null){
			dlc.setComplete();
			synchronized(this.dlcs){
				this.dlcs.remove(dlc);
			}
			Extension.debug("%s dlc removed from dlcs handler", dlc.getId());
		}
	}
	
	private int getRemainingDlcs(){
		int count = 0;
		synchronized(this.dlcs){
			Iterator<DLCElement> it = this.dlcs.iterator();
			while(it.hasNext()){
				if(it.next().isAvailable()){
					count++;
				}
			}
		}
		return count;
	}
	
	private void continueDownload(){
		this.searchActiveDLC();
		this.downloadActiveDLC();
	}
	
	public void init(){
		this.init(false);
	}
	
	public void init(boolean resetRetriesTimers){
		// The active element is chosen before any load starts; with resetRetriesTimers true, the
		// shared delays and each element's retry delay and counters restart before its init().
		this.searchActiveDLC();
		if(resetRetriesTimers){
			SharedDelayHandler.resetDelay(SharedDelayHandler.MANIFEST);
			SharedDelayHandler.resetDelay(SharedDelayHandler.FILES);
		}
		synchronized(this.dlcs){
			Iterator<DLCElement> it = this.dlcs.iterator();
			while(it.hasNext()){
				DLCElement dlc = it.next();
				if(resetRetriesTimers){
					dlc.resetRetriesTimers();
				}
				dlc.init();
			}
		}
	}
	
	private void downloadActiveDLC(){
		if(this.activeDlc != null){
			this.activeDlc.setPause(false);
			this.activeDlc.download();
		}
	}
	
	private void searchActiveDLC(){
		DLCElement element = null;
		synchronized(this.dlcs){
			Iterator<DLCElement> it = this.dlcs.iterator();
			// The list is in priority order, so the first eligible element is the highest-ranked
			// one.
			while(it.hasNext() && element == null){
				DLCElement dlc = it.next();
				if(dlc.canBeActive()){
					Extension.debug("active dlc will be " + dlc.getId());
					element = dlc;
				}
			}
			// no dlc can be active: reset every retry counter and take the first available one
			if(element == null){
				it = this.dlcs.iterator();
				while(it.hasNext()){
					DLCElement dlc = it.next();
					// Every element's counters are reset, not only the chosen one's, so all of
					// them become eligible again on the next search.
					dlc.resetRetriesCounters();
					if(element == null && dlc.isAvailable()){
						Extension.debug("active dlc will be " + dlc.getId());
						element = dlc;
					}
				}
			}
		}
		// Shared delays restart only when the active element changes; picking the same one again
		// keeps them.
		if(this.activeDlc != element){
			if(this.activeDlc != null){
				this.activeDlc.setPause(true);
			}
			this.activeDlc = element;
			SharedDelayHandler.resetDelay(SharedDelayHandler.MANIFEST);
			SharedDelayHandler.resetDelay(SharedDelayHandler.FILES);
		}
	}
	
	public void handleConnectionStatus(){
		// Wi-Fi restarts everything with fresh retry timers; without it, only an active element
		// barred from cellular data is paused.
		if(ConnectionStatus.isWifiEnabled(this.context)){
			this.init(true);
		}else if(this.activeDlc != null && !this.activeDlc.canUseCellularData()){
			this.activeDlc.setPause(true);
		}
	}
	
	private DLCElement getDlc(String id){
		DLCElement element = null;
		synchronized(this.dlcs){
			Iterator<DLCElement> it = this.dlcs.iterator();
			while(element == null && it.hasNext()){
				DLCElement dlc = it.next();
				if(dlc.getId().equals(id)){
					element = dlc;
				}
			}
		}
		return element;
	}
	
	public void setFilesPriority(Map<String, Map<String, FileDownloadPriority>> filesDownloadPriority){
		for (String id : filesDownloadPriority.keySet()){
			DLCElement dlc = this.getDlc(id);
			// Ids with no listed element are skipped.
			if(dlc != null){
				dlc.setFilesPriority(filesDownloadPriority.get(id));
			}
		}
	}
	
	public void stop(){
		// Only the active element is stopped; the others stay listed and available.
		if(this.activeDlc != null){
			this.activeDlc.stop();
		}
	}
}

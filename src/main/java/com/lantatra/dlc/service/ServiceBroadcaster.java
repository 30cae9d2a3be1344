/*
 * Sends DLC status as broadcasts from a Service: every public method leads into the private
 * dispatchEvent, which builds one Intent whose action is the event name and which always carries
 * the same six extras. fatalError also logs the message as a warning before sending.
 */
package com.lantatra.dlc.service;

import android.app.Service;
import android.content.Intent;

import com.mivofen.ane.Extension;

public class ServiceBroadcaster {
    
    private Service service;
    private String sourcePackage;
    
    public ServiceBroadcaster(Service service) {
        this.service = service;
        // The package name is read once here and attached to every broadcast as sourcePackage.
        this.sourcePackage = service.getPackageName();
    }
    
    public void dispatchEvent(String event, String errorMessage, int errorCode) {
        dispatchEvent(event, errorMessage, errorCode, null, null, null);
    }
    
    public void dispatchEvent(String event, String errorMessage, int errorCode, String dlcId) {
        dispatchEvent(event, errorMessage, errorCode, null, null, dlcId);
    }
    
    public void dispatchEvent(String event, String relativeFilename, String absoluteFilename, String dlcId) {
        dispatchEvent(event, null, 0, relativeFilename, absoluteFilename, dlcId);
    }
    
    /**
     * Unused fields go out as null extras, and error_code is 0 for file events, so a receiver
     * finds every key whatever the event type.
     */
    private void dispatchEvent(String event, String errorMessage, int errorCode, String relativeFilename, String absoluteFilename, String dlcId) {
        Intent intent = new Intent(event);
        intent.putExtra("sourcePackage", sourcePackage);
        intent.putExtra("relative_filename", relativeFilename);
        intent.putExtra("absolute_filename", absoluteFilename);
        intent.putExtra("error_message", errorMessage);
        intent.putExtra("error_code", errorCode);
        intent.putExtra("dlc_id", dlcId);
        service.sendBroadcast(intent);
    }
    
    public void fatalError(String event, String errorMessage, int errorCode, String dlcId) {
        fatalError(event, errorMessage, errorCode, null, null, dlcId);
    }
    
    public void fatalError(String event, String errorMessage, int errorCode, String relativeFilename, String absoluteFilename, String dlcId) {
        Extension.warn(errorMessage);
        dispatchEvent(event, errorMessage, errorCode, relativeFilename, absoluteFilename, dlcId);
    }
    
}

/*
 * Lazily created singleton holding shared application state. It lays out folders on external
 * storage: a Taxibu root with txt and img subfolders, and a Taxibu.properties file. It builds HTTP
 * parameters with connection and read timeouts once and caches them. It also holds the
 * notification UI class and the location service, which stay null until other code sets them.
 */
package com.drametia.taxibu.common.poc;

import android.os.Environment;

import com.drametia.taxibu.common.communication.LocationServiceInterface;

import java.io.File;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class PersistanceInterface {

	private static PersistanceInterface instance = null;
	/**
	 * Used both as the root folder name and as the base name of the properties file.
	 */
	private static String	appName				= "Taxibu";

	private HttpParams httpParameters = null;
	private Class<?> notificationUIClass = null;
	private LocationServiceInterface locationService = null;
	
	/**
	 * Public, so instances other than the one from getInstance can be created; those share none of
	 * its cached fields.
	 */
	public PersistanceInterface() {

	}

	/**
	 * Resolves <external storage>/Taxibu/txt. getApplicationRootFolder already tries to create
	 * this folder, so the check here normally finds it.
	 */
	public File getUploadTextFolder() throws Exception {
		File pocDir = getApplicationRootFolder();
		
		File tmpDir = new File(pocDir.getAbsolutePath() + File.separator + "txt" + File.separator);
		if (tmpDir.exists() == false) {
			tmpDir.mkdir();
		}
		
		return tmpDir;
	}

	public File getUploadImageFolder() throws Exception {
		File pocDir = getApplicationRootFolder();
		
		File tmpDir = new File(pocDir.getAbsolutePath() + File.separator + "img" + File.separator);
		if (tmpDir.exists() == false) {
			tmpDir.mkdir();
		}
		
		return tmpDir;
	}

	/**
	 * mkdir creates a single level only, so the root must be made before txt and img. Each call
	 * repeats these checks.
	 */
	public File getApplicationRootFolder() throws Exception {
		File pocDir = new File(Environment.getExternalStorageDirectory() + File.separator + appName);
		if (pocDir.exists() == false) {
			pocDir.mkdir();
		}
		
		File tmpDir = new File(pocDir.getAbsolutePath() + File.separator + "txt");
		if (tmpDir.exists() == false) {
			tmpDir.mkdir();
		}
		tmpDir = new File(pocDir.getAbsolutePath() + File.separator + "img");
		if (tmpDir.exists() == false) {
			tmpDir.mkdir();
		}
		
		return pocDir;
	}


	public File getApplicationPropertyFile() throws Exception {
		File pocDir = getApplicationRootFolder();
		
		// Creates an empty Taxibu.properties in the root on first use; later calls return the
		// existing file.
		File pocFile = new File(pocDir + File.separator + appName + ".properties");
		if (pocFile.exists() == false) {
			pocFile.createNewFile();
		}
		
		return pocFile;
	}


	// Singleton reference to persistance saver and retriever
	public static PersistanceInterface getInstance() {
		// Created on the first call and returned on every later one.
		if (instance == null) {
			instance = new PersistanceInterface();
		}
		return instance;
	}

	/**
	 * Built on the first call and cached, so later changes to CONNECTION_TIMEOUT do not reach the
	 * parameters that already exist.
	 */
	public HttpParams getHttpParamsDefault() {
		if (httpParameters == null) {
			httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = Constants.CONNECTION_TIMEOUT;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = Constants.CONNECTION_TIMEOUT;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		}
		return httpParameters;
	}
	
	/**
	 * Null until setNotificationUIClass is called.
	 */
	public Class<?> getNotificationUIClass() {
		return notificationUIClass;
	}
	public void setNotificationUIClass(Class<?> uiClass) {
		notificationUIClass = uiClass;
	}

	public LocationServiceInterface getLocationService() {
		return locationService;
	}
	public void setLocationService(LocationServiceInterface aLocationService) {
		locationService = aLocationService;
	}
}

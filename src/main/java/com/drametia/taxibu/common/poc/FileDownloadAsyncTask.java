/*
 * Downloads a server file named by a type code and a UUID, in the background, and stores it under
 * the application's local folders. params[0] is the type code and params[1] the UUID.
 * doInBackground builds the servlet URL, issues a GET and streams the body into a file. It returns
 * that file, or null when nothing was written in full. fileStartStatus and fileEndStatus are empty
 * hooks that run on the UI thread before and after the background work.
 */
package com.drametia.taxibu.common.poc;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.drametia.taxibu.common.utils.POCConstants;
import com.drametia.taxibu.common.utils.SIPStringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

public class FileDownloadAsyncTask extends AsyncTask<String, Void, File>{
	
	private static final String TAG = "FileDownloadAsyncTask";
	AlertDialog fileStatusDialog = null;
	/**
	 * Static, so it is shared by all instances; doInBackground sets it from params[0] before both
	 * switches read it.
	 */
	private static int type;
	
	/**
	 * Empty hook; a subclass can override it to react when the download starts.
	 */
	public void fileStartStatus() {
		
	}
	
	public void fileEndStatus(File file) {
		
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		fileStartStatus();
	}
	
	@Override
	protected File doInBackground(String... params) {
		Log.d(TAG, "FileDownloadAsyncTask start called");
		
		File file = null;
		try {
			// With fewer than two params nothing is fetched and null is returned.
			if (params.length >= 2) {
				// A non-numeric value throws NumberFormatException, which the generic catch turns
				// into a null result.
				type = Integer.valueOf(params[0]);
				
				String resourceString = POCConstants.SERVER_UPLOAD_URL;
				// Example: type "1" gives
				// <SERVER_UPLOAD_URL>/upload/ImageUploadServlet?UUID=<uuid>; type "5" gives
				// FileUploadServlet.
				switch (type) {
				case Constants.UPLOAD_TYPE_TEXT:
					resourceString += "/upload/TextUploadServlet";
					break;

				case Constants.UPLOAD_TYPE_IMAGE:
					resourceString += "/upload/ImageUploadServlet";
					break;

				default:
					resourceString += "/upload/FileUploadServlet";
					break;
				}
				
				String theUUID = params[1];
				resourceString += "?UUID=" + theUUID;
				Log.d(TAG, resourceString);
				
				URL url = new URL(resourceString);
			    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			    urlConnection.setRequestMethod("GET");
			    urlConnection.setConnectTimeout(Constants.CONNECTION_TIMEOUT);
			    urlConnection.connect();

			    // For an HTTP error status this throws IOException, so no file is created.
			    InputStream inputStream = urlConnection.getInputStream();
			    // Example: params {"0", "abc"} write to <root>/txt/abc.txt. Types other than 0 and
			    // 1 go to the img folder with a .bin extension.
			    switch (type) {
				case Constants.UPLOAD_TYPE_TEXT:
					file = resolveInFolder(PersistanceInterface.getInstance().getUploadTextFolder(), theUUID + ".txt");
					break;

				case Constants.UPLOAD_TYPE_IMAGE:
					file = resolveInFolder(PersistanceInterface.getInstance().getUploadImageFolder(), theUUID + ".jpg");
					break;
		
				default:
					file = resolveInFolder(PersistanceInterface.getInstance().getUploadImageFolder(), theUUID + ".bin");
					break;
				}
			    
			    // Both streams are closed when the block ends, including when a read or write
			    // fails.
			    try (inputStream; FileOutputStream fileOutput = new FileOutputStream(file)) {
			    
			    byte[] buffer = new byte[10240];
		        int bufferLength = 0;
		        
		        while((bufferLength = inputStream.read(buffer)) > 0 ) { 
		        	fileOutput.write(buffer, 0, bufferLength); 
		        }
			    }
			}
		} catch (UnknownHostException e) {
			SIPStringUtils.pocLogError(TAG, e);
		} catch (IOException e) {
			SIPStringUtils.pocLogError(TAG, e);
			// a file cut short is no download
			file = null;
		} catch (Exception e) {
			SIPStringUtils.pocLogError(TAG, e);
			file = null;
		} 
	    return file;
	}
	
	/**
	 * Resolves name inside folder and compares canonical paths. The result must lie strictly below
	 * folder, so a name such as "../x.jpg", or one that resolves to folder itself, throws
	 * IOException. doInBackground turns that into a null result.
	 */
	private static File resolveInFolder(File folder, String name) throws IOException {
		File target = new File(folder, name);
		String basePath = folder.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if (!targetPath.startsWith(basePath + File.separator)) {
			throw new IOException("Invalid file name: " + name);
		}
		return target;
	}
	
	@Override
	protected void onPostExecute(File file) {
		super.onPostExecute(file);
		Log.d(TAG, "FileDownloadAsyncTask end called");
		fileEndStatus(file);
		
		if (file == null) {
			Log.d(TAG, "FileDownloadAsyncTask null");
		} else {
			Log.d(TAG, "FileDownloadAsyncTask file");
		}
		
	}
	
	public static void main(String[] args) {

	}
}

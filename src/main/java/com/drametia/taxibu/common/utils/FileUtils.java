/*
 * Helpers for a profile image kept in the app's external pictures folder, for the default
 * notification sound, and for uploading an image to the controller server. Each upload runs on a
 * new background thread, sends the JPEG as Base64 in a form field and retries on failure.
 * createImageUrlFromUUID builds the address from which stored images are read back by UUID, on the
 * same controller script that uploads post to.
 */
package com.drametia.taxibu.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class FileUtils {
	public static final String TAG = "FileUtils";
			
	public static File getImageFile(Context context) throws IOException {
		return new File(getImageFileName(context));
	}
	
	/**
	 * The name is fixed, so every call gives the same path; no file or folder is created here.
	 */
	public static String getImageFileName(Context context) throws IOException {
		String imageFileName = "taxicall_profile.jpg";
		File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		return storageDir.getAbsolutePath()
				+ File.separator + imageFileName;
	}
	
	/**
	 * Does nothing when no ringtone is found for the default notification URI.
	 */
	public static void playWarningSound(Context context) {
		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Ringtone r = RingtoneManager.getRingtone(context, notification);
		if (r != null) {
			r.play();
		}		
	}

	/**
	 * The file is decoded on its own thread, and the bitmap overload then starts a second thread
	 * for the upload. A file that cannot be decoded gives a null bitmap, which is logged and
	 * dropped.
	 */
	public static void sendImageToServer(final String msisdn, final String fileName) {
		new Thread(new Runnable() {			
			@Override
			public void run() {
				try {
					Bitmap bitmap = BitmapFactory.decodeFile(fileName);
					sendImageToServer(msisdn, bitmap);
				} catch (Exception e) {
					Log.e(TAG, "Error in http connection ", e);
				}				
			}
		}).start();
		
	}

	/**
	 * Returns at once, and the caller is never told whether the upload reached the server.
	 */
	public static void sendImageToServer(final String msisdn, final Bitmap bitmap) {
		if (bitmap == null) {
			Log.e(TAG, "No image to send");
			return;
		}
		new Thread(new Runnable() {			
			@Override
			public void run() {
				ByteArrayOutputStream bao = new ByteArrayOutputStream();
				// Quality 100 is the highest JPEG setting; the bytes are Base64-encoded so they
				// can travel as text in the IMAGENAME form field.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bao);
				byte[] ba = bao.toByteArray();
				
				ArrayList<NameValuePair> namevaluepairs= new ArrayList<NameValuePair>(2);								
				namevaluepairs.add(new BasicNameValuePair("MSISDN", msisdn));								
				namevaluepairs.add(new BasicNameValuePair("IMAGENAME", Base64.encodeBytes(ba)));
				// up to three attempts, one second apart
				for(int i=0;i<3;i++){
					try{		
						// A new client with a 3 s connect and a 10 s read timeout is built on each
						// attempt. Any exception, a timeout included, leads to the pause and the
						// next try, while an execute that returns ends the loop whatever its HTTP
						// status.
						HttpParams httpParameters = new BasicHttpParams();
						int timeoutConnection = 3000;
						HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
						int timeoutSocket = 10000;
						HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
						
						HttpClient client = new DefaultHttpClient(httpParameters);						
						HttpPost post = new HttpPost(POCConstants.SERVER_CONTROLLER_URL+"/ctrl_taxi_call_image.php");
						post.setEntity(new UrlEncodedFormEntity(namevaluepairs));
						client.execute(post);
						break;
					} catch (Exception e) {
						Log.e(TAG, "Error in http connection ", e);						
						try {
							Thread.sleep(1000l);
						} catch (InterruptedException e1) {							
						}
					}
				}
				
				
			}
		}).start();
		
	}
	
	/**
	 * Returns null when SERVER_CONTROLLER_URL plus the script path does not form a valid URL; the
	 * UUID is appended as given, without URL-encoding.
	 */
	public static URL createImageUrlFromUUID(String UUID) {
		URL url = null;
		try {
			String urlString = POCConstants.SERVER_CONTROLLER_URL+"/ctrl_taxi_call_image.php?UUID="+UUID;
			Log.e(TAG, "image url : "+urlString);
			url = new URL(urlString);
		} catch (Throwable throwable) {
		}
		return url;
	}
}

/*
 * Static helpers for the app: great-circle distance in kilometres, blank-string checks, GZIP
 * compression of UTF-8 text, a network check, rounding to two decimals, and converting phone
 * numbers to country-code form and back for display. None of the methods keeps state between
 * calls.
 */
package com.drametia.taxibu.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class TaxiUtils {

	public static final String NEWLINE = System.getProperty("line.separator");
	
	 /**
		 * Calculates distance between two points
		 * 
		 * @param lat1 source latitude
		 * @param lon1 source longitude
		 * @param lat2 destination latitude
		 * @param lon2 destination longitude
		 * @return distance between points, unit is Kilometers 
		 */
		public static double distance(double lat1, double lon1, double lat2, double lon2) {

			// identical points are handled directly to keep acos away from rounding errors
			if (lat1 == lat2 && lon1 == lon2) {
				return 0.0;
			}

			double theta = lon1 - lon2;
			// This is the spherical law of cosines: dist is the cosine of the central angle
			// between the two points.
			double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
			// For nearly identical points, rounding can push the value just above 1, where acos
			// would return NaN, so it is held at 1.
			dist = Math.acos(Math.min(dist, 1.0));
			dist = rad2deg(dist);
			// Degrees of arc times 60 give nautical miles, and times 1.1515 give statute miles.
			// Example: two points one degree of latitude apart give 69.09 miles, about 111.19 km.
			dist = dist * 60 * 1.1515;

			/* 'dist' is in miles here; convert it to kilometers */
			dist = dist * 1.609344;

			return (dist);
		}

		/* ::	This function converts decimal degrees to radians						:: */
		private static double deg2rad(double deg) {
			return (deg * Math.PI / 180.0);
		}

		/* ::	This function converts radians to decimal degrees						:: */
		private static double rad2deg(double rad) {
			return (rad * 180 / Math.PI);
		}
		
		public static boolean isStringEmpty(String string) {
			// A whitespace-only string also counts as empty, so "  " gives true.
			return string == null || string.trim().equals("");
		}
		

		public static void main(String[] args) {
			String ss = "[00|1|1|OK][00|2|13|{tr=ss}]";
			try {
				if (!TaxiUtils.isStringEmpty(ss)) {
					String cellseperator = "\\[";
					// The bracket must be escaped because split takes a regex. The sample splits
					// into an empty first part, which is skipped, and two cells whose trailing
					// bracket is cut, so 00|1|1|OK and 00|2|13|{tr=ss} are printed.
					String[] results = ss.split(cellseperator);
					for (String result : results) {
						if (!TaxiUtils.isStringEmpty(result)) {
							result = result.substring(0, result.length() - 1);
							System.out.println(result);
						}
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}

		}
	 public static byte[] compress(String str) throws Exception {
		    // Empty input gives null rather than an empty byte array.
		    if (str == null || str.length() == 0) {
		        return null;
		    }
		    ByteArrayOutputStream out=new ByteArrayOutputStream();
		    GZIPOutputStream gzip = new GZIPOutputStream(out);

		   
		    gzip.write(str.getBytes("UTF-8"));
	
		    // Closing the GZIP stream writes the remaining data and the trailer, so the bytes must
		    // be read out only after it.
		    gzip.close();
		    return out.toByteArray() ;

		}

		 //UnCompressing Code
		
		
			/**
			 * This method decompress the byte array given in parameter using Ungzip algorithm
			 * @param compressed compressed bytes
			 * @return decompressed String 
			 * @throws Exception
			 */
			public static String decompress( byte[] compressed ) throws Exception{
				
				
				if ( compressed != null )
				{
					GZIPInputStream gis = new GZIPInputStream( new ByteArrayInputStream( compressed ) );
				BufferedReader bf = new BufferedReader( new InputStreamReader( gis, "UTF-8" ) );
				String outStr = "";
				String line;
				// readLine drops line breaks, so lines are joined: "a", a newline and "b"
				// decompress to "ab".
				while ( ( line = bf.readLine() ) != null )
				{
				outStr += line;
				}
				System.out.println( "Output String length : " + outStr.length() );
					return outStr;
				}
				
				return null;
			}
	 
	 public static boolean isNetworkConnected(Context ctx) {
        
        // A null context is treated as connected.
        if(ctx == null)
                return true;
        
        ConnectivityManager conMan = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conMan.getActiveNetworkInfo() ;
        return info != null && info.isConnectedOrConnecting();
	 }
	 
	 public static double formatNumber(double valueToBeFormatted) {
			// The .## pattern keeps at most two decimals, so 12.3456 formats as 12.35 and parses
			// back to 12.35. Format and parse use the same formatter, so their symbols match.
			DecimalFormat formatter = new DecimalFormat(".##", DecimalFormatSymbols
					.getInstance(SIPStringUtils.LOCALE_EN));
			String formattedResultForUsa = formatter
					.format(valueToBeFormatted);
			
			double result = 0.0;
			try {
				result = formatter.parse(formattedResultForUsa).doubleValue();
			} catch (ParseException e) {
			 // an unparsable value gives 0.0
			}
			return result;
		}
	 public static double formatNumber(String valueToBeFormatted) {
			DecimalFormat formatter = new DecimalFormat(".##", DecimalFormatSymbols
					.getInstance(SIPStringUtils.LOCALE_EN));
			
			
			// Parsing happens outside the try, so a null or non-numeric string throws instead of
			// giving 0.0.
			double dValueToBeFormatted = Double.parseDouble(valueToBeFormatted);
			String formattedResultForUsa = formatter
					.format(dValueToBeFormatted);
			
			double result = 0.0;
			try {
				result = formatter.parse(formattedResultForUsa).doubleValue();
			} catch (ParseException e) {
			 // an unparsable value gives 0.0
			}
			return result;
		}
	 
	 public static String getMsisdnWithCountryCode(String countryCode, String msisdn) {
			String result = msisdn ;
					if(result != null) {
			    		// The +code0 check comes before +code so that a trunk zero after the
			    		// country code is dropped; with code 49, +490301234 becomes 49301234.
			    		if(result.startsWith("+"  + countryCode + "0")) {
				    		result = result.substring(countryCode.length() + 2);
							result = countryCode + result;
			    		}
			    		else if(result.startsWith("+78") && result.length() == 13){
			    			result = result.substring(3);
							result = "7" + result;
			    		}
			    		else if(result.startsWith("+"  + countryCode)) {
				    		result = result.substring(1);
			    		}
			    		else if(result.startsWith("+")) {
			    			result = result.substring(1);
			    		}
			    		
			    		else if(result.startsWith("00"  + countryCode)) {
				    		result = result.substring(countryCode.length() + 2);
				    		result = countryCode + result;
			    		} else if(result.startsWith("00")) {
				    		result = result.substring(2);
			    		}
			    		
			    		else if(result.startsWith("0")) {
				    		result = countryCode + result.substring(1);
			    		}
			    		else if("7".equals(countryCode) && result.startsWith("8")) {
				    		result = countryCode + result.substring(1);
			    		}
			    		else {
			    			// Anything else is treated as a local number, so 301234 becomes
			    			// 49301234.
			    			result = countryCode + result;
			    		}
			    		
			    		
					}
					return result;
		}
	 
	 public static String getMsisdnShowable(String countryCode, String msisdn) {
		 	String result = msisdn ;
			if(result != null) {
				 // Numbers that start with the country code lose it, with no trunk zero added
				 // back: with code 49, 49301234 shows as 301234. Other numbers get a plus, so
				 // 33123456 shows as +33123456.
				 if(result.startsWith(countryCode)) {
			    	 result = result.substring(countryCode.length());
			     }
				 else {
					 result = "+" + msisdn;
				 }
			}
			return result;
	 }
	 
	 
	 
	}

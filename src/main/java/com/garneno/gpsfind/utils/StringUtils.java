/*
 * Static helpers with no shared state: string joining, single-character trimming and deduplication
 * (built on join), Base64 encoding of a file, reading the app's version name through
 * PackageManager, and DecimalFormat formatting.
 */
package com.garneno.gpsfind.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class StringUtils {

	
	 /**
	  * Appends each part except the last with a separator after it, then the last part alone, so
	  * {"a","b"} with "," gives "a,b". An empty array fails at parts[-1] with
	  * ArrayIndexOutOfBoundsException.
	  */
	 public static String join(String[] parts, String separator) {

	          StringBuilder sb = new StringBuilder(); 

	          for (int i = 0; i < parts.length-1; i++) {

	              sb.append(parts[i]).append(separator);

	          }

	          sb.append(parts[parts.length-1]);

	          return sb.toString();

	      }
	 /**
	  * Removes at most one leading match, so "//a" with '/' becomes "/a"; an empty string is
	  * returned as is.
	  */
	 public static String startTrim(String value,char target){
		 if(value.length()>0&&value.substring(0,1).equals(String.valueOf(target))){
			 value = value.substring(1,value.length());
		 }
		 return value;
	 }
	 /**
	  * Removes at most one trailing match, mirroring startTrim.
	  */
	 public static String endTrim(String value,char target){
		 
		 if(value.length()>0&&value.substring(value.length()-1,value.length()).equals(String.valueOf(target))){
			 value = value.substring(0,value.length()-1);
		 }
		 return value;
	 }
	 /**
	  * Keeps the first occurrence of each value in input order, so {"b","a","b"} gives "b,a". An
	  * empty array reaches join and throws there.
	  */
	 public static String removeSameValue(String[] value){
    	 List<String> uniqueValues = new ArrayList<String>();
     	 for(int i=0;i<value.length;i++){
          	if (!uniqueValues.contains(value[i])) {
          		uniqueValues.add(value[i]);
          	}
          	
          }
     	value = uniqueValues.toArray(new String[uniqueValues.size()]);
     	 return  join(value,",");
     }
	 /**
	  * Returns null when the file cannot be opened or read, after printing the stack trace.
	  * Base64.DEFAULT inserts line breaks into long output.
	  */
	 public static   String  encodeBase64File(String path) {
		    File  file  =  new  File(path);
		    InputStream in = null;
		    String encoded = null;
			try {
				in = new  FileInputStream(file);
				byte[] data=new  byte[in.available()]; 
				// encode only the bytes actually read
				encoded =  Base64.encodeToString(data, 0, in.read(data), Base64.DEFAULT); 
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}finally{
				if(in!=null){
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		    return  encoded; 
		
	}
	/**
	 * 获取应用的版本号
	 */
	public static String getAppVersionName(Context context) {
		// Returns "" when the version name is null or empty, or when the lookup throws, in which
		// case the exception text goes to Logger.e first.
		String versionName = "";
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			versionName = pi.versionName;
			if (versionName == null || versionName.length() <= 0) {
				return "";
			}
		} catch (Exception e) {
			Logger.e("VersionInfo", e.toString());
		}
		return versionName;
	}
	
	 /**
	  * Builds a new DecimalFormat from the pattern on each call, e.g. 3.14159 with "0.00" gives
	  * "3.14".
	  */
	 public static  String getFormateDouble(double value,String format ){
	      DecimalFormat f = new DecimalFormat(format);
	       return	f.format(value);
	    	
	 }

}

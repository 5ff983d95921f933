/*
 * Describes an app package to download, filled from the "Data" object of a JSON response. It also
 * tracks how many bytes are already downloaded so a transfer can resume. Parsing stops at the
 * first missing or bad field, and every later field keeps its default.
 */
package com.talbevik.util;

import org.json.JSONObject;

public class Apk {
	public String name=null;
	public String url = null;
	public long size=0;
	public long offset = 0;
	public String des = null;
	public String vcode = null;
	public String vname=null;
	public String file =null;

	public Apk(String str){
		try{
			
			JSONObject resultJson = new JSONObject(str);
			JSONObject json = resultJson.getJSONObject("Data");
			this.name =json.getString("appName");
			this.vcode = json.getString("version");
			this.file = json.getString("fileName");			
			this.des = json.getString("description");
			this.url =json.getString("downloadPath");
			// fileSize arrives as a string and is parsed to a long; a non-numeric value throws and
			// leaves size at 0.
			this.size =Long.parseLong(json.getString("fileSize"));
			System.out.println("appname="+this.name+" vcode="+this.vcode+" filename="+this.file+" des="+this.des+" url="+this.url+" size="+this.size);
			
		}catch(Exception e){
			
		}
	}
	/**
	 * Adds each chunk's byte count so offset totals the bytes received so far.
	 */
	public void addOffset(long l){
		this.offset +=l;
	}
	public String getDownloadRange(){
		// Builds an open-ended HTTP Range value; for example, an offset of 2048 gives
		// "bytes=2048-", which asks for everything from byte 2048 on.
		StringBuffer sb = new StringBuffer("bytes=");
		sb.append(this.offset);
		sb.append("-");
		System.out.println("getDownloadRange="+sb.toString());
		return sb.toString();
	}
	public String getDownloadRange(long myoffset){
		StringBuffer sb = new StringBuffer("bytes=");
		sb.append(myoffset);
		sb.append("-");
		System.out.println("getDownloadRange="+sb.toString());
		return sb.toString();
	}
}

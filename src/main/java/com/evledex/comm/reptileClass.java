/*
 * Fetches a web page through httpConnect, with this object as the callback, and collects the
 * distinct substrings that match a regular expression. reqWebPage stores the pattern before it
 * starts the request. doExcute then reads the body, scans it and replaces the result list. getData
 * returns that list, which is null until doExcute has run.
 */
package com.evledex.comm;

import com.evledex.net.httpCallBack;
import com.evledex.net.httpConnect;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 网页解析
 *
 */
public class reptileClass extends httpCallBack{
	private String regular = "";		//网页解析匹配的正则表达式
	private List<Object> dataObj = null;
	public void reqWebPage(String urlStr,String regularStr) throws IOException{
		regular = regularStr;
		httpConnect con = new httpConnect();
		con.httpRequest(urlStr, this);
	}
	/**
	 * Http回调主方法
	 */
	@Override
	public void doExcute(long ContentLength, BufferedReader request) {
		String data = httpConnect.getDataFromStream(ContentLength, request);
		Pattern patternList = Pattern.compile(regular);
		Matcher matcherList = patternList.matcher(data);
		dataObj = new Vector<Object>();
		while (matcherList.find()) {
			String s = matcherList.group();
			// Duplicates are dropped with a linear contains check, so each match is kept once, in
			// the order it first appears.
			if(dataObj.contains(s))
				continue;
			dataObj.add(s);
		}
	}
	
	/**
	 * 正则表达式替换 
	 * @param data
	 * @param regularStr
	 * @return
	 */
	public static String replaceRegular(String data,String regularStr){
		data = data.replaceAll(regularStr, "");
		return data;
	}
	
	public List<Object> getData(){
		return dataObj;
	}
}

/*
 * Sends one HTTP request and hands the response reader to a callback, plus a helper that drains a
 * reader into a string. httpRequest takes every setting from the callback object: timeouts,
 * request headers, the optional body and the charset used for both the body and the response. It
 * then calls callBack.doExcute with the elapsed time and the open reader, and closes the reader
 * afterwards. A callback will usually call getDataFromStream on that reader to collect the text.
 */
package com.evledex.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Http请求
 */
public class httpConnect {

	/**
	 * 发送请求，reqBody不为空时POST，否则GET；完成后调用callBack.doExcute
	 * @param urlStr 地址
	 * @param callBack 回调
	 * @throws IOException 连接失败或HTTP错误状态
	 */
	public void httpRequest(String urlStr, httpCallBack callBack) throws IOException {
		long start = System.currentTimeMillis();
		HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
		conn.setConnectTimeout(callBack.connTimeOut);
		conn.setReadTimeout(callBack.readTimeOut);
		// Request properties are set before any output is written, because they can no longer be
		// changed once the connection is open.
		if (callBack.head != null) {
			for (Map.Entry<String, String> e : callBack.head.entrySet()) {
				conn.setRequestProperty(e.getKey(), e.getValue());
			}
		}
		if (callBack.reqBody != null && callBack.reqBody.length() > 0) {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			OutputStream out = conn.getOutputStream();
			// The request body is encoded with the same charset that is used to decode the
			// response.
			out.write(callBack.reqBody.getBytes(callBack.RespEncoding));
			out.close();
		}
		// HTTP错误状态时getInputStream抛出IOException
		BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), callBack.RespEncoding));
		// The finally block closes the reader even when the callback throws, so the caller does
		// not have to.
		try {
			// The elapsed time covers the connect step, the upload of any body and the wait for
			// the response headers, but not the reading of the body.
			callBack.doExcute(System.currentTimeMillis() - start, br);
		} finally {
			br.close();
		}
	}

	/**
	 * 读取流中所有文本
	 * @param contentLength 未使用
	 * @param br 流
	 * @return 文本，读取失败返回已读部分
	 */
	public static String getDataFromStream(long contentLength, BufferedReader br) {
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[8192];
		int len;
		try {
			// The loop ends when read returns -1 at end of stream; characters are copied
			// unchanged, so "\r\n" is kept as it is.
			while ((len = br.read(buf)) > 0) {
				sb.append(buf, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
}

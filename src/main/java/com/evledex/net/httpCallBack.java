package com.evledex.net;

import java.io.BufferedReader;
import java.util.HashMap;

public  abstract class httpCallBack {
    /**
     * 连接超时
     */
    public  int connTimeOut=30*1000;
    /**
     * 读取超时
     */
    public  int readTimeOut=30*1000;
    /**
     * 自定义头
     */
    public 	HashMap<String, String> head=null;
    /**
     * 请求数据，如果是POST请求，可自定义post数据
     */
    public  String reqBody="";
    /**
     * 响应数据编码
     */
    public  String RespEncoding="UTF-8";

    /**
     * 当请求完成后，返回执行该方法
     * @param reqTimeConsuming 耗时
     * @param br 流
     */
    public abstract  void doExcute(long reqTimeConsuming,BufferedReader br);
}

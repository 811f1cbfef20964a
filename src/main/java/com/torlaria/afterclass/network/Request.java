package com.torlaria.afterclass.network;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

import com.alibaba.fastjson.JSON;

public class Request implements Runnable {
	private String method = "get";// 请求方式 get 还是 post 默认是get
	private String uri;// 请求地址
	private List<NameValuePair> formparams = new ArrayList<NameValuePair>();// 请求参数,仅仅在post的时候用到,get的参数拼装在url之后
	
	
	public Request(String uri, String method, ArrayList<NameValuePair> formparams) {
		this.uri = uri;
		this.method = method;
		this.formparams = formparams;
	}
	
	/**
	 * 默认使用get方式
	 * 
	 * @param uri 请求的地址
	 */
	public Request(String uri) {
		// formparams is left null. Only the post branch reads it.
		this(uri, "get", null);
	}

	
	protected void onSuccess(Map<?, ?> map) {
	}
	
	protected void onFailure(Map<?, ?> map) {
	}


	@Override
	public void run() {// 开启子线程访问网络
		String response = null;
		try {
			// The comparison is case-sensitive. Any method other than "get" or "post" leaves
			// response null, and it then becomes the empty string below.
			if (method.equals("get")) {
				response = HttpConnecter.get(uri);
			} else if (method.equals("post")) {
				response = HttpConnecter.post(uri, formparams);
			}
			if (response == null) {
				response="";
			}
		} catch (IOException ioe) {
			// An IOException ends the run after printing its message and reporting the failure.
			System.out.println(ioe.getMessage());
			Map<String, String> error = new HashMap<String, String>();
			error.put("message", ioe.getMessage());
			onFailure(error);
			return;
		}
		// Only a body wrapped in braces counts as JSON, and its fields go to onSuccess. Anything
		// else is printed, including an empty body.
		if (response.startsWith("{")&&response.endsWith("}")) {//表明返回的是Json数据
			onSuccess(JSON.parseObject(response));
			return;
		}else{
			System.out.println(response);
			return;
		}
	}

}

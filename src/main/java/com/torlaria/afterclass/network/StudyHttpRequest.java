/*
 * Performs one blocking HTTP call in run and passes the raw response text to onSuccess, or null to
 * onFailure on an IOException; subclasses override these empty hooks. GET sends only the uri; POST
 * sends the form parameters alone, or with the trail file, pictures and save flag when either file
 * input is present.
 */
package com.torlaria.afterclass.network;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class StudyHttpRequest implements Runnable {

	public static final String GET = "get";

	public static final String POST = "post";

	private String method = "get";// 请求方式 get 还是 post 默认是get
	private String uri;// 请求地址
	private List<NameValuePair> formparams = new ArrayList<NameValuePair>();// 请求参数,仅仅在post的时候用到,get的参数拼装在url之后
	private List<File> picattachments = new ArrayList<File>();// 附件文件对象数组
	private File trailFile = null;// 轨迹的文本文件对象，用来存储轨迹信息
	private boolean isSave = false;// 是否将轨迹中的图片保存在手机内存卡中

	/**
	 * Leaves trailFile null and picattachments empty, so a POST built here always takes the plain
	 * form branch in run.
	 */
	public StudyHttpRequest(String uri, String method, ArrayList<NameValuePair> formparams) {
		this.uri = uri;
		this.method = method;
		this.formparams = formparams;
	}

	public StudyHttpRequest(String uri, String method, ArrayList<NameValuePair> formparams, File trailFile,
			ArrayList<File> picattachments,boolean isSave) {
		this.uri = uri;
		this.method = method;
		this.formparams = formparams;
		this.trailFile = trailFile;
		this.picattachments = picattachments;
		this.isSave=isSave;
	}

	/**
	 * 默认使用get方式
	 * 
	 * @param uri
	 *            请求的地址
	 */
	public StudyHttpRequest(String uri) {
		this(uri, "get", null);
	}

	/**
	 * 参数一string表示访问网络后得到的数据
	 * 
	 * @param description
	 */
	protected void onSuccess(String description) {
	}

	/**
	 * 访问网络出现异常时调用,参数为null
	 * 
	 * @param description
	 */
	protected void onFailure(String description) {
	}

	@Override
	public void run() {// 开启子线程访问网络
		String response = null;
		try {
			// Matching is case-sensitive against the lowercase constants, so "POST" fits neither
			// branch and onSuccess then receives null.
			if (method.equals(GET)) {
				response = HttpConnecter.get(uri);
			} else if (method.equals(POST))// 如果是post方式
			{
				/*
				 * 如果传递的file对象是空的就调用另一个提交方式 即普通的Http访问
				 */
				if (trailFile == null && picattachments.size() == 0) {
					response = HttpConnecter.post(uri, formparams);
				} else {
					response = HttpConnecter.post(uri, formparams, trailFile, picattachments, isSave);
				}
			}
		} catch (IOException e) {// 出现异常只可能是访问网络的时候
			onFailure(null);
			return;
		}
		onSuccess(response);// 网络访问成功

	}

}

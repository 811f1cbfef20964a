/*
 * Runs on each start command: it refreshes server info, then either uploads the cached question
 * list or clears that cache. The choice rests on the "type" extra, and the upload helper is the
 * teacher or student one, picked by a stored preference. The "resume" extra is passed to the
 * helper as a network flag.
 */
package com.torlaria.afterclass.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.torlaria.afterclass.MyApplication;
import com.torlaria.afterclass.util.APPUtil;
import com.torlaria.afterclass.util.SCommitHelp;
import com.torlaria.afterclass.util.ServerUtil;
import com.torlaria.afterclass.util.TCommitHelp;

public class CommitService extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// 服务对象开始启动时调用
		ServerUtil.getServerInfo(this);
		// Runs after ServerUtil.getServerInfo, so the helpers start only once that call has
		// returned.
		CommitMethod(intent);
        return super.onStartCommand(intent, flags, startId);
}

	@Override
	public IBinder onBind(Intent intent) {
		// 服务对象绑定时调用
		return null;
	}

	@Override
	public void onDestroy() {
		// 服务对象销毁时调用
		super.onDestroy();
	}


	/**
	 * A null intent, which a restarted service can receive, falls back to the defaults: network
	 * false and type 1, meaning upload. Any type other than 1 clears the cache instead. For
	 * example, type=2 with teacherType stored true calls TCommitHelp.clearQuestionListCache.
	 */
	public void CommitMethod(Intent intent){
		System.out.println("CommitMethod");
		// Overwrites the shared global on every call. DownloadManager reads it later, so an unset
		// preference (false) means student.
		MyApplication.isTeacher=APPUtil.getUserDataBoolean(this, "teacherType");
		boolean network=false;
		int type=1;
		if(intent!=null){
			if(intent.hasExtra("resume")){network=intent.getBooleanExtra("resume", false);}
			if(intent.hasExtra("type")){type=intent.getIntExtra("type", 1);} 
		}
		if(type==1){
			if(MyApplication.isTeacher){
				TCommitHelp mTCommitHelp=new TCommitHelp(this,network);
				mTCommitHelp.doCommitQuestionList();
			}else{
				SCommitHelp mSCommitHelp=new SCommitHelp(this,network);
				mSCommitHelp.doCommitQuestionList();
			}
		}else{
			if(MyApplication.isTeacher){
				TCommitHelp mTCommitHelp=new TCommitHelp(this,network);
				mTCommitHelp.clearQuestionListCache();
			}else{
				SCommitHelp mSCommitHelp=new SCommitHelp(this,network);
				mSCommitHelp.clearQuestionListCache();
			}
		}
	}
	
}

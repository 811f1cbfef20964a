/*
 * Runs submitted tasks one at a time, in order, on a static single-thread executor created by the
 * first doAsync. closeExecutorService lets queued tasks finish, shutDownExecutorService drops
 * waiting ones; both clear the field so the next doAsync starts a new pool.
 */
package com.torlaria.afterclass.network;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 网络请求执行器 用来管理网络请求任务
 * 
 */
public class RequestExecutor {

	private static ExecutorService threadPool;

	public static void doAsync(Runnable command) {
		if (threadPool == null) {
			threadPool = Executors.newSingleThreadExecutor();
		}
		threadPool.execute(command);
	}
	/**
	 * 关闭线程池,已经交给线程池的任务仍会执行完
	 */
	public static void closeExecutorService() {
		if (threadPool != null) {
			threadPool.shutdown();
		}
		threadPool=null;
	}

	
	/**
	 * 强制结束网络请求线程
	 */
	public static void shutDownExecutorService(){
		if (threadPool!=null) {
			threadPool.shutdownNow();
		}
		threadPool=null;
	}
}

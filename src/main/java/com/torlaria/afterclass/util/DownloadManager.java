/*
 * Fetches an offline resource archive, extracts it, and then moves its folders into the local
 * teacher or student directories. Each step runs on RequestExecutor.doAsync and reports through a
 * Handler to a DownloadCallback. The steps do not chain themselves: the caller must run
 * downloadOffData, then UnFile, then CoverFile. Each later step relies on fields set by the
 * earlier one (offDataName, then packageNamePath). A shared volatile canceled flag stops any
 * running loop.
 */
package com.torlaria.afterclass.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.torlaria.afterclass.MyApplication;
import com.torlaria.afterclass.configs.ConfigInfo;
import com.torlaria.afterclass.configs.GlobalPar;
import com.torlaria.afterclass.network.RequestExecutor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DownloadManager {
	private Context ctx = null;
	private DownloadCallback callback;
	/**
	 * Replaced on each download according to the role read at run time.
	 */
	private String savefolder = GlobalPar.getStudentZip();
	private int progress;
	/**
	 * Set false only by the constructor. It is set true by cancelDownload and again when CoverFile
	 * finishes, so one instance cannot run its pipeline twice.
	 */
	private volatile Boolean canceled;
	private String fileName;
	private String offDataName;

	/**
	 * The extraction folder, assigned when UnFile's task starts. CoverFile reads it.
	 */
	private String packageNamePath=null;

	private final int LOAD_DOWNLOAD_COMPLETED = 0;
	private final int LOAD_DOWNLOADING = 1;
	private final int LOAD_DOWNLOAD_CANCELED = 2;
	private final int LOAD_DOWNLOAD_ERROR = 3;
	private final int INT_START_UPZIP_FILE = 5;
	private final int INT_END_UPZIP_FILE = 6;
	private final int INT_START_COVER_FILE = 7;
	private final int INT_END_COVER_FILE = 8;
	private final int INT_START_DOWNLOAD = 9;

	/**
	 * Passes worker-thread progress to the callback on the thread that owns this Handler's looper.
	 * The no-arg constructor binds it to the creating thread. For LOAD_DOWNLOADING, progress is
	 * read when the message is handled, so it may already be newer than when the message was sent.
	 */
	private Handler downLoadHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOAD_DOWNLOADING:
				callback.downloadProgress(progress);
				break;
			case LOAD_DOWNLOAD_COMPLETED:
				callback.downloadCompleted();
				break;
			case LOAD_DOWNLOAD_CANCELED:
				callback.downloadCanceled();
				break;
			case LOAD_DOWNLOAD_ERROR:
				callback.downloadError();
				break;
			case INT_START_COVER_FILE:
				callback.startCoverFile();
				break;
			case INT_END_COVER_FILE:
				callback.coverFileCompleted();
				break;
			case INT_START_DOWNLOAD:
				callback.startDownload();
				break;
			case INT_START_UPZIP_FILE:
				callback.startUnzip();
				break;
			case INT_END_UPZIP_FILE:
				callback.UnzipCompleted();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * The name is a path relative to ConfigInfo.RESOURCE_BASE_URL. If it is null, every step does
	 * nothing.
	 */
	public DownloadManager(Context context,
			DownloadCallback updateCallback, String name) {
		ctx = context;
		callback = updateCallback;
		canceled = false;
		fileName = name;
	}
	
	public void downloadOffData() {
		if(fileName!=null){
		RequestExecutor.doAsync(new Runnable() {
			public void run() {
				try {
					if(MyApplication.isTeacher){
						savefolder=GlobalPar.getTeacherZip();
					}else{
						savefolder = GlobalPar.getStudentZip();
					}
					String strU = ConfigInfo.RESOURCE_BASE_URL+ fileName;  //离线资源包服务器地址（下载地址）
					// Keeps the text after the first "/": "pkg/abc.zip" becomes "abc.zip". With no
					// "/", indexOf returns -1, so the whole name is kept.
					offDataName=fileName.substring(fileName.indexOf("/")+1,fileName.length());
					String path = savefolder+ offDataName;		 //存放路径	
					System.out.println("下载strU："+strU);
					System.out.println("path："+path);
					URL url = new URL(strU);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(30000);
					conn.setReadTimeout(60000);
					conn.connect();
					int length = conn.getContentLength();
					InputStream is = conn.getInputStream();
					try {

					File offFile = new File(path);
					if (!offFile.getParentFile().exists()) {//判断父路径是否存在
						offFile.getParentFile().mkdirs();//mkdirs()方法创建一个路径,包括路径中的所有父文件夹路径
					}
					// Any earlier copy is deleted so the archive is written fresh.
					if(offFile.exists()){ //如果文件之前存在;就先删除在创建
						offFile.delete();
					}
					FileOutputStream fos = new FileOutputStream(offFile);
					try {
					int count = 0;
					byte[] buf = new byte[256];
					downLoadHandler.sendMessage(downLoadHandler.obtainMessage( LOAD_DOWNLOADING));
					do {
						int numread = is.read(buf);

						count += numread;
						// Percentage of the reported content length. For example, 512 of 1024
						// bytes gives 50.
						progress = (int) (((float) count / length) * 100);
						System.out.println("progress:"+progress);
						downLoadHandler.sendMessage(downLoadHandler.obtainMessage( LOAD_DOWNLOADING));
						// read returns -1 at end of stream. This sends the completed message,
						// after the progress message above.
						if (numread <= 0) {
							downLoadHandler.sendEmptyMessage(LOAD_DOWNLOAD_COMPLETED);
							break;
						}
						fos.write(buf, 0, numread);
					} while (!canceled);
					if (canceled) {
						downLoadHandler.sendEmptyMessage(LOAD_DOWNLOAD_CANCELED);
					}
					} finally {
						fos.close();
					}
					} finally {
						is.close();
						conn.disconnect();
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
					downLoadHandler.sendEmptyMessage(LOAD_DOWNLOAD_ERROR);
				} catch (IOException e) {
					e.printStackTrace();
					downLoadHandler.sendEmptyMessage(LOAD_DOWNLOAD_ERROR);
				}
			}
		});
		}
		
	}
	
	/**
	 * Needs offDataName, which only downloadOffData sets. Without it the call does nothing.
	 */
	public void UnFile() {
		if(fileName!=null && offDataName!=null){
			RequestExecutor.doAsync(new Runnable() {
				public void run() {
					String zipPath;
					//离线资源路径
					if(MyApplication.isTeacher){
						zipPath=GlobalPar.getTeacherZip()+ offDataName;
						// Extraction folder is the unzip root plus the archive name up to its
						// first ".", plus a separator. For example, "abc.zip" gives ".../abc/".
						DownloadManager.this.packageNamePath=GlobalPar.getUnTeacherZip()+ offDataName.substring(0, offDataName.indexOf(".")) + File.separator;
					}else{
						zipPath =GlobalPar.getStudentZip()+ offDataName;
						DownloadManager.this.packageNamePath=GlobalPar.getUnStudentZip()+ offDataName.substring(0, offDataName.indexOf(".")) + File.separator;	 //解压后路径
					}
					// Failures are printed and reported through downloadError.
					try {
						UnZipFolder(zipPath, packageNamePath);//开始解压
					} catch (Exception e) {
						e.printStackTrace();
						downLoadHandler.sendEmptyMessage(LOAD_DOWNLOAD_ERROR);
					}
				}
			});
		}
	}

	// 确保解压出的文件不会跳出目标文件夹
	private boolean isInsideFolder(File file, String outPathString) throws IOException {
		// Both sides are canonicalized, so ".." segments resolve before comparing. The trailing
		// separator keeps "out/abc" from matching a sibling like "out/abcd".
		String base = new File(outPathString).getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Exceptions propagate to UnFile, which reports them as downloadError.
	 */
	private void UnZipFolder(String zipFileString, String outPathString)throws Exception {

		ZipInputStream inZip = new ZipInputStream(new FileInputStream(zipFileString));
		try {
		inZip.available();
		downLoadHandler.sendEmptyMessage(INT_START_UPZIP_FILE);
		ZipEntry zipEntry;
		String szName = "";

		while ((zipEntry = inZip.getNextEntry()) != null) {
			szName = zipEntry.getName();
			// A cancel stops extraction before the next entry is opened.
			if (!canceled) {
				if (zipEntry.isDirectory()) {
					// strip the trailing slash of the folder name
					szName = szName.substring(0, szName.length() - 1);
					File folder = new File(outPathString + szName);
					if (isInsideFolder(folder, outPathString)) {
						folder.mkdirs();
					}
				} else {
					File file = new File(outPathString + szName);
					// Entries resolving outside the target folder, such as "../x", are skipped
					// without any message.
					if (!isInsideFolder(file, outPathString)) {
						continue;
					}
					if (!file.getParentFile().exists()) {
						file.getParentFile().mkdirs();
					}
					file.createNewFile();
					// get the output stream of the file
					FileOutputStream out = new FileOutputStream(file);
					try {
					int len;
					byte[] buffer = new byte[1024];
					// read (len) bytes into buffer
					while ((len = inZip.read(buffer)) != -1) {
						if (!canceled) {
							// write (len) byte from buffer at the position 0
							out.write(buffer, 0, len);
							out.flush();
						} else {
							break;
						}
					}
					} finally {
						out.close();
					}
				}
			} else {
				break;
			}
		}
		} finally {
			inZip.close();
		}
		// Runs after the stream is closed and sends either the cancel or the unzip-finished
		// message.
		if (canceled) {
			downLoadHandler.sendEmptyMessage(LOAD_DOWNLOAD_CANCELED);
		} else {
			downLoadHandler.sendEmptyMessage(INT_END_UPZIP_FILE);
		}
	}

	/**
	 * Requires packageNamePath from UnFile. That field is set when extraction starts, so calling
	 * this before UnzipCompleted would move a partly extracted tree.
	 */
	public void CoverFile() {
		if(fileName!=null && packageNamePath!=null){   //离线资源存在
			RequestExecutor.doAsync(new Runnable() {
				public void run() {
					if (!canceled) {
						downLoadHandler.sendEmptyMessage(INT_START_COVER_FILE);
						String dirFilePath=packageNamePath+"res"+ File.separator;   //资源包的res文件夹（含pic、trail文件夹）路径
						File dirfile=new File(dirFilePath);						
						// The res folder may hold pic and trail subfolders; each is handled only
						// if it exists.
						if(dirfile.exists()){//是否存在pic和trail文件夹
							String pic=packageNamePath+"res"+"/pic"+ File.separator;      //资源包的pic文件夹路径src
							String trail=packageNamePath+"res"+"/trail"+ File.separator;  //资源包的trail文件夹路径src
							File picSrcFile=new File(pic);
							File trailSrcFile=new File(trail);

							if(picSrcFile.exists()){ //如果pic文件夹存在
								String picPath;
								if(MyApplication.isTeacher){
									picPath=GlobalPar.getTeacherPic();
								}else{
									picPath=GlobalPar.getStudentPic();//本地pic文件夹路径
								}

								File dirPicFile=new File(picPath);
								// An existing destination is filled with FileCache.MoveFiles. A
								// missing one is created through FileCache.moveDirectory. The
								// other folders below follow the same pattern.
								if(dirPicFile.exists()){   //如果存在
									FileCache.MoveFiles(picSrcFile,dirPicFile);
								}else{
									FileCache.moveDirectory(picSrcFile.getAbsolutePath(),dirPicFile.getAbsolutePath());
								}
							}
							if(trailSrcFile.exists()){ //如果trail文件夹存在
								String trailPath;
								if(MyApplication.isTeacher){
									trailPath=GlobalPar.getTeacherTrail();
								}else{
									trailPath=GlobalPar.getStudentTrail();//本地trail文件夹路径
								}
								File dirtrailFile=new File(trailPath);
								if(dirtrailFile.exists()){   //如果存在
									FileCache.MoveFiles(trailSrcFile,dirtrailFile);
								}else{
									FileCache.moveDirectory(trailSrcFile.getAbsolutePath(),dirtrailFile.getAbsolutePath());
								}
							}
						}

						String imgPath = packageNamePath + "image" + File.separator; 	//离线资源image路径
						File image = new File( imgPath );
						if( image.exists() ){
							String rootImgPath;
							if(MyApplication.isTeacher){
								rootImgPath = GlobalPar.getTeacherRoot() + "image" + File.separator;
							}else{
								rootImgPath = GlobalPar.getStudentRoot() + "image" + File.separator;
							}
							// Images use MoveDirs into an existing folder, otherwise copyFolder.
							if(  new File( rootImgPath ).exists()  ){
								FileCache.MoveDirs( imgPath, rootImgPath );
							}else{
								FileCache.copyFolder(imgPath, rootImgPath );
							}
						}
						String questions=packageNamePath+"questions"+ File.separator;//资源包中questions文件夹
						File questionsDir=new File(questions);
						if(questionsDir.exists()){   //如果存在
							String quePath;
							if(MyApplication.isTeacher){
								quePath=GlobalPar.getTeacherQue();
							}else{
								quePath=GlobalPar.getStudentQue();
							}
							File quePathFile=new File(quePath);
							if(quePathFile.exists()){   //如果存在
								FileCache.MoveFiles(questionsDir,quePathFile);
							}else{
								FileCache.moveDirectory(questionsDir.getAbsolutePath(),quePathFile.getAbsolutePath());
							}
						}

						String statisticss=packageNamePath+"statistics"+ File.separator;//资源包中statistics文件夹
						File statisticsDir=new File(statisticss);
						if(statisticsDir.exists()){   //如果存在
							String statisticsPath;
							if(MyApplication.isTeacher){
								statisticsPath=GlobalPar.getTeacherStatisticks();
							}else{
								statisticsPath=GlobalPar.getStudentStatisticks();
							}
							File statisticsFile=new File(statisticsPath);
							if(statisticsFile.exists()){   //如果存在
								FileCache.MoveFiles(statisticsDir,statisticsFile);
							}else{
								FileCache.moveDirectory(statisticsDir.getAbsolutePath(),statisticsFile.getAbsolutePath());
							}
						}
						
						// Only teachers receive a students folder; students skip it.
						if(MyApplication.isTeacher){
							String students=packageNamePath+"students"+ File.separator;//资源包中students文件夹
							File studentDir=new File(students);
							if(studentDir.exists()){   //如果存在
								String studentPath;
								studentPath=GlobalPar.getTeacherStudents();

								File studentFile=new File(studentPath);

								if(studentFile.exists()){   //如果存在
									FileCache.MoveFiles(studentDir,studentFile);
								}else{
									FileCache.moveDirectory(studentDir.getAbsolutePath(),studentFile.getAbsolutePath());
								}
							}
						}
						// Only loose files at the package root are moved to the role's root
						// folder. Subdirectories in the loop are left where they are.
						File rootDir=new File(packageNamePath );//资源包根目录
						if(rootDir.exists()){
							File[] offDatafiles = rootDir.listFiles();
							if(offDatafiles!=null && offDatafiles.length>0){   //如果存在
								String rootPath;
								if(MyApplication.isTeacher){
									 rootPath=GlobalPar.getTeacherRoot();
								}else{
									 rootPath=GlobalPar.getStudentRoot();
								}
			
								File studentRootDir=new File(rootPath);
			
								if( !studentRootDir.exists() ){   //如果不存在   创建新文件夹
									studentRootDir.mkdirs();
								}
								
								for(File file : offDatafiles ){
									if( file.isFile() ){
										FileCache.moveFile( file.getAbsolutePath() , rootPath );
									}
								}
							}
						}

						downLoadHandler.sendEmptyMessage(INT_END_COVER_FILE);
						// After this, UnZipFolder and CoverFile on this instance stop at once. A
						// later download writes one chunk and then reports canceled.
						canceled = true;
					}
				}
			});
		}
	}

	/**
	 * Nothing resets the flag, so a cancelled instance cannot be reused.
	 */
	public void cancelDownload() {
		canceled = true;
	}

	/**
	 * Every method runs on the Handler's thread, in the order the worker sent the messages.
	 */
	public interface DownloadCallback {
		void downloadProgress(int progress);

		void downloadCompleted();

		void downloadCanceled();

		void downloadError();

		void startCoverFile();

		void coverFileCompleted();

		void startDownload();
		
		void startUnzip();
		
		void UnzipCompleted();
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * Changes the path used by the next download. offDataName and packageNamePath keep their old
	 * values until the next step recomputes them.
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}

/*
 * Pushes teacher grading that was saved on the device to the server in the background, or marks
 * that saved grading as no longer pending. Both public entry points read the user's practice list
 * and keep the practices flagged needCommit == 1. For each of those they load a question cache
 * file named from the hash of id + cid + deadline. On the commit path, a server check gates each
 * practice. Fully graded latest answers become CorrectResults, their trail and photo files are
 * uploaded, and the items go out in one signed call. On success the cache is rewritten with those
 * questions marked committed. The shared isCancel flag stops the practice loop after a failure and
 * suppresses the final update broadcast.
 */
package com.torlaria.afterclass.util;

import android.content.Context;
import android.content.Intent;

import com.torlaria.afterclass.MyApplication;
import com.torlaria.afterclass.activity.teacher.TMainActivity;
import com.torlaria.afterclass.configs.ConfigInfo;
import com.torlaria.afterclass.configs.GlobalPar;
import com.torlaria.afterclass.log.MyToastInfo;
import com.torlaria.afterclass.model.AnswerCard;
import com.torlaria.afterclass.model.CorrectItem;
import com.torlaria.afterclass.model.CorrectResult;
import com.torlaria.afterclass.model.MobileKehouAnswer;
import com.torlaria.afterclass.model.MobileKehouCorrect;
import com.torlaria.afterclass.model.ParentQuestion;
import com.torlaria.afterclass.model.Practice;
import com.torlaria.afterclass.network.HttpConnecter;
import com.torlaria.afterclass.network.RequestExecutor;
import com.torlaria.afterclass.network.SignUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class TCommitHelp {
	/**
	 * Used for toasts, for reading the stored upload URL, and for sending the final broadcast.
	 */
	private Context context;
	/**
	 * Set to true by any network, response or parse failure. checkData and clearData stop
	 * iterating once it is true and then skip sendBrodcast. No code in this class sets it back to
	 * false.
	 */
	private boolean isCancel=false;
	/**
	 * Copied into the broadcast's "resume" extra.
	 */
	private boolean isOnResume=false;

	public TCommitHelp(Context context,boolean isOnResume) {
		this.context=context;
		this.isOnResume=isOnResume;
	}

	/**
	 * Work runs on RequestExecutor's background thread. A missing or blank list file, unparsable
	 * JSON, or no practice needing a commit ends the task silently, with no broadcast.
	 */
	public void doCommitQuestionList() {
		RequestExecutor.doAsync(new Runnable() {
			@Override
			public void run() {
				String path = "";
				if (MyApplication.isTeacher) {
					// The list file is the decimal hashCode of the uid followed by
					// "practices.txt", under the teacher or student root. The per-practice
					// question caches read later always come from the teacher question directory.
					path = GlobalPar.getTeacherRoot() + MyApplication.getInstance().getUserData().getUser().getUid().hashCode() + "practices.txt";
				} else {
					path = GlobalPar.getStudentRoot()+MyApplication.getInstance().getUserData().getUser().getUid().hashCode()+"practices.txt";
				}
				String content = FileCache.getFile(path);
				if (content == null || content.trim().equals(""))
					return;
				List<Practice> practices = JsonUtils.createJsonToListBean(content.toString(), Practice.class);
				List<Practice> commitPractices = new ArrayList<Practice>();
				if(practices==null)
					return;
				for (Practice item : practices)
				{
					if(item.getNeedCommit()==1)
						commitPractices.add(item);
				}
				// Only the filtered copy is needed from here on, so the full list is emptied.
				practices.clear();
				if(commitPractices.size()<=0)
					return;
				checkData(commitPractices);
			}
		});

	}

	/**
	 * Selects practices exactly as doCommitQuestionList does, but hands them to clearData, which
	 * only resets flags and makes no network request.
	 */
	public void clearQuestionListCache(){
		RequestExecutor.doAsync(new Runnable() {
			@Override
			public void run() {
				String path = "";
				if (MyApplication.isTeacher) {
					path = GlobalPar.getTeacherRoot() + MyApplication.getInstance().getUserData().getUser().getUid().hashCode() + "practices.txt";
				} else {
					path = GlobalPar.getStudentRoot()+MyApplication.getInstance().getUserData().getUser().getUid().hashCode()+"practices.txt";
				}
				String content = FileCache.getFile(path);
				if (content == null || content.trim().equals(""))
					return;
				List<Practice> practices = JsonUtils.createJsonToListBean(content.toString(), Practice.class);
				List<Practice> commitPractices = new ArrayList<Practice>();
				if(practices==null)
					return;
				for (Practice item : practices)
				{
					if(item.getNeedCommit()==1)
						commitPractices.add(item);
				}
				practices.clear();
				if(commitPractices.size()<=0)
					return;
				clearData(commitPractices);
			}
		});
	}


	/**
	 * Asks the server whether grading of practice pid in class cid may continue. The upload chain
	 * starts only when the answer is yes and finish is not 4. An exception here sets isCancel and
	 * halts the remaining practices.
	 */
	private void Check(List<ParentQuestion> allPractice, String pid, String cid, int finish, long deadTime) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("appKey", "YOUR_APP_KEY"));
		params.add(new BasicNameValuePair("v", ConfigInfo.apk_version_v));//API协议版本
		params.add(new BasicNameValuePair("method", ConfigInfo.getCorrectContinueMethod()));
		params.add(new BasicNameValuePair("sessionId", MyApplication.getInstance().getUserData().getSessionId()));
		params.add(new BasicNameValuePair("pid", pid));
		params.add(new BasicNameValuePair("cid", cid));
		// The signature covers every parameter added so far, so "sign" has to be appended after
		// them.
		String sign = SignUtils.sign(params, null, "YOUR_APP_SECRET");
		params.add(new BasicNameValuePair("sign", sign));

		try {
			String resopnese = HttpConnecter.post(ConfigInfo.SERVER_URL, params);

			boolean isCanCorrect = false;
			if (resopnese != null) {
				// Quotes are stripped and the text trimmed. For example, a reply of "1" in quotes
				// becomes 1 and means grading cannot continue, while "0" means it can. A null
				// reply leaves isCanCorrect false.
				if (resopnese.replace("\"", "").trim().equals("1")) {
					//不可继续批改
					isCanCorrect = false;
				} else {
					//可以继续批改
					isCanCorrect = true;
				}
			}
			if (isCanCorrect) {
				//开始提交
				if (finish != 4)
				{
					allCommit(allPractice, pid, cid, deadTime);
				}
			}
		} catch (Exception e) {
			isCancel = true;
		}
	}
	/**
	 *批改后执行操作
	 * @param allPractice
	 */
	private void allCommit(List<ParentQuestion> allPractice, String pid, String cid, long deadTime) {
		// Only the newest answer in each question's history is considered. It is skipped when it
		// already carries a correct result above 0, or when it has no answer cards.
		if(allPractice==null)
			return;
		List<CorrectResult> results=new ArrayList<CorrectResult>();
		for (ParentQuestion commitPq:allPractice) {
			if (commitPq == null)
				continue;
			if(commitPq.getHistoryList()==null||commitPq.getHistoryList().size()<=0)
				continue;
			MobileKehouAnswer answer = commitPq.getHistoryList().get(commitPq.getHistoryList().size() - 1);
			if (answer == null || (answer.getCorrect() != null && answer.getCorrect().getResultInt() > 0))
				continue;
			if (answer.getAnswerCardList() == null || answer.getAnswerCardList().size() <= 0)
				continue;
			// A card with result 0 is still ungraded and excludes the whole question. Result 1
			// adds "true ," and any other value adds "false,". For example, cards 1 and 2 give
			// "true ,false,", which is trimmed to "true ,false".
			boolean isAllCorrect = true;
			StringBuilder sb = new StringBuilder();
			for (AnswerCard card : answer.getAnswerCardList()) {
				if (card.getResultInt() == 0) {
					isAllCorrect = false;
					break;
				} else if (card.getResultInt() == 1)
					sb.append("true ,");
				else
					sb.append("false,");
			}
			if (isAllCorrect) {
				System.out.println("题目：" + commitPq.getContentHtml());
				CorrectResult correctAnswer = new CorrectResult();
				String result = sb.toString();
				if (result != null && result.length() > 0) {
					// Drops only the trailing comma left by the last card.
					result = result.substring(0, result.length() - 1);
					correctAnswer.setResult(result);
				}
				// Photos are collected only when upload photos exist; upload photos come first,
				// then any correction photos. If there are no upload photos, correction photos are
				// not attached either.
				if(answer.getCorrect()!=null&&answer.getCorrect().getUploadPhotos()!=null&&answer.getCorrect().getUploadPhotos().size()>0)
				{
					List<String> correctPicList = new ArrayList<String>();
					for(String pic:answer.getCorrect().getUploadPhotos())	{
						correctPicList.add(pic);
					}
					if(answer.getCorrect().getCorrectPhotos()!=null&&answer.getCorrect().getCorrectPhotos().size()>0)
					{
						for(String pic:answer.getCorrect().getCorrectPhotos())	{
							correctPicList.add(pic);
						}
					}
					correctAnswer.setCorrectPhotos(correctPicList);
				}
				if (answer.getCorrect() != null && answer.getCorrect().getCorrectTrail() != null) {
					correctAnswer.setCorrectTrail(answer.getCorrect().getCorrectTrail());
				} else {
					// A blank trail tells allUpLoadFile there is no trail file to send.
					correctAnswer.setCorrectTrail("");
				}
				correctAnswer.setEid(commitPq.getId());
				correctAnswer.setDid(answer.getDid());
				correctAnswer.setUid(commitPq.getUid());
				results.add(correctAnswer);


			}
		}
		// When no question qualifies, this practice makes no further requests.
		if(results!=null&&results.size()>0)
		{
			allUpLoadFile(allPractice,results, pid, cid, deadTime);
		}
	}

	/**
	 *批改后执行操作
	 * @param allPractice
	 */
	private void allUpLoadFile(List<ParentQuestion> allPractice,List<CorrectResult> results, String pid, String cid, long deadTime) {
		// Each result becomes a CorrectItem. Trail and photo names resolve to files under the
		// teacher trail directory, and files that do not exist are dropped without error. An item
		// with no existing file is added without uploading, so it keeps no trail or photos from
		// the server.
		List<CorrectItem> items=new ArrayList<CorrectItem>();
		for(CorrectResult cr:results)
		{
			if(cr==null)
				continue;
			CorrectItem item=new CorrectItem();
			item.setDid(cr.getDid());
			item.setEid(cr.getEid());
			item.setUid(cr.getUid());
			item.setResults(cr.getResult());
			File trailFile=null;
			if (cr.getCorrectTrail() != null && !cr.getCorrectTrail().trim().equals("")) {
				String path = GlobalPar.getTeacherTrail() + cr.getCorrectTrail();
				trailFile = new File(path);
				if (!trailFile.exists())
					trailFile = null;
			}
			ArrayList<File> picattachments = new ArrayList<File>();
			if (cr.getCorrectPhotos() != null && cr.getCorrectPhotos().size() > 0) {
				for (String s : cr.getCorrectPhotos()) {
					if (s == null || s.trim().equals(""))
						continue;
					String cameraUrl = GlobalPar.getTeacherTrail() + s;
					File f = new File(cameraUrl);
					if (f.exists())
						picattachments.add(f);
				}
			}
			// Uploads happen once per item, carrying the trail file and all photo files in one
			// request.
			if(trailFile!=null||picattachments.size()>0)
			{
				ArrayList<NameValuePair> formparams = new ArrayList<NameValuePair>();
				formparams.add(new BasicNameValuePair("sessionId", MyApplication.getInstance().getUserData().getSessionId()));
				// The upload URL is filled lazily from user data stored under "upload" and kept in
				// ConfigInfo for later calls.
				if (ConfigInfo.UPLOAD_ANSWER == null || ConfigInfo.UPLOAD_ANSWER.trim().equals("")) {
					ConfigInfo.UPLOAD_ANSWER = APPUtil.getUserDataStr(context, "upload");
				}

				String response = "";
				boolean isSubmmit = true;
				try {
					response = HttpConnecter.post(ConfigInfo.UPLOAD_ANSWER, formparams, trailFile, picattachments,isSubmmit);
				} catch (Exception e) {
					isCancel = true;
					// Breaking out leaves the remaining results unprocessed. Because isCancel is
					// now true, the items already built are not committed below.
					break;
				}
				try {
					System.out.println("response:" + response);
					if (isSubmmit) {
						// A null or blank reply, or one containing "failure", counts as a failed
						// upload.
						if (response == null || response.trim().equals("") || response.trim().contains("failure")) {
							MyToastInfo.ShowToast(context, "文件上传失败，请重试");
							isCancel = true;
							break;
						} else {

							JSONObject json = new JSONObject(response);
							String trail = JsonUtils.getStringValue(json, "trail");
							if (trail != null && !trail.trim().equals("")) {
								item.setCorrectTrail(trail);
							}
							if (picattachments != null && picattachments.size() > 0) {
								int len = picattachments.size();
								String photos = "";
								// The server names returned photos pic0 to pic(n-1), in attachment
								// order. For example, with three attachments and replies a, blank,
								// c, the loop gives "a," and then "a,c".
								for (int i = 0; i < len; i++) {
									String key = "pic" + i;
									String value = JsonUtils.getStringValue(json, key);
									if (value != null && !value.trim().equals("")) {
										if (i == len - 1)
											photos += value;
										else
											photos += value + ",";
									}
								}
								item.setPhotos(photos);
							}
						}
					}
				} catch (Exception e) {
					MyToastInfo.ShowToast(context, "文件上传后解析异常，请重试");
					isCancel = true;
					break;
				}
			}
			items.add(item);
		}
		// The results have been turned into items and are not used again.
		results.clear();
		if(items!=null&&items.size()>0&&!isCancel)
			commitAllQuestion(allPractice, items, pid, cid, deadTime);
	}


	/**
	 * Sends every item in one signed request, serialized as JSON in the "items" field. new
	 * Boolean(String) is true only for "true", ignoring case. Any other reply, including null,
	 * sets isCancel and leaves the cache unchanged.
	 */
	private void commitAllQuestion(List<ParentQuestion> allPractice,List<CorrectItem> items,String pid, String cid, long deadTime) {
		if(items==null||items.size()<=0)
			 return;
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("appKey", "YOUR_APP_KEY"));
		params.add(new BasicNameValuePair("v", ConfigInfo.apk_version_v));//API协议版本

		params.add(new BasicNameValuePair("method",ConfigInfo.getTeacherAllCorrect()));
		params.add(new BasicNameValuePair("sessionId", MyApplication.getInstance().getUserData().getSessionId()));
		params.add(new BasicNameValuePair("pid",pid));
		params.add(new BasicNameValuePair("cid",cid));
		params.add(new BasicNameValuePair("items", JsonUtils.objectTostring9(items)));
		String sign = SignUtils.sign(params, null, "YOUR_APP_SECRET");
		params.add(new BasicNameValuePair("sign", sign));
		try {
			String resopnese = HttpConnecter.post(ConfigInfo.SERVER_URL, params);
			boolean isResponse = new Boolean(resopnese);
			if (isResponse) {
				clearChacheData(allPractice,items, pid, cid, deadTime);
			} else
				isCancel = true;
		} catch (Exception e) {
			isCancel = true;
		}
	}

	/**
	 * 清理缓存数据
	 *
	 * @param items
	 */
	private void clearChacheData(List<ParentQuestion> allPractice,List<CorrectItem> items, String pid, String cid, long deadTime) {
		// For each committed item, the photo names returned by the server are merged into the
		// newest answer's correction photos. Trimmed names already present are skipped. The
		// matching question is then marked committed and all its pending flags are cleared.
		if (items != null) {
			for (CorrectItem item : items) {
				// For example, "x,y" splits into x and y. split always yields at least one
				// element, and blank pieces are skipped further down.
				String[] photos = item.getPhotos().split(",");
				ParentQuestion pq = getPracitce(allPractice, item.getEid(), item.getUid());
				if (photos != null && photos.length > 0) {
					List<String> listPic = new ArrayList<String>(Arrays.asList(photos));
					if(pq!=null&&pq.getHistoryList()!=null&&pq.getHistoryList().size()>0)
					{
						MobileKehouAnswer answer = pq.getHistoryList().get(pq.getHistoryList().size() - 1);
						if(answer!=null)
						{
							if(answer.getCorrect()!=null)
							{
								if(answer.getCorrect().getCorrectPhotos()!=null)
								{
									for(String pic:listPic)
									{
										if(pic==null||pic.trim().equals(""))
											continue;
										if(!answer.getCorrect().getCorrectPhotos().contains(pic.trim()))
											answer.getCorrect().getCorrectPhotos().add(pic.trim());
									}
								}else
									answer.getCorrect().setCorrectPhotos(listPic);
							}
							else{
								MobileKehouCorrect correct=new MobileKehouCorrect();
								correct.setCorrectPhotos(listPic);
								answer.setCorrect(correct);
							}
							// Uploaded photos are cleared after merging, so the next run does not
							// send them again.
							answer.getCorrect().setUploadPhotos(null);
						}
						// Flags change only when the question is found and has history; other
						// questions keep their pending state.
						pq.setCommited(1);
						pq.setNeedAllCommit(0);
						pq.setNeedCommit(0);
						pq.setNeedUploadTrail(0);
						pq.setNeedUploadPic(0);
					}
				}
			}
		}
		items.clear();
		// Saves the whole question list, including questions not in items, back to the same cache
		// file.
		savaQuestionToFile(allPractice, pid, cid, deadTime);
	}

	/**
	 * 没提交成功时的数据处理
	 * @param allPractice
	 * @param pid
	 * @param cid
	 * @param deadTime
	 */
	private void clearChacheData2(List<ParentQuestion> allPractice,String pid, String cid, long deadTime) {
		// Clears every pending flag without touching the commited state or any answer data, then
		// rewrites the cache.
		if (allPractice != null) {
			for (ParentQuestion pq : allPractice) {
				pq.setNeedAllCommit(0);
				pq.setNeedCommit(0);
				pq.setNeedUploadTrail(0);
				pq.setNeedUploadPic(0);
			}
		}
		savaQuestionToFile(allPractice, pid, cid, deadTime);
	}

	/**
	 * Returns the first question whose trimmed id and uid both match. Returns null when there is
	 * no match or when the list, eid or uid is null.
	 */
	private ParentQuestion getPracitce(List<ParentQuestion> allPractice, String eid,String uid) {
		ParentQuestion practice = null;
		if (allPractice == null || eid == null||uid==null)
			return null;
		for (ParentQuestion pq : allPractice) {
			if (pq.getId().trim().equals(eid.trim())&&pq.getUid().trim().equals(uid.trim())) {
				practice = pq;
				break;
			}
		}
		return practice;
	}


	/**
	 * 保存缓存TeacherQue/
	 *
	 * @param allPractice
	 */
	private void savaQuestionToFile(List<ParentQuestion> allPractice, String pid, String cid, long deadTime) {
		// The name has to match checkData and clearData: pid + cid + deadline concatenated, then
		// hashCode. For example, pid "7", cid "3" and deadline 100 give "73100".hashCode() +
		// ".txt".
		String filename = pid + cid + deadTime;
		String path=GlobalPar.getTeacherQue()+filename.hashCode()+".txt";
		if (allPractice != null && path != null) {
			String content= JsonUtils.objectTostring7(allPractice);
			if(content!=null)
				FileCache.putStr(path, content.toString());
			// The caller's list is emptied after writing, so it must not be used afterwards.
			allPractice.clear();
		}
		System.gc();
	}

	/**
	 * 数据检查
	 *
	 * @param practiceList
	 */
	private void checkData(List<Practice> practiceList) {
		// Practices without a cache file, or with a blank one, are skipped. After each practice,
		// isCancel decides whether to go on.
		for (Practice pt : practiceList) {
			String filename = pt.getId() + pt.getCid() + pt.getDeadline();
			String path=GlobalPar.getTeacherQue()+filename.hashCode()+".txt";
			File file = new File(path);
			if (file.exists()) {
				String content = FileCache.getFile(path);
				if (content != null && !content.trim().equals("")) {
					List<ParentQuestion> allPractice = JsonUtils.createJsonToListBean(content, ParentQuestion.class);
					if (allPractice != null && allPractice.size() > 0) {
						Check(allPractice, pt.getId(), pt.getCid(), pt.getFinish(), pt.getDeadline());
					}
				}
			}
			if(isCancel)
				break;
		}
		//提交完成之后直接结束提交
		if(!isCancel)
			sendBrodcast();
	}

	/**
	 * Uses the same file lookup as checkData, but a blank file is still parsed here; only null
	 * content is skipped.
	 */
	private void clearData(List<Practice> practiceList){
		for (Practice pt : practiceList) {
			String filename = pt.getId() + pt.getCid() + pt.getDeadline();
			String path=GlobalPar.getTeacherQue()+filename.hashCode()+".txt";
			File file = new File(path);
			if (file.exists()) {
				String content = FileCache.getFile(path);
				if (content != null) {
					List<ParentQuestion> allPractice = JsonUtils.createJsonToListBean(content, ParentQuestion.class);
					if (allPractice != null) {
						clearChacheData2(allPractice, pt.getId(), pt.getCid(), pt.getDeadline());
					}
				}
			}
			if(isCancel)
				break;
		}
		//提交完成之后直接结束提交
		if(!isCancel)
			sendBrodcast();
	}

	/**
	 * Tells listeners of the update action that processing finished, passing the isOnResume value
	 * under "resume".
	 */
	private void sendBrodcast() {
		String action = "com.torlaria.afterclass.updatabrodcast";
		Intent intent = new Intent(action);
		intent.putExtra("resume", isOnResume);
		context.sendBroadcast(intent);
	}
}

/*
 * Resubmits a user's locally cached practice answers on a background thread, then tells the UI by
 * broadcast. It reads the user's practice list file and keeps entries flagged needCommit == 1. For
 * each, it loads the cached question file and asks the server for the paper's status. It then
 * picks the latest answer of each question still to be sent, uploads its trail and photo files,
 * and posts the answer list. On success it zeroes the commit flags and rewrites the cache. The
 * isCancel field is shared by every step: a failure sets it, which stops the loop over remaining
 * practices and suppresses the final broadcast.
 */
package com.torlaria.afterclass.util;

import android.content.Context;
import android.content.Intent;

import com.torlaria.afterclass.MyApplication;
import com.torlaria.afterclass.activity.student.SMainActivity;
import com.torlaria.afterclass.configs.ConfigInfo;
import com.torlaria.afterclass.configs.GlobalPar;
import com.torlaria.afterclass.log.MyToastInfo;
import com.torlaria.afterclass.model.AnswerCard;
import com.torlaria.afterclass.model.MobileAnswers;
import com.torlaria.afterclass.model.MobileKehouAnswer;
import com.torlaria.afterclass.model.ParentQuestion;
import com.torlaria.afterclass.model.Practice;
import com.torlaria.afterclass.model.UserAnser;
import com.torlaria.afterclass.network.HttpConnecter;
import com.torlaria.afterclass.network.RequestExecutor;
import com.torlaria.afterclass.network.SignUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 学生问答提交后，对结果的相关处理
 */
public class SCommitHelp {

    /**
     * The Context sends the broadcast: the student home, or CommitService.
     */
    private Context context;

    /**
     * Only ever set to true in this class, so after one failure the same instance sends no
     * broadcast from either public method.
     */
    private boolean isCancel = false;//终止答案提交过程

    /**
     * Passed on unchanged as the "resume" extra of the broadcast.
     */
    private boolean isOnResume = false;//宿主activity是否执行过onResume方法

    public SCommitHelp(Context context, boolean isOnResume) {
        this.context = context;

        this.isOnResume = isOnResume;
    }

    /**
     * 作业列表提交
     */
    public void doCommitQuestionList() {

        // The whole pass, including the final broadcast, runs on the worker thread supplied by
        // RequestExecutor, not on the caller's thread.
        RequestExecutor.doAsync(new Runnable() {

            @Override
            public void run() {
                String path = "";
                // Teachers and students read from different roots; the file name is the uid's hash
                // code followed by "practices.txt", giving one list per user.
                if (MyApplication.isTeacher) {
                    path = GlobalPar.getTeacherRoot() + MyApplication.getInstance().getUserData().getUser().getUid().hashCode() + "practices.txt";
                } else {
                    path = GlobalPar.getStudentRoot() + MyApplication.getInstance().getUserData().getUser().getUid().hashCode() + "practices.txt";
                }
                String content = FileCache.getFile(path);
                // A missing or blank list means nothing to submit, yet the broadcast below still
                // goes out.
                if (content != null && !content.trim().equals("")) {
                    List<Practice> practices = JsonUtils.createJsonToListBean(content.toString(), Practice.class);
                    List<Practice> commitPractices = new ArrayList<Practice>();
                    if (practices != null) {
                        for (Practice item : practices) {
                            // Only practices flagged 1 are submitted; any other flag value is
                            // ignored.
                            if (item.getNeedCommit() == 1) {
                                commitPractices.add(item);
                            }
                        }

                        // The parsed list is emptied once the flagged items are copied, since only
                        // commitPractices is used afterwards.
                        practices.clear();
                        if (commitPractices.size() > 0) {
                            checkData(commitPractices);
                        }
                    }
                }
                // The broadcast is skipped only when some step set isCancel; an empty run still
                // notifies.
                if (!isCancel) {
                    sendBrodcast();
                }
            }
        });
    }

    /**
     * 作业清除
     */
    public void clearQuestionListCache() {
        // Selects practices the same way as doCommitQuestionList, but hands them to clearData,
        // which resets flags in each cached question file without any request to the server.
        RequestExecutor.doAsync(new Runnable() {

            @Override
            public void run() {
                String path = "";
                if (MyApplication.isTeacher) {
                    path = GlobalPar.getTeacherRoot() + MyApplication.getInstance().getUserData().getUser().getUid().hashCode() + "practices.txt";
                } else {
                    path = GlobalPar.getStudentRoot() + MyApplication.getInstance().getUserData().getUser().getUid().hashCode() + "practices.txt";
                }
                String content = FileCache.getFile(path);
                if (content != null && !content.trim().equals("")) {
                    List<Practice> practices = JsonUtils.createJsonToListBean(content.toString(), Practice.class);
                    List<Practice> commitPractices = new ArrayList<Practice>();
                    if (practices != null) {
                        for (Practice item : practices) {
                            if (item.getNeedCommit() == 1) {
                                commitPractices.add(item);
                            }
                        }

                        practices.clear();
                        if (commitPractices.size() > 0) {
                            clearData(commitPractices);
                        }
                    }
                }

                if (!isCancel) {
                    sendBrodcast();
                }
            }
        });

    }

    /**
     * 批改后再次提交
     */
    private void Check(List<ParentQuestion> allPractice, String pid, String cid, int finish, long deadTime) {

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        // The status request names the practice by pid and the class by cid; the reply is a bare
        // status word.
        params.add(new BasicNameValuePair("appKey", "YOUR_APP_KEY"));
        params.add(new BasicNameValuePair("v", ConfigInfo.apk_version_v));
        params.add(new BasicNameValuePair("method", ConfigInfo.CheckStatus()));
        params.add(new BasicNameValuePair("sessionId", MyApplication.getInstance().getUserData().getSessionId()));
        params.add(new BasicNameValuePair("pid", pid));
        params.add(new BasicNameValuePair("cid", cid));

        // The signature covers every parameter added so far, so it must be computed after them and
        // appended last.
        String sign = SignUtils.sign(params, null, "YOUR_APP_SECRET");
        params.add(new BasicNameValuePair("sign", sign));
        try {
            String resopnese = HttpConnecter.post(ConfigInfo.SERVER_URL, params);
            System.out.println("check:resopnese" + resopnese);
            boolean isCanCorrect = true; // 标记是否可以进行答案提交，true：可以，false：不可以
            if (resopnese != null) {
                // Quotes are stripped so a JSON string reply such as "end" in quotes compares
                // equal to end.
                resopnese = resopnese.replace("\"", "").trim();

                if (resopnese.equals("end")) { // 试卷已经终止作答了
                    isCanCorrect = false;
                }

                if (resopnese.equals("timeout")) { // 超时了。
                    isCanCorrect = false;
                }

            }
            // A finish value of 4 blocks submission whether or not a reply arrived.
            if (finish == 4) { // 试卷已经被老师回收了
                isCanCorrect = false;
            }
            // A null reply leaves submission allowed. Example: reply timeout gives false and
            // nothing is sent; null reply with finish 2 gives true and commitCorrect runs.
            if (isCanCorrect && allPractice != null) {
                commitCorrect(allPractice, pid, cid, finish, deadTime);
            }
        } catch (Exception e) {

            // commitCorrect and the whole upload chain run inside this try, so an unchecked
            // exception from any later step also lands here and cancels the run.
            isCancel = true;
        }
    }

    /**
     * 提交答案
     */
    private void commitCorrect(List<ParentQuestion> questionsList, String pid, String cid, int finish, long deathTime) {
        // For each question only the last entry of its history list is considered, cast to
        // MobileKehouAnswer.
        ArrayList<MobileKehouAnswer> needCommitAnswer = new ArrayList<MobileKehouAnswer>();
        if (questionsList != null) {

            for (ParentQuestion pq : questionsList) {
                if (pq.getHistoryList() != null && pq.getHistoryList().size() > 0) {
                    MobileKehouAnswer answer = (MobileKehouAnswer) pq.getHistoryList().get(pq.getHistoryList().size() - 1);
                    // Taken together, the conditions skip any answer that already carries a
                    // correction object, whatever its result value.
                    if ((answer.getCorrect() != null && answer.getCorrect().getResultInt() > 0)
                            || answer == null || answer.getCorrect() != null) {// 批改过并且正确的，就不提交答案。批改过或使用旧版本做的填空题的就不提交答案
                        continue;
                    }
                    // For type 1 questions, an answer goes out only when finish is neither 2 nor 4
                    // and every card has at least one chosen answer. Example: three cards with the
                    // second empty sets isAllSelected false, so it is left out.
                    if (pq.getTxType() == 1) {
                        if (finish != 2 && finish != 4 && answer.getAnswerCardList() != null) {
                            // 判断所有的空，有空没填，就不提交了。
                            boolean isAllSelected = true;
                            for (AnswerCard card : answer.getAnswerCardList()) {
                                if (card.getAnswerList() == null || card.getAnswerList().size() == 0) {
                                    isAllSelected = false;
                                    break;
                                }
                            }
                            if (isAllSelected) {

                                // The question's type and id are copied onto the answer so the
                                // upload can tag each answer with its question.
                                answer.setTxType(pq.getTxType());
                                answer.setEid(pq.getId());
                                needCommitAnswer.add(answer);
                            }
                        }
                    } else {

                        // Other types need a non-blank trail name or at least one photo. Example:
                        // trail "" and no photos means the answer is skipped.
                        if ((answer.getCorrect() != null && answer.getCorrect().getResultInt() != 0)
                                || ((answer.getAnswerTrail() == null || answer.getAnswerTrail().trim().equals(""))
                                && (answer.getPhotos() == null || answer.getPhotos()
                                .size() == 0))) {// 批改过且结果大于0，或者答案痕迹为空，不可以提交答案
                            continue;
                        }
                        answer.setTxType(pq.getTxType());
                        answer.setEid(pq.getId());
                        needCommitAnswer.add(answer);
                    }
                }
            }

            // If nothing qualifies, no upload is made and the cached flags stay set for a later
            // run.
            if (needCommitAnswer.size() > 0) {
                upFile(questionsList, needCommitAnswer, pid, cid, finish, deathTime);
            }
        }
    }

    /**
     * 上传文件
     */
    private void upFile(List<ParentQuestion> allPractice, ArrayList<MobileKehouAnswer> needCommitAnswer, String pid, String cid, int finish, long deathTime) {

        // Files are uploaded per answer first, so the names the server returns replace the local
        // file names in the submitted answer.
        ArrayList<UserAnser> userAnsersList = new ArrayList<UserAnser>();
        for (MobileKehouAnswer answer : needCommitAnswer) {
            if (answer != null) {
                UserAnser userAnser = new UserAnser();
                File trailFile = null;
                ArrayList<File> picattachments = new ArrayList<File>();
                if (answer.getAnswerTrail() != null && !answer.getAnswerTrail().trim().equals("")) {
                    // The trail name is resolved under the student trail directory; a missing file
                    // is silently ignored.
                    String path = GlobalPar.getStudentTrail() + answer.getAnswerTrail();
                    File file = new File(path);
                    if (file.exists()) {
                        trailFile = file;
                    }
                }

                if (answer.getPhotos() != null && answer.getPhotos().size() > 0) {
                    for (String s : answer.getPhotos()) {

                        // Blank photo names and names containing "-" are skipped; the rest resolve
                        // under the student picture directory and count only if the file exists.
                        if (s != null && !s.trim().equals("") && !s.trim().contains("-")) {

                            s = GlobalPar.getStudentPic() + s;
                            File f = new File(s);
                            if (f.exists()) {
                                picattachments.add(f);
                            }
                        }
                    }
                }

                // An upload request is made only when at least one local file was found; otherwise
                // the answer goes straight to building its card list.
                if (trailFile != null || picattachments.size() > 0) {// 上传文件
                    ArrayList<NameValuePair> formparams = new ArrayList<NameValuePair>();
                    formparams.add(new BasicNameValuePair("sessionId", MyApplication.getInstance().getUserData().getSessionId()));
                    // When no upload URL is set, it falls back to the "upload" preference that
                    // ServerUtil stores from the "domain" entry.
                    if (ConfigInfo.UPLOAD_ANSWER == null || ConfigInfo.UPLOAD_ANSWER.trim().equals("")) {
                        ConfigInfo.UPLOAD_ANSWER = APPUtil.getUserDataStr(context, "upload");
                    }
                    // post upload file
                    String response;
                    boolean isSubmmit = true;
                    try {
                        response = HttpConnecter.post(ConfigInfo.UPLOAD_ANSWER, formparams, trailFile, picattachments, false);
                    } catch (IOException e) {
                        isCancel = true;
                        // The return ends the answer loop, so none of this practice's answers
                        // reach uploadAnswer and its flags stay set for a later run.
                        return;
                    }
                    try {

                        if (isSubmmit) {
                            // An empty or "failure" reply shows a toast and cancels. The return
                            // discards answers already prepared for this practice, so none are
                            // submitted.
                            if (response == null || response.trim().equals("") || response.trim().contains("failure")) {

                                MyToastInfo.ShowToast(context, "文件上传失败，请重试");
                                isCancel = true;
                                return;
                            } else {
                                // The reply is read as a JSON object; "trail" holds the
                                // server-side name of the uploaded trail.
                                JSONObject json = new JSONObject(response);
                                String trail = JsonUtils.getStringValue(json, "trail");

                                if (trail != null && !trail.trim().equals("")) {
                                    userAnser.setTrail(trail);
                                }

                                if (picattachments != null && picattachments.size() > 0) {
                                    int len = picattachments.size();
                                    List<String> list = new ArrayList<String>();
                                    // Photo names come back under keys pic0 to pic(n-1), where n
                                    // counts local files sent. Example: two photos read pic0 and
                                    // pic1; blank values are dropped, so the list can be shorter.
                                    for (int i = 0; i < len; i++) {
                                        String key = "pic" + i;
                                        String value = JsonUtils.getStringValue(json, key);
                                        if (value != null && !value.trim().equals("")) {
                                            list.add(value);
                                        }
                                    }
                                    if (list != null && list.size() > 0) {
                                        userAnser.setPhotos(list);
                                    }
                                }

                            }
                        }
                    } catch (Exception e) {
                        // A reply that cannot be parsed as JSON ends the practice the same way as
                        // a failed upload.
                        MyToastInfo.ShowToast(context, "文件上传后解析异常，请重试");
                        isCancel = true;
                        return;
                    }

                }

                // Cost time and card answers are filled in whether or not any file was uploaded.
                userAnser.setCostTime(answer.getCostTime());
                // A missing card list is treated as empty, so the answer is submitted with no
                // MobileAnswers entries.
                List<AnswerCard> cards = answer.getAnswerCardList() != null ? answer.getAnswerCardList() : new ArrayList<AnswerCard>();
                List<MobileAnswers> allAnswers = new ArrayList<MobileAnswers>();
                for (AnswerCard card : cards) {
                    MobileAnswers answers = new MobileAnswers();
                    // Every card produces an entry carrying its aid, even when no answer list is
                    // attached.
                    answers.setAid(card.getAid());
                    // 只有选择题才需要上传选项，在填空题或题干中已经填了答案。
                    if (card.getOptions() != null && card.getOptions().size() > 0) {
                        if (card.getAnswerList() != null && card.getAnswerList().size() > 0) {
                            answers.setAnswerList(card.getAnswerList());
                        }
                    }
                    allAnswers.add(answers);
                }
                userAnser.setMobileAnswers(allAnswers);
                userAnser.setEid(answer.getEid());
                userAnsersList.add(userAnser);

            }

        }

        // The answer post happens only when at least one UserAnser was built.
        if (userAnsersList != null && userAnsersList.size() > 0) {
            uploadAnswer(allPractice, userAnsersList, pid, cid, finish, deathTime);
        }

    }

    /**
     * 上传答案
     */
    private void uploadAnswer(List<ParentQuestion> allPractice, List<UserAnser> answers, String pid, String cid, int finish, long deathTime) {

        // All answers of one practice go in a single request, serialized to JSON under "answers"
        // and signed the same way as the status check.
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("appKey", "YOUR_APP_KEY"));
        params.add(new BasicNameValuePair("v", ConfigInfo.apk_version_v));
        params.add(new BasicNameValuePair("method", ConfigInfo.getCommitMethod()));
        params.add(new BasicNameValuePair("sessionId", MyApplication.getInstance().getUserData().getSessionId()));
        params.add(new BasicNameValuePair("pid", pid));
        params.add(new BasicNameValuePair("cid", cid));
        params.add(new BasicNameValuePair("answers", JsonUtils.objectTostring4(answers)));
        String sign = SignUtils.sign(params, null, "YOUR_APP_SECRET");
        params.add(new BasicNameValuePair("sign", sign));
        try {
            String resopnese = HttpConnecter.post(ConfigInfo.SERVER_URL, params);
            System.out.println("upload:resopnese" + resopnese);
            // Boolean parsing yields true only for the text true in any letter case; null, any
            // other text, or a quoted "true" counts as failure and cancels.
            boolean isResponse = new Boolean(resopnese).booleanValue();

            if (isResponse) {
                // Success resets the flags of every question in the practice, not only those whose
                // answers were sent.
                clearChacheData(allPractice, pid, cid, deathTime);
            } else {
                isCancel = true;
            }

        } catch (Exception e) {
            isCancel = true;
        } finally {
            // The list built by upFile is emptied whatever the outcome.
            answers.clear();
        }

    }

    /**
     * 清除某个作业下的已提交答案
     */
    private void clearChacheData(List<ParentQuestion> allPractice, String pid, String cid, long deathTime) {
        // Zeroes all four commit and upload flags on each question, then rewrites the cached file;
        // clearData also reaches this directly.
        if (allPractice != null) {
            for (ParentQuestion pq : allPractice) {
                pq.setNeedCommit(0);
                pq.setNeedAllCommit(0);
                pq.setNeedUploadTrail(0);
                pq.setNeedUploadPic(0);
            }
            savaQuestionToFile(allPractice, pid, cid, deathTime);
        }
    }

    /**
     * 保存作业
     */
    private void savaQuestionToFile(List<ParentQuestion> allPractice, String pid, String cid, long deathTime) {

        // The key must match the one checkData and clearData build, so the same file is
        // overwritten. Example: uid u1, pid p9, cid c2, deadline 1000 gives the hash code of
        // "u1p9c21000" plus ".txt".
        String filename = MyApplication.getInstance().getUserData().getUser().getUid() + pid + cid + deathTime;
        String path = GlobalPar.getStudentQue() + filename.hashCode() + ".txt";
        if (allPractice != null && path != null) {
            String content = JsonUtils.objectTostring7(allPractice);
            if (content != null) {
                FileCache.putStr(path, content.toString());
            }
            // The caller's list is emptied after writing, so it must not be used again afterwards.
            allPractice.clear();

        }
        // Only a request to the VM to collect; it gives no guarantee.
        System.gc();
    }

    /**
     * 检测提交
     */
    private void checkData(List<Practice> practiceList) {

        for (Practice pt : practiceList) {
            // The class id comes from the application, not from the practice, so it must match the
            // one used when the file was saved.
            String filename = MyApplication.getInstance().getUserData().getUser().getUid() + pt.getId() + MyApplication.getInstance().getCid() + pt.getDeadline();
            String path = GlobalPar.getStudentQue() + filename.hashCode() + ".txt";
            File file = new File(path);
            // Practices without a cached question file are skipped without error.
            if (file.exists()) {
                String content = FileCache.getFile(path);
                if (content != null) {
                    List<ParentQuestion> allPractice = JsonUtils.createJsonToListBean(content, ParentQuestion.class);
                    if (allPractice != null) {
                        Check(allPractice, pt.getId(), MyApplication.getInstance().getCid(), pt.getFinish(), pt.getDeadline());
                    }
                }
            }
            // Checked after each practice, so a failure stops before the next practice is
            // attempted.
            if (isCancel) {
                break;
            }
        }
    }

    /**
     * Same file lookup as checkData, but resets flags directly; clearChacheData itself never sets
     * isCancel, so the break only reacts to an earlier failure.
     */
    private void clearData(List<Practice> practiceList) {

        for (Practice pt : practiceList) {
            String filename = MyApplication.getInstance().getUserData().getUser().getUid() + pt.getId() + MyApplication.getInstance().getCid() + pt.getDeadline();
            String path = GlobalPar.getStudentQue() + filename.hashCode() + ".txt";
            File file = new File(path);
            if (file.exists()) {
                String content = FileCache.getFile(path);
                if (content != null) {
                    List<ParentQuestion> allPractice = JsonUtils.createJsonToListBean(content, ParentQuestion.class);
                    if (allPractice != null) {
                        clearChacheData(allPractice, pt.getId(), MyApplication.getInstance().getCid(), pt.getDeadline());
                    }
                }
            }
            if (isCancel) {
                break;
            }
        }

    }

    /**
     * 发广播提醒
     */
    private void sendBrodcast() {
        // The action string must match the receiver's filter; "resume" tells the receiver whether
        // the host activity had resumed.
        Intent intent = new Intent("com.torlaria.afterclass.updatabrodcast");
        intent.putExtra("resume", this.isOnResume);
        context.sendBroadcast(intent);
    }
}

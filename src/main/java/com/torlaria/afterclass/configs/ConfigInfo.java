/*
 * Holds the app's network settings in mutable static fields and names each remote operation
 * through a method that returns a fixed string. The address fields start as empty strings and hold
 * real values only after they are assigned from the configuration list. Callers put a method name
 * in the method request parameter, next to v taken from apk_version_v, as the registration code
 * does with sendMobileSmS. The returned names use the prefix find. for reads, set. for writes,
 * search. for the school search and user. for account operations.
 */
package com.torlaria.afterclass.configs;

/**
 * 服务器地址、版本号与接口方法名。
 * 地址类字段在运行时由配置列表（CONFIG_URL 返回的 key/value 列表）赋值。
 */
public class ConfigInfo {

  /** 配置列表地址，登录页的服务器设置对话框可修改（保存在 server_config） */
  public static String CONFIG_URL = "http://localhost:8080/config";
  /** 接口地址（配置项 rest_url） */
  public static String SERVER_URL = "";
  /** 资源文件地址（配置项 resource_base_url） */
  public static String RESOURCE_BASE_URL = "";
  /** 上传地址（配置项 domain + "process/upload.do"） */
  public static String UPLOAD_ANSWER = "";
  /** 服务器上的最新版本（配置项 kehou-phonehomework） */
  public static String apk_version = "";
  /** 接口协议版本，作为参数 v 发送 */
  public static String apk_version_v = "1.0";
  /**
   * The same text as the configuration key whose value fills apk_version.
   */
  public static String APK_NAME = "kehou-phonehomework";
  /** 分享短信中的下载地址 */
  public static String DOWNLOAD_URL = "";
  /**
   * Every field in this class is public, static and not final, so any code can reassign it at run
   * time; these four start as empty strings or false.
   */
  public static String DEMO = "";
  public static boolean minaTestEnvironment = false;
  public static String minaFormalMsg = "";
  public static String minaTestMsg = "";

  // 账号
  public static String getLogonMethod() { return "user.logon"; }
  /**
   * Mobile and email codes have separate send and check names; the purpose goes in a separate
   * parameter, such as type=register on the registration screen.
   */
  public static String sendMobileSmS() { return "user.send_mobile_code"; }
  public static String sendEmailSmS() { return "user.send_email_code"; }
  public static String checkSmSCode() { return "user.check_mobile_code"; }
  public static String checkEmailCode() { return "user.check_email_code"; }
  public static String backPwd() { return "user.back_pwd"; }
  public static String registerMethod() { return "user.register"; }
  public static String saveProfileMethod() { return "user.save_profile"; }
  public static String getSendUserIconsMethod() { return "set.user_icon"; }

  // 学生作业
  public static String CheckStatus() { return "find.kehou_practice_status"; }
  /**
   * A get prefix does not always mean a read: getCommitMethod returns a set. name, so go by the
   * returned string and not by the Java name.
   */
  public static String getCommitMethod() { return "set.kehou_student_answers"; }
  public static String getPracticeMethod() { return "find.kehou_student_practices"; }
  public static String getSNofify() { return "find.kehou_student_notify"; }
  public static String getStatisticsMethod() { return "find.kehou_student_statistics"; }
  public static String getStudentoffline() { return "find.kehou_student_offline"; }

  // 教师批改与统计
  public static String getCorrectContinueMethod() { return "find.kehou_correct_continue"; }
  /**
   * getTeacherAllCorrect is likewise a write (set.) despite its get prefix.
   */
  public static String getTeacherAllCorrect() { return "set.kehou_teacher_corrects"; }
  public static String getTNotify() { return "find.kehou_teacher_notify"; }
  public static String getTeacheroffline() { return "find.kehou_teacher_offline"; }
  public static String getCommitedStudent() { return "find.kehou_commited_students"; }
  public static String getCorrectPracticeMethod() { return "find.kehou_corrected_practices"; }
  public static String getUnCorrectPracticeMethod() { return "find.kehou_uncorrected_practices"; }
  public static String getAllPracticeMethod() { return "find.kehou_teacher_practices"; }
  public static String resultByUser() { return "find.kehou_result_by_user"; }
  public static String resultByQuestion() { return "find.kehou_result_by_question"; }
  /**
   * loolSummaryMethod and saveSummarizeMethod share the kehou_summary name and differ only in the
   * find. or set. prefix.
   */
  public static String loolSummaryMethod() { return "find.kehou_summary"; }
  public static String saveSummarizeMethod() { return "set.kehou_summary"; }
  public static String correctStatistics() { return "find.kehou_correct_statistics"; }

  // 出题
  public static String getEditPractice() { return "set.kehou_edit_practice"; }
  /**
   * getEditPractice above also returns a set. name despite its get prefix.
   */
  public static String sendPracticeMethod() { return "set.kehou_send_practice"; }
  public static String deletePracticeMethod() { return "set.kehou_delete_practice"; }
  public static String getKnowleges() { return "find.kehou_knowledges"; }
  public static String getKnowlegeItem() { return "find.kehou_knowledge_items"; }
  public static String getTikuItem() { return "find.kehou_tiku_items"; }
  public static String getSouserTagMethod() { return "find.kehou_source_tags"; }
  public static String findSouserTagMethod() { return "find.kehou_source_tag_items"; }
  public static String getSubjectType() { return "find.kehou_subject_types"; }
  /** 拍照出题：提交 PhotoCommitData，返回新题目数组 */
  public static String getSavePhotoItemMethod() { return "set.kehou_photo_item"; }

  // 学校管理
  public static String findAdminSchoolMethod() { return "find.admin_school"; }
  /**
   * In this group the find prefix also covers writes: findCreateClassMethod, findRemoveClassMethod
   * and findCreateGroupMethod return set. names.
   */
  public static String findCreateClassMethod() { return "set.create_class"; }
  public static String findRemoveClassMethod() { return "set.remove_class"; }
  public static String findGroupUserMethod() { return "find.group_users"; }
  public static String findCreateGroupMethod() { return "set.create_group"; }
  public static String findSchoolInfoMethod() { return "find.school_info"; }
  public static String findSubjectMethod() { return "find.school_subjects"; }
  public static String removeUserInfoMethod() { return "set.remove_user"; }
  public static String saveUserInfoMethod() { return "set.save_user"; }
  /**
   * The only search. name in the class.
   */
  public static String searchSchoolMethod() { return "search.school"; }
  /** 加入学校：uid, sid → true/false */
  public static String joinSchoolMethod() { return "set.join_school"; }
  /** 班级详情：uid, cid → ClassInfoData {clazz, groups, users} */
  public static String findClassInfoMethod() { return "find.class_info"; }
  /** 删除小组：cid, gid → true/false */
  public static String removeGroupMethod() { return "set.remove_group"; }
}

/*
 * App 后端的替身（测试用，非 App 代码），内存中运行：学生作业相关接口。
 * 作业列表与搜索、题目、作业状态、提交答案（客观题按答题卡判分）、统计、新作业通知、离线包、头像。
 * 学生的作答存于 db 的 answers 表，每条为一名学生在一份作业中一道题的记录：
 * {pid, uid, eid, finish（2 = 老师批改判错，要求订正）, history:[作答，旧的在前]}，作答为 {did, eid, deadline（该次作答的截止时间）,
 * commitTime（提交时间）, costTime, answerTrail, photos, answerCardList:[{aid, options, answers, answerList, resultInt}],
 * correct:{resultInt, correctTrail, correctPhotos}，未批改时没有}。订正提交时追加一次作答，finish 回到 0。
 */
package com.torlaria.afterclass.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class StudentCalls {

	static void register(final MockServer s) {
		// 作业列表，可按标题 name、发布日期 date 查找：学生为本班已发布的作业，老师同老师端的搜索
		s.on("find.kehou_teacher_practices", q -> q.user().getString("identity").contains("teacher")
				? s.calls.get("search.teacher_kehou_practices").run(q) : practices(s, q.user(), q.p("cid"), q.p("name"), q.p("date")));
		s.on("find.kehou_student_practices", q -> {
			JSONObject p = visible(s, q.user(), q.p("pid"));
			return p == null ? new JSONArray() : questions(s, p, q.user().getString("uid"));
		});
		s.on("find.kehou_practice_status", q -> {
			JSONObject p = s.find("practices", "id", q.p("pid"));
			return p == null ? "end" : status(p);
		});
		s.on("set.kehou_student_answers", q -> {
			JSONObject p = visible(s, q.user(), q.p("pid"));
			if (p == null || closed(p)) {
				return false;
			}
			commit(s, p, q.user().getString("uid"), JSON.parseArray(q.p("answers")));
			return true;
		});
		s.on("find.kehou_student_statistics", q -> {
			JSONObject p = visible(s, q.user(), q.p("pid"));
			if (p == null) {
				throw new MockServer.Fail("1", "作业不存在");
			}
			return statistics(s, p, q.user().getString("uid"));
		});
		// 每份作业只通知一次
		s.on("find.kehou_student_notify", q -> {
			String uid = q.user().getString("uid");
			JSONObject notices = s.db.getJSONObject("notices");
			if (notices == null) {
				s.db.put("notices", notices = new JSONObject());
			}
			JSONArray seen = notices.getJSONArray(uid);
			if (seen == null) {
				notices.put(uid, seen = new JSONArray());
			}
			List<String> titles = new ArrayList<String>();
			int unfinish = 0;
			for (Object o : practices(s, q.user(), q.p("cid"), "", "")) {
				JSONObject p = (JSONObject) o;
				if (!seen.contains(p.getString("id"))) {
					seen.add(p.getString("id"));
					titles.add(p.getString("title"));
				}
				if (p.getIntValue("finish") == 0 && !submitted(s, p, uid)) {
					unfinish++;
				}
			}
			JSONObject o = new JSONObject(true);
			o.put("newsend", titles.isEmpty() ? "" : "新作业：" + String.join("、", titles));
			o.put("unfinish", String.valueOf(unfinish));
			return o;
		});
		s.on("find.kehou_student_offline", q -> offline(s, q.user(), q.p("cid")));
		s.on("set.user_icon", q -> {
			JSONObject u = q.user();
			String icon = q.p("icon");
			if (!u.getString("uid").equals(q.p("uid")) || !new File(s.filesDir(), icon).isFile()) {
				return false;
			}
			u.put("icon", icon);
			return true;
		});
	}

	// ---------- 作业 ----------

	/** end（老师已终结）、timeout（已过截止时间）或作业的发布状态 */
	private static String status(JSONObject p) {
		if ("end".equals(p.getString("status"))) {
			return "end";
		}
		return p.getLongValue("deadline") < System.currentTimeMillis() ? "timeout" : p.getString("status");
	}

	/** 已终结或已过截止时间，不能再提交 */
	private static boolean closed(JSONObject p) {
		return status(p).matches("end|timeout");
	}

	/** 用户所在班级里已发布（且已到发布时间）的作业，否则 null */
	private static JSONObject visible(MockServer s, JSONObject u, String pid) {
		JSONObject p = s.find("practices", "id", pid);
		JSONObject c = p == null ? null : s.find("classes", "cid", p.getString("cid"));
		return c == null || "unpublish".equals(p.getString("status")) || p.getLongValue("pt") > System.currentTimeMillis()
				|| !c.getJSONObject("members").containsKey(u.getString("uid")) ? null : p;
	}

	/** 老师要求订正，且作业未结束 */
	private static boolean redo(JSONObject p, JSONObject rec) {
		return !closed(p) && rec != null && rec.getIntValue("finish") == 2;
	}

	private static JSONArray practices(MockServer s, JSONObject u, String cid, String name, String date) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (Object o : s.list("practices")) {
			JSONObject p = (JSONObject) o;
			if (cid.equals(p.getString("cid")) && visible(s, u, p.getString("id")) != null && p.getString("title").contains(name)
					&& (date.isEmpty() || date.equals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(p.getLongValue("pt")))))) {
				found.add(practice(s, p, u.getString("uid")));
			}
		}
		found.sort((a, b) -> Long.compare(b.getLongValue("pt"), a.getLongValue("pt")));
		return new JSONArray(new ArrayList<Object>(found));
	}

	/** 学生列表中的 Practice，题号按该生的作答与批改着色 */
	private static JSONObject practice(MockServer s, JSONObject p, String uid) {
		JSONObject o = new JSONObject(true);
		for (String k : new String[] {"id", "title", "cid", "status", "deadline", "pt", "eids", "plink", "picon"}) {
			o.put(k, p.get(k));
		}
		JSONObject c = s.find("classes", "cid", p.getString("cid"));
		JSONObject subject = s.find("subjects", "id", p.getString("subject"));
		o.put("cname", c == null ? "" : c.getString("cname"));
		o.put("subject", subject == null ? "" : subject.getString("name"));
		o.put("finish", finish(s, p, uid));
		JSONArray items = new JSONArray();
		for (Object eid : p.getJSONArray("eids")) {
			JSONObject a = last(record(s, p.getString("id"), uid, (String) eid));
			JSONObject item = new JSONObject(true);
			item.put("eid", eid);
			item.put("answer", a == null ? 0 : new int[] {4, 2, 3}[result(a)]);
			item.put("correct", result(a));
			items.add(item);
		}
		o.put("itemList", items);
		return o;
	}

	/** 学生的作业状态：4 已完结，2 需订正，0 可作答 */
	private static int finish(MockServer s, JSONObject p, String uid) {
		if (closed(p)) {
			return 4;
		}
		for (Object eid : p.getJSONArray("eids")) {
			if (redo(p, record(s, p.getString("id"), uid, (String) eid))) {
				return 2;
			}
		}
		return 0;
	}

	/** 学生作答的题目（ParentQuestion）；未批改的作答不带正确答案，未作答与须订正的题在最后给一份空白作答 */
	private static JSONArray questions(MockServer s, JSONObject p, String uid) {
		JSONArray out = new JSONArray();
		for (Object eid : p.getJSONArray("eids")) {
			JSONObject qn = s.find("questions", "id", (String) eid);
			JSONObject o = new JSONObject(true);
			for (String k : new String[] {"id", "tx", "txType", "txStyle", "contentHtml", "msolution", "kids", "knames",
					"mobilePropScope", "subject", "grade", "type", "sourse", "uid"}) {
				o.put(k, qn.get(k));
			}
			JSONObject rec = record(s, p.getString("id"), uid, (String) eid);
			JSONArray history = rec == null ? new JSONArray() : JSON.parseArray(rec.getJSONArray("history").toJSONString());
			boolean redo = redo(p, rec);
			if (history.isEmpty() || redo) {
				history.add(blank(p, qn));
			}
			for (Object h : history) {
				if (result((JSONObject) h) == 0) {
					for (Object card : ((JSONObject) h).getJSONArray("answerCardList")) {
						((JSONObject) card).remove("answers");
					}
				}
			}
			o.put("historyList", history);
			o.put("finish", redo ? 2 : 0);
			out.add(o);
		}
		return out;
	}

	/** 一次空白作答：题目的答题卡（含正确答案），未选；解答题给一张无选项的答题卡，老师在上面判对错 */
	private static JSONObject blank(JSONObject p, JSONObject qn) {
		JSONObject a = new JSONObject(true);
		a.put("eid", qn.getString("id"));
		a.put("deadline", p.getLongValue("deadline"));
		a.put("photos", new JSONArray());
		a.put("costTime", 0);
		JSONArray cards = JSON.parseArray(qn.getJSONArray("cards").toJSONString());
		if (cards.isEmpty()) {
			cards.add(new JSONObject().fluentPut("aid", qn.getString("id") + "a0"));
		}
		for (Object c : cards) {
			((JSONObject) c).put("answerList", new JSONArray());
			((JSONObject) c).put("resultInt", 0);
		}
		a.put("answerCardList", cards);
		return a;
	}

	// ---------- 作答 ----------

	static JSONObject record(MockServer s, String pid, String uid, String eid) {
		for (Object o : s.list("answers")) {
			JSONObject r = (JSONObject) o;
			if (pid.equals(r.getString("pid")) && uid.equals(r.getString("uid")) && eid.equals(r.getString("eid"))) {
				return r;
			}
		}
		return null;
	}

	/** 最新一次作答，没有时 null */
	static JSONObject last(JSONObject rec) {
		JSONArray h = rec == null ? null : rec.getJSONArray("history");
		return h == null || h.isEmpty() ? null : h.getJSONObject(h.size() - 1);
	}

	/** 批改结果：0 未批，1 对，2 错 */
	static int result(JSONObject attempt) {
		JSONObject c = attempt == null ? null : attempt.getJSONObject("correct");
		return c == null ? 0 : c.getIntValue("resultInt");
	}

	private static boolean submitted(MockServer s, JSONObject p, String uid) {
		for (Object eid : p.getJSONArray("eids")) {
			if (record(s, p.getString("id"), uid, (String) eid) != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 存入提交的作答（UserAnser 数组）。未批改的作答被覆盖；须订正的追加一次新的作答；其余已批改的不再改动。
	 * 客观题按答题卡判分。
	 */
	private static void commit(MockServer s, JSONObject p, String uid, JSONArray answers) {
		String pid = p.getString("id");
		for (Object o : answers) {
			JSONObject a = (JSONObject) o;
			String eid = a.getString("eid");
			JSONObject qn = s.find("questions", "id", eid);
			if (qn == null || !p.getJSONArray("eids").contains(eid)) {
				continue;
			}
			JSONObject rec = record(s, pid, uid, eid);
			if (rec == null) {
				rec = new JSONObject(true);
				rec.put("pid", pid);
				rec.put("uid", uid);
				rec.put("eid", eid);
				rec.put("finish", 0);
				rec.put("history", new JSONArray());
				s.list("answers").add(rec);
			}
			JSONObject attempt = last(rec);
			if (result(attempt) > 0 && !redo(p, rec)) {
				continue;
			}
			if (attempt == null || result(attempt) > 0) {
				attempt = blank(p, qn);
				attempt.put("did", s.newId("d"));
				rec.getJSONArray("history").add(attempt);
			}
			rec.put("finish", 0);
			attempt.put("commitTime", System.currentTimeMillis());
			attempt.put("costTime", a.getIntValue("costTime"));
			if (a.containsKey("trail")) {
				attempt.put("answerTrail", a.getString("trail"));
			}
			if (a.containsKey("photos")) {
				attempt.put("photos", a.getJSONArray("photos"));
			}
			for (Object c : attempt.getJSONArray("answerCardList")) {
				JSONObject card = (JSONObject) c;
				card.put("answerList", new JSONArray());
				for (Object m : a.getJSONArray("mobileAnswers")) {
					JSONObject sent = (JSONObject) m;
					if (card.getString("aid").equals(sent.getString("aid")) && sent.containsKey("answerList")) {
						card.put("answerList", sent.getJSONArray("answerList"));
					}
				}
			}
			if (qn.getIntValue("txType") == 1) {
				mark(attempt);
			}
		}
	}

	/** 客观题：每张答题卡所选与正确答案相同（不计顺序与大小写）为对 */
	private static void mark(JSONObject attempt) {
		int all = 1;
		for (Object c : attempt.getJSONArray("answerCardList")) {
			JSONObject card = (JSONObject) c;
			Set<String> chosen = upper(card.getJSONArray("answerList"));
			int r = !chosen.isEmpty() && chosen.equals(upper(card.getJSONArray("answers"))) ? 1 : 2;
			card.put("resultInt", r);
			all = Math.max(all, r);
		}
		JSONObject correct = new JSONObject(true);
		correct.put("resultInt", all);
		correct.put("correctPhotos", new JSONArray());
		attempt.put("correct", correct);
	}

	private static Set<String> upper(JSONArray list) {
		Set<String> set = new TreeSet<String>();
		for (Object o : list) {
			set.add(String.valueOf(o).trim().toUpperCase());
		}
		return set;
	}

	// ---------- 统计 ----------

	/** 一名学生在一份作业上的统计（StatisticsResult），班级数据取自班里全部学生的最新作答 */
	private static JSONObject statistics(MockServer s, JSONObject p, String uid) {
		String pid = p.getString("id");
		List<String> students = new ArrayList<String>();
		JSONObject members = s.find("classes", "cid", p.getString("cid")).getJSONObject("members");
		for (String m : members.keySet()) {
			if ("student".equals(members.getString(m))) {
				students.add(m);
			}
		}
		JSONArray eids = p.getJSONArray("eids");
		int onTime = 0, submitters = 0, answered = 0, marked = 0, right = 0, needCorrect = 0;
		long time = 0;
		for (String st : students) {
			long first = Long.MAX_VALUE, t = 0;
			boolean needs = false;
			for (Object eid : eids) {
				JSONObject rec = record(s, pid, st, (String) eid);
				JSONObject a = last(rec);
				if (a != null) {
					first = Math.min(first, rec.getJSONArray("history").getJSONObject(0).getLongValue("commitTime"));
					t += a.getIntValue("costTime");
					needs |= redo(p, rec);
				}
			}
			if (first != Long.MAX_VALUE) {
				submitters++;
				time += t;
				onTime += first <= p.getLongValue("deadline") ? 1 : 0;
			}
			needCorrect += needs ? 1 : 0;
		}
		JSONArray items = new JSONArray(), errorIds = new JSONArray();
		Set<String> knames = new LinkedHashSet<String>();
		int myAnswered = 0, myMarked = 0, myRight = 0, myTime = 0, corrections = 0;
		for (Object eid : eids) {
			JSONObject qn = s.find("questions", "id", (String) eid);
			int qAnswered = 0, qMarked = 0, qRight = 0, qTime = 0;
			for (String st : students) {
				JSONObject a = last(record(s, pid, st, (String) eid));
				if (a != null) {
					qAnswered++;
					qTime += a.getIntValue("costTime");
					qMarked += result(a) > 0 ? 1 : 0;
					qRight += result(a) == 1 ? 1 : 0;
				}
			}
			answered += qAnswered;
			marked += qMarked;
			right += qRight;
			JSONObject rec = record(s, pid, uid, (String) eid);
			JSONObject a = last(rec);
			int dings = rec == null ? 0 : rec.getJSONArray("history").size() - 1;
			JSONObject item = new JSONObject(true);
			item.put("eid", eid);
			item.put("tx", qn.getString("tx"));
			item.put("difLevel", qn.getJSONObject("mobilePropScope").getIntValue("difLevel"));
			item.put("answer", a == null ? 0 : new int[] {4, 2, 3}[result(a)]);
			item.put("classCostTime", qAnswered == 0 ? 0 : qTime / qAnswered);
			item.put("costTime", a == null ? 0 : a.getIntValue("costTime"));
			item.put("rightRate", qMarked == 0 ? "--" : rate(qRight, qMarked));
			item.put("dingNum", String.valueOf(dings));
			item.put("curStatus", a == null ? 0 : redo(p, rec) ? 3 : result(a) > 0 ? result(a) : dings > 0 ? 4 : 5);
			item.put("show", a == null ? 0 : 1);
			items.add(item);
			if (a != null) {
				myAnswered++;
				myTime += a.getIntValue("costTime");
				myMarked += result(a) > 0 ? 1 : 0;
				myRight += result(a) == 1 ? 1 : 0;
				corrections += dings;
				if (result(a) == 2) {
					errorIds.add(eid);
					if (qn.getJSONArray("knames") != null) {
						knames.addAll(qn.getJSONArray("knames").toJavaList(String.class));
					}
				}
			}
		}
		JSONObject o = new JSONObject(true);
		o.put("pid", pid);
		o.put("cid", p.getString("cid"));
		o.put("uid", uid);
		o.put("totalNum", String.valueOf(students.size()));
		o.put("subNum", String.valueOf(onTime));
		o.put("avgTime", submitters == 0 ? null : String.valueOf(time / submitters));
		o.put("compRate", rate(answered, students.size() * eids.size()));
		o.put("rightRate", marked == 0 ? null : rate(right, marked));
		o.put("needCorrect", String.valueOf(needCorrect));
		o.put("sub", myAnswered > 0);
		o.put("myAvgTime", String.valueOf(myTime));
		o.put("myCompRate", rate(myAnswered, eids.size()));
		o.put("myRightRate", myMarked == 0 ? null : rate(myRight, myMarked));
		o.put("correctNum", String.valueOf(corrections));
		o.put("knames", new JSONArray(new ArrayList<Object>(knames)));
		o.put("content", p.getString("summary"));
		o.put("eids", eids);
		o.put("errorIds", errorIds);
		o.put("finish", finish(s, p, uid));
		o.put("itemList", items);
		return o;
	}

	private static String rate(int n, int total) {
		return (total == 0 ? 0 : Math.round(n * 100f / total)) + "%";
	}

	// ---------- 离线包 ----------

	/**
	 * 离线包 zip（DownloadManager.CoverFile 的布局）：根目录 <H(uid)>practices.txt，
	 * questions/<H(uid+pid+cid+deadline)>.txt，statistics/<H(uid+pid+cid)>.txt，
	 * res/trail/ 与 res/pic/ 下为作答与批改的文件（名字同服务器上的相对路径）。H 为 String.hashCode()。
	 */
	private static JSONObject offline(MockServer s, JSONObject u, String cid) throws IOException {
		String uid = u.getString("uid");
		JSONArray list = practices(s, u, cid, "", "");
		String name = "offline/" + uid + "-" + System.currentTimeMillis() + ".zip";
		File zip = new File(s.filesDir(), name);
		zip.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			put(out, uid.hashCode() + "practices.txt", list.toJSONString().getBytes(StandardCharsets.UTF_8));
			Set<String> trails = new LinkedHashSet<String>(), pics = new LinkedHashSet<String>();
			for (Object o : list) {
				JSONObject p = s.find("practices", "id", ((JSONObject) o).getString("id"));
				String pid = p.getString("id");
				JSONArray qs = questions(s, p, uid);
				put(out, "questions/" + (uid + pid + cid + p.getLongValue("deadline")).hashCode() + ".txt",
						qs.toJSONString().getBytes(StandardCharsets.UTF_8));
				put(out, "statistics/" + (uid + pid + cid).hashCode() + ".txt",
						statistics(s, p, uid).toJSONString().getBytes(StandardCharsets.UTF_8));
				for (Object q : qs) {
					for (Object h : ((JSONObject) q).getJSONArray("historyList")) {
						JSONObject a = (JSONObject) h;
						trails.add(a.getString("answerTrail"));
						pics.addAll(a.getJSONArray("photos").toJavaList(String.class));
						JSONObject c = a.getJSONObject("correct");
						if (c != null) {
							trails.add(c.getString("correctTrail"));
							if (c.getJSONArray("correctPhotos") != null) {
								trails.addAll(c.getJSONArray("correctPhotos").toJavaList(String.class));
							}
						}
					}
				}
			}
			files(s, out, "res/trail/", trails);
			files(s, out, "res/pic/", pics);
		}
		JSONObject o = new JSONObject(true);
		o.put("fileName", name);
		return o;
	}

	private static void files(MockServer s, ZipOutputStream out, String folder, Set<String> names) throws IOException {
		for (String n : names) {
			File f = n == null ? null : new File(s.filesDir(), n);
			if (f != null && f.isFile()) {
				put(out, folder + n, Files.readAllBytes(f.toPath()));
			}
		}
	}

	private static void put(ZipOutputStream out, String entry, byte[] data) throws IOException {
		out.putNextEntry(new ZipEntry(entry));
		out.write(data);
		out.closeEntry();
	}
}

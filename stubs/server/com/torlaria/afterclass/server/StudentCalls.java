/*
 * App 后端的替身（测试用，非 App 代码），内存中运行：学生作业相关接口。
 * 作业列表与搜索、题目、作业状态、提交答案（客观题按答题卡判分）、统计、新作业通知、离线包、头像。
 * 作答记录的形状见 MockServer；订正提交时追加一次作答，finish 回到 0。
 */
package com.torlaria.afterclass.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

class StudentCalls {

	static void register(final MockServer s) {
		// 本班已发布的作业，可按标题 name、发布日期 date 查找（老师端搜索用 search.teacher_kehou_practices）
		s.on("find.kehou_teacher_practices", q -> practices(s, q.user(), q.p("cid"), q.p("name"), q.p("date")));
		s.on("find.kehou_student_practices", q -> {
			JSONObject p = visible(s, q.user(), q.p("pid"));
			return p == null ? new JSONArray() : questions(s, p, q.user().getString("uid"));
		});
		s.on("find.kehou_practice_status", q -> {
			JSONObject p = s.find("practices", "id", q.p("pid"));
			return p == null || MockServer.ended(p) ? "end" : MockServer.closed(p) ? "timeout" : p.getString("status");
		});
		s.on("set.kehou_student_answers", q -> {
			JSONObject p = visible(s, q.user(), q.p("pid"));
			if (p == null || MockServer.closed(p)) {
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
			JSONObject notices = s.map("notices");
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
				if (p.getIntValue("finish") == 0 && !s.submitters(p).contains(uid)) {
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

	/** 用户所在班级里已发布（且已到发布时间）的作业，否则 null */
	private static JSONObject visible(MockServer s, JSONObject u, String pid) {
		JSONObject p = s.find("practices", "id", pid);
		JSONObject c = p == null ? null : s.find("classes", "cid", p.getString("cid"));
		return c == null || !"publish".equals(MockServer.status(p)) || !c.getJSONObject("members").containsKey(u.getString("uid")) ? null : p;
	}

	/** 老师要求订正，且作业未结束 */
	private static boolean redo(JSONObject p, JSONObject rec) {
		return !MockServer.closed(p) && rec != null && rec.getIntValue("finish") == 2;
	}

	private static JSONArray practices(MockServer s, JSONObject u, String cid, String name, String date) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (Object o : s.list("practices")) {
			JSONObject p = (JSONObject) o;
			if (cid.equals(p.getString("cid")) && visible(s, u, p.getString("id")) != null && MockServer.matches(p, name, date)) {
				found.add(practice(s, p, u.getString("uid")));
			}
		}
		found.sort((a, b) -> Long.compare(b.getLongValue("pt"), a.getLongValue("pt")));
		return new JSONArray(new ArrayList<Object>(found));
	}

	/** 学生列表中的 Practice，题号按该生的作答与批改着色 */
	private static JSONObject practice(MockServer s, JSONObject p, String uid) {
		JSONObject o = s.listRow(p);
		o.put("finish", finish(s, p, uid));
		JSONArray items = new JSONArray();
		for (Object eid : p.getJSONArray("eids")) {
			JSONObject a = MockServer.last(s.record(p.getString("id"), uid, (String) eid));
			JSONObject item = new JSONObject(true);
			item.put("eid", eid);
			item.put("answer", a == null ? 0 : new int[] {4, 2, 3}[MockServer.result(a)]);
			item.put("correct", MockServer.result(a));
			items.add(item);
		}
		o.put("itemList", items);
		return o;
	}

	/** 学生的作业状态：4 已完结，2 需订正，0 可作答 */
	private static int finish(MockServer s, JSONObject p, String uid) {
		if (MockServer.closed(p)) {
			return 4;
		}
		for (Object eid : p.getJSONArray("eids")) {
			if (redo(p, s.record(p.getString("id"), uid, (String) eid))) {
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
			JSONObject o = MockServer.question(qn);
			JSONObject rec = s.record(p.getString("id"), uid, (String) eid);
			JSONArray history = rec == null ? new JSONArray() : JSON.parseArray(rec.getJSONArray("history").toJSONString());
			boolean redo = redo(p, rec);
			if (history.isEmpty() || redo) {
				history.add(blank(qn));
			}
			for (Object h : history) {
				if (MockServer.result((JSONObject) h) == 0) {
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

	/** 一次空白作答：题目的答题卡（含正确答案），未选；时间为现在，提交时改为提交时间 */
	private static JSONObject blank(JSONObject qn) {
		JSONObject a = new JSONObject(true);
		a.put("eid", qn.getString("id"));
		a.put("deadline", System.currentTimeMillis());
		a.put("photos", new JSONArray());
		a.put("costTime", 0);
		JSONArray cards = MockServer.cards(qn);
		for (Object c : cards) {
			((JSONObject) c).put("answerList", new JSONArray());
			((JSONObject) c).put("resultInt", 0);
		}
		a.put("answerCardList", cards);
		return a;
	}

	// ---------- 作答 ----------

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
			JSONObject rec = s.record(pid, uid, eid);
			if (rec == null) {
				rec = new JSONObject(true);
				rec.put("pid", pid);
				rec.put("uid", uid);
				rec.put("eid", eid);
				rec.put("finish", 0);
				rec.put("history", new JSONArray());
				s.list("answers").add(rec);
			}
			JSONObject attempt = MockServer.last(rec);
			if (MockServer.result(attempt) > 0 && !redo(p, rec)) {
				continue;
			}
			if (attempt == null || MockServer.result(attempt) > 0) {
				attempt = blank(qn);
				attempt.put("did", s.newId("d"));
				rec.getJSONArray("history").add(attempt);
			}
			rec.put("finish", 0);
			long now = System.currentTimeMillis();
			attempt.put("deadline", now);
			attempt.put("commitTime", now);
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

	/** 一名学生在一份作业上的统计（StatisticsResult），班级数据取自交了作业的学生的最新作答 */
	private static JSONObject statistics(MockServer s, JSONObject p, String uid) {
		String pid = p.getString("id");
		List<String> students = s.students(p.getString("cid")), subs = s.submitters(p), eids = MockServer.strings(p.getJSONArray("eids"));
		List<String> me = subs.contains(uid) ? Collections.singletonList(uid) : Collections.<String>emptyList();
		int onTime = 0, answered = 0, needCorrect = 0;
		long time = 0;
		for (String st : subs) {
			long first = Long.MAX_VALUE;
			boolean needs = false;
			for (String eid : eids) {
				JSONObject rec = s.record(pid, st, eid), a = MockServer.last(rec);
				if (a != null) {
					first = Math.min(first, MockServer.attempts(rec).get(0).getLongValue("commitTime"));
					time += a.getIntValue("costTime");
					answered++;
					needs |= redo(p, rec);
				}
			}
			onTime += first <= p.getLongValue("deadline") ? 1 : 0;
			needCorrect += needs ? 1 : 0;
		}
		JSONArray items = new JSONArray(), errorIds = new JSONArray();
		Set<String> knames = new LinkedHashSet<String>();
		int myAnswered = 0, myTime = 0, corrections = 0;
		for (String eid : eids) {
			JSONObject qn = s.find("questions", "id", eid);
			int qAnswered = 0, qTime = 0;
			for (String st : subs) {
				JSONObject a = MockServer.last(s.record(pid, st, eid));
				qAnswered += a == null ? 0 : 1;
				qTime += a == null ? 0 : a.getIntValue("costTime");
			}
			JSONObject rec = s.record(pid, uid, eid), a = MockServer.last(rec);
			int r = MockServer.result(a), dings = Math.max(0, MockServer.attempts(rec).size() - 1);
			JSONObject item = new JSONObject(true);
			item.put("eid", eid);
			item.put("tx", qn.getString("tx"));
			item.put("difLevel", qn.getJSONObject("mobilePropScope").getIntValue("difLevel"));
			item.put("answer", a == null ? 0 : new int[] {4, 2, 3}[r]);
			item.put("classCostTime", qAnswered == 0 ? 0 : qTime / qAnswered);
			item.put("costTime", a == null ? 0 : a.getIntValue("costTime"));
			item.put("rightRate", s.rightRate(p, subs, Collections.singletonList(eid)));
			item.put("dingNum", String.valueOf(dings));
			item.put("curStatus", a == null ? 0 : redo(p, rec) ? 3 : r > 0 ? r : dings > 0 ? 4 : 5);
			item.put("show", a == null ? 0 : 1);
			items.add(item);
			myAnswered += a == null ? 0 : 1;
			myTime += a == null ? 0 : a.getIntValue("costTime");
			corrections += dings;
			// 交了作业的学生没作答的题也算错
			if (!me.isEmpty() && MockServer.marked(a) == 2) {
				errorIds.add(eid);
				knames.addAll(MockServer.strings(qn.getJSONArray("knames")));
			}
		}
		JSONObject o = new JSONObject(true);
		o.put("pid", pid);
		o.put("cid", p.getString("cid"));
		o.put("uid", uid);
		o.put("totalNum", String.valueOf(students.size()));
		o.put("subNum", String.valueOf(onTime));
		o.put("avgTime", subs.isEmpty() ? null : String.valueOf(time / subs.size()));
		o.put("compRate", MockServer.rate(answered, students.size() * eids.size()));
		o.put("rightRate", s.rightRate(p, subs, eids));
		o.put("needCorrect", String.valueOf(needCorrect));
		o.put("sub", myAnswered > 0);
		o.put("myAvgTime", String.valueOf(myTime));
		o.put("myCompRate", MockServer.rate(myAnswered, eids.size()));
		o.put("myRightRate", s.rightRate(p, me, eids));
		o.put("correctNum", String.valueOf(corrections));
		o.put("knames", knames);
		o.put("content", p.getString("summary"));
		o.put("eids", eids);
		o.put("errorIds", errorIds);
		o.put("finish", finish(s, p, uid));
		o.put("itemList", items);
		return o;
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
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		files.put(uid.hashCode() + "practices.txt", MockServer.utf8(list));
		for (Object o : list) {
			JSONObject p = s.find("practices", "id", ((JSONObject) o).getString("id"));
			String pid = p.getString("id");
			JSONArray qs = questions(s, p, uid);
			files.put("questions/" + (uid + pid + cid + p.getLongValue("deadline")).hashCode() + ".txt", MockServer.utf8(qs));
			files.put("statistics/" + (uid + pid + cid).hashCode() + ".txt", MockServer.utf8(statistics(s, p, uid)));
			s.packAnswers(files, qs);
		}
		JSONObject o = new JSONObject(true);
		o.put("fileName", s.zip(uid, files));
		return o;
	}
}

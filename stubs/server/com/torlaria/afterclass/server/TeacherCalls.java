/*
 * App 后端的替身（测试用，非 App 代码），内存中运行：老师端接口。
 * 作业列表与搜索、草稿的发布与删除、批改（结果逐条存入学生的作答记录）、
 * 统计（按学生、按题、总结、历次提交，均由作答记录算出）、终结作业、新提交通知、离线数据包。
 */
package com.torlaria.afterclass.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class TeacherCalls {

	static void register(final MockServer s) {
		final long started = System.currentTimeMillis();
		s.on("find.kehou_uncorrected_practices", q -> assigned(s, q.user(), q.p("subject")));
		s.on("find.kehou_corrected_practices", q -> toCorrect(s, q.user()));
		s.on("search.teacher_kehou_practices", q -> {
			JSONArray out = new JSONArray();
			for (JSONObject p : own(s, q.user())) {
				if ((q.p("cid").isEmpty() || q.p("cid").equals(p.getString("cid"))) && MockServer.matches(p, q.p("name"), q.p("date"))) {
					out.add(listItem(s, p));
				}
			}
			return out;
		});
		s.on("set.kehou_send_practice", q -> {
			JSONObject p = practice(s, q);
			if (!"unpublish".equals(p.getString("status"))) {
				return false;
			}
			p.put("status", "publish");
			p.put("pt", Math.max(p.getLongValue("pt"), System.currentTimeMillis()));
			return true;
		});
		s.on("set.kehou_delete_practice", q -> {
			JSONObject p = practice(s, q);
			return "unpublish".equals(p.getString("status")) && s.list("practices").remove(p);
		});

		// ---------- 批改 ----------
		s.on("find.kehou_correct_continue", q -> MockServer.closed(practice(s, q)) ? 1 : 0);
		s.on("find.kehou_teacher_examItems", q -> examItems(s, practice(s, q)));
		s.on("find.kehou_commited_students", q -> students(s, practice(s, q)));
		s.on("set.kehou_teacher_corrects", q -> {
			JSONObject p = practice(s, q);
			JSONArray items = JSON.parseArray(q.p("items"));
			if (MockServer.closed(p) || items == null || items.isEmpty()) {
				return false;
			}
			List<JSONObject[]> found = new ArrayList<JSONObject[]>();
			for (Object o : items) {
				JSONObject it = (JSONObject) o, rec = s.record(p.getString("id"), it.getString("uid"), it.getString("eid"));
				JSONObject a = null;
				for (JSONObject h : MockServer.attempts(rec)) {
					a = h.getString("did").equals(it.getString("did")) ? h : a;
				}
				if (a == null) {
					return false;
				}
				found.add(new JSONObject[] {rec, a, it});
			}
			for (JSONObject[] f : found) {
				correct(s, f[0], f[1], f[2]);
			}
			return true;
		});

		// ---------- 统计 ----------
		s.on("find.kehou_result_by_user", q -> byUser(s, practice(s, q)));
		s.on("find.kehou_result_by_question", q -> byQuestion(s, practice(s, q)));
		s.on("find.kehou_summary", q -> summary(s, practice(s, q)));
		s.on("find.kehou_correct_statistics", q -> rounds(s, practice(s, q)));
		s.on("set.kehou_summary", q -> {
			JSONObject p = practice(s, q);
			if (MockServer.ended(p)) {
				return false;
			}
			p.put("summary", q.p("content"));
			p.put("status", "end");
			return true;
		});
		s.on("find.kehou_teacher_notify", q -> {
			JSONObject u = q.user();
			// 老师 uid → 上次取通知的时间：只通知其后（含同一毫秒）的新提交
			Long since = (Long) s.map("notified").put(u.getString("uid"), System.currentTimeMillis());
			String newsend = "";
			int unfinish = 0;
			for (JSONObject p : own(s, u)) {
				boolean open = false;
				for (String uid : s.submitters(p)) {
					for (String eid : eids(p)) {
						open |= cell(s, p, uid, eid, -1)[0] == 0;
						JSONObject a = MockServer.last(s.record(p.getString("id"), uid, eid));
						if (a != null && a.getLongValue("commitTime") >= (since == null ? started : since)) {
							newsend = s.user(uid).getString("name") + "提交了作业《" + p.getString("title") + "》";
						}
					}
				}
				unfinish += open ? 1 : 0;
			}
			JSONObject o = new JSONObject(true);
			o.put("newsend", newsend);
			o.put("unfinish", String.valueOf(unfinish));
			return o;
		});

		// ---------- 离线数据包 ----------
		s.on("find.kehou_teacher_offline", q -> {
			JSONObject u = q.user();
			String uid = u.getString("uid");
			Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
			files.put(uid.hashCode() + "unpractices.txt", MockServer.utf8(assigned(s, u, u.getString("subject"))));
			files.put(uid.hashCode() + "practices.txt", MockServer.utf8(toCorrect(s, u)));
			Pattern image = Pattern.compile("src=\"" + Pattern.quote(s.baseUrl() + "/res/") + "([^\"]+)\"");
			for (JSONObject p : own(s, u)) {
				if (s.submitters(p).isEmpty()) {
					continue;
				}
				String key = p.getString("id") + p.getString("cid");
				JSONArray items = examItems(s, p);
				files.put("questions/" + (key + p.getLongValue("deadline")).hashCode() + ".txt", MockServer.utf8(items));
				files.put("students/" + (key + "allstudents" + p.getLongValue("deadline")).hashCode() + ".txt", MockServer.utf8(students(s, p)));
				files.put("statistics/" + (key + "byuser").hashCode() + ".txt", MockServer.utf8(byUser(s, p)));
				files.put("statistics/" + (key + "byquestion").hashCode() + ".txt", MockServer.utf8(byQuestion(s, p)));
				files.put("statistics/" + (key + "summary").hashCode() + ".txt", MockServer.utf8(summary(s, p)));
				files.put("statistics/" + (key + "statistics").hashCode() + ".txt", MockServer.utf8(rounds(s, p)));
				// 作答与批改的笔迹、照片，题目中的图片：按资源地址后的路径放入包中
				s.packAnswers(files, items);
				for (Object o : items) {
					JSONObject pq = (JSONObject) o, solution = pq.getJSONObject("msolution");
					Matcher m = image.matcher(pq.getString("contentHtml") + (solution == null ? "" : solution.getString("contentHtml")));
					while (m.find()) {
						s.pack(files, "image/", m.group(1));
					}
				}
			}
			// 会话 → 已发出的离线包文件（包内路径 → 内容哈希）：增量包只含本次登录以来未发过或有变化的文件
			JSONObject packed = s.map("packed");
			if (!"add".equals(q.p("type"))) {
				packed.remove(q.p("sessionId"));
			}
			packed.putIfAbsent(q.p("sessionId"), new JSONObject());
			JSONObject sent = packed.getJSONObject(q.p("sessionId"));
			files.entrySet().removeIf(e -> Integer.valueOf(Arrays.hashCode(e.getValue())).equals(sent.put(e.getKey(), Arrays.hashCode(e.getValue()))));
			JSONObject o = new JSONObject(true);
			o.put("fileName", files.isEmpty() ? "" : s.zip(uid, files));
			return o;
		});
	}

	// ---------- 作业 ----------

	/** 参数 pid 对应的本人的作业；没有或不是本人的时作答错误 */
	private static JSONObject practice(MockServer s, MockServer.Req q) {
		JSONObject u = q.user(), p = s.find("practices", "id", q.p("pid"));
		if (p == null || !u.getString("uid").equals(p.getString("uid"))) {
			throw new MockServer.Fail("1", "作业不存在");
		}
		return p;
	}

	private static List<JSONObject> own(MockServer s, JSONObject u) {
		List<JSONObject> r = new ArrayList<JSONObject>();
		for (Object o : s.list("practices")) {
			if (u.getString("uid").equals(((JSONObject) o).getString("uid"))) {
				r.add((JSONObject) o);
			}
		}
		Collections.sort(r, (a, b) -> Long.compare(b.getLongValue("pt"), a.getLongValue("pt")));
		return r;
	}

	/** 已布置：本学科的全部作业（草稿、定时发布、已发布） */
	private static JSONArray assigned(MockServer s, JSONObject u, String subject) {
		JSONArray out = new JSONArray();
		for (JSONObject p : own(s, u)) {
			if (subject.isEmpty() || subject.equals(p.getString("subject"))) {
				out.add(listItem(s, p));
			}
		}
		return out;
	}

	/** 待批改：已发布、未终结、有人提交的作业 */
	private static JSONArray toCorrect(MockServer s, JSONObject u) {
		JSONArray out = new JSONArray();
		for (JSONObject p : own(s, u)) {
			if ("publish".equals(MockServer.status(p)) && !MockServer.ended(p) && !s.submitters(p).isEmpty()) {
				out.add(listItem(s, p));
			}
		}
		return out;
	}

	/** 列表中的一行 Practice；itemList 为每题全班的批改情况：0 有未批，2 有错，1 全对 */
	private static JSONObject listItem(MockServer s, JSONObject p) {
		List<String> uids = s.submitters(p);
		JSONObject o = s.listRow(p);
		o.put("finish", MockServer.ended(p) ? 4 : "publish".equals(MockServer.status(p)) && uids.isEmpty() ? 5 : 0);
		JSONArray items = new JSONArray();
		for (String eid : eids(p)) {
			int correct = uids.isEmpty() ? 0 : 1;
			for (String uid : uids) {
				int r = cell(s, p, uid, eid, -1)[0];
				correct = r == 0 || correct == 0 ? 0 : Math.max(correct, r);
			}
			JSONObject it = new JSONObject(true);
			it.put("eid", eid);
			it.put("correct", correct);
			items.add(it);
		}
		o.put("itemList", items);
		return o;
	}

	// ---------- 作答记录（形状见 MockServer） ----------

	/** 某学生某题的各次作答，先交的在前 */
	private static List<JSONObject> attempts(MockServer s, JSONObject p, String uid, String eid) {
		return MockServer.attempts(s.record(p.getString("id"), uid, eid));
	}

	/** 学生最后一次提交的时间 */
	private static long submitTime(MockServer s, JSONObject p, String uid) {
		long t = 0;
		for (String eid : eids(p)) {
			JSONObject a = MockServer.last(s.record(p.getString("id"), uid, eid));
			t = Math.max(t, a == null ? 0 : a.getLongValue("commitTime"));
		}
		return t;
	}

	/** 发给 App 的答题卡：选项、正确答案、学生的选择与结果；给出的那张答题卡的结果即整题的批改结果 */
	private static JSONArray cards(MockServer s, JSONObject a, String eid) {
		JSONArray out = new JSONArray();
		for (Object o : MockServer.cards(s.find("questions", "id", eid))) {
			JSONObject c = (JSONObject) o, mine = answerCard(a, c.getString("aid"));
			JSONObject card = new JSONObject(true);
			card.put("aid", c.getString("aid"));
			card.put("options", MockServer.strings(c.getJSONArray("options")));
			card.put("answers", MockServer.strings(c.getJSONArray("answers")));
			card.put("answerList", MockServer.strings(mine == null ? null : mine.getJSONArray("answerList")));
			card.put("resultInt", mine != null ? mine.getIntValue("resultInt")
					: a != null && a.getJSONObject("correct") != null ? a.getJSONObject("correct").getIntValue("resultInt") : 0);
			out.add(card);
		}
		return out;
	}

	/** 作答中某答题卡的一项，没有时 null */
	private static JSONObject answerCard(JSONObject a, String aid) {
		JSONArray list = a == null ? null : a.getJSONArray("answerCardList");
		for (int i = 0; list != null && i < list.size(); i++) {
			if (aid.equals(list.getJSONObject(i).getString("aid"))) {
				return list.getJSONObject(i);
			}
		}
		return null;
	}

	/** 保存一条批改：各答题卡的对错、总结果、批改笔迹，照片上的批改累加；最新的作答有错时要求学生订正，全对时不再要求 */
	private static void correct(MockServer s, JSONObject rec, JSONObject a, JSONObject item) {
		JSONArray qc = MockServer.cards(s.find("questions", "id", rec.getString("eid")));
		String[] results = item.getString("results").split(",");
		boolean right = true;
		for (int i = 0; i < results.length && i < qc.size(); i++) {
			boolean ok = "true".equals(results[i].trim());
			JSONObject card = answerCard(a, qc.getJSONObject(i).getString("aid"));
			if (card != null) {
				card.put("resultInt", ok ? 1 : 2);
			}
			right &= ok;
		}
		if (a == MockServer.last(rec)) {
			rec.put("finish", right ? 0 : 2);
		}
		JSONObject c = a.getJSONObject("correct");
		if (c == null) {
			a.put("correct", c = new JSONObject(true));
		}
		c.put("resultInt", right ? 1 : 2);
		if (item.getString("correctTrail") != null && !item.getString("correctTrail").trim().isEmpty()) {
			c.put("correctTrail", item.getString("correctTrail").trim());
		}
		Set<String> photos = new LinkedHashSet<String>(MockServer.strings(c.getJSONArray("correctPhotos")));
		for (String ph : (item.getString("photos") == null ? "" : item.getString("photos")).split(",")) {
			if (!ph.trim().isEmpty()) {
				photos.add(ph.trim());
			}
		}
		c.put("correctPhotos", new ArrayList<String>(photos));
	}

	/** 一条作答在 App 中的样子（MobileKehouAnswer）；没作答的题给一条已判错的空作答 */
	private static JSONObject history(MockServer s, JSONObject p, String uid, String eid, JSONObject a) {
		JSONObject o = new JSONObject(true);
		o.put("did", a == null ? "" : a.getString("did"));
		o.put("eid", eid);
		o.put("deadline", a == null ? submitTime(s, p, uid) : a.getLongValue("commitTime"));
		o.put("txType", s.find("questions", "id", eid).getIntValue("txType"));
		o.put("costTime", a == null ? 0 : a.getIntValue("costTime"));
		o.put("answerTrail", a == null ? null : a.getString("answerTrail"));
		o.put("photos", MockServer.strings(a == null ? null : a.getJSONArray("photos")));
		o.put("answerCardList", cards(s, a, eid));
		JSONObject c = a == null ? new JSONObject() : a.getJSONObject("correct");
		if (a == null) {
			c.put("resultInt", 2);
		}
		if (c != null) {
			JSONObject correct = new JSONObject(true);
			correct.put("resultInt", c.getIntValue("resultInt"));
			correct.put("correctTrail", c.getString("correctTrail"));
			correct.put("correctPhotos", MockServer.strings(c.getJSONArray("correctPhotos")));
			o.put("correct", correct);
		}
		return o;
	}

	/** 批改用的题目：每题每个交了作业的学生一条，带其全部作答 */
	private static JSONArray examItems(MockServer s, JSONObject p) {
		JSONArray out = new JSONArray();
		for (String eid : eids(p)) {
			JSONObject question = s.find("questions", "id", eid);
			for (String uid : s.submitters(p)) {
				JSONObject pq = MockServer.question(question);
				pq.put("uid", uid);
				JSONArray history = new JSONArray();
				for (JSONObject a : attempts(s, p, uid, eid)) {
					history.add(history(s, p, uid, eid, a));
				}
				if (history.isEmpty()) {
					history.add(history(s, p, uid, eid, null));
				}
				pq.put("historyList", history);
				out.add(pq);
			}
		}
		return out;
	}

	private static JSONArray students(MockServer s, JSONObject p) {
		JSONArray out = new JSONArray();
		for (String uid : s.submitters(p)) {
			JSONObject o = new JSONObject(true);
			o.put("id", uid);
			o.put("name", s.user(uid).getString("name"));
			out.add(o);
		}
		return out;
	}

	// ---------- 统计 ----------

	/** 某学生某题第 k 次提交时（k 为 -1 时为最新）：{结果（1 对，2 错，0 未批）, 用时, 已作答 1, 提交次数} */
	private static int[] cell(MockServer s, JSONObject p, String uid, String eid, int k) {
		List<JSONObject> all = attempts(s, p, uid, eid);
		JSONObject a = all.isEmpty() ? null : all.get(k < 0 ? all.size() - 1 : Math.min(k, all.size() - 1));
		return new int[] {MockServer.marked(a), a == null ? 0 : a.getIntValue("costTime"), a == null ? 0 : 1, all.size()};
	}

	/** 按学生：提交时间、用时、完成率、正确率、订正次数、未批数、每题对错 */
	private static JSONArray byUser(MockServer s, JSONObject p) {
		JSONArray out = new JSONArray();
		List<String> eids = eids(p);
		for (String uid : s.submitters(p)) {
			int cost = 0, done = 0, ding = 0, open = 0;
			JSONArray index = new JSONArray();
			for (String eid : eids) {
				int[] c = cell(s, p, uid, eid, -1);
				cost += c[1];
				done += c[2];
				open += c[0] == 0 ? 1 : 0;
				ding += Math.max(0, c[3] - 1);
				index.add(Arrays.asList(eid, c[0] == 1 ? "true" : c[0] == 2 ? "false" : ""));
			}
			JSONObject o = new JSONObject(true);
			o.put("sid", uid);
			o.put("name", s.user(uid).getString("name"));
			o.put("submitTime", submitTime(s, p, uid));
			o.put("costTime", cost);
			o.put("complateRate", MockServer.rate(done, eids.size()));
			o.put("rightRate", s.rightRate(p, Collections.singletonList(uid), eids));
			o.put("dingTime", ding);
			o.put("status", String.valueOf(open));
			o.put("indexList", index);
			out.add(o);
		}
		return out;
	}

	/** 按题：题型、难度、平均用时、完成率、正确率、订正人数、未批数 */
	private static JSONArray byQuestion(MockServer s, JSONObject p) {
		JSONArray out = new JSONArray();
		List<String> eids = eids(p), uids = s.submitters(p);
		for (int i = 0; i < eids.size(); i++) {
			JSONObject question = s.find("questions", "id", eids.get(i));
			int cost = 0, done = 0, ding = 0, open = 0;
			for (String uid : uids) {
				int[] c = cell(s, p, uid, eids.get(i), -1);
				cost += c[1];
				done += c[2];
				open += c[0] == 0 ? 1 : 0;
				ding += c[3] > 1 ? 1 : 0;
			}
			JSONObject o = new JSONObject(true);
			o.put("id", eids.get(i));
			o.put("index", String.valueOf(i + 1));
			o.put("style", question.getString("tx"));
			o.put("difLevel", question.getJSONObject("mobilePropScope").getIntValue("difLevel"));
			o.put("avgCostTime", done == 0 ? 0 : cost / done);
			o.put("complateRate", MockServer.rate(done, uids.size()));
			o.put("rightRate", s.rightRate(p, uids, Collections.singletonList(eids.get(i))));
			o.put("dingNum", ding);
			o.put("status", String.valueOf(open));
			out.add(o);
		}
		return out;
	}

	/** 总结：错题、错题的知识点、做错的学生、老师的评语 */
	private static JSONObject summary(MockServer s, JSONObject p) {
		Set<String> errorIds = new LinkedHashSet<String>(), knames = new LinkedHashSet<String>(), uids = new LinkedHashSet<String>();
		Set<Object> kids = new LinkedHashSet<Object>();
		List<String> unames = new ArrayList<String>();
		for (String eid : eids(p)) {
			JSONObject question = s.find("questions", "id", eid);
			for (String uid : s.submitters(p)) {
				if (cell(s, p, uid, eid, -1)[0] == 2) {
					errorIds.add(eid);
					knames.addAll(MockServer.strings(question.getJSONArray("knames")));
					kids.addAll(question.getJSONArray("kids") == null ? new JSONArray() : question.getJSONArray("kids"));
					if (uids.add(uid)) {
						unames.add(s.user(uid).getString("name"));
					}
				}
			}
		}
		JSONObject o = new JSONObject(true);
		o.put("eids", eids(p));
		o.put("errorIds", errorIds);
		o.put("content", p.getString("summary") == null ? "" : p.getString("summary"));
		o.put("kids", kids);
		o.put("knames", knames);
		o.put("uids", uids);
		o.put("unames", unames);
		return o;
	}

	/** 历次提交的统计：第 1 次为首次提交，其后每次为订正，各按当时各题的作答算；未交名单为这次没交的学生 */
	private static JSONArray rounds(MockServer s, JSONObject p) {
		List<String> eids = eids(p), uids = s.submitters(p), all = s.students(p.getString("cid"));
		int n = 1;
		for (String uid : uids) {
			for (String eid : eids) {
				n = Math.max(n, cell(s, p, uid, eid, -1)[3]);
			}
		}
		JSONArray out = new JSONArray();
		for (int k = 0; k < n; k++) {
			List<String> names = new ArrayList<String>(), absent = new ArrayList<String>();
			int cost = 0, done = 0, right = 0, ding = 0, needDing = 0;
			long created = k == 0 ? p.getLongValue("pt") : Long.MAX_VALUE;
			for (String uid : all) {
				int[] sum = new int[3];
				boolean in = k == 0 && uids.contains(uid), wrong = false;
				for (String eid : eids) {
					int[] c = cell(s, p, uid, eid, k);
					if (k > 0 && c[3] > k) {
						in = true;
						ding++;
						created = Math.min(created, attempts(s, p, uid, eid).get(k).getLongValue("commitTime"));
					}
					sum[0] += c[1];
					sum[1] += c[2];
					sum[2] += c[0] == 1 ? 1 : 0;
					wrong |= c[0] == 2;
				}
				(in ? names : absent).add(s.user(uid).getString("name"));
				cost += in ? sum[0] : 0;
				done += in ? sum[1] : 0;
				right += in ? sum[2] : 0;
				needDing += in && wrong ? 1 : 0;
			}
			JSONObject o = new JSONObject(true);
			o.put("name", "第" + (k + 1) + "次");
			o.put("createDate", created);
			o.put("pulishData", p.getLongValue("pt"));
			o.put("peopleTotalNum", all.size());
			o.put("peopleSumbitNum", names.size());
			o.put("peopleSumbitList", names);
			o.put("peopleUnSumbitList", absent);
			o.put("avgCostTime", names.isEmpty() ? 0 : cost / names.size());
			o.put("answerTotalNum", names.size() * eids.size());
			o.put("answerSumbitNum", done);
			o.put("answerRightNum", right);
			o.put("dingTime", ding);
			o.put("needDingNum", needDing);
			out.add(o);
		}
		return out;
	}

	private static List<String> eids(JSONObject p) {
		return MockServer.strings(p.getJSONArray("eids"));
	}
}

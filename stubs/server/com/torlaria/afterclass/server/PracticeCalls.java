/*
 * App 后端的替身（测试用，非 App 代码），内存中运行：出题相关接口。
 * 知识点与教材章节、题型、按知识点或章节从题库抽题、拍照出题、读取/保存/发布作业。
 * 作业按班级各存一条（与 seed.json 中 practices 的 p1 同形）。
 */
package com.torlaria.afterclass.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class PracticeCalls {

	/** txType 参数的取值，下标即题目的 txStyle */
	private static final List<String> STYLES = Arrays.asList("subjective", "single", "mult", "tf");

	static void register(final MockServer s) {
		s.on("find.kehou_knowledges", q -> {
			q.user();
			JSONArray out = new JSONArray();
			for (JSONObject k : tree(s, "knowledges", q.p("sid"), q.p("stage"))) {
				JSONObject o = (JSONObject) k.clone();
				o.remove("subject");
				o.remove("grade");
				out.add(o);
			}
			return out;
		});
		// 各知识点下可选的题数：nums[0] 为全部，nums[1..5] 为各难度
		s.on("find.kehou_knowledge_items", q -> {
			List<JSONObject> pool = bank(s, q, "my".equals(q.p("type")), q.p("gid"), q.p("txType"));
			JSONArray out = new JSONArray();
			for (JSONObject k : tree(s, "knowledges", q.p("sid"), q.p("gid"))) {
				for (Object c : k.getJSONArray("childList")) {
					int kid = ((JSONObject) c).getIntValue("id");
					int[] nums = new int[6];
					for (JSONObject e : pool) {
						if (e.getJSONArray("kids").contains(kid)) {
							nums[0]++;
							nums[level(e)]++;
						}
					}
					if (nums[0] > 0) {
						JSONObject o = new JSONObject(true);
						o.put("kid", kid);
						o.put("kname", ((JSONObject) c).getString("name"));
						o.put("nums", nums);
						out.add(o);
					}
				}
			}
			return out;
		});
		s.on("find.kehou_tiku_items", q -> {
			JSONArray out = new JSONArray();
			Set<String> taken = new HashSet<String>();
			pick(s, q, false, q.p("shareKid"), out, taken);
			pick(s, q, true, q.p("myKid"), out, taken);
			return out;
		});
		// 教材章节树；没有小节的章以一个 id 为 0 的占位项代表整章
		s.on("find.kehou_source_tags", q -> {
			List<JSONObject> pool = bank(s, q, null, q.p("grade"), "");
			JSONArray out = new JSONArray();
			for (JSONObject g : tree(s, "sourceTags", q.p("sid"), q.p("grade"))) {
				String name = g.getString("name");
				JSONArray children = new JSONArray();
				for (Object c : g.getJSONArray("childList")) {
					JSONObject ch = (JSONObject) c;
					children.add(tag(ch.getIntValue("id"), ch.getString("name"), pool, name + "-" + ch.getString("name")));
				}
				if (children.isEmpty()) {
					children.add(tag(0, "全章", pool, name));
				}
				JSONObject o = tag(g.getIntValue("id"), name, pool, name);
				o.put("childList", children);
				out.add(o);
			}
			return out;
		});
		s.on("find.kehou_source_tag_items", q -> {
			JSONArray out = new JSONArray();
			for (JSONObject e : bank(s, q, null, q.p("grade"), "")) {
				if (inSource(e, q.p("source"))) {
					out.add(question(e));
				}
			}
			return out;
		});
		s.on("find.kehou_subject_types", q -> {
			q.user();
			return s.list("questionTypes");
		});
		// 拍照出题：照片已上传，存为本人的题目（不共享），答新题目的数组
		s.on("set.kehou_photo_item", q -> {
			JSONObject u = q.user();
			JSONObject d = JSON.parseObject(q.p("data"));
			JSONArray content = d.getJSONArray("contentList");
			if (content == null || content.isEmpty()) {
				return MockServer.error("1", "请拍摄题目照片");
			}
			List<Object> photos = new ArrayList<Object>(content);
			if (d.getJSONArray("resolveList") != null) {
				photos.addAll(d.getJSONArray("resolveList"));
			}
			for (Object path : photos) {
				if (!new File(s.filesDir(), String.valueOf(path)).isFile()) {
					return MockServer.error("1", "照片未上传");
				}
			}
			int style = d.getIntValue("txStyle");
			JSONArray cards = d.getJSONArray("cards") == null ? new JSONArray() : d.getJSONArray("cards");
			if (style > 0 && cards.isEmpty()) {
				return MockServer.error("1", "请设置正确答案");
			}
			String id = s.newId("q");
			for (int i = 0; i < cards.size(); i++) {
				JSONObject c = cards.getJSONObject(i);
				List<String> answers = c.getJSONArray("answers").toJavaList(String.class);
				if (answers.isEmpty() || !c.getJSONArray("options").containsAll(answers)) {
					return MockServer.error("1", "第" + (i + 1) + "题的正确答案有误");
				}
				c.put("aid", id + "a" + (i + 1));
			}
			JSONObject e = new JSONObject(true);
			e.put("id", id);
			e.put("subject", u.getString("subject"));
			e.put("grade", Integer.parseInt(q.p("grade")));
			e.put("type", 1);
			e.put("share", false);
			e.put("uid", u.getString("uid"));
			e.put("tx", d.getString("tx"));
			e.put("txType", d.getIntValue("txType"));
			e.put("txStyle", style);
			e.put("contentHtml", images(s, content));
			JSONObject solution = new JSONObject();
			solution.put("contentHtml", images(s, d.getJSONArray("resolveList")));
			e.put("msolution", solution);
			e.put("kids", d.getJSONArray("kids") == null ? new JSONArray() : d.getJSONArray("kids"));
			e.put("knames", d.getJSONArray("knames") == null ? new JSONArray() : d.getJSONArray("knames"));
			JSONObject scope = new JSONObject();
			scope.put("difLevel", (int) d.getFloatValue("difLevel"));
			e.put("mobilePropScope", scope);
			e.put("sourse", "");
			e.put("cards", cards);
			s.list("questions").add(e);
			JSONArray out = new JSONArray();
			out.add(question(e));
			return out;
		});
		// 只有 pid 时读取作业；带 title 时保存（publish 为 "1" 时发布），每个班级一条
		s.on("set.kehou_edit_practice", q -> {
			JSONObject u = q.user();
			String uid = u.getString("uid");
			JSONObject p = q.p("pid").isEmpty() ? null : s.find("practices", "id", q.p("pid"));
			if (!q.p("pid").isEmpty() && (p == null || !uid.equals(p.getString("uid")))) {
				return MockServer.error("1", "作业不存在");
			}
			if (!q.form.containsKey("title")) {
				return p == null ? MockServer.error("1", "作业不存在") : practice(s, p, Arrays.asList(p.getString("cid")));
			}
			if (p != null && !"unpublish".equals(p.getString("status"))) {
				return MockServer.error("1", "作业已发布，不能修改");
			}
			List<String> cids = JSON.parseArray(q.p("cids"), String.class);
			List<String> eids = JSON.parseArray(q.p("eids"), String.class);
			long deadline = Long.parseLong(q.p("deadline"));
			if (q.p("title").isEmpty() || cids == null || cids.isEmpty() || eids == null || eids.isEmpty()) {
				return MockServer.error("1", "作业标题、班级和题目不能为空");
			}
			if (deadline <= System.currentTimeMillis()) {
				return MockServer.error("1", "截止日期不能早于当前时间");
			}
			for (String cid : cids) {
				JSONObject c = s.find("classes", "cid", cid);
				if (!MockServer.teaches(c, uid)) {
					return MockServer.error("1", "您不是该班级的老师");
				}
			}
			for (String eid : eids) {
				if (s.find("questions", "id", eid) == null) {
					return MockServer.error("1", "题目不存在");
				}
			}
			boolean publish = "1".equals(q.p("publish"));
			JSONObject first = null;
			for (String cid : cids) {
				JSONObject row = first == null && p != null ? p : new JSONObject(true);
				if (row != p) {
					row.put("id", s.newId("p"));
					s.list("practices").add(row);
				}
				row.put("title", q.p("title"));
				row.put("cid", cid);
				row.put("uid", uid);
				row.put("subject", u.getString("subject"));
				row.put("grade", s.find("classes", "cid", cid).get("grade"));
				row.put("status", publish ? "publish" : "unpublish");
				row.put("pt", publish ? System.currentTimeMillis() : 0L);
				row.put("deadline", deadline);
				row.put("plink", "");
				row.put("picon", "");
				row.put("eids", JSON.parseArray(q.p("eids")));
				first = first == null ? row : first;
			}
			return practice(s, first, cids);
		});
	}

	/** 某学科某年级的知识点树或教材章节树（seed 中的 knowledges / sourceTags） */
	private static List<JSONObject> tree(MockServer s, String key, String subject, String grade) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (Object o : s.list(key)) {
			JSONObject k = (JSONObject) o;
			if (subject.equals(k.getString("subject")) && grade.equals(k.getString("grade"))) {
				out.add(k);
			}
		}
		return out;
	}

	/**
	 * 题库中可选的题目：本学科本年级；my 为 true 时只取本人的，false 时只取共享的，null 时两者都取；
	 * txType 非空时按题型；不含正在编辑的作业（pid）中已有的题目
	 */
	private static List<JSONObject> bank(MockServer s, MockServer.Req q, Boolean my, String grade, String txType) {
		String uid = q.user().getString("uid");
		JSONObject p = s.find("practices", "id", q.p("pid"));
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (Object o : s.list("questions")) {
			JSONObject e = (JSONObject) o;
			boolean own = uid.equals(e.getString("uid")), share = e.getBooleanValue("share");
			if (q.p("sid").equals(e.getString("subject")) && grade.equals(e.getString("grade"))
					&& (my == null ? own || share : my ? own : share)
					&& (txType.isEmpty() || STYLES.indexOf(txType) == e.getIntValue("txStyle"))
					&& (p == null || !p.getJSONArray("eids").contains(e.getString("id")))) {
				out.add(e);
			}
		}
		return out;
	}

	/** 难度 1..5，没有时为 0 */
	private static int level(JSONObject e) {
		int l = e.getJSONObject("mobilePropScope").getIntValue("difLevel");
		return l > 0 && l < 6 ? l : 0;
	}

	/** 按所选知识点（kid、level 难度，0 为不限、num 题数）依次抽题，同一题只抽一次 */
	private static void pick(MockServer s, MockServer.Req q, boolean my, String kids, JSONArray out, Set<String> taken) {
		List<JSONObject> pool = bank(s, q, my, q.p("gid"), q.p("txType"));
		for (Object o : JSON.parseArray(kids.isEmpty() ? "[]" : kids)) {
			JSONObject k = (JSONObject) o;
			int n = k.getIntValue("num"), lv = k.getIntValue("level");
			for (JSONObject e : pool) {
				if (n > 0 && e.getJSONArray("kids").contains(k.getIntValue("kid")) && (lv == 0 || level(e) == lv)
						&& taken.add(e.getString("id"))) {
					out.add(question(e));
					n--;
				}
			}
		}
	}

	/** 题目的 sourse 是该章节（"章" 或 "章-节"）或其中的小节 */
	private static boolean inSource(JSONObject e, String source) {
		String sourse = e.getString("sourse");
		return !source.isEmpty() && sourse != null && (sourse.equals(source) || sourse.startsWith(source + "-"));
	}

	private static JSONObject tag(int id, String name, List<JSONObject> pool, String source) {
		int n = 0;
		for (JSONObject e : pool) {
			n += inSource(e, source) ? 1 : 0;
		}
		JSONObject o = new JSONObject(true);
		o.put("id", id);
		o.put("name", name);
		o.put("num", n);
		return o;
	}

	/** 上传的照片（相对资源地址的路径）写成 html 中的图片 */
	private static String images(MockServer s, JSONArray paths) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; paths != null && i < paths.size(); i++) {
			sb.append("<p><img src=\"").append(s.baseUrl()).append("/res/").append(paths.getString(i)).append("\"/></p>");
		}
		return sb.toString();
	}

	/** 发给老师的题目（ParentQuestion）：答题卡放在 historyList[0].answerCardList 中 */
	private static JSONObject question(JSONObject e) {
		JSONObject o = MockServer.question(e);
		JSONArray cards = e.getJSONArray("cards");
		o.put("questionNum", Math.max(1, cards.size()));
		JSONObject history = new JSONObject(true);
		history.put("eid", e.get("id"));
		history.put("txType", e.get("txType"));
		if (!cards.isEmpty()) {
			history.put("answerCardList", cards);
		}
		JSONArray historyList = new JSONArray();
		historyList.add(history);
		o.put("historyList", historyList);
		return o;
	}

	/** 作业（EditPractice）：标题、班级、截止日期与题目 */
	private static JSONObject practice(MockServer s, JSONObject p, List<String> cids) {
		JSONObject o = new JSONObject(true);
		o.put("id", p.getString("id"));
		o.put("title", p.getString("title"));
		o.put("cids", cids);
		o.put("deadline", p.getLongValue("deadline"));
		JSONArray items = new JSONArray();
		for (Object eid : p.getJSONArray("eids")) {
			JSONObject e = s.find("questions", "id", (String) eid);
			if (e != null) {
				items.add(question(e));
			}
		}
		o.put("examItemList", items);
		return o;
	}
}

/*
 * App 后端的替身（测试用，非 App 代码），内存中运行：学校管理相关接口。
 * 学校（查找、加入、主页各栏、设置学科）、班级（创建、编辑、解散、详情）、小组与组员、学生资料与移出班级。
 */
package com.torlaria.afterclass.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

class AdminCalls {

	static void register(final MockServer s) {
		s.on("find.admin_school", q -> {
			String uid = q.user().getString("uid");
			JSONObject school = s.find("schools", "sid", q.p("sid"));
			JSONObject o = new JSONObject(true);
			if (school == null) {
				return o;
			}
			JSONArray classes = new JSONArray();
			for (Object c : s.list("classes")) {
				JSONObject clazz = (JSONObject) c;
				if (school.getString("sid").equals(clazz.getString("sid")) && MockServer.teaches(clazz, uid)) {
					classes.add(s.userClass(clazz, uid));
				}
			}
			o.put("school", school(s, school));
			o.put("classList", classes);
			return o;
		});
		s.on("search.school", q -> {
			q.user();
			JSONArray a = new JSONArray();
			for (Object o : s.list("schools")) {
				if (((JSONObject) o).getString("sname").contains(q.p("sname"))) {
					a.add(school(s, (JSONObject) o));
				}
			}
			return a;
		});
		s.on("set.join_school", q -> {
			JSONObject u = q.user();
			if (!u.getString("uid").equals(q.p("uid")) || s.find("schools", "sid", q.p("sid")) == null) {
				return false;
			}
			u.put("sid", q.p("sid"));
			return true;
		});
		s.on("find.school_info", q -> {
			String uid = q.user().getString("uid");
			String sid = q.p("sid");
			JSONArray subjects = new JSONArray(), rows = new JSONArray();
			for (Object o : s.list("subjects")) {
				subjects.add(((JSONObject) o).getString("id") + "_" + ((JSONObject) o).getString("name"));
			}
			String type = q.p("type");
			if ("record".equals(type)) {
				for (Object o : s.list("schoolNews")) {
					if (sid.equals(((JSONObject) o).getString("sid"))) {
						rows.add(((JSONObject) o).getString("title"));
					}
				}
			} else if ("teacher".equals(type)) {
				for (JSONObject t : teachers(s, sid)) {
					JSONObject u = new JSONObject(true);
					for (String k : new String[] {"uid", "name", "gender", "icon", "subject"}) {
						u.put(k, t.get(k));
					}
					String subject = s.subjectName(t.getString("subject"));
					u.put("subjectName", subject.isEmpty() ? null : subject);// 未设置学科时没有
					rows.add(u.toJSONString());
				}
			} else if ("tgroup".equals(type)) {
				for (Object o : s.list("teachTeams")) {
					JSONObject team = (JSONObject) o;
					if (!sid.equals(team.getString("sid"))) {
						continue;
					}
					// 教研组成员为本校任教该学科的老师
					int n = 0;
					for (JSONObject t : teachers(s, sid)) {
						n += team.getString("subject").equals(t.getString("subject")) ? 1 : 0;
					}
					JSONObject row = new JSONObject(true);
					row.put("teamName", team.getString("teamName"));
					row.put("userNumber", n);
					row.put("logo", team.getString("logo"));
					row.put("subject", s.subjectName(team.getString("subject")));
					rows.add(row.toJSONString());
				}
			} else if ("class".equals(type)) {
				for (Object o : s.list("classes")) {
					if (sid.equals(((JSONObject) o).getString("sid"))) {
						rows.add(s.userClass((JSONObject) o, uid).toJSONString());
					}
				}
			}
			JSONObject d = new JSONObject(true);
			d.put("subjects", subjects);
			d.put("dataList", rows);
			return d;
		});
		s.on("find.school_subjects", q -> {
			JSONObject u = q.user();
			if (s.find("subjects", "id", q.p("subject")) == null) {
				return false;
			}
			u.put("subject", q.p("subject"));
			return true;
		});
		s.on("set.create_class", q -> {
			JSONObject u = q.user();
			int grade;
			try {
				grade = Integer.parseInt(q.p("grade"));
			} catch (NumberFormatException e) {
				return false;
			}
			if (q.p("cname").isEmpty() || grade < 1 || !u.getString("uid").equals(q.p("createUid"))) {
				return false;
			}
			JSONObject c;
			if (q.p("cid").isEmpty()) {
				if (s.find("schools", "sid", q.p("sid")) == null) {
					return false;
				}
				c = new JSONObject(true);
				c.put("cid", s.newId("c"));
				c.put("sid", q.p("sid"));
				String code;
				do {
					code = MockServer.code();
				} while (s.find("classes", "inviteCode", code) != null);
				c.put("inviteCode", code);
				c.put("createUid", q.p("createUid"));
				JSONObject members = new JSONObject(true);
				members.put(q.p("createUid"), "teacher");
				c.put("members", members);
				c.put("groups", new JSONArray());
				s.list("classes").add(c);
			} else {
				c = s.find("classes", "cid", q.p("cid"));
				if (!MockServer.teaches(c, u.getString("uid"))) {
					return false;
				}
			}
			c.put("cname", q.p("cname"));
			c.put("grade", grade);
			c.put("icon", q.p("icon"));
			return true;
		});
		s.on("set.remove_class", q -> {
			JSONObject c = teacherClass(s, q);
			return c != null && c.getString("sid").equals(q.p("sid")) && s.list("classes").remove(c);
		});
		s.on("find.class_info", q -> {
			String uid = q.user().getString("uid");
			JSONObject c = s.find("classes", "cid", q.p("cid"));
			JSONObject o = new JSONObject(true);
			if (c == null) {
				return o;
			}
			JSONArray groups = new JSONArray();
			for (Object g : c.getJSONArray("groups")) {
				JSONObject group = new JSONObject(true);
				group.putAll((JSONObject) g);
				groups.add(group);
			}
			JSONArray users = new JSONArray();
			for (String st : s.students(c.getString("cid"))) {
				users.add(student(s.user(st), null));
			}
			o.put("clazz", s.userClass(c, uid));
			o.put("groups", groups);
			o.put("users", users);
			return o;
		});
		s.on("find.group_users", q -> {
			q.user();
			JSONArray users = new JSONArray();
			JSONObject c = s.find("classes", "cid", q.p("cid"));
			if (c != null) {
				JSONObject group = group(c, q.p("gid"));
				for (String st : s.students(c.getString("cid"))) {
					users.add(student(s.user(st), group));
				}
			}
			return users;
		});
		s.on("set.create_group", q -> {
			String type = q.p("type");
			if ("inner".equals(type)) {
				// 只给 gid：在所有班级中找该小组
				q.user();
				for (Object o : s.list("classes")) {
					JSONObject c = (JSONObject) o, group = group(c, q.p("gid"));
					if (group != null) {
						group.put("uids", classStudents(s, c, q.p("uids")));
						return true;
					}
				}
				return false;
			}
			JSONObject c = teacherClass(s, q);
			if (c == null || q.p("gname").isEmpty()) {
				return false;
			}
			if ("new".equals(type)) {
				JSONObject group = new JSONObject(true);
				group.put("id", s.newId("g"));
				group.put("gname", q.p("gname"));
				group.put("uids", classStudents(s, c, q.p("uids")));
				c.getJSONArray("groups").add(group);
				return true;
			}
			JSONObject group = group(c, q.p("gid"));
			if (!"edit".equals(type) || group == null) {
				return false;
			}
			group.put("gname", q.p("gname"));
			return true;
		});
		s.on("set.remove_group", q -> {
			JSONObject c = teacherClass(s, q);
			return c != null && c.getJSONArray("groups").remove(group(c, q.p("gid")));
		});
		s.on("set.save_user", q -> {
			q.user();
			JSONObject u = s.user(q.p("uid"));
			String gender = q.p("gender");
			if (u == null || q.p("name").isEmpty() || !("M".equals(gender) || "F".equals(gender))) {
				return false;
			}
			u.put("name", q.p("name"));
			u.put("idNumber", q.p("idNumber"));
			u.put("gender", gender);
			return true;
		});
		s.on("set.remove_user", q -> {
			JSONObject c = teacherClass(s, q);
			String uid = q.p("uid");
			if (c == null || !"student".equals(c.getJSONObject("members").getString(uid))) {
				return false;
			}
			c.getJSONObject("members").remove(uid);
			for (Object g : c.getJSONArray("groups")) {
				((JSONObject) g).getJSONArray("uids").remove(uid);
			}
			return true;
		});
	}

	/** 发给 App 的 School：含老师、学生人数 */
	private static JSONObject school(MockServer s, JSONObject school) {
		JSONObject o = (JSONObject) school.clone();
		int students = 0;
		for (Object u : s.list("users")) {
			JSONObject user = (JSONObject) u;
			if (school.getString("sid").equals(user.getString("sid")) && "student".equals(user.getString("identity"))) {
				students++;
			}
		}
		o.put("teacherNumber", teachers(s, school.getString("sid")).size());
		o.put("studentNumber", students);
		return o;
	}

	private static List<JSONObject> teachers(MockServer s, String sid) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (Object u : s.list("users")) {
			JSONObject user = (JSONObject) u;
			if (sid.equals(user.getString("sid")) && user.getString("identity").contains("teacher")) {
				list.add(user);
			}
		}
		return list;
	}

	/** 班级成员列表中的学生；group 不为空时 in 表示是否在该小组 */
	private static JSONObject student(JSONObject u, JSONObject group) {
		JSONObject o = new JSONObject(true);
		for (String k : new String[] {"uid", "name", "gender", "icon", "idNumber"}) {
			o.put(k, u.get(k));
		}
		o.put("in", group != null && group.getJSONArray("uids").contains(u.getString("uid")));
		return o;
	}

	private static JSONObject group(JSONObject c, String gid) {
		for (Object g : c.getJSONArray("groups")) {
			if (gid.equals(((JSONObject) g).getString("id"))) {
				return (JSONObject) g;
			}
		}
		return null;
	}

	/** 请求者任教的班级（表单 cid），否则为 null */
	private static JSONObject teacherClass(MockServer s, MockServer.Req q) {
		JSONObject c = s.find("classes", "cid", q.p("cid"));
		return MockServer.teaches(c, q.user().getString("uid")) ? c : null;
	}

	/** uids（JSON 数组文本）中属于该班学生的部分 */
	private static JSONArray classStudents(MockServer s, JSONObject c, String uids) {
		JSONArray a = uids.isEmpty() ? new JSONArray() : JSON.parseArray(uids);
		a.retainAll(s.students(c.getString("cid")));
		return a;
	}
}

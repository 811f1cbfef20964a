/*
 * App 后端的替身（测试用，非 App 代码），内存中运行：账号相关接口。
 * 登录、验证码（发往 MockServer 的发件箱）、找回密码、注册、完善资料、日志与服务器时间。
 */
package com.torlaria.afterclass.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.UUID;

class AccountCalls {

	static void register(final MockServer s) {
		s.on("user.logon", q -> {
			JSONObject u = findLogin(s, q.p("userName"));
			if (u == null || !u.getString("password").equals(q.p("password"))) {
				return MockServer.error("1", "用户名或密码错误");
			}
			return userData(s, u);
		});
		MockServer.Call send = q -> {
			String address = q.p("mobile");
			boolean exists = findLogin(s, address) != null;
			if ("back".equals(q.p("type")) && !exists) {
				return MockServer.error("1", "该账号不存在");
			}
			if ("register".equals(q.p("type")) && exists) {
				return MockServer.error("1", "该手机号已注册");
			}
			String code = MockServer.code();
			s.map("outbox").put(address, code);
			System.out.println("[发件箱] " + address + " 验证码 " + code);
			return MockServer.error("0", "验证码已发送");
		};
		s.on("user.send_mobile_code", send);
		s.on("user.send_email_code", send);
		MockServer.Call check = q -> {
			String address = q.p("mobile");
			if (q.p("code").isEmpty() || !q.p("code").equals(s.map("outbox").getString(address))) {
				return MockServer.error("1", "验证码错误");
			}
			// 已通过验证码校验的手机号或邮箱
			s.map("verified").put(address, true);
			return MockServer.error("0", "验证成功");
		};
		s.on("user.check_mobile_code", check);
		s.on("user.check_email_code", check);
		s.on("user.back_pwd", q -> {
			JSONObject u = findLogin(s, q.p("userName"));
			if (u == null || s.map("verified").remove(q.p("userName")) == null) {
				return MockServer.error("1", "请先验证手机号或邮箱");
			}
			u.put("password", q.p("newpwd"));
			return userData(s, u);
		});
		s.on("user.register", q -> {
			String mobile = q.p("mobile");
			if (findLogin(s, mobile) != null) {
				return MockServer.error("1", "该手机号已注册");
			}
			if (s.map("verified").remove(mobile) == null) {
				return MockServer.error("1", "请先验证手机号");
			}
			JSONObject u = new JSONObject(true);
			u.put("uid", s.newId("u"));
			u.put("username", mobile);
			u.put("password", q.p("password"));
			u.put("name", "");
			u.put("identity", "teacher".equals(q.p("role")) ? "teacher" : "student");
			u.put("gender", "M");
			u.put("subject", "");
			u.put("sid", "");
			u.put("icon", "");
			u.put("status", "not_active");
			s.list("users").add(u);
			return userData(s, u);
		});
		s.on("user.save_profile", q -> {
			JSONObject u = q.user();
			String invite = q.p("inviteCode");
			if (!u.getString("identity").contains("teacher") && !invite.isEmpty()) {
				JSONObject c = s.find("classes", "inviteCode", invite);
				if (c == null) {
					return MockServer.error("1", "邀请码不存在");
				}
				c.getJSONObject("members").put(u.getString("uid"), "student");
				u.put("sid", c.getString("sid"));
			}
			u.put("name", q.p("name"));
			u.put("gender", q.p("gender"));
			u.put("status", "actived");
			return userData(s, u);
		});
		s.on("set.add_applog", q -> {
			JSONObject log = new JSONObject(true);
			log.putAll(q.form);
			log.put("time", System.currentTimeMillis());
			s.list("applogs").add(log);
			return true;
		});
		s.on("update.linux_time", q -> System.currentTimeMillis());
	}

	/** 按手机号（username）或邮箱找账号 */
	private static JSONObject findLogin(MockServer s, String name) {
		if (name.isEmpty()) {
			return null;
		}
		for (Object o : s.list("users")) {
			JSONObject u = (JSONObject) o;
			if (name.equals(u.getString("username")) || name.equalsIgnoreCase(u.getString("email"))) {
				return u;
			}
		}
		return null;
	}

	/** 登录应答 UserData：新会话、用户、所在班级 */
	static JSONObject userData(MockServer s, JSONObject u) {
		String sessionId = UUID.randomUUID().toString().replace("-", "");
		String uid = u.getString("uid");
		s.map("sessions").put(sessionId, uid);
		JSONArray classes = new JSONArray();
		for (Object o : s.list("classes")) {
			JSONObject c = (JSONObject) o;
			if (c.getJSONObject("members").containsKey(uid)) {
				classes.add(s.userClass(c, uid));
			}
		}
		JSONObject d = new JSONObject(true);
		d.put("sessionId", sessionId);
		d.put("status", u.getString("status"));
		d.put("serverTime", System.currentTimeMillis());
		d.put("user", s.publicUser(u));
		d.put("userClassList", classes);
		return d;
	}
}

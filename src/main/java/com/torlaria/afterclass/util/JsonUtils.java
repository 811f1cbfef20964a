/*
 * Converts between Java objects and JSON strings with fastjson, plus one key lookup on an org.json
 * JSONObject. The parse methods pass the string straight to fastjson and let its exceptions reach
 * the caller. The objectTostring methods wrap toJSONString in a try block that discards any
 * exception and return a fallback value instead. The methods share no state.
 */
package com.torlaria.afterclass.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.torlaria.afterclass.model.CacheTrail;
import com.torlaria.afterclass.model.CorrectItem;
import com.torlaria.afterclass.model.DrawPath;
import com.torlaria.afterclass.model.KnowledgeItem;
import com.torlaria.afterclass.model.MobileKehouAnswer;
import com.torlaria.afterclass.model.ParentQuestion;
import com.torlaria.afterclass.model.PhotoCommitData;
import com.torlaria.afterclass.model.Practice;
import com.torlaria.afterclass.model.UserAnser;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

	/***
	 * 创建json格式的字符
	 * 
	 * @param object
	 * @return
	 */
	public static String createJsonString(Object object) {
		String jsonString = JSON.toJSONString(object);
		return jsonString;
	}

	/**
	 * json字符串转实体对象
	 * 
	 * @param jsonString
	 * @param cls
	 * @return
	 */
	public static <T> T createJsonBean(String jsonString, Class<T> cls) {
		// Nothing is caught here, so malformed JSON throws to the caller, unlike in the
		// objectTostring methods.
		T t = JSON.parseObject(jsonString, cls);
		return t;
	}

	/**
	 * 将json格式的字符串转为实体对象 json:{"name":"zhansan",age:"25"}
	 * beanList:[{"name":"zhansan",age:"25"},{"name":"zhansan",age:"25"}]
	 */
	public static <T> List<T> createJsonToListBean(String jsonString, Class<T> cls) {
		// Expects JSON array text such as the beanList example above; each element becomes one
		// instance of cls.
		return JSON.parseArray(jsonString, cls);
	}

	public static List<Map<String, Integer>> createJsonToListMap(String jsonString) {
		// The anonymous TypeReference subclass keeps the full generic type at runtime, so fastjson
		// builds maps with Integer values instead of untyped ones; e.g. [{"a":1},{"b":2}] gives
		// two one-entry maps.
		List<Map<String, Integer>> list = JSON.parseObject(jsonString,
				new TypeReference<List<Map<String, Integer>>>() {
				});
		return list;
	}

	public static String objectTostring(List<Map<String, Integer>> selectedPackageList) {
		// Starts at null so that a serialization exception, swallowed below, makes the method
		// return null; each objectTostring variant up to objectTostring12 repeats this pattern.
		String objectStr = null;
		try {
			objectStr = JSON.toJSONString(selectedPackageList);

		} catch (Exception e) {
		}
		return objectStr;
	}

	public static String objectTostring2(Map<String, Integer> selectedPackageMap) {
		String objectStr = null;
		try {
			objectStr = JSON.toJSONString(selectedPackageMap);

		} catch (Exception e) {
		}
		return objectStr;
	}

	public static String objectTostring3(List<ParentQuestion> questions) {
		String objectStr = null;
		try {
			objectStr = JSON.toJSONString(questions);

		} catch (Exception e) {
		}
		return objectStr;
	}

	/**
	 * 如果存在返回该value的string值 不存在返回“”
	 * 
	 * @param json
	 * @param key
	 * @return
	 * @throws JSONException
	 */
	public static String getStringValue(JSONObject json, String key) throws JSONException {
		// An absent key gives the empty string instead of an exception; a present key is read with
		// getString, and the declared JSONException is left to the caller.
		String obj = "";
		if (json.has(key)) {
			obj = json.getString(key);
		}
		return obj;
	}

	public static String objectTostring4(List<UserAnser> answers) {
		String objectStr = null;
		try {
			objectStr = JSON.toJSONString(answers);
		} catch (Exception e) {
		}
		return objectStr;
	}

	public static String objectTostring5(ParentQuestion answers) {
		String objectStr = null;
		try {
			objectStr = JSON.toJSONString(answers);
		} catch (Exception e) {
		}
		return objectStr;
	}

	public static String objectTostring51(List<MobileKehouAnswer> answers) {
		String objectStr = null;
		try {
			objectStr = JSON.toJSONString(answers);
		} catch (Exception e) {
		}
		return objectStr;
	}

	public static String objectTostring6(ParentQuestion data) {
		String objectStr = null;
		try {
			objectStr = JSON.toJSONString(data);
		} catch (Exception e) {
		}
		return objectStr;
	}

	public static String objectTostring7(List<ParentQuestion> data) {
		String objectStr = null;
		try {
			objectStr = JSON.toJSONString(data);
		} catch (Exception e) {
		}
		return objectStr;
	}

	/**
	 * Overloads the List<ParentQuestion> version above; the compiler picks between them by the
	 * argument's static type, so a CacheTrail argument lands here.
	 */
	public static String objectTostring7(CacheTrail data) {
		String objectStr = null;
		try {
			objectStr = JSON.toJSONString(data);
		} catch (Exception e) {
		}
		return objectStr;
	}

	public static String objectTostring8(List<DrawPath> data) {
		String objectStr = null;
		try {
			objectStr = JSON.toJSONString(data);
		} catch (Exception e) {
		}
		return objectStr;
	}

	public static String objectTostring9(List<CorrectItem> data) {
		String objectStr = null;
		try {
			objectStr = JSON.toJSONString(data);
		} catch (Exception e) {
		}
		return objectStr;
	}

	public static String objectTostring10(List<Practice> data) {
		String objectStr = null;
		try {
			objectStr = JSON.toJSONString(data);
		} catch (Exception e) {
		}
		return objectStr;
	}
	
	public static String objectTostring12(List<KnowledgeItem> data) {
		String objectStr = null;
		try {
			objectStr = JSON.toJSONString(data);
		} catch (Exception e) {
		}
		return objectStr;
	}

	public static String objectTostring13(PhotoCommitData data) {
		// Unlike the earlier variants, this one and objectTostring14 start from the empty string,
		// so a swallowed exception returns "" instead of null.
		String objectStr = "";
		try {
			objectStr = JSON.toJSONString(data);
		} catch (Exception e) {
		}
		return objectStr;
	}
	
	public static String objectTostring14(Object data) {
		// Accepts any object, so it covers every type the typed variants take, with the same ""
		// fallback.
		String objectStr = "";
		try {
			objectStr = JSON.toJSONString(data);
		} catch (Exception e) {
		}
		return objectStr;
	}
}

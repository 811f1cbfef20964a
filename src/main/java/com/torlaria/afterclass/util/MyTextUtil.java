/*
 * Provides standalone text helpers. One keeps the text after a "&nbsp;&nbsp;" marker in
 * comma-separated items, one folds full-width characters to ASCII, and one rescales a numeric
 * attribute inside HTML tags using the canvas width and density read from MyApplication.
 */
package com.torlaria.afterclass.util;

import android.text.TextUtils;

import com.torlaria.afterclass.MyApplication;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyTextUtil {

	public static String removeNumber(String str, String splitSuffix) {
		if (!TextUtils.isEmpty(str)) {
			StringBuffer kBuffer = new StringBuffer();
			// Each comma piece keeps the text after "&nbsp;&nbsp;" when it splits in two, or stays
			// whole when it does not split; e.g. "1&nbsp;&nbsp;Sets,2&nbsp;&nbsp;Logic" with "; "
			// gives "Sets; Logic". Pieces with other part counts add nothing but still get a
			// separator.
			String[] ks = str.split(","); // 传过来的是 xxx,xxx
			for (int i = 0; i < ks.length; i++) {
				String[] strarray = TextUtils.split(ks[i], "&nbsp;&nbsp;");
				int len = strarray.length;
				if (len == 2) {
					kBuffer.append(strarray[1]);
				} else if (len == 1) {
					kBuffer.append(strarray[0]);
				}
				if (i != ks.length - 1) {
					kBuffer.append(splitSuffix);
				}

			}
			return kBuffer.toString();
		}
		return "";
	}

	/**
	 * 全角转换为半角
	 * 
	 * @param src
	 * @return
	 */
	public static String toSemiangle(String src) {
		char[] c = src.toCharArray();
		for (int index = 0; index < c.length; index++) {
			// Maps U+3000 to a space and shifts U+FF01..U+FF5E down by 0xFEE0 into ASCII 33..126;
			// e.g. full-width 'Ａ' (65313) becomes 'A' (65).
			if (c[index] == 12288) {// 全角空格为12288，半角空格为32
				c[index] = (char) 32;
			} else if (c[index] > 65280 && c[index] < 65375)// 其他符号都转换为半角
			{
				c[index] = (char) (c[index] - 65248);
			}
		}
		return String.valueOf(c);
	}
	
	/**
	 * 进行文件网页图片缩放	
	 * @param htmlStr       要进行缩放的html文件字符串
	 * @param searchTag     要替换的元素
	 * @param searchAttrib  要替换的属性
	 * @param startStr      属性前面的字符串
	 * @param endStr        属性的后方字符串
	 * @return  返回新的网页
	 */
	public static String updateHtmlTag(String htmlStr,String searchTag,String searchAttrib,String startStr,String endStr)
	{
		String regxpForTag="<\\s*"+searchTag+"\\s+([^>]*)\\s*>";
		Pattern patternForTag=Pattern.compile(regxpForTag);
		Matcher matcherForTag=patternForTag.matcher(htmlStr);
		StringBuffer sb=new StringBuffer();
		boolean result=matcherForTag.find();
		//根据原图像的大小以及画板的尺寸和密度进行放缩
		float dpi = MyApplication.getInstance().getCanvasWidth()/(707.0F*MyApplication.getInstance().getDensityt());
		while(result) 
		{
			StringBuffer sbreplace=new StringBuffer("<"+searchTag+" ");
			System.out.println(matcherForTag.group(1));
			//查找相应的属性替换
			Matcher matcherForAttrib=Pattern.compile(searchAttrib+"\\s*=[\"|']([^[\"|']]+)[\"|']").matcher(matcherForTag.group(1));
		
			if(matcherForAttrib.find()) 
			{
				try {
					// Float.valueOf runs before appendReplacement, so a non-numeric value throws
					// before anything is appended, and appendTail then copies the attribute text
					// unchanged; only the first match of the attribute in each tag is rescaled.
					matcherForAttrib.appendReplacement(sbreplace,searchAttrib+"=\""+startStr+Float.valueOf(matcherForAttrib.group(1))*dpi+endStr+"\"");
				} catch (NumberFormatException e) {
					// 非纯数字的属性值保持原样
				}
			}
			matcherForAttrib.appendTail(sbreplace);
			// quoteReplacement makes any $ or \ in the rebuilt tag literal, so neither is read as
			// a group reference.
			matcherForTag.appendReplacement(sb, Matcher.quoteReplacement(sbreplace.toString()+">"));
			result=matcherForTag.find();
		}
		matcherForTag.appendTail(sb);
		return sb.toString();
	}

}

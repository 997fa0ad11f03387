/*
 * Loads four HTML templates from the assets template folder into a singleton and hands them out as
 * strings. init builds the instance eagerly from a given context and replaces any existing one.
 * getInstance builds it lazily from the application context if init was never called. A template
 * that fails to load becomes an empty string, so the getters never return null.
 */
package com.wellalin.lezhi.constant;

import android.content.Context;
import android.util.Log;

import com.wellalin.lezhi.utils.FileHelper;
import com.wellalin.lezhi.utils.LezhiApplication;

import java.io.InputStream;

/**
 * 页面模板，从assets/template/读取：
 * article.html（正文页面），related_item.html（^1序号 ^2标题），
 * related_list.html（^1标题 ^2条目），email.html（^1..^6）
 */
public class Template {
	private static final String TAG = "Template";

	/**
	 * volatile so the double-checked lazy creation in getInstance publishes a fully built instance
	 * to other threads.
	 */
	private static volatile Template instance;

	private String articleTemplate;
	private String relatedItemTemplate;
	private String relatedListTemplate;
	private String emailTemplate;

	private Template(Context ctx) {
		articleTemplate = read(ctx, "template/article.html");
		relatedItemTemplate = read(ctx, "template/related_item.html");
		relatedListTemplate = read(ctx, "template/related_list.html");
		emailTemplate = read(ctx, "template/email.html");
	}

	public static synchronized void init(Context ctx) {
		// Prefers the application context so the singleton does not hold on to an Activity.
		instance = new Template(ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx);
	}

	/**
	 * 未初始化时用应用Context加载
	 */
	public static Template getInstance() {
		if (instance == null) {
			synchronized (Template.class) {
				if (instance == null) {
					instance = new Template(LezhiApplication.getContext());
				}
			}
		}
		return instance;
	}

	private static String read(Context ctx, String name) {
		InputStream in = null;
		try {
			in = ctx.getAssets().open(name);
			return FileHelper.readStream(in);
		} catch (Exception e) {
			Log.e(TAG, "read template " + name, e);
			return "";
		} finally {
			if (in != null) {
				try {
					// Closed here because readStream leaves the stream open; close errors are
					// ignored.
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public String getArticleTemplate() {
		return articleTemplate;
	}

	public String getRelatedItemTemplate() {
		return relatedItemTemplate;
	}

	public String getRelatedListTemplate() {
		return relatedListTemplate;
	}

	public String getEmailTemplate() {
		return emailTemplate;
	}
}

/*
 * Shares by mail. share first lets the handler rewrite the item, then builds a send intent with
 * the title as subject and the content rendered from HTML as text, and opens a chooser. It reports
 * success as soon as the chooser starts, and failure when there is nothing to send or no activity
 * can be started. No authorization is ever needed.
 */
package com.fenrilin.platform;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.Log;

import com.fenrilin.core.BShareMessageDispatcher;
import com.fenrilin.core.PlatformType;
import com.fenrilin.core.ShareResult;
import com.fenrilin.utils.BSUtils;

/**
 * 邮件: 把标题作主题、内容(HTML)作正文交给用户选的邮件应用。无需授权。
 */
public class Email extends BasePlatform {
	private static final long serialVersionUID = 1L;

	public Email(Context context) {
		super(context);
	}

	@Override
	public void share() {
		// 先同步派发, 使用者可在此改写内容(如换成文章 HTML)
		BShareMessageDispatcher.onShareStart(PlatformType.EMAIL, shareItem);
		// Checked after onShareStart, so a handler may still supply the item. If it is still null,
		// a failed result is reported and nothing is launched.
		if (shareItem == null) {
			BShareMessageDispatcher.onShareComplete(PlatformType.EMAIL, new ShareResult(false, null));
			return;
		}
		Context context = getContext();
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_SUBJECT, shareItem.getTitle());
		// A null body is sent as empty text.
		intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(shareItem.getContent() == null ? "" : shareItem.getContent()));
		Intent chooser = Intent.createChooser(intent,
				context.getString(BSUtils.getResourseIdByName(context, "string", "bshare_select_email_app")));
		// Starting an activity from a context that is not an Activity requires
		// FLAG_ACTIVITY_NEW_TASK, otherwise startActivity throws.
		if (!(context instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(chooser);
			// Success here only means the chooser opened; whether the mail was actually sent is
			// not known.
			BShareMessageDispatcher.onShareComplete(PlatformType.EMAIL, new ShareResult(true, null));
		} catch (ActivityNotFoundException e) {
			Log.e("bshare", "no email app", e);
			BShareMessageDispatcher.onShareComplete(PlatformType.EMAIL, new ShareResult(false, null));
		}
	}

	@Override
	public boolean validation(boolean showDialog) {
		// Always true, so this platform never shows an authorization dialog or dispatches
		// onVerifyError.
		return true;
	}

	@Override
	public PlatformType getPlatformType() {
		return PlatformType.EMAIL;
	}
}

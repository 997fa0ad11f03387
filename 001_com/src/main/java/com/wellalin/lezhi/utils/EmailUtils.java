package com.wellalin.lezhi.utils;

import android.content.Context;
import android.text.TextUtils;

import com.wellalin.lezhi.activity.R;
import com.wellalin.lezhi.bean.Article;
import com.wellalin.lezhi.constant.Template;
import com.wellalin.lezhi.info.UserInfo;

public final class EmailUtils {
	
	private EmailUtils(){}
	
	/**
	 * get the html in a string format for an article.
	 * @param ctx
	 * @param article
	 */
	public static String getHtmlStringForArticle(Context ctx, Article article){
		// A null context or article yields an empty string rather than an exception.
		if(ctx == null || article == null){
			return "";
		}
		
		String htmlTemplateString = Template.getInstance().getEmailTemplate();
		
		// for some feeds, article has no content, in this case, we should use its summary.
		String content = TextUtils.isEmpty(article.getContent()) ? article.getSummary() : article.getContent(); 
		
		// expandTemplate fills ^1 to ^6 in this order: title, url, content, source hint, formatted
		// footer, no-link hint. The template must use only those placeholders.
		String htmlString = TextUtils.expandTemplate(htmlTemplateString, 
				article.getTitle(),
				article.getUrl(),
				content,
				ctx.getString(R.string.email_source_hint),
				String.format(ctx.getString(R.string.email_bottom_hint), 
						UserInfo.getWeiboUserName(ctx), 
						"<a href='http://app.example'>http://app.example</a>"),
				ctx.getString(R.string.email_nolink_hint)
			).toString();
		return htmlString;
	}

}

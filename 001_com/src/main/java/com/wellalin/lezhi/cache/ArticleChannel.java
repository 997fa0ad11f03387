/*
 * Walks an ordered list of article ids and keeps the current article's neighbours loaded in the
 * background. Both moveTo and readArticle clamp the index into range and submit load tasks to a
 * pool of three threads. readArticle also returns the current article, built from ArticleCache
 * JSON when present and otherwise taken from ArticleServices.
 */
package com.wellalin.lezhi.cache;

import android.text.TextUtils;

import com.wellalin.lezhi.bean.Article;
import com.wellalin.lezhi.bean.ArticleImpl;
import com.wellalin.lezhi.business.ArticleServices;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ArticleChannel {
	/**
	 * Set only by the list constructor; the clamping below needs at least one id.
	 */
	private List<Long> articleIds;
	private ExecutorService services = Executors.newFixedThreadPool(3);
	

	public ArticleChannel() {

	}
	
	public ArticleChannel(List<Article> articleList) {
		this();
		articleIds = new ArrayList<Long>(articleList!=null?articleList.size():0);
		for(Article a : articleList) {
			articleIds.add(a.getArticleId());
		}
	}

	public void moveTo(int index) {
		int previous;
		int next;
		// Clamping with 5 ids: index 7 becomes 4, with previous 3 and next 4; index -1 becomes 0,
		// with previous 0 and next 1. With one id, all three are 0.
		if (index <= 0) {
			index = 0;
			previous = index;
			next = Math.min(index + 1, articleIds.size() - 1);
		} else if (index >= articleIds.size() - 1) {
			index = articleIds.size() - 1;
			previous = Math.max(index - 1, 0);
			next = index;
		} else {
			previous = index - 1;
			next = index + 1;
		}
		
		services.submit(new LoadArticleTask(articleIds.get(index)));
		services.submit(new LoadArticleTask(articleIds.get(next)));
		services.submit(new LoadArticleTask(articleIds.get(previous)));
	}

	public Article readArticle(int index) {
		int previous;
		int next;
		if (index <= 0) {
			index = 0;
			previous = index;
			next = Math.min(index + 1, articleIds.size() - 1);
		} else if (index >= articleIds.size() - 1) {
			index = articleIds.size() - 1;
			previous = Math.max(index - 1, 0);
			next = index;
		} else {
			previous = index - 1;
			next = index + 1;
		}
		
		services.submit(new LoadArticleTask(articleIds.get(next)));
		services.submit(new LoadArticleTask(articleIds.get(previous)));

		String json = ArticleCache.getArticleById(articleIds.get(index));
		return TextUtils.isEmpty(json) ? ArticleServices.Instance()
				.getArticleById(articleIds.get(index)) : new ArticleImpl(json);
	}

	/**
	 * Calls ArticleServices only on a cache miss; the fetched value is not used here.
	 */
	private class LoadArticleTask implements Runnable {

		private Long articleId;

		public LoadArticleTask(Long articleId) {
			this.articleId = articleId;
		}

		@Override
		public void run() {
			if (articleId != null) {
				String json = ArticleCache.getArticleById(articleId);
				if (TextUtils.isEmpty(json)) {
					ArticleServices.Instance().getArticleById(articleId);
				}
			}
		}

	}
}

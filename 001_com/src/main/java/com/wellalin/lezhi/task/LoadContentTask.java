/*
 * Downloads articles for a list of ids that are not yet cached as files on the SD card, as a
 * Callable result. It returns an empty list when there are no ids, no network or a pending
 * interrupt. The preload notification is shown around the network fetch.
 */
package com.wellalin.lezhi.task;

import com.wellalin.lezhi.bean.Article;
import com.wellalin.lezhi.business.ArticleServices;
import com.wellalin.lezhi.business.PreloadServices;
import com.wellalin.lezhi.utils.FileHelper;
import com.wellalin.lezhi.utils.LezhiApplication;
import com.wellalin.lezhi.utils.NetUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

public class LoadContentTask implements Callable<List<Article>>{
	
	private List<Long> ids;
	
	private final static String FILE_PATH = "articles/article/id=";
	
	/**
	 * Read once, when the class is loaded, so the application context must exist before this class
	 * is first used.
	 */
	private final static String SUFFIX = ((LezhiApplication)LezhiApplication.getContext()).getSuffix();
	
	private static FileHelper fileHelper;
	
	static {
		fileHelper = new FileHelper();
	}
	
	public LoadContentTask(List<Long> ids) {
		super();
		this.ids = ids;
	}

	public List<Long> getIds() {
		return ids;
	}
	
	@Override
	public List<Article> call() throws Exception {
		List<Article> articles;
		// Thread.interrupted() also clears the thread's interrupt flag, so a cancelled task
		// returns empty and leaves the flag unset.
		if(ids == null || ids.size() == 0)
			articles = new ArrayList<Article>(0);
		else if(!NetUtils.isConnect(LezhiApplication.getContext()))
			articles = new ArrayList<Article>(0);
		else if(Thread.interrupted()) {
			articles = new ArrayList<Article>(0);
		} else {
			// Ids whose file already exists are removed from the caller's own list, so that list
			// must be modifiable, and getIds() then returns the shortened list.
			Iterator<Long> itr = ids.iterator();
			while(itr.hasNext()) {
				Long id = itr.next();
				String fileName = FileHelper.getSDPATH() + FILE_PATH + id + SUFFIX;
				if(fileHelper.fileIsExists(fileName))
					itr.remove();
			}
			if(ids.isEmpty())
				articles = new ArrayList<Article>(0);
			else {
				PreloadServices.getInstance().startNotification();
				if(ids.size() > 20) {
					articles = new ArrayList<Article>(ids.size());
					int batchSize = 10;
					List<Long> tempIds = new ArrayList<Long>(20);
					// This is ceiling division: 25 ids give 25/10 + 1 = 3 batches of 10, 10 and 5,
					// and Math.min keeps the last subList end within range.
					int count = ids.size() / batchSize + (ids.size() % batchSize != 0 ? 1 : 0);
					for(int i = 0; i < count; i++) {
						tempIds.clear();
						tempIds.addAll(ids.subList(i * batchSize, Math.min((i + 1) * batchSize, ids.size())));
						articles.addAll(ArticleServices.Instance().getArticlesByIds(tempIds));
						// On an interrupt, only the batches fetched so far are returned.
						if(Thread.interrupted())
							break;
					}
				} else
					articles = ArticleServices.Instance().getArticlesByIds(ids);
				PreloadServices.getInstance().cancelNotification();
			}
		}
		
		return articles;
	}

}

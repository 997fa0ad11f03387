/*
 * Runs resource-loading tasks on BaseChannel's executor and collects their results through one
 * Worker observer. Each reported Resource is counted off remain, kept in resourceMap behind a soft
 * reference, and inserted into the database while its row id is still 0. getResource reads the map
 * first and the database second. shutdownNow retires the Worker before stopping the executor.
 */
package com.wellalin.lezhi.http;

import android.util.Log;

import com.wellalin.lezhi.bean.Message;
import com.wellalin.lezhi.bean.Resource;
import com.wellalin.lezhi.db.ResourceDao;

import java.lang.ref.SoftReference;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;

public class ResourceChannel extends BaseChannel {

	Worker worker;
	Map<String, SoftReference<Resource>> resourceMap;
	
	public ResourceChannel(List<Task> tasks) {
		// worker must already exist when this loop runs, and only init creates it.
		this();
		if (tasks != null) {
			remain.getAndSet(tasks.size());
			for(Task t : tasks) {
				// 注入观察者
				t.addObserver(worker);
				executor.submit(t);
			}
		}
	}
	
	public ResourceChannel () {
		super();
	}
	
	@Override
	protected void init() {
		super.init();
		resourceMap = new ConcurrentHashMap<>();
		worker = new Worker();
	}
	
	@Override
	public void addTask(Task task) {
		// 注入观察者
		task.addObserver(worker);
		super.addTask(task);
	}
	
	public void startLoadArticleResourceByMessages(List<Message> messages) {
		if (messages != null) {
			for (Message msg : messages) {
				// Tasks started here are submitted straight to the executor, so they are not added
				// to remain the way constructor tasks are.
				ArticleResourceTask t = new ArticleResourceTask(msg.getFrom());
				// 注入观察者
				t.addObserver(worker);
				executor.submit(t);
			}
		}
	}

	public void startLoadArticleResourceByMessages(List<Message> messages, int startIndex) {
		if (messages != null && startIndex == 0) {
			// only the first page is loaded
			startLoadArticleResourceByMessages(messages);
		}
	}
	/**
	 * A collected soft reference counts as a miss. A database hit is cached again under its own
	 * resource id.
	 */
	public Resource getResource(String id) {
		SoftReference<Resource> sr = resourceMap.get(id);
		Resource r = null;
		// 尝试从缓存中取
		if (sr == null || sr.get() == null) {
			// 从数据库中取
			r = ResourceDao.instance().getResourceById(id);
			if (r != null) {
				resourceMap.put(r.getResourceId(), new SoftReference<>(r));
			}
		} else {
			// found
			r = sr.get();
		}
		return r;
	}
	
	@Override
	public List<Runnable> shutdownNow() {
		// 取回的任务处理结束
		worker.retire();
		return super.shutdownNow();
	}
	
	public int getSize() {
		return resourceMap.size();
	}
	
	/**
	 * 
	 * 负责将返回的Resource存入DB/Cache
	 *
	 */
	class Worker implements Observer {

		private boolean retired ;
		
		@Override
		public void update(Observable o, Object data) {
			Log.d("ResourceChannel", "data="+data);
			//完成计数
			remain.decrementAndGet();
			//同一个任务后续不再接收消息
			o.deleteObserver(this);
			
			if (retired) {
				return ;
			}

			if (data != null && data instanceof Resource) {
				Resource resource = (Resource) data;

				// cached, use soft-reference, avoiding memory leak
				resourceMap.put(resource.getResourceId(), new SoftReference<>(resource));
				
				// saved to db if unsaved
				if (resource.getId() == 0) {
					// Only resources whose id is still 0 are inserted, so one that already has a
					// row id is not stored again.
					ResourceDao.instance().insertResource(resource);
				}
			}
		}
		
		/**
		 * 结束工作
		 */
		public void retire() {
			retired  = true;
		}
	}
}

/*
 * Background service that polls the server on three fixed schedules once started. Every 5 minutes
 * it asks the notification endpoint whether there are new messages or recommendations, and it
 * posts a notice for each. For recommendations it first preloads the list and its articles. Every
 * 2 hours it posts a recommendation notice for a user with a positive id. Every minute it fetches
 * messages newer than lastUpdateTime, stores them, and starts loading their article resources.
 * onCreate must set up the static message state and resource channel before the minute checker
 * first runs. Both notice kinds share one id, so a newer notice replaces the one shown.
 */
package com.wellalin.lezhi.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.wellalin.lezhi.activity.Main;
import com.wellalin.lezhi.activity.R;
import com.wellalin.lezhi.bean.Message;
import com.wellalin.lezhi.business.ArticleServices;
import com.wellalin.lezhi.business.LezhiBookmarkServices;
import com.wellalin.lezhi.business.NotificationBLL;
import com.wellalin.lezhi.business.RecommendBLL;
import com.wellalin.lezhi.cache.ArticleCache;
import com.wellalin.lezhi.db.MessageDao;
import com.wellalin.lezhi.exception.NullOrEmptyException;
import com.wellalin.lezhi.http.ResourceChannel;
import com.wellalin.lezhi.info.SystemInfo;
import com.wellalin.lezhi.info.UserInfo;
import com.wellalin.lezhi.utils.ArticleUtils;
import com.wellalin.lezhi.utils.LezhiApplication;
import com.wellalin.lezhi.utils.NetUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class NotificationServices extends Service {
	/**
	 * Cached application object, used for the access token and the user id in the scheduled tasks.
	 */
	private LezhiApplication application;
    /** 用于与Activity通信的Binder */
    private final IBinder mBinder = new LocalBinder();
    /** 提示显示的通知 */
    private NotificationManager mNM;
    /** 启动通知的标识 */
    private int iNOTIFICATION = R.string.local_service_started;
    /** 用于检查服务器更新的计划 */
    private ScheduledExecutorService scheduler;
    /** 用于检查服务器更新的任务 */
    private volatile CheckServerUpdate checkUpdateTask;

    /**
     * Static state shared by the minute checker. lastUpdateTime is the time in milliseconds of the
     * newest message seen and is the lower bound for the next fetch; 0 means no stored message.
     */
    protected static volatile List<Message> lastMessage;
	protected static volatile ResourceChannel resourceChannel;
	protected static volatile long lastUpdateTime;

    /**
	 * 首次启动应用从数据库读取消息，记下最新的一条作为更新标志
	 */
	static void initMessageInfo(){
		// Reads one stored message with the arguments 1, 1 and takes its time as the starting
		// point; with nothing stored the fetch starts from time 0.
		List<Message> storedMessages = MessageDao.instance().getMessages(1, 1);
		
		// This local variable shadows the static list field, which stays unchanged here.
		Message lastMessage;
		if(storedMessages != null && !storedMessages.isEmpty()){		
			lastMessage = storedMessages.get(0);
			lastUpdateTime = lastMessage.getMilliseconds();
		}else
			lastUpdateTime = 0;
	}
	
	/**
	 * 保存所有的消息到本地数据库
	 */
	protected void storeMessage(List<Message> messageList){
		for (Message message : messageList) {
			// Each message is handed to the DAO's asynchronous insert-or-update, so storing does
			// not block the checker thread.
			MessageDao.instance().asyncInsertOrUpdate(null , message);
		}
	}
    
    @Override
    public void onCreate() {
    	application = (LezhiApplication) getApplication();
    	// The channel and message time are set here because the message checker is scheduled with
    	// zero delay in onStartCommand, which follows onCreate.
    	resourceChannel = new ResourceChannel();
    	initMessageInfo();
    	
        //获得NotificationManager实例
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    }

    /**
	 * 预加载推荐文章列表，并且缓存每篇文章的基本信息
	 */
	public boolean preLoadRecAndArts(){
		// Returns false when the list is null or empty or when any step throws. It caches the
		// parsed list under key 1, saves the raw JSON, then fetches the full articles by their
		// ids.
		boolean result = true;
		try {
			JSONArray jsonArray = RecommendBLL.Instance().returnJsonArrayThread(
					application.getAccessToken(), "");
			if (jsonArray != null && !jsonArray.isEmpty()) {
				ArticleCache.putCachedArticles(1,
						ArticleUtils.parse(jsonArray));
				ArticleCache.saveLastRecommendList(application, jsonArray.toString());
				
				List<Long> idList = new ArrayList<Long>(jsonArray.size());
				for (int i = 0; i < jsonArray.size(); i++) {
					// Every element must carry an "id" field; the collected ids fetch all the full
					// articles in a single call.
					idList.add(jsonArray.getJSONObject(i).getLong("id"));
				}
				ArticleServices.Instance().getArticlesByIds(idList);
			} else {
				result = false;
			}
		} catch (NullOrEmptyException e) {
			Log.e("NotificationService", "NullOrEmptyException",e);
			result = false;
		} catch (JSONException e) {
			Log.e("NotificationService", "JSONException",e);
			result = false;
		} catch (IOException e) {
			Log.e("NotificationService", "IOException",e);
			result = false;
		} catch (Exception e) {
			Log.e("NotificationService", "Exception",e);
			result = false;
		}
		return result;
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("LocalService", "Received start id " + startId + ": " + intent);

        // A new pool is built when there is none, for example after onDestroy cleared it, or when
        // the old one is shut down.
        if (scheduler == null || scheduler.isShutdown() || scheduler.isTerminated()) {
			scheduler = Executors.newScheduledThreadPool(3);
		}

		// Double-checked locking so that repeated start commands schedule the three tasks only
		// once.
		if (checkUpdateTask == null) {
			synchronized (this) {
				if (checkUpdateTask == null) {
					//每隔5分钟，通过网络检查一次后台更新
					checkUpdateTask = new CheckServerUpdate();
					// The first run comes 5 minutes after start, then one every 5 minutes.
					scheduler.scheduleAtFixedRate(checkUpdateTask, 5 * 60, 5 * 60, TimeUnit.SECONDS);
					
					//推荐列表，是否开启信息推送，必须判断
					scheduler.scheduleAtFixedRate(new Runnable() {
						
						@Override
						public void run() {
							boolean openNotification = SystemInfo.isOpenNotification(NotificationServices.this);
							if(openNotification){
								// Only users with a positive id get the periodic notice. It passes
								// false because nothing was preloaded for it.
								if(UserInfo.getLezhiUserId(application) != null && UserInfo.getLezhiUserId(application) > 0){
									showRecNotification(false);
								}
							}
						}
					}, 2 * 60 * 60, 2 * 60 * 60, TimeUnit.SECONDS);
					//每分钟检查一次新消息
					scheduler.scheduleAtFixedRate(new MessageChecker(), 0, 60, TimeUnit.SECONDS);
				}
			}
		}

        //请求在后台不间断运行
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
    	// shutdown stops further runs of the fixed-rate tasks, and clearing checkUpdateTask lets
    	// the next start command schedule them again.
    	scheduler.shutdown();
    	scheduler = null;
    	checkUpdateTask = null;
        //取消通知
        mNM.cancel(iNOTIFICATION);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * 显示新的推荐通知，并在启动主界面时根据参数显示不同的内容
     */
    private void showRecNotification(boolean reloadSucc) {
    	// reloadSucc reaches Main in the bundle beside act=rec, telling it whether the
    	// recommendation list was preloaded.
    	CharSequence text = getText(R.string.local_service_new_rec_label);
        //创建一条通知
        Notification notification = new Notification(R.drawable.icon, text,
                System.currentTimeMillis());
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        
        //点击通知后打开主页面
        Intent recInt = new Intent(this, Main.class);
        recInt.putExtra("act", "rec");
        //FLAG_ACTIVITY_CLEAR_TOP 如果被启动的activity运行在task之中，
        //那么在它上面的那些activity将会被关闭。
        recInt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundle = new Bundle();
		bundle.putBoolean("reloadSucc", reloadSucc);
		recInt.putExtras(bundle);
        // 已有的PendingIntent换上这次的reloadSucc
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                recInt, PendingIntent.FLAG_UPDATE_CURRENT);

        //设置通知的事件消息
        notification.setLatestEventInfo(this, text, text, contentIntent);
        //发出通知
        mNM.notify(iNOTIFICATION, notification);
    }

    private void showMessageNotification() {
    	CharSequence text = getText(R.string.local_servcie_new_message_label);
        Notification notification = new Notification(R.drawable.icon, text,
                System.currentTimeMillis());
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        // its own request code: with the same one, the later recommendation notice would reuse this intent (act=msg)
        PendingIntent contentIntent = PendingIntent.getActivity(this, 1,
                new Intent(this, Main.class).putExtra("act", "msg"), 0);
        notification.setLatestEventInfo(this, text, text, contentIntent);
        mNM.notify(iNOTIFICATION, notification);
    }

    private class CheckServerUpdate implements Runnable {
        @Override
		public void run() {
        	// Polling happens only when the user has notifications switched on and the device is
        	// connected.
        	boolean notificationIsOn = SystemInfo.isOpenNotification(NotificationServices.this);
        	boolean booleanIsOnLine = NetUtils.isConnect(NotificationServices.this);
            if (notificationIsOn && booleanIsOnLine) {
                JSONObject content;
				try {
					content = NotificationBLL.Instance().returnNotificationJsonObject();
					if(content != null){
						Log.i("Lezhi::NotificationService getResponse",content.toString());
						// Both checks can fire in one run. The message notice is posted first, so
						// a following recommendation notice replaces it under the shared id.
						if (content.containsKey("menNewCount") && content.getIntValue("menNewCount") > 0) {
							showMessageNotification();
						}
						if (content.containsKey("recNew") && content.getBoolean("recNew")) {
							// The notice is shown whether or not the preload succeeds; only the
							// reloadSucc flag differs.
							if (preLoadRecAndArts()) {
								showRecNotification(true);
							}else {
								showRecNotification(false);
							}
						}
					}
				}  catch (NullOrEmptyException e) {
					Log.e("NotificationService", e.toString());
				} catch (JSONException e) {
					Log.e("NotificationService", e.toString());
				}
            }else {
				Log.d("online", "1notificationIsOn && booleanWifiOrGprs:" + notificationIsOn + "/"  + booleanIsOnLine);
			}
        }
    }
    
    private class MessageChecker implements Runnable {

    	@Override
    	public void run(){
    		// 只有在联网的时候才进行更新
    		if(NetUtils.isOnline(getApplication()) && NetUtils.isConnect(getApplication())){
    			// The old time is kept because lastUpdateTime is overwritten in the loop. Example:
    			// old 1000 and messages at 1000 and 1500 keep only the 1500 one, and
    			// lastUpdateTime ends at 1500, the time of the last message in the list.
    			long oldUpdateTime = lastUpdateTime;
    			List<Message> lastList = LezhiBookmarkServices.getInstance().getMessageList(
    					new Date(lastUpdateTime));
    			List<Message> newMessage = new ArrayList<Message>();
    			if (lastList != null) {
    				lastMessage = lastList;
    				for (int i = 0; i < lastList.size(); i++) {
    					Message message = lastList.get(i);
    					lastUpdateTime = message.getMilliseconds();
    					// 只保存比时间点新的消息
    					if (message.getMilliseconds() > oldUpdateTime) {
    						newMessage.add(message);
    					}
    				}
    			}
    			if (newMessage.size() > 0) {
    				storeMessage(newMessage);
    				// Connectivity is checked again before starting resource loading for the
    				// stored messages.
    				if(NetUtils.isConnect(getApplicationContext()))
    					resourceChannel.startLoadArticleResourceByMessages(newMessage);
    			}
    		}
    	}
    }
    
    /**
     * Binder对象，用于客户端与该服务的通信
     */
    public class LocalBinder extends Binder {
        /**
         * Package-private, so only code in this package can reach the service through the binder.
         */
        NotificationServices getService() {
            return NotificationServices.this;
        }
    }
}

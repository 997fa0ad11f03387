/*
 * Brings a signed-in session up to date at startup. It loads local caches right away and queues
 * background jobs that replay likes and read marks recorded offline, and that refresh friends,
 * menu tiles and the cover list. The constructor reads the user id once, and every user-bound step
 * returns early when that id is null or -1. Offline likes and read marks are read from the local
 * database and pushed to the server from the shared thread pool. Each record is deleted only after
 * the server confirms it, so unconfirmed ones stay for the next run. Call startInitNecessaryData
 * for the synchronous cache loads and startInitScript for the queued network work.
 */
package com.wellalin.lezhi.business;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.wellalin.lezhi.bean.LikeInfo;
import com.wellalin.lezhi.bean.MarkAsReadInfo;
import com.wellalin.lezhi.cache.ArticleCache;
import com.wellalin.lezhi.constant.Template;
import com.wellalin.lezhi.exception.NetworkException;
import com.wellalin.lezhi.exception.UnAuthorizedException;
import com.wellalin.lezhi.http.CoverStory;
import com.wellalin.lezhi.info.UserInfo;
import com.wellalin.lezhi.services.NavigationTilesServices;
import com.wellalin.lezhi.task.GetFriendsTask;
import com.wellalin.lezhi.utils.ArticleUtils;
import com.wellalin.lezhi.utils.DBHelper;
import com.wellalin.lezhi.utils.GetData;
import com.wellalin.lezhi.utils.LezhiApplication;
import com.wellalin.lezhi.utils.NetUtils;
import com.wellalin.lezhi.utils.thread.ThreadPool;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Initializer {

    private final Context context;

    private final DBHelper dbHelper;

    /**
     * Read once at construction, so a later sign-in or sign-out is not seen by this instance.
     */
    private final Long lezhiUserId;

    /**
     * Also stores the user id on the application object, so code that reads it from there sees the
     * same value this instance uses.
     */
    public Initializer(Context context) {
        this.lezhiUserId = UserInfo.getLezhiUserId(context);
        LezhiApplication application = (LezhiApplication) LezhiApplication.getContext();
        application.setLezhiUserId(this.lezhiUserId);
        this.context = context;
        this.dbHelper = new DBHelper(context);
    }

    /**
     * Runs on the caller's thread; both steps read only local storage and need no network.
     */
    public void startInitNecessaryData() {
        initTemplate();
        initLastRec();

    }

    /**
     * Each step checks connectivity itself and only queues work, so this returns quickly and a
     * skipped step leaves its pending data for a later call.
     */
    public void startInitScript() {
        initOfflineLike();
        initOfflineRead();
        initFriends();
        initMenuIcon();
        initCoverStory();
    }

    private void initTemplate() {
        Template.init(context);
    }

    private String getIMEICode() {
        TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return mTelephonyMgr.getDeviceId();
    }

    /**
     * The tile update check is queued only when a connection exists; with none, nothing is retried
     * here.
     */
    public void initMenuIcon() {
        if (NetUtils.isConnect(context)) {
            ThreadPool.getInstance().addTaskToQueue(new Runnable() {
                @Override
                public void run() {
                    NavigationTilesServices.getInstance().checkUpdate();
                }
            });
        }
    }

    public void initOfflineLike() {

        // Both null and -1 mean no signed-in user, and replaying likes without one is skipped.
        if (lezhiUserId == null || lezhiUserId == -1 || !NetUtils.isOnline(context)) {
            return;
        }

        List<LikeInfo> infoList = dbHelper.loadAllLikeInfo();

        for (final LikeInfo info : infoList) {
            // Each queued task gets its own helper, created here on the caller's thread, instead
            // of sharing the field across pool threads.
            final DBHelper helper = new DBHelper(context);
            if (info.isLike()) {
                ThreadPool.getInstance().addTaskToQueue(new Runnable() {
                    @Override
                    public void run() {
                        // The record is removed only when the server call returns true, so a
                        // failed like stays stored and is retried on the next start.
                        if (ArticleServices.Instance().addLike(info.getArticleId(),
                                info.getFeedback())) {
                            helper.deleteLikeInfo(info.getArticleId());
                        }
                    }
                });
            } else {
                ThreadPool.getInstance().addTaskToQueue(new Runnable() {
                    @Override
                    public void run() {
                        // An unlike is replayed the same way, and success deletes the same stored
                        // record keyed by article id.
                        if (ArticleServices.Instance().removeLike(info.getArticleId())) {
                            helper.deleteLikeInfo(info.getArticleId());
                        }
                    }
                });
            }
        }

    }

    public void initOfflineRead() {
        Log.d("Initializer", "start init offline read");
        if (lezhiUserId == null || lezhiUserId == -1 || !NetUtils.isOnline(context)) {
            return;
        }

        List<MarkAsReadInfo> infoList = dbHelper.loadAllMarkAsReadInfo();
        List<Long> readIds = new LinkedList<Long>();
        List<Long> unreadIds = new LinkedList<Long>();

        // Ids are sent to the server in batches of 20
        for (MarkAsReadInfo info : infoList) {
            // With 45 read records, the 20th falls into the next branch and flushes a batch of 20,
            // and the 40th flushes another 20. The last 5 are sent after the loop; unread ids are
            // counted separately.
            if (info.isRead() && readIds.size() < 19) {
                readIds.add(info.getArticleId());
            } else if (info.isRead()) {
                readIds.add(info.getArticleId());
                asynBatchMarkAsread(readIds);
                // A fresh list is needed because the old one now belongs to the queued task and
                // must not change under it.
                readIds = new LinkedList<Long>();
            } else if (!info.isRead() && unreadIds.size() < 19) {
                unreadIds.add(info.getArticleId());
            } else if (!info.isRead()) {
                unreadIds.add(info.getArticleId());
                asynBatchMarkAsUnread(unreadIds);
                unreadIds = new LinkedList<Long>();
            }
        }

        // Sends a remainder of fewer than 20, which the loop never flushes.
        if (!readIds.isEmpty()) {
            asynBatchMarkAsread(readIds);
        }

        if (!unreadIds.isEmpty()) {
            asynBatchMarkAsUnread(unreadIds);
        }
        Log.d("Initializer", "end init offline read");
    }

    public void initFriends() {

        // Both connectivity checks must pass before the friends task is queued.
        if (lezhiUserId == null || lezhiUserId == -1 || !NetUtils.isOnline(context)
                || !NetUtils.isConnect(context)) {
            return;
        }

        ThreadPool.getInstance().addTask(new GetFriendsTask());
    }

    public void initCoverStory() {
        if (NetUtils.isConnect(context)) {
            ThreadPool.getInstance().addTask(new Runnable() {
                @Override
                public void run() {
                    // The cached cover list decides the request: with none cached an empty
                    // lastUpdate is sent, otherwise the cached JSON's lastUpdate field is sent.
                    String coverList = ArticleCache.getCoverList(context);
                    if (TextUtils.isEmpty(coverList)) {
                        try {
                            coverList = CoverStory.coverStory("");
                            // An empty response leaves the cache as it was instead of overwriting
                            // it.
                            if (!TextUtils.isEmpty(coverList)) {
                                ArticleCache.saveCoverList(context, coverList);
                            }
                        } catch (UnAuthorizedException e) {
                            Log.e("INIT", "UnAuthorizedException", e);
                        } catch (NetworkException e) {
                            Log.e("INIT", "NetworkException", e);
                        }
                    } else {
                        try {
                            // Catching every exception here also covers a cached value that is not
                            // valid JSON.
                            JSONObject json = JSON.parseObject(coverList);
                            String lastUpdate = json.getString("lastUpdate");
                            coverList = CoverStory.coverStory(lastUpdate);
                            if (!TextUtils.isEmpty(coverList)) {
                                ArticleCache.saveCoverList(context, coverList);
                            }
                        } catch (Exception e) {
                            Log.e("INIT", "Exception ", e);
                        }
                    }
                }
            });
        }
    }

    public void initLastRec() {

        if (lezhiUserId == null || lezhiUserId == -1) {
            return;
        }

        // Fills slot 1 of the in-memory article cache from locally stored data only.
        String strLastRec = ArticleCache.getLastRecommendList(context);

        try {
            JSONArray jsonArray = JSON.parseArray(strLastRec);
            ArticleCache.putCachedArticles(1, ArticleUtils.parse(jsonArray));
        } catch (Exception e) {
            // Missing or malformed cached data is only logged, and the in-memory cache is left
            // unfilled.
            Log.d("Initializer", e.toString());
        }
    }

    /**
     * Null or empty input returns without queuing. When offline nothing is queued and the stored
     * records are kept.
     */
    public void asynBatchMarkAsUnread(final List<Long> ids) {

        if (ids == null || ids.size() == 0) {
            return;
        }

        final Context ctx = context;
        if (NetUtils.isOnline(ctx)) {
            final DBHelper helper = new DBHelper(ctx);
            ThreadPool.getInstance().addTaskToQueue(new Runnable() {
                @Override
                public void run() {
                    // Only ids the server confirmed come back, so just those records are deleted
                    // and the rest stay for the next run.
                    List<Long> successIds = batchMarkAsUnread(ids, ctx);
                    if (successIds.size() > 0) {
                        helper.deleteReadInfo(successIds);
                    }
                }
            });
        }
    }

    /**
     * Returns the ids the server reports as changed. Being offline or any handled failure gives an
     * empty list. Example: sending 5, 7 and 9 with a reply of [{id:5},{id:9}] returns 5 and 9, and
     * 7 stays stored.
     */
    public List<Long> batchMarkAsUnread(List<Long> ids, Context ctx) {
        List<Long> result = null;

        // Checked again because the queued task may run after connectivity is lost.
        if (!NetUtils.isOnline(ctx)) {
            result = new ArrayList<Long>(0);
            return result;
        }

        List<NameValuePair> nvps = new ArrayList<NameValuePair>(ids.size());

        for (Long id : ids) {
            // Each id becomes its own repeated id parameter within one request.
            nvps.add(new BasicNameValuePair("id", id.toString()));
        }

        GetData gd = new GetData();

        try {
            String strResult = gd.getData("articles/markasunread", nvps);
            JSONArray jsonArray = JSON.parseArray(strResult);
            // An empty body parses to null: nothing was confirmed
            if (jsonArray == null) {
                return new ArrayList<Long>(0);
            }
            result = new ArrayList<Long>(jsonArray.size());
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject json = jsonArray.getJSONObject(i);
                result.add(json.getLong("id"));
            }
            return result;
        } catch (JSONException e) {
            Log.d("online", "ContentBLL markasunread change string to jsonobject exception:"
                    + e.toString());
        } catch (UnAuthorizedException e) {
            Log.e("online", "ContentBLL markasunread change string to jsonobject exception:"
                    + e.toString());
        } catch (NetworkException e) {
            Log.e("online", "ContentBLL markasunread change string to jsonobject exception:"
                    + e.toString());
        }

        // Reached only after a caught failure, so the caller deletes nothing.
        result = new ArrayList<Long>(0);

        return result;
    }

    /**
     * Works like asynBatchMarkAsUnread but for read marks; both delete confirmed ids through
     * deleteReadInfo.
     */
    public void asynBatchMarkAsread(final List<Long> ids) {

        if (ids == null || ids.size() == 0) {
            return;
        }

        final Context ctx = context;
        if (NetUtils.isOnline(ctx)) {
            final DBHelper helper = new DBHelper(ctx);
            ThreadPool.getInstance().addTaskToQueue(new Runnable() {
                @Override
                public void run() {
                    List<Long> successIds = batchMarkAsRead(ids, ctx);
                    if (successIds.size() > 0) {
                        helper.deleteReadInfo(successIds);
                    }
                }
            });
        }
    }

    /**
     * Same contract as batchMarkAsUnread against the markasread endpoint: confirmed ids come out,
     * and an empty list is returned when offline or on a handled failure.
     */
    public List<Long> batchMarkAsRead(List<Long> ids, Context ctx) {
        List<Long> result = null;

        if (!NetUtils.isOnline(ctx)) {
            result = new ArrayList<Long>(0);
            return result;
        }

        List<NameValuePair> nvps = new ArrayList<NameValuePair>(ids.size());

        for (Long id : ids) {
            nvps.add(new BasicNameValuePair("id", id.toString()));
        }

        GetData gd = new GetData();

        try {
            String strResult = gd.getData("articles/markasread", nvps);
            JSONArray jsonArray = JSONArray.parseArray(strResult);
            // An empty body parses to null: nothing was confirmed
            if (jsonArray == null) {
                return new ArrayList<Long>(0);
            }
            result = new ArrayList<Long>(jsonArray.size());
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject json = jsonArray.getJSONObject(i);
                result.add(json.getLong("id"));
            }
            return result;
        } catch (JSONException e) {
            Log.d("online", "ContentBLL markasread change string to jsonobject exception:"
                    + e.toString());
        } catch (UnAuthorizedException e) {
            Log.e("online", "ContentBLL markasread change string to jsonobject exception:"
                    + e.toString());
        } catch (NetworkException e) {
            Log.e("online", "ContentBLL markasread change string to jsonobject exception:"
                    + e.toString());
        }

        result = new ArrayList<Long>(0);

        return result;
    }

}

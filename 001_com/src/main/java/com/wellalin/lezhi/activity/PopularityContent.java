/*
 * Shows one category of popular articles as a pull-to-refresh list, with more rows loaded by
 * tapping a footer or by stopping a scroll at the end of the list. RefreshListTask replaces
 * curArticleList and LoadMoreTask appends to it; ListAdapter reads that array directly on each
 * getView. Thumbnails load through AsyncImageLoader, and loads are deferred while isScrolling is
 * true by posting messages to picHandler. A per-row random stamp discards callbacks for recycled
 * rows. Tapping a row opens Content with the whole list as JSON, and a one-shot broadcast receiver
 * then scrolls to the article reported on return.
 */
package com.wellalin.lezhi.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.wellalin.lezhi.bean.ListPicPlaceHolder;
import com.wellalin.lezhi.business.HotManBLL;
import com.wellalin.lezhi.business.PreloadServices;
import com.wellalin.lezhi.constant.Category;
import com.wellalin.lezhi.exception.NullOrEmptyException;
import com.wellalin.lezhi.info.SystemInfo;
import com.wellalin.lezhi.ui.PullToRefreshListView;
import com.wellalin.lezhi.utils.AsyncImageLoader;
import com.wellalin.lezhi.utils.FileHelper;
import com.wellalin.lezhi.utils.ImageLoadingEventHandler;
import com.wellalin.lezhi.utils.ImageUtils;
import com.wellalin.lezhi.utils.RandomUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class PopularityContent extends Activity {

    /**
     * Request code passed to startActivityForResult when a row opens Content.
     */
    private final static int FROM_CONTENT = 1;
    /**
     * Width and height handed to ImageUtils.getResizedBitmap for every thumbnail bitmap before it
     * is cached and shown.
     */
    private static final int IMAGE_WIDTH = 85;
    private static final int IMAGE_HEIGHT = 85;
    
    /** Begin control. */
    private PullToRefreshListView itemList;
    private View footView;
    /**
     * isAddedFooter keeps footer add and remove calls paired, so each happens once. isScrolling is
     * written by the scroll listener and read by getView and picHandler to decide whether to defer
     * image work.
     */
    private boolean isAddedFooter, isScrolling;
    /** End control. */
    
    /** Begin layout. */    
    private ProgressBar progressLoadMore;
    private ImageView moreArrow;
    /** End layout. */
    
    /** Begin data. */
    private JSONArray curArticleList;
    private BroadcastHandler broadcastReceiver;
    /**
     * When true, reaching the last row on scroll idle starts a LoadMoreTask without a tap.
     */
    private boolean isAutoLoad;
    private ListAdapter adapter;
    /**
     * Overwritten in onCreate. A load-more page shorter than this is taken to mean the list has
     * ended.
     */
    private int pageSize = 20;
    /**
     * False while a load-more runs and after the last page arrives. That blocks the idle-scroll
     * auto-load from starting duplicate requests.
     */
    private boolean isDataExist = true;
    private Category category;
    /**
     * Latest task started; onStop cancels it, and a pull-to-refresh cancels it before starting
     * anew.
     */
    private AsyncTask curTask;
    private int location; // 当前在第几项.
    /**
     * Created on the main thread, so all messages run there. Message 1 carries a
     * ListPicPlaceHolder ready to show, and message 4 carries a ViewHolder plus a Bundle for a
     * deferred load. While scrolling, either message is re-queued at once, so it keeps cycling
     * until the scroll stops.
     */
    private Handler picHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                if (null != msg && msg.what >= 1) {
                    if (msg.what == 1) {
                        if (isScrolling) {
                            Message newMsg = picHandler.obtainMessage(1, msg.obj);
                            picHandler.sendMessage(newMsg);
                        } else {
                            ListPicPlaceHolder holder = (ListPicPlaceHolder) msg.obj;
                            if (null != holder) holder.showPic();
                        }
                    } else if (msg.what == 4) {
                        if (isScrolling) {
                            Message newMsg = picHandler.obtainMessage(4, msg.obj);
                            newMsg.setData(msg.getData());
                            picHandler.sendMessage(newMsg);
                        } else {
                            Bundle b = msg.getData();
                            // A deferred load is dropped if the holder, URL or position is absent.
                            if (null == b || null == msg.obj || !b.containsKey("position") || !b.containsKey("thumbnail")) return;
                            String thumbnail = b.getString("thumbnail");
                            int position = b.getInt("position");
                            // A fresh stamp makes any earlier callback still pending for this
                            // holder fail the check in showThumbnail.
                            final int curRandomStamp = RandomUtils.getRandomInt();
                            final ViewHolder holder  = (ViewHolder) msg.obj;
                            holder.randomStamp = curRandomStamp;
                            
                            // A non-null return is shown at once with the fade animation.
                            // Otherwise the callback later routes the image through showThumbnail.
                            Drawable drawable = AsyncImageLoader
                                    .getInstance()
                                    .loadDrawable(thumbnail, position, "thumbnail/", FileHelper.getSavedFileName(thumbnail),
                                            new AsyncImageLoader.ImageCallback() {
                                                @Override
                                                public void imageLoaded(Drawable imageDrawable, Integer position) {
                                                    holder.thumbnail.clearAnimation();
                                                    showThumbnail(holder, imageDrawable, position, curRandomStamp);
                                                }
                                            },
                                            new ImageLoadingEventHandler() {
                                            	public Bitmap onBitmapReady(Bitmap realImage) {
                                            		return ImageUtils.getResizedBitmap(realImage, IMAGE_WIDTH, IMAGE_HEIGHT);
                                            	}
                                            });
                            if (null != drawable) {
                                holder.thumbnail.setAnimation(AnimationUtils.loadAnimation(PopularityContent.this, R.anim.tween_alpha));
                                holder.thumbnail.setImageDrawable(drawable);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("PopularityContent", "showThumbnail", e);
            }
        }
    };

    /**
     * Posts the image only if the stamp still matches the holder. For example, if a row requested
     * with stamp A is recycled and re-stamped B, the late callback carrying A is ignored. Display
     * goes through message 1, so it also waits for scrolling to stop.
     */
    private void showThumbnail(ViewHolder holder, Drawable image, int position, int randomStamp) {
        if (null != holder && null != image && randomStamp == holder.randomStamp) {
            Message msg = picHandler.obtainMessage(1, new ListPicPlaceHolder(image, holder.thumbnail, position));
            picHandler.sendMessage(msg);
        }
    }

    /** End data. */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView and initView so the adapter and listeners never see a null
        // list.
        curArticleList = new JSONArray();
        MobclickAgent.onError(this);
        setContentView(R.layout.list);
        pageSize = SystemInfo.getDefaultPageSize(this);
        initView();
        // Falls back to the TECH category when the intent carries no category id.
        category = Category.getArticleCategoryById(getIntent().getIntExtra("popularity:categoryId", Category.TECH.getCategoryId()));
        curTask = new RefreshListTask().execute(); 
    }

    @Override
    protected void onStop() {
        // cancel(false) lets doInBackground finish, but onCancelled runs instead of onPostExecute,
        // so the list is not replaced after stop.
        if (null != curTask && !curTask.isCancelled()) curTask.cancel(false);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
        super.onDestroy();
    }

    /**
     * Called on every row click. An existing receiver is unregistered before registering again, so
     * it is never registered twice. The receiver unregisters itself after one broadcast.
     */
    private void initReceiver() {
        if (broadcastReceiver == null) {
            broadcastReceiver = new BroadcastHandler();
        } else {
            unregisterReceiver(broadcastReceiver);
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.wellalin.lezhi.popularityContainer:return");
        registerReceiver(broadcastReceiver, filter);
    }
    
    private void initView() {
        itemList = (PullToRefreshListView) findViewById(android.R.id.list);
        itemList.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
        	    // Only a pending or running task is cancelled, with interruption, so two refreshes
        	    // never race to set the adapter.
        	    if (null != curTask && (curTask.getStatus() == AsyncTask.Status.PENDING || curTask.getStatus() == AsyncTask.Status.RUNNING)) curTask.cancel(true);
        	    curTask = new RefreshListTask().execute();
            }
        });
        isAutoLoad = SystemInfo.isAutoLoadMore(this);

        footView = LayoutInflater.from(this).inflate(R.layout.more, null);
        RelativeLayout morePlaceHolder = (RelativeLayout) footView.findViewById(R.id.rl_rl_More);

        morePlaceHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A visible progress bar means a load-more is already running, so the tap is
                // ignored.
                if (progressLoadMore.getVisibility() == View.GONE) {
                	curTask = new LoadMoreTask().execute();
                }
            }
        });
        progressLoadMore = (ProgressBar) footView.findViewById(R.id.pb);
        moreArrow = (ImageView) footView.findViewById(R.id.iv_arrow);
        progressLoadMore.setVisibility(View.GONE);

        itemList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    // 停顿时
                    isScrolling = false;
                    // getCount includes the header and any footer, so this fires when the last
                    // row, normally the footer, is visible. It also needs auto-load on and
                    // isDataExist true.
                    if (view.getLastVisiblePosition() >= (view.getCount() - 1) && isAutoLoad && isDataExist) {
                    	curTask = new LoadMoreTask().execute();
                    }
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    // 用户浏览时
                    isScrolling = true;
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    // 用户手指离开屏幕时
                    isScrolling = true;
                    break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Last visible row index, counting the header. For example, firstVisibleItem 3
                // with 5 rows visible gives 7. LoadMoreTask uses this to keep the user's place.
                location = firstVisibleItem + visibleItemCount - 1;
            }
        });

        itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                initReceiver();
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putBoolean("isMyRe", true);
                // Position 0 is the pull-to-refresh header, so position minus one indexes
                // curArticleList. Math.max keeps a header tap at index 0.
                bundle.putInt("indexId", Math.max(0, position - 1));
                // The whole list is serialised so Content can move between articles without
                // another fetch.
                bundle.putString("JSONArray", curArticleList.toString());
                bundle.putString("title", "HotMan");
                intent.putExtras(bundle);
                intent.setClass(PopularityContent.this, Content.class);
                startActivityForResult(intent, FROM_CONTENT);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Requires this activity to be hosted inside a PopularityContainer, whose shared loading
     * indicator is used.
     */
    private void showProgressBar() {
        ((PopularityContainer) getParent()).beginLoading();
    }

    private void closeProgressBar() {
        ((PopularityContainer) getParent()).closeLoading();
    }

    /**
     * Reads the category field rather than the execute parameters, which are never passed.
     */
    private class RefreshListTask extends AsyncTask<Category, Object, JSONArray> {

        @Override
        protected void onPreExecute() {
            showProgressBar();
        }

        @Override
        protected JSONArray doInBackground(Category... params) {
            JSONArray list = curArticleList;
            try {
                JSONArray result = HotManBLL.Instance().returnJsonArrayDefault(category.getCategoryId());
                // An empty or null fetch keeps the previous list, so a failed refresh still shows
                // the old articles. The task then returns that old list. The list is replaced in
                // onPostExecute, on the main thread, where the adapter is set with it.
                if (null != result && result.size() > 0) {
                    list = result;
                }

                // Article ids are collected for PreloadServices. An entry without a readable id is
                // logged and skipped, so ids can be shorter than the list.
                List<Long> ids = new ArrayList<Long>(list.size());
                for (int i = 0; i < list.size(); ++i) {
                    try {
                        ids.add(list.getJSONObject(i).getLong("id"));
                    } catch (JSONException e) {
                        Log.d("PopularityContent", e.toString());
                    }
                }
                PreloadServices.getInstance().addTask(ids);

            } catch (NullOrEmptyException e) {
                Log.e("PopularityContent", "NullOrEmptyException", e);
            }
            return list;
        }

        @Override
        protected void onPostExecute(JSONArray result) {
            // Assigned on the main thread before the adapter is rebuilt, since the adapter reads
            // this field directly.
            curArticleList = result;
            if (result != null && result.size() != 0) {
                // The footer is added only once there are at least 10 articles. With 8, no footer
                // is shown and tapping to load more is not possible.
                if (!isAddedFooter && result.size() >= 10) {
                    itemList.addFooterView(footView);
                    isAddedFooter = true;
                    isDataExist = true;
                }

                // A new adapter is set rather than notifying, which also resets the scroll
                // position to the top.
                adapter = new ListAdapter(PopularityContent.this);
                itemList.setAdapter(adapter);
            } else {
                adapter = new ListAdapter(PopularityContent.this);
                itemList.setAdapter(adapter);

                Toast.makeText(PopularityContent.this, PopularityContent.this.getString(R.string.pop_no_more_articles), Toast.LENGTH_SHORT).show();
            }

            itemList.onRefreshComplete();
            closeProgressBar();
        }

        /**
         * Restores the refresh header and the parent's loading indicator, so neither stays stuck
         * after a cancel.
         */
        protected void onCancelled() {
            itemList.onRefreshComplete();
            closeProgressBar();
            super.onCancelled();
        }
    }

    private class LoadMoreTask extends AsyncTask<Category, Object, JSONArray> {

        @Override
        protected void onPreExecute() {
            // Cleared before the fetch so an idle-scroll event during the load cannot start a
            // second LoadMoreTask.
            isDataExist = false;
            showProgressBar();
            progressLoadMore.setVisibility(View.VISIBLE);
            moreArrow.setVisibility(View.INVISIBLE);
        }
        
        @Override
        protected JSONArray doInBackground(Category... params) {

            JSONArray result = null;
            try {
                // Only the category id is passed, and no offset or last id is sent from here.
                result = HotManBLL.Instance().returnJsonArrayBefore(category.getCategoryId());

            } catch (NullOrEmptyException e) {
                Log.e("PopularityContent", "NullOrEmptyException", e);
            } catch (Exception e) {
                Log.e("PopularityContent", "error", e);
            }
            return result;

        }

        @Override
        protected void onPostExecute(JSONArray result) {
            if (result != null && result.size() != 0) {
                try {
                    List<Long> ids = new ArrayList<Long>(result.size());
                    for (int i = 0; i < result.size(); ++i) {
                        // Each article is appended to the live list. If a JSONException stops the
                        // loop partway, rows already appended stay, and their ids are not sent to
                        // PreloadServices.
                        curArticleList.add(result.get(i));
                        ids.add(result.getJSONObject(i).getLong("id"));
                    }
                    PreloadServices.getInstance().addTask(ids);

                } catch (JSONException e) {
                    Log.d("PopularityContent", e.toString());
                }

                Log.d("online", "ddd2");

                // Keeps the view near where the user was, one past the last visible row. For
                // example, location 19 selects 20. Math.max keeps the header out of view.
                itemList.setSelection(Math.max(1, location + 1));

                // A short page ends paging. For example, with pageSize 20 and 12 results,
                // isDataExist stays false, the footer is removed and a toast is shown.
                if (result.size() < pageSize) {
                    Log.d("online", "ddd3");
                    isDataExist = false;
                    if (isAddedFooter) {
                        itemList.removeFooterView(footView);
                        isAddedFooter = false;
                    }
                    Toast.makeText(PopularityContent.this,
                            PopularityContent.this.getString(R.string.pop_no_more_articles), Toast.LENGTH_SHORT)
                            .show();
                } else {
                    Log.d("online", "ddd4");

                    isDataExist = true;
                }
            } else {
                Toast.makeText(PopularityContent.this, PopularityContent.this.getString(R.string.pop_no_more_articles),
                        Toast.LENGTH_SHORT).show();
                isDataExist = false;
                if (isAddedFooter) {
                    itemList.removeFooterView(footView);
                    isAddedFooter = false;
                }
            }
            closeProgressBar();
            progressLoadMore.setVisibility(View.GONE);
            moreArrow.setVisibility(View.VISIBLE);
            // Done last so rows appended above appear, since the adapter reads curArticleList
            // directly.
            adapter.notifyDataSetChanged();
            Log.d("online", "ddd7");
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Restores the flag so a cancelled load does not block later auto-loads, and the
            // footer to its idle state so it takes taps again.
            isDataExist = true;
            closeProgressBar();
            progressLoadMore.setVisibility(View.GONE);
            moreArrow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Holds no copy of the data; count and rows come straight from curArticleList. getItem and
     * getItemId both return the position.
     */
    private class ListAdapter extends BaseAdapter {
        private Context context;

        public ListAdapter(Context context) {
            this.context = context;
        }
        
        @Override
        public int getCount() {
            return curArticleList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.pop_item, null);
                // Fixes every row at 97dp, converted to pixels for the current display density.
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 97,
                                PopularityContent.this.getResources().getDisplayMetrics()));
                convertView.setLayoutParams(params);

                holder.title = (TextView) convertView.findViewById(R.id.tv_title);
                holder.thumbnail = (ImageView) convertView.findViewById(R.id.iv_thumbnail);
                holder.source = (TextView) convertView.findViewById(R.id.tv_source);
                holder.randomStamp = 0;
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            try {
                // Recycled rows may have had their thumbnail hidden, so visibility is reset before
                // binding.
                holder.thumbnail.setVisibility(View.VISIBLE);
                JSONObject article = curArticleList.getJSONObject(position);
                String title = article.getString("title");
                String source = article.getString("from");
                String thumbnail = article.getString("thumbnail");

                holder.title.setText(title);
                holder.source.setText(source);
                // read pic & source
                if (TextUtils.isEmpty(thumbnail) || "null".equals(thumbnail)) {
                    holder.thumbnail.setVisibility(View.GONE);
                } else {

                    holder.thumbnail.setVisibility(View.VISIBLE);
                    holder.thumbnail.setImageDrawable(PopularityContent.this.getResources().getDrawable(R.drawable.default_thumbnail));
                    // A new stamp is set even when the load is deferred, so a load still pending
                    // for this recycled row is dropped.
                    final int curRandomStamp = RandomUtils.getRandomInt();
                    holder.randomStamp = curRandomStamp;
                    // While scrolling, the load is posted as message 4 with a one-second delay.
                    // picHandler checks isScrolling again before loading.
                    if (!isScrolling) {
                        Drawable drawable = AsyncImageLoader.getInstance().loadDrawable(thumbnail, position, "thumbnail/",
                                FileHelper.getSavedFileName(thumbnail), new AsyncImageLoader.ImageCallback() {
                                    @Override
                                    public void imageLoaded(Drawable imageDrawable, Integer position) {
                                        showThumbnail(holder, imageDrawable, position, curRandomStamp);
                                    }
                                },
                                new ImageLoadingEventHandler() {
                                	public Bitmap onBitmapReady(Bitmap realImage) {
                                		return ImageUtils.getResizedBitmap(realImage, IMAGE_WIDTH, IMAGE_HEIGHT);
                                	}
                                });
                        if (drawable != null) {
                            holder.thumbnail.setImageDrawable(drawable);
                        }

                    } else {
                        // The message holds the holder itself, so picHandler loads into whichever
                        // row the holder shows by then. The stamp check still drops stale images.
                        Message message = picHandler.obtainMessage(4, holder);
                        Bundle b = new Bundle();
                        b.putString("thumbnail", thumbnail);
                        b.putInt("position", position);
                        message.setData(b);
                        picHandler.sendMessageDelayed(message, 1000);
                    }
                }
            } catch (JSONException e) {
                Log.d("PopularityContent", e.toString());
            }
            return convertView;
        }

    }

    private final class ViewHolder {
        protected ImageView thumbnail;
        protected TextView title;
        protected TextView source;
        /**
         * Token of the latest image request for this row, 0 before any. Only a callback carrying
         * the same value may set the image.
         */
        protected int randomStamp;
    }

    /**
     * Waits for the container's return broadcast and scrolls to the row whose id matches the
     * articleId extra. It then unregisters itself and nulls the field, so onDestroy and
     * initReceiver skip unregistering it again.
     */
    private class BroadcastHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("articleId")) {
                long articleId = intent.getLongExtra("articleId", 0);
                for (int i = 0; i < curArticleList.size(); ++i) {
                    if (curArticleList.getJSONObject(i).getLongValue("id") == articleId) {
                        // Index i is shifted by one for the header row. If no id matches, the list
                        // stays where it is.
                        itemList.setSelection(Math.max(1, i + 1)); // 由于有header
                        break;
                    }
                }
            }
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    public void gotoTop() {
        // Position 1 is the first article below the header, and 0 is used when the list has no
        // rows.
        itemList.setSelection(itemList.getCount() > 0 ? 1 : 0);
    }

    public void refresh() {
        // Unlike the pull-down path, this task is not kept in curTask, and a running task is not
        // cancelled first.
        new RefreshListTask().execute();
    }
}

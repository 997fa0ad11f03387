/*
 * Shows the articles of one topic, chosen by the topicId and topicName intent extras, in a
 * pull-to-refresh list. RefreshList loads the first page and replaces articleList, and LoadMore
 * appends the next page. LoadMore starts from a footer tap or, with auto-load on, when the list
 * comes to rest at its last row. curTask holds the latest of these tasks so a new refresh or the
 * Back key can cancel it, and isDataExist decides whether another page may be fetched. Thumbnails
 * arrive through AsyncImageLoader, and a per-row random stamp plus picHandler keep late or
 * deferred images out of recycled rows. Tapping an article hands the list to Content through
 * ArticleCache, whose result syncs the list and scroll position back; a long press records the
 * article that the context menu acts on.
 */
package com.wellalin.lezhi.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fenrilin.BShare;
import com.fenrilin.core.BSShareItem;
import com.wellalin.lezhi.bean.Article;
import com.wellalin.lezhi.bean.ListPicPlaceHolder;
import com.wellalin.lezhi.business.ArticleServices;
import com.wellalin.lezhi.business.PreloadServices;
import com.wellalin.lezhi.business.TopicArticleServices;
import com.wellalin.lezhi.cache.ArticleCache;
import com.wellalin.lezhi.exception.NullOrEmptyException;
import com.wellalin.lezhi.info.SystemInfo;
import com.wellalin.lezhi.ui.PullToRefreshListView;
import com.wellalin.lezhi.utils.AsyncImageLoader;
import com.wellalin.lezhi.utils.FileHelper;
import com.wellalin.lezhi.utils.ImageLoadingEventHandler;
import com.wellalin.lezhi.utils.ImageUtils;
import com.wellalin.lezhi.utils.LezhiApplication;
import com.wellalin.lezhi.utils.RandomUtils;
import com.wellalin.lezhi.utils.StringUtils;
import com.wellalin.lezhi.utils.thread.ThreadPool;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class TopicList extends Activity {
    /**
     * Tag for the log lines written by LoadMore and onActivityResult.
     */
    private static final String TAG = "TopicList";

    /**
     * Footer row with an arrow and a spinner. It is inflated once and reused: attached after a
     * full page arrives, detached when no further page is expected.
     */
    private View footView;

    private PullToRefreshListView lvListviewTopic;
    private ImageView ivReturnButton;
    private MyAdapter adapter;

    /**
     * Backs MyAdapter and is null until the first page arrives. RefreshList and a return from
     * Content replace it as a whole; LoadMore appends to it.
     */
    private List<Article> articleList;

    /**
     * True while another page may exist and no load is running. Each load sets it false in
     * onPreExecute, which stops the idle-scroll trigger from starting a second LoadMore; the
     * result then decides its new value.
     */
    private boolean isDataExist = true;
    private ProgressBar pb;
    private ImageView moreArrow;

    /**
     * Set together with isLike, isRead and longTouchPosition on a long press, and read by
     * onContextItemSelected.
     */
    private Article currentArticle;
    private boolean isRead;
    private boolean isLike;
    private String messageSuccess;
    private String messageFailure;

    /**
     * True during a touch scroll or a fling. While it is true, rows defer thumbnail loads to
     * picHandler and picHandler re-posts its messages instead of touching views.
     */
    private boolean isScrolling;
    /**
     * Read from SystemInfo once, in onCreate. When true, coming to rest at the last row starts
     * LoadMore.
     */
    private boolean isAutoLoad;
    /**
     * Article index of the last long-pressed row, which is its list position minus 1.
     */
    private int longTouchPosition;
    /**
     * List position of the last visible row, updated on every scroll. Example: first visible row 5
     * with 8 rows on screen gives 12, and LoadMore then calls setSelection(13).
     */
    private int location;

    /**
     * Footer shown only when the topic has no articles. Tapping it opens PopularityContainer with
     * CLEAR_TOP and finishes this screen.
     */
    private TextView tvToPoplist;

    /**
     * The most recent RefreshList or LoadMore. The tasks that open an article on item click are
     * not stored here.
     */
    private AsyncTask curTask;

    /**
     * Spinner in the title area: beginLoading shows it and closeLoading hides it.
     */
    private ProgressBar loadingProgressBar;

    /**
     * Indeterminate dialog shown while a tapped article is being handed to Content. A touch
     * outside or Back can cancel it.
     */
    private ProgressDialog loadingDialog;

    /**
     * From the "topicId" extra, or -1 when the extra is absent. It is passed to every page
     * request.
     */
    private int topicId;
    private String topicName;

    /**
     * Each downloaded thumbnail bitmap goes through ImageUtils.getResizedBitmap with these two
     * sizes before it is shown.
     */
    private static final int IMAGE_WIDTH = 80;
    private static final int IMAGE_HEIGHT = 80;
    
    /**
     * Request codes for startActivityForResult. onActivityResult switches on them.
     */
    private static final int FROMCOMMENT = 0;
    private static final int FROMCONTENT = 1;
    private static final int FROMSHARE = 90;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.onError(this);
        // Window features must be requested before setContentView, so this call has to stay above
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View v = LayoutInflater.from(this).inflate(R.layout.recommend, null);
        // The root view is sized to the width and height kept by LezhiApplication, not left to the
        // layout.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                LezhiApplication.getWidth(), LezhiApplication.getHeight());
        v.setLayoutParams(lp);
        setContentView(v);
        
        TextView title = (TextView) findViewById(R.id.tv_title_Recommend);
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.recommend_loading_dialog_message));
        loadingDialog.setIndeterminate(true);
        loadingDialog.setCancelable(true);
        loadingDialog.setCanceledOnTouchOutside(true);

        isAutoLoad = SystemInfo.isAutoLoadMore(this);
        messageSuccess = getString(R.string.rec_list_action_success);
        messageFailure = getString(R.string.rec_list_action_failure);
        topicId = getIntent().getIntExtra("topicId", -1);
        topicName = getIntent().getStringExtra("topicName");
        // Falls back to the generic topic label when the name is missing or empty.
        title.setText(TextUtils.isEmpty(topicName) ? getString(R.string.navigation_item_name_topic) : topicName);
        initView();

        // articleList is still null on a fresh instance, so opening the screen always requests the
        // first page.
        if (articleList == null || articleList.size() == 0) {
            curTask = new RefreshList().execute();
        }
    }

    /**
     * Finds the list, the buttons and the footers in the layout set by onCreate and wires their
     * listeners, so it must run after setContentView.
     */
    private void initView() {
        tvToPoplist = new TextView(this);
        tvToPoplist.setText(getString(R.string.rec_list_no_rec_articles));
        tvToPoplist.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F);
        tvToPoplist.setTextColor(getResources().getColor(R.color.blue));
        tvToPoplist.setGravity(Gravity.CENTER);
        tvToPoplist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(getApplicationContext(), PopularityContainer.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                goHome();
            }
        });
        // setHeight takes pixels, so this footer is 80 px tall whatever the screen density.
        tvToPoplist.setHeight(80);

        lvListviewTopic = (PullToRefreshListView) findViewById(R.id.lv_listview_Recommend);
        final PullToRefreshListView.OnRefreshListener refresh = new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh (pulled, or the refresh button) cancels a pending or running task first.
                // A cancelled AsyncTask skips onPostExecute, so the old result cannot overwrite the
                // new one.
                if (curTask != null
                        && (curTask.getStatus() == AsyncTask.Status.PENDING || curTask
                                .getStatus() == AsyncTask.Status.RUNNING)) {
                    curTask.cancel(true);
                }
                curTask = new RefreshList().execute();
            }
        };
        lvListviewTopic.setOnRefreshListener(refresh);
        ImageView ivRefreshButton = (ImageView) findViewById(R.id.ibtn_refresh_Recommend);
        ivReturnButton = (ImageView) findViewById(R.id.iv_return_button);
        loadingProgressBar = (ProgressBar) findViewById(R.id.ibtn_refresh_button);
        ImageView ibtnReturnHome = (ImageView) findViewById(R.id.ibtn_return_home);
        ibtnReturnHome.setImageResource(R.drawable.fanhui);
        ibtnReturnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goHome();
            }
        });

        ivRefreshButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // As pull-to-refresh does: the earlier task is cancelled first.
                refresh.onRefresh();

            }
        });
        ivReturnButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goHome();
            }
        });
        // The footer is built here but attached only by RefreshList (or the branch below), after a
        // full page has arrived.
        footView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.more, null);
        RelativeLayout rlRlMore = (RelativeLayout) footView.findViewById(R.id.rl_rl_More);
        rlRlMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pb is visible only while a LoadMore runs, so taps on the footer during a load
                // are ignored.
                if (pb.getVisibility() == View.GONE) {
                    curTask = new LoadMore().execute();
                }
            }
        });
        pb = (ProgressBar) footView.findViewById(R.id.pb);
        moreArrow = (ImageView) footView.findViewById(R.id.iv_arrow);
        // Starts hidden, so the first tap on the footer is accepted.
        pb.setVisibility(View.GONE);

        // When called from onCreate articleList is null, so this branch is skipped there and
        // RefreshList sets the adapter instead.
        if (articleList != null && articleList.size() > 0) {
            isDataExist = true;
            lvListviewTopic.addFooterView(footView);
            adapter = new MyAdapter(getApplicationContext());
            lvListviewTopic.setAdapter(adapter);
        }

        lvListviewTopic.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        isScrolling = true;
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        // getCount includes header and footer rows, so this fires only when the
                        // final row of the list, the footer while one is attached, is on screen
                        // after scrolling stops.
                        if (view.getLastVisiblePosition() == view.getCount() - 1 && isAutoLoad
                                && isDataExist) {
                            curTask = new LoadMore().execute();
                        }
                        isScrolling = false;
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        isScrolling = true;
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                // Kept for LoadMore, which scrolls to the row after this one once the new articles
                // are appended.
                location = firstVisibleItem + visibleItemCount - 1;
            }

        });

        lvListviewTopic.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterview, View arg1,
                    final int position, long arg3) {
                // Position 0 is never an article in this list. Article i sits at list position i +
                // 1, hence position - 1 here and i + 1 in the setSelection calls.
                if (position != 0) {
                    // The handoff runs as an AsyncTask so that loadingDialog can show before the
                    // list is placed in the cache.
                    new AsyncTask<Object, Object, Object>() {

                        @Override
                        protected void onPreExecute(){
                            loadingDialog.show();
                        }

                        @Override
                        protected Object doInBackground(Object... params) {
                            // Content receives the whole list through ArticleCache slot 3 plus an
                            // index; onActivityResult reads the same slot back.
                            ArticleCache.putCachedArticles(3, articleList);
                            Intent intent = new Intent(getApplicationContext(), Content.class);
                            Bundle bundle = new Bundle();
                            bundle.putInt("indexId", position - 1);
                            bundle.putBoolean("isMyRe", false);
                            bundle.putBoolean("isTopic", true);
                            bundle.putString("mention", "bShare乐知");
                            bundle.putInt("parentActivity", ContentActivitySource.TOPIC.getSourceCode());
                            intent.putExtras(bundle);
                            // If the dialog was cancelled first, nothing is opened, and
                            // onCancelled closes the dialog.
                            if (!isCancelled()) {
                                anim();
                                startActivityForResult(intent, FROMCONTENT);
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Object result){
                            // The user may already have closed the dialog by touching outside it,
                            // hence the isShowing check.
                            if (loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                        }

                        @Override
                        protected void onCancelled(){
                            if (loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                        }
                    }.execute();
                }
            }
        });

        lvListviewTopic.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapter, View view, int position,
                    long arg3) {
                // Uses the same offset as item clicks, so list position 1 is article 0. The like
                // and read flags are captured now because the context menu that follows acts on
                // them. The header and the footers are no article: the press is taken, no menu.
                if (articleList == null || position < 1 || position > articleList.size()) {
                    return true;
                }
                longTouchPosition = position - 1;
                currentArticle = articleList.get(longTouchPosition);
                Log.v("online", "onItemLongClick jsonObjectSelect" + currentArticle.toString());
                isLike = currentArticle.isLike();
                isRead = currentArticle.isRead();
                // Returning false leaves the press unconsumed, so the context menu registered for
                // this list opens next.
                return false;
            }
        });
        // Index passed in as "rec_item_index", 0 when absent. Index 0 gives setSelection(1), the
        // first article.
        int i = getIntent().getIntExtra("rec_item_index", 0);
        lvListviewTopic.setSelection(Math.max(1, i + 1));
        
        ImageView ivGotoTopItem = (ImageView) findViewById(R.id.iv_top_item);
        ivGotoTopItem.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                // Position 1 is the first article row, just under the header.
                if (lvListviewTopic.getCount() > 0) {
                    lvListviewTopic.setSelection(1);
                }
            }
        });
        // A long press on the list now opens the menu built in onCreateContextMenu.
        this.registerForContextMenu(lvListviewTopic);
    }
    

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v("online", "Recommend requestCode" + requestCode);
        switch (requestCode) {
            case FROMCOMMENT:
                // Toasts the outcome of CommentPost; other result codes show nothing.
                if (resultCode == RESULT_OK) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.rec_list_comment_success), Toast.LENGTH_SHORT).show();
                } else if (resultCode == RESULT_CANCELED) {
                    Toast.makeText(TopicList.this,
                            getString(R.string.rec_list_comment_canceled), Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            case FROMCONTENT:
                // Content may leave an updated list in slot 3. It is adopted here and the slot is
                // then cleared, so the same list is not picked up again on a later return.
                List<Article> tmpArticles = ArticleCache.getCachedArticles(3);
 
                if (tmpArticles != null && tmpArticles.size() > 0) {
                    articleList = tmpArticles;
                    adapter.notifyDataSetChanged();
                    
                    // On a ThreadPool thread each article is serialised with toJSONString and
                    // parsed back into a JSONObject.
                    ThreadPool.getInstance().addTaskToQueue(new Runnable() {
                        // Captures the list as it is now, so a later reassignment of articleList
                        // does not change what the task iterates.
                        private final List<Article> articles = articleList;
                        
                        @Override
                        public void run() {
                            List<com.alibaba.fastjson.JSONObject> array = new ArrayList<JSONObject>(articles.size());
                            for (Article a : articles) {
                                array.add(JSON.parseObject(a.toJSONString()));
                            }
                        }
                    });
                    ArticleCache.putCachedArticles(3, null);
                } 

                if (data != null) {
                    // Bundle.getLong gives 0 when the key is absent, and the value is then boxed
                    // into artId.
                    Long artId = data.getExtras().getLong("articleId");
                    // Without a list to search, the first page is simply reloaded.
                    if (artId == null || articleList == null || articleList.size() == 0) {
                        curTask = new RefreshList().execute();
                        break;
                    }
                    try {
                        // Scrolls to the article Content last showed, using the header offset: a
                        // match at index 4 gives setSelection(5).
                        for (int i = 0; i < articleList.size(); i++) {
                            if (articleList.get(i).getArticleId() == artId.longValue()) {
                                lvListviewTopic.setSelection(Math.max(1, i + 1));
                                break;
                            }
                        }
                    } catch (Exception e) {
                        Log.w(TAG, e.toString());
                    }
                }
                break;
            case FROMSHARE:
                if (resultCode == RESULT_CANCELED) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.rec_list_share_canceled), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Pairs with closeLoading, which every task result and cancellation of RefreshList calls.
     */
    private void beginLoading() {
        if (loadingProgressBar != null) {
            loadingProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Besides the title spinner, this restores the footer arrow and hides the footer spinner. That
     * also re-enables footer taps, which check pb.
     */
    private void closeLoading() {
        if (loadingProgressBar != null) {
            loadingProgressBar.setVisibility(View.INVISIBLE);
        }
        moreArrow.setVisibility(View.VISIBLE);
        pb.setVisibility(View.GONE);
    }

    /**
     * Item ids 0 (comment) and 1 (share) are what onContextItemSelected switches on.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle(getString(R.string.rec_list_context_menu_title));
        menu.add(0, 0, 0, getString(R.string.rec_list_context_menu_comment));
        menu.add(0, 1, 0, getString(R.string.rec_list_context_menu_share));
    }

    /**
     * Works on the article captured by the last long press. If currentArticle is null or a getter
     * throws, the values read before the failure are kept and the rest stay at their empty or zero
     * defaults.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Long sourceId = 0L;
        String title = "";
        String summary = "";
        String url = "";
        String thumbnail = "";
        String feedback = "";
        try {
            sourceId = currentArticle.getArticleId();
            title = currentArticle.getTitle();
            // The summary is the article content with its HTML markup rendered down to plain text.
            summary = Html.fromHtml(currentArticle.getContent()).toString();
            url = currentArticle.getUrl();
            thumbnail = currentArticle.getThumbnail();
            feedback= currentArticle.getFeedback();
        } catch (Exception e) {
            Log.d("TopicList", e.toString());
        }
        switch (item.getItemId()) {
            case 0:
                // Opens CommentPost with the article id, title and summary; its outcome returns as
                // FROMCOMMENT.
                Intent intent = new Intent(getApplicationContext(), CommentPost.class);
                intent.putExtra("id", sourceId);
                intent.putExtra("title", title);
                intent.putExtra("summary", summary);
                Bundle bundle = new Bundle();
                bundle.putLong("id", sourceId);
                intent.putExtras(bundle);
                startActivityForResult(intent, FROMCOMMENT);
                anim();
                break;
            case 5:
            case 1:
                // The share text is a fixed prefix followed by the title, a space and the URL. The
                // image is whatever the image loader holds in cache for this thumbnail URL.
                BSShareItem shareItem = new BSShareItem();
                shareItem.setUrl(url);
                shareItem.setContent("#比你更懂你#" + title + " " + url);
                shareItem.setTitle(title);
                shareItem.setImg(AsyncImageLoader.getInstance().getThumbnailFromCache(thumbnail));
                BShare.instance(getApplicationContext()).showShareEditor(getApplicationContext(), shareItem);
                break;
            case 2:
                // Toggles the like using the flag captured at the long press. The list entry and
                // ArticleCache are updated only when the service call returns true.
                if (isLike) {
                    if (ArticleServices.Instance().asynRemoveLike(sourceId, feedback)) {
                        try {
                            articleList.get(longTouchPosition).setLike(false);
                            ArticleCache.updateLikeForArticle(sourceId, false);
                        } catch (Exception e) {
                            Log.d("TopicList", e.toString());
                            Toast.makeText(getApplicationContext(), messageFailure,
                                    Toast.LENGTH_SHORT).show();
                        }
                        Toast.makeText(getApplicationContext(), messageSuccess, Toast.LENGTH_SHORT)
                                .show();
                    }
                } else {
                    if (ArticleServices.Instance().asynAddLike(sourceId, feedback)) {
                        Toast.makeText(getApplicationContext(), messageSuccess, Toast.LENGTH_SHORT)
                                .show();
                        try {
                            articleList.get(longTouchPosition).setLike(true);
                            ArticleCache.updateLikeForArticle(sourceId, true);
                        } catch (Exception e) {
                            Log.d("TopicList", e.toString());
                            Toast.makeText(getApplicationContext(), messageFailure,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            case 3:
                // Toggles the read flag captured at the long press on the server and on the list
                // entry.
                if (isRead) {
                    ArticleServices.Instance().asynMarkAsUnread(sourceId, feedback);
                    try {
                        articleList.get(longTouchPosition).setRead(false);
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), messageFailure, Toast.LENGTH_SHORT)
                                .show();
                    }
                    Toast.makeText(getApplicationContext(), messageSuccess, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    ArticleServices.Instance().asynMarkAsRead(sourceId, feedback);
                    try {
                        articleList.get(longTouchPosition).setRead(true);
                    } catch (Exception e) {
                        Log.d("TopicList", e.toString());
                        Toast.makeText(getApplicationContext(), messageFailure, Toast.LENGTH_SHORT)
                                .show();
                    }
                    Toast.makeText(getApplicationContext(), messageSuccess, Toast.LENGTH_SHORT)
                            .show();
                }
                // Redraws the rows so the changed flag is visible.
                adapter.notifyDataSetChanged();
                break;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called from the image loader's callback. It drops the image when it is null or when the row
     * has been rebound since the request; otherwise it posts it to picHandler, which sets the view
     * on the main thread. Example: a row requested article 3 with stamp 111, then was reused for
     * article 20 with stamp 222; the late callback carrying 111 is dropped.
     */
    private void showThumbnail(ViewHolder holder, Drawable image, int position, int randomStamp) {
        if (holder == null || image == null || holder.randomStamp != randomStamp)
            return;
        Message msg = picHandler.obtainMessage(1, new ListPicPlaceHolder(image, holder.thumbnail,
                position));
        picHandler.sendMessage(msg);
    }

    /**
     * Created while the activity is constructed, so it runs on the main thread. Message 1 carries
     * a loaded image to show, and message 4 carries a deferred load with the row's holder plus a
     * bundle holding the thumbnail URL and position.
     */
    private Handler picHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                // Messages with what below 1 are ignored, as are codes other than 1 and 4.
                if (msg == null || msg.what < 1)
                    return;
                if (msg.what == 1) {
                    if (isScrolling) {
                        // While scrolling, the message goes straight back onto the queue until
                        // isScrolling turns false.
                        Message newMsg = obtainMessage(1, msg.obj);
                        sendMessage(newMsg);
                    } else {
                        ListPicPlaceHolder holder = (ListPicPlaceHolder) msg.obj;
                        if (holder != null)
                            holder.showPic();
                    }
                } else if (msg.what == 4) {
                    if (isScrolling) {
                        Message newMsg = obtainMessage(4, msg.obj);
                        // obtainMessage copies only what and obj, so the bundle has to be carried
                        // over by hand.
                        newMsg.setData(msg.getData());
                        sendMessage(newMsg);
                    } else {
                        Bundle b = msg.getData();
                        if (b != null && msg.obj != null && b.containsKey("position") && b.containsKey("thumbnail")) {
                            String thumbnail = b.getString("thumbnail");
                            int position = b.getInt("position");
                            
                            // Verify whether the given ViewHolder is visible still.
                            if (position >= lvListviewTopic.getFirstVisiblePosition() && position <= lvListviewTopic.getLastVisiblePosition()) {
                                // A fresh stamp makes any earlier callback for this holder be
                                // dropped in showThumbnail.
                                final int curRandomStamp = RandomUtils.getRandomInt();
                                final ViewHolder holder = (ViewHolder) msg.obj;
                                holder.randomStamp = curRandomStamp;
                                Drawable drawable = AsyncImageLoader.getInstance().loadDrawable(thumbnail, position, "thumbnail/", FileHelper.getSavedFileName(thumbnail), new AsyncImageLoader.ImageCallback() {
                                    @Override
                                    public void imageLoaded(Drawable imageDrawable, Integer position) {
                                        showThumbnail(holder, imageDrawable, position, curRandomStamp);
                                    }
                                }, new ImageLoadingEventHandler() {
                                    @Override
                                    public Bitmap onBitmapReady(Bitmap map) {
                                        return ImageUtils.getResizedBitmap(map, IMAGE_WIDTH, IMAGE_HEIGHT);
                                    }
                                }); 
                                // A non-null return is shown at once with a fade animation;
                                // otherwise the image can only come through the callback above.
                                if (drawable != null) {
                                    holder.thumbnail.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.tween_alpha));
                                    holder.thumbnail.setImageDrawable(drawable);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure is logged and that message is dropped.
                Log.e("PopularityContent", "showThumbnail", e);
            }
        }
    };

    /**
     * Reads articleList directly and reports a count of 0 while it is null. getItem and getItemId
     * both just return the position, so click handlers index articleList themselves.
     */
    private class MyAdapter extends BaseAdapter {
        private Context context;

        public MyAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return articleList == null ? 0 : articleList.size();
        }

        @Override
        public Object getItem(int arg0) {
            return arg0;
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflating a row and finding its views happens once per row view; reused rows get
            // their holder back from the view tag.
            final ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.recommenditem, null);
                // Each row is 115 dp high, converted to pixels for the screen: at a density of 2.0
                // that is 230 px.
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 115,
                        getResources().getDisplayMetrics()));
                convertView.setLayoutParams(params);

                holder.title = (TextView) convertView.findViewById(R.id.tv_title);
                holder.thumbnail = (ImageView) convertView.findViewById(R.id.iv_thumbnail);
                holder.summary = (TextView) convertView.findViewById(R.id.tv_summary);
                holder.source = (TextView) convertView.findViewById(R.id.tv_source);
                holder.randomStamp = 0;
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Article article = articleList.get(position);
            if (article != null) {
                String title = article.getTitle();
                String source = article.getFrom();
                holder.title.setText(title);
                Log.d("RecommendList::textColor", holder.title.getTextColors().toString());

                String thumbnail = articleList.get(position).getThumbnail();

                // This list never shows a summary.
                holder.summary.setVisibility(View.GONE);

                holder.source.setText(source);
                // An empty thumbnail, or the literal text "null", means no image, and the image
                // view is removed from the layout.
                if (TextUtils.isEmpty(thumbnail) || "null".equals(thumbnail)) {
                    holder.thumbnail.setVisibility(View.GONE);
                } else {
                    holder.thumbnail.setVisibility(View.VISIBLE);
                    // The placeholder goes in first so a reused row never keeps the previous
                    // article's image while the new one loads.
                    holder.thumbnail.setImageDrawable(getResources().getDrawable(
                            R.drawable.default_thumbnail));

                    final int curRandomStamp = RandomUtils.getRandomInt();
                    holder.randomStamp = curRandomStamp;
                    // At rest the image is requested now. While scrolling, the request is posted
                    // as message 4 after 1000 ms, and picHandler loads it only if the row is still
                    // on screen.
                    if (!isScrolling) {
                        Drawable drawable = AsyncImageLoader.getInstance().loadDrawable(thumbnail, position, "thumbnail/", FileHelper.getSavedFileName(thumbnail), new AsyncImageLoader.ImageCallback() {
                            @Override
                            public void imageLoaded(Drawable imageDrawable, Integer position) {
                                showThumbnail(holder, imageDrawable, position, curRandomStamp);
                            }
                        }, new ImageLoadingEventHandler() {
                            @Override
                            public Bitmap onBitmapReady(Bitmap map) {
                                return ImageUtils.getResizedBitmap(map, IMAGE_WIDTH, IMAGE_HEIGHT);
                            }
                        }); 
                        if (drawable != null) {
                            holder.thumbnail.setImageDrawable(drawable);
                        }
                    } else {
                        Message message = picHandler.obtainMessage(4, holder);
                        Bundle b = new Bundle();
                        b.putString("thumbnail", thumbnail);
                        b.putInt("position", position);
                        message.setData(b);
                        picHandler.sendMessageDelayed(message, 1000);
                    }
                }
            }

            return convertView;
        }

    }

    /**
     * randomStamp identifies the most recent image request made for the row, and 0 means none yet.
     */
    private final class ViewHolder {
        protected TextView title;
        protected ImageView thumbnail;
        protected TextView summary;
        protected TextView source;
        protected int randomStamp;
    }

    /**
     * Load more articles in asyntask.
     * 
     */
    private class LoadMore extends AsyncTask<Object, Object, List<Article>> {
    	
    	/**
    	 * Set on the worker thread and read in onPostExecute on the main thread.
    	 */
    	private volatile boolean hasIOException;
    	
        @Override
        protected void onPreExecute() {
            // Clearing isDataExist blocks the idle-scroll trigger, and showing pb blocks footer
            // taps, until this load ends.
            isDataExist = false;
            beginLoading();
            pb.setVisibility(View.VISIBLE);
            moreArrow.setVisibility(View.INVISIBLE);
            Toast.makeText(getApplicationContext(), getString(R.string.rec_loading),
                    Toast.LENGTH_SHORT).show();
        }

        @Override
        protected List<Article> doInBackground(Object... params) {
            try {
                // An IOException is flagged for a retry message. Any other failure is only logged,
                // and its null result is treated as the end of the list.
                return TopicArticleServices.getInstance().getNextPageTopicArticles(getApplicationContext(), topicId);
			} catch (NullOrEmptyException e) {
				Log.e(TAG, "NullOrEmptyException", e);
			} catch (IOException e) {
				hasIOException = true;
				Log.e(TAG, "IOException", e);
			} catch (Exception e) {
                Log.e(TAG, "Exception", e);
            }          
            return null;
        }

        @Override
        protected void onPostExecute(List<Article> result) {
            closeLoading();
            if (hasIOException) {
            	// A failed request is not the end of the list: the footer stays and auto-loading
            	// may retry.
            	isDataExist = true;
            	Toast.makeText(getApplicationContext(), R.string.rec_io_exception_message, Toast.LENGTH_SHORT).show();
            	return;
            }
            
            if (result == null || result.size() == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.rec_no_more_article),
                        Toast.LENGTH_SHORT).show();
                isDataExist = false;
                lvListviewTopic.removeFooterView(footView);
            } else {
            	// New articles are appended in the order received, and their ids go to
            	// PreloadServices.
            	List<Long> ids = new ArrayList<Long>(result.size());
                for (int i = 0; i < result.size(); i++) {
                    articleList.add(result.get(i));
                    ids.add(result.get(i).getArticleId());                    
                }
                
                PreloadServices.getInstance().addTask(ids);
                lvListviewTopic.setSelection(Math.max(1, location + 1));
                // A page shorter than the default page size is taken as the last one: with a page
                // size of 20, 7 articles remove the footer, while 20 keep it for another load.
                int pageSize = SystemInfo.getDefaultPageSize(getApplicationContext());
                if (result.size() < pageSize) {
                    isDataExist = false;
                    lvListviewTopic.removeFooterView(footView);
                } else {
                    isDataExist = true;
                }
            }
            // Redraws the rows so the appended articles appear.
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Allows loading to be tried again after a cancelled LoadMore.
            isDataExist = true;
        }
    }

    /**
     * Refresh list in asyntask.
     * 
     */
    private class RefreshList extends AsyncTask<Object, Object, List<Article>> {
    	
    	private volatile boolean hasIOException;

        @Override
        protected void onPreExecute() {
            beginLoading();
            isDataExist = false;
            Toast.makeText(getApplicationContext(), getString(R.string.rec_loading),
                    Toast.LENGTH_SHORT).show();
            // Both possible footers are detached first; the result decides which one, if any,
            // comes back.
            lvListviewTopic.removeFooterView(tvToPoplist);
            lvListviewTopic.removeFooterView(footView);
        }

        @Override
        protected List<Article> doInBackground(Object... params) {
            try {
                // Any failure is logged and returns null, which onPostExecute handles like an
                // empty topic.
                return TopicArticleServices.getInstance().getFirstPageTopicArticles(getApplicationContext(), topicId);
			} catch (Exception e) {
				Log.e("service", "Exception:" + e.toString());
			}
            return null;
        }

        @Override
        protected void onPostExecute(List<Article> result) {
            closeLoading();
            // The refresh header is closed with a last-update label built from the current local
            // time.
            Calendar c = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
            lvListviewTopic.onRefreshComplete(getText(R.string.pull_to_refresh_lastupdate_label)
                    + StringUtils.formatDate(c.getTime()));
            isDataExist = true;
            if (hasIOException) {
            	Toast.makeText(getApplicationContext(), R.string.rec_io_exception_message, Toast.LENGTH_SHORT).show();
            	return;
            }
            
            // An empty result keeps the previous articleList but gives the list a fresh adapter,
            // and marks that no further page exists.
            if (result == null || result.size() <= 0) {
                adapter = new MyAdapter(getApplicationContext());
                lvListviewTopic.setAdapter(adapter);
                isDataExist = false;
                Toast.makeText(getApplicationContext(), getString(R.string.rec_no_rec_article),
                        Toast.LENGTH_SHORT).show();

                // A count equal to the header count means there are no article or footer rows. The
                // fallback footer is then added and the adapter set again, so the list picks up
                // the new footer.
                if (lvListviewTopic.getCount() == lvListviewTopic.getHeaderViewsCount()
                        && (articleList == null || articleList.size() == 0)) {
                    lvListviewTopic.addFooterView(tvToPoplist);
                    adapter = new MyAdapter(getApplicationContext());
                    lvListviewTopic.setAdapter(adapter);
                }

            } else {
            	// Ids are handed to PreloadServices; an id that cannot be read is logged and
            	// skipped.
            	List<Long> ids = new ArrayList<Long>(result.size());
                for (int i = 0; i < result.size(); i++) {
                	try {
                        ids.add(result.get(i).getArticleId());
                	} catch (Exception e) {
                		Log.d("TopicList", e.toString());
                	}
                }
                PreloadServices.getInstance().addTask(ids);
                
                // The first page replaces any earlier pages completely.
                articleList = result;
                int pageSize = SystemInfo.getDefaultPageSize(getApplicationContext());
                // Only a full page attaches the footer for loading more; a shorter one ends
                // paging.
                if (result.size() >= pageSize) {
                    lvListviewTopic.addFooterView(footView);
                } else
                    isDataExist = false;

                adapter = new MyAdapter(getApplicationContext());

                lvListviewTopic.setAdapter(adapter);
                // Scrolls to the first article, just below the header.
                lvListviewTopic.setSelection(1);
                Log.d("online", "gogo");
            }
        }

        @Override
        protected void onCancelled() {

            // Closes the refresh header without a new last-update label and hides the spinners.
            lvListviewTopic.onRefreshComplete();
            closeLoading();
        }

    }

    /**
     * Back cancels the current task without interrupting it, which keeps its onPostExecute from
     * running, then leaves the screen. Other keys are reported as not handled.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (curTask != null && !curTask.isCancelled()) {
                curTask.cancel(false);
            }
            goHome();
            return true;
        }
        return false;
    }

    /**
     * Finishes the activity with the slide transition set by anim.
     */
    private void goHome() {
        finish();
        anim();
    }

    /**
     * overridePendingTransition only takes effect right after startActivity or finish, which is
     * where this is called.
     */
    private void anim() {
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }
}

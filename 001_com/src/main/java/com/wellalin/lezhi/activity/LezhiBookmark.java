/*
 * Shows the user's bookmarked messages in a pull-to-refresh list hosted inside a parent Main
 * activity, fetching pages from LezhiBookmarkServices on AsyncTasks. RefreshList reloads page 1
 * and replaces both messageList and the adapter, while LoadMore advances pageNo and appends; both
 * share pageNo, isDataExist, curTask and the footer views. MyAdapter reads messageList directly,
 * so each change to that list is followed by notifyDataSetChanged or a new adapter. A long press
 * stores currentMessage, which the context menu then deletes or shares, and a row tap opens
 * BookmarkContent with the whole list. A Handler re-queues thumbnail work while the list scrolls
 * and uses per-row random stamps to drop stale images.
 */
package com.wellalin.lezhi.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import com.fenrilin.BShare;
import com.fenrilin.core.BSShareItem;
import com.wellalin.lezhi.bean.ListPicPlaceHolder;
import com.wellalin.lezhi.business.LezhiBookmarkServices;
import com.wellalin.lezhi.exception.NullOrEmptyException;
import com.wellalin.lezhi.info.SystemInfo;
import com.wellalin.lezhi.info.UserInfo;
import com.wellalin.lezhi.ui.PullToRefreshListView;
import com.wellalin.lezhi.utils.AsyncImageLoader;
import com.wellalin.lezhi.utils.FileHelper;
import com.wellalin.lezhi.utils.ImageLoadingEventHandler;
import com.wellalin.lezhi.utils.ImageUtils;
import com.wellalin.lezhi.utils.RandomUtils;
import com.wellalin.lezhi.utils.StringUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 书签列表，第一级activity
 */
public class LezhiBookmark extends Activity {

    // 回复回来请求标志
    private static final int FROMCOMMENT = 0;
    /**
     * Request code used when a tapped row starts BookmarkContent for a result; onActivityResult
     * has no branch for it, so such results show no toast.
     */
    private static final int FROMCONTENT = 1;
    /**
     * When a result with this request code comes back canceled, onActivityResult shows the
     * share-cancelled toast.
     */
    private static final int FROMSHARE = 90;// 分享回来的标识

    private static final String TAG = "TopicList";

    /**
     * Stays null until the first successful refresh. RefreshList replaces it in onPostExecute,
     * LoadMore appends to it, and a context-menu delete removes from it; MyAdapter and the row tap
     * both read this same list.
     */
    private List<com.wellalin.lezhi.bean.Message> messageList;// 话题列表
    private MyAdapter adapter;// 构造ListView的adapter
    /**
     * Index into messageList, not a ListView position: the long-click handler stores position
     * minus one to skip the pull-to-refresh header.
     */
    private int longTouchPosition;// 长按时点击的是第几个item
    private ImageView ivReturnButton;// 返回按钮
    private ProgressBar loadingProgressBar;// 刷新按钮上的旋转图标
    /**
     * Page already loaded. RefreshList resets it to 1 and LoadMore pre-increments it; both write
     * it from the worker thread, hence volatile.
     */
    private volatile int pageNo = 0;// 当前已加载的页码
    private PullToRefreshListView lvListviewTopic;// 标题列表
    private View footView; // 点击更多footView
    private ImageView moreArrow;
    private ProgressBar pb; // 更多按钮中的progressBar
    /**
     * Written by the scroll listener and read by picHandler, which keeps re-posting image messages
     * while this is true.
     */
    private boolean isScrolling;// 显示图片时，是否正在滚动
    /**
     * Read once in onCreate; when true, reaching the bottom of the list starts LoadMore without
     * tapping the footer.
     */
    private boolean isAutoLoad;// 是否自动加载
    /**
     * Most recent list task (RefreshList or LoadMore). Refresh actions and the back key cancel it
     * through this reference.
     */
    private AsyncTask curTask;// 当前的Task
    /**
     * Last visible position from onScroll, used by LoadMore to restore the scroll position after
     * appending rows.
     */
    private int location;// 滚动条的位置
    /**
     * Gates auto-loading on scroll. LoadMore clears it in onPreExecute so a second idle scroll
     * cannot queue another load while one runs, and sets it back only when a full page arrives or
     * the task is cancelled.
     */
    private boolean isDataExist = true;// 有没有数据，当没有数据后，footView的响应消失
    /**
     * Set by the long-click handler before the context menu opens; onContextItemSelected deletes
     * or shares this message.
     */
    private com.wellalin.lezhi.bean.Message currentMessage; // 长按时选中的消息
    private boolean isLike; // No need
    private boolean isRead; // 长按项是否已读
    /**
     * Footer shown only when a refresh returns nothing and the list is empty; tapping it leaves
     * for the popular list.
     */
    private TextView tvToPoplist; // 当列表为空时，显示一个跳转到热门列表的按钮

    /**
     * Root of the inflated layout, kept so buildHelpView can add and later remove its full-screen
     * overlay.
     */
    private ViewGroup viewGroup;
    /**
     * Shown while a tapped row's content screen is being prepared; dismissed when that task
     * finishes or is cancelled.
     */
    private ProgressDialog loadingDialog;

    /**
     * Builds the UI, shows the help overlay on the first visit, reads the auto-load setting and
     * starts the first refresh.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hooks this activity into Umeng analytics error reporting.
        MobclickAgent.onError(this);
        // 不显示标题栏
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout is inflated into viewGroup instead of being set by resource id so the help
        // overlay can be attached to the same root; the no-title request above has to come before
        // setContentView.
        viewGroup = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.bookmark, null);
        this.setContentView(viewGroup);
        
        TextView title = (TextView)this.findViewById(R.id.tv_title_Recommend);
        View helpButton = this.findViewById(R.id.ibtn_bookmark_help);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buildHelpView();
            }
        });
        
        
        //If it's the first time coming in
        if (UserInfo.isFirstGotoBookmark(this)) {
            // First visit only: show the help once and persist the flag so later visits skip it.
            buildHelpView();
            UserInfo.saveFirstGotoBookmark(this, false);
        }

        // Cancelable by back press or an outside touch; the row-tap task checks isCancelled before
        // launching.
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(this.getString(R.string.recommend_loading_dialog_message));
        loadingDialog.setIndeterminate(true);
        loadingDialog.setCancelable(true);
        loadingDialog.setCanceledOnTouchOutside(true);

        // 自动加载
        isAutoLoad = SystemInfo.isAutoLoadMore(this);

        title.setText(this.getString(R.string.str_tv_title_bookmark));
        initView(); // 初始化UI控件
        //固定请求第一页
        if (messageList == null || messageList.size() == 0) {
            // Nothing in onCreate fills messageList before this point, so the first page is
            // fetched here; the task is kept in curTask so later refreshes or the back key can
            // cancel it.
            curTask = new RefreshList().execute();// 首次打开时加载列表
        }
    }

    /**
     * 初始化UI控件
     */
    private void initView() {

        // Built in code rather than inflated. RefreshList adds it as a footer only for an empty
        // result, and every refresh removes it again in onPreExecute.
        tvToPoplist = new TextView(this);
        tvToPoplist.setText(getString(R.string.rec_list_no_rec_articles));
        tvToPoplist.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tvToPoplist.setTextColor(getResources().getColor(R.color.blue));
        tvToPoplist.setGravity(Gravity.CENTER);
        tvToPoplist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 跳转到热门列表
                Intent intent = new Intent(getApplicationContext(), PopularityContainer.class);
                // If PopularityContainer is already in the task, the activities above it are
                // cleared; this activity then finishes itself as well.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
        // Height is in pixels, unlike the text size, which is in sp.
        tvToPoplist.setHeight(80);

        // 获得推荐列表，并设置监听器
        lvListviewTopic = (PullToRefreshListView) this.findViewById(R.id.lv_listview_Recommend);

        // Set a listener to be invoked when the list should be refreshed.
        lvListviewTopic.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh cancels any pending or running list task with interruption, so
                // that task's onPostExecute is skipped and a late LoadMore result does not land on
                // the freshly replaced list.
                if (curTask != null
                        && (curTask.getStatus() == AsyncTask.Status.PENDING || curTask.getStatus() == AsyncTask.Status.RUNNING)) {
                    curTask.cancel(true);
                }
                curTask = new RefreshList().execute();
            }
        });

        // 获得刷新按钮时间监听器
        ImageView ivRefreshButton = (ImageView) this.findViewById(R.id.ibtn_refresh_Recommend);
        ivReturnButton = (ImageView) this.findViewById(R.id.iv_return_button);
        loadingProgressBar = (ProgressBar) this.findViewById(R.id.ibtn_refresh_button);

        // 返回首页的按钮
        ImageView ibtnReturnHome = (ImageView) this.findViewById(R.id.ibtn_return_home);
        ibtnReturnHome.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((Main) getParent()).clickLeftMenu();
            }
        });
        // 刷新
        ivRefreshButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Unlike pull-to-refresh, this button cancels only a PENDING task; a RUNNING
                // refresh or load-more continues and its result is still applied.
                if (curTask != null && curTask.getStatus() == AsyncTask.Status.PENDING)
                    curTask.cancel(true);
                curTask = new RefreshList().execute();
            }
        });

        // 返回按钮
        ivReturnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Main) getParent()).clickLeftMenu();
            }
        });

        // 点击更多
        footView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.more, null);
        // Footer offering a manual "more" load, attached only after a refresh returns a full page.
        RelativeLayout rlRlMore = (RelativeLayout) footView.findViewById(R.id.rl_rl_More);
        rlRlMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pb is visible only between LoadMore.onPreExecute and closeLoading, so a visible
                // spinner means a load is running and further taps are ignored; this check does
                // not consult isDataExist.
                if (pb.getVisibility() == View.GONE) {
                    curTask = new LoadMore().execute();
                }

            }
        });
        // The spinner starts hidden so that the first footer tap passes the visibility check
        // above.
        pb = (ProgressBar) footView.findViewById(R.id.pb);
        moreArrow = (ImageView) footView.findViewById(R.id.iv_arrow);
        pb.setVisibility(View.GONE);

        // 显示可滚动的页面
        if (messageList != null && messageList.size() > 0) {
            // Only attaches the footer and adapter when data already exists; otherwise RefreshList
            // attaches them after its first load.
            isDataExist = true;
            lvListviewTopic.addFooterView(footView);
            adapter = new MyAdapter(getApplicationContext());
            lvListviewTopic.setAdapter(adapter);
        }
        // 为listview添加滑动事件监听器
        lvListviewTopic.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only a scroll coming to rest can start an auto-load; touch-scroll and fling just
                // mark the list as moving for picHandler.
                switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    // getCount includes the header and any footers, so this is true when the last
                    // row of the list, footer included, is on screen.
                    if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
                        if (isAutoLoad && isDataExist)
                            curTask = new LoadMore().execute();
                    }
                    isScrolling = false;
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    isScrolling = true;
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    isScrolling = true;
                    break;
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Position of the last visible row; for example, the first visible at 3 with 5
                // visible gives 7.
                location = firstVisibleItem + visibleItemCount - 1;
            }
        });

        // Opens the tapped message in BookmarkContent, passing the whole list so the content
        // screen can page through it.
        lvListviewTopic.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 第0项是下拉刷新的头部
                if (position == 0)
                    return;

                {
                    // Copied into a final local so the anonymous task can read it.
                    final int pos = position;
                    // The intent is built and the activity started from doInBackground while the
                    // loading dialog shows; the dialog is dismissed on completion or cancellation.
                    new AsyncTask<Object, Object, Object>(){

                        @Override
                        protected void onPreExecute() {
                            loadingDialog.show();
                        }

                        @Override
                        protected Object doInBackground(Object... params) {
                            Intent intent = new Intent(getApplicationContext(), BookmarkContent.class);
                            Bundle bundle = new Bundle();
                            // Row positions count the header, so tapping position 3 passes index 2
                            // into messageList.
                            bundle.putInt("indexId", pos - 1);
                            bundle.putBoolean("isTopic", true);
                            bundle.putString("mention", "bShare乐知");
                            // The cast requires messageList to be an ArrayList; the content screen
                            // receives it as parcelables.
                            bundle.putParcelableArrayList("message_list", (ArrayList) messageList);
                            // Tells BookmarkContent which screen started it.
                            bundle.putInt("parentActivity", ContentActivitySource.TOPIC.getSourceCode()); // 以标记来自哪里
                            intent.putExtras(bundle);

                            if (!isCancelled())
                                startActivityForResult(intent, FROMCONTENT);
                            return null;
                        }
                        
                        @Override
                        protected void onPostExecute(Object result) {
                            // Dismisses only if the dialog is still up, since the user may already
                            // have cancelled it.
                            if (loadingDialog.isShowing())
                                loadingDialog.dismiss();
                        }

                        @Override
                        protected void onCancelled() {
                            if (loadingDialog.isShowing())
                                loadingDialog.dismiss();
                        }
                    }.execute();
                }
            }

        });

        // Records which message was long-pressed so the context menu can act on it.
        lvListviewTopic.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Same header offset as the click handler: position minus one is the messageList
                // index. The message is stored here because the context menu that opens next reads
                // currentMessage, not the position.
                // 头部和底部的"更多"等行不是消息：不弹出菜单
                if (position < 1 || messageList == null || position > messageList.size())
                    return true;
                longTouchPosition = position - 1;
                currentMessage = messageList.get(longTouchPosition);
                Log.v("online", "onItemLongClick jsonObjectSelect"+currentMessage.toString());
                isRead = currentMessage.isRead();
                // Returning false leaves the event unconsumed, so the ListView goes on to open the
                // context menu registered below; the earlier return true for non-message rows
                // consumes it and shows no menu.
                return false;
            }
        });
        // 获取启动时传入的位置
        int i = getIntent().getIntExtra("rec_item_index", 0);
        // An incoming index i maps to list position i + 1 past the header; with no extra, the
        // default 0 selects position 1, the first message.
        lvListviewTopic.setSelection(Math.max(1, i + 1));
        
        ImageView ivGotoTopItem = (ImageView)findViewById(R.id.iv_top_item);
        ivGotoTopItem.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                // Position 1 is the first message, just below the pull-to-refresh header.
                if (lvListviewTopic.getCount() > 0)
                    lvListviewTopic.setSelection(1);
            }
        });
        
        // Required for onCreateContextMenu to be called on long presses in the list.
        this.registerForContextMenu(lvListviewTopic);
    }
    
    
    /**
     * Decodes the bookmark_help resource into a full-screen image added on top of the root view;
     * tapping the image removes it and recycles the bitmap. Each call decodes a new bitmap and
     * adds another overlay.
     */
    protected void buildHelpView() {
        final Bitmap bitmap = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.bookmark_help));
        final ImageView imageView = new ImageView(this);
        imageView.setImageBitmap(bitmap);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        imageView.setLayoutParams(lp);
        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                viewGroup.removeView(imageView);
                imageView.setImageDrawable(null);
                // Guards against recycling the same bitmap twice.
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
            
        });
        viewGroup.addView(imageView);
    }

    /**
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onActivityResult(int, int,
     *      android.content.Intent) 评论返回时的回调函数（0 取消评论 -1 评论成功）
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Shows a toast for comment and share results; other request codes fall through the switch
        // silently.
        Log.v("online", "Recommend requestCode"+requestCode);
        switch (requestCode) {
        // RESULT_OK means the comment was posted; a canceled result gets its own toast.
        case FROMCOMMENT:
            if (resultCode == RESULT_OK) {
                Toast.makeText(getApplicationContext(), getString(R.string.rec_list_comment_success), Toast.LENGTH_SHORT).show();
            } else if (resultCode == RESULT_CANCELED) {
                if (resultCode == 0)
                    Toast.makeText(this, getString(R.string.rec_list_comment_canceled), Toast.LENGTH_SHORT).show();
            }
            break;
        case FROMSHARE:
            if (resultCode == RESULT_CANCELED) {
                Toast.makeText(getApplicationContext(), getString(R.string.rec_list_share_canceled), Toast.LENGTH_SHORT).show();
            }
            break;

        }
    }

    /**
     * 开始加载转折号
     * 
     */
    private void beginLoading() {
        // Shows the title-bar spinner; the null check covers calls made before initView has found
        // the view.
        if (loadingProgressBar != null){
            loadingProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 关闭loading
     * 
     */
    private void closeLoading() {
        // Used by both list tasks on completion; besides the title spinner it restores the footer
        // arrow and hides pb, which re-enables the footer's manual load tap.
        if (loadingProgressBar != null)
            loadingProgressBar.setVisibility(View.INVISIBLE);
        moreArrow.setVisibility(View.VISIBLE);
        pb.setVisibility(View.GONE);
    }

    /**
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu,
     *      android.view.View, android.view.ContextMenu.ContextMenuInfo)
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Item ids 0 and 1 are the cases onContextItemSelected switches on: delete and share.
        menu.setHeaderTitle(getString(R.string.rec_list_context_menu_title));
        menu.add(0, 0, 0, getString(R.string.str_rm_message));
        menu.add(0, 1, 0, getString(R.string.rec_list_context_menu_share));
    }

    /**
     * Acts on currentMessage stored by the long press. If parsing the message id throws, the
     * exception is logged and title and url keep their empty defaults, so sharing still proceeds
     * with empty text.
     */
    public boolean onContextItemSelected(MenuItem item) {
        Long topicId = 0L;
        String title = "";
        String url = "";
        try {
            topicId = Long.valueOf(currentMessage.getMessageId());
            title = currentMessage.getTitle();
            url = currentMessage.getFrom();
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
        switch (item.getItemId()) {
        case 0:
            // 从本地删除
            LezhiBookmarkServices.getInstance().asyncDeleteMessage(currentMessage, null);
            messageList.remove(currentMessage);
            adapter.notifyDataSetChanged();
            break;
        case 1:
            BSShareItem shareItem = new BSShareItem();
            shareItem.setUrl(url);
            // With title T and url U, the shared text becomes "#比你更懂你#T U".
            shareItem.setContent("#比你更懂你#"+title+" "+url);
            shareItem.setTitle(title);
            BShare.instance(getApplicationContext()).showShareEditor(getApplicationContext(), shareItem);
        }
        return super.onContextItemSelected(item);
    }

    /**
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Row view cache kept in each convertView's tag. randomStamp marks the latest thumbnail
     * request for the row and is compared in showThumbnail so that an image for an earlier request
     * is dropped.
     */
    private final class ViewHolder {
        protected TextView title;
        protected ImageView thumbnail;
        protected TextView source;
        protected int randomStamp;
    }

    /**
     * 向服务器请求异步获取数据 Object 为 请求数据的参数, List is 返回的结果, 在
     * doInBackground方法里运行网络访问获取数据 onPostExecute方法在主线程实现，获取到doInBackgound的结果，刷新UI
     * 
     * 
     */
    private class LoadMore extends AsyncTask<Object, Object, List<com.wellalin.lezhi.bean.Message>> {
        /**
         * Set on any exception from the service, so onPostExecute shows the error toast and skips
         * the list update.
         */
        private volatile boolean hasIOException; // 标记是否出现问题

        /**
         * Clearing isDataExist here stops the scroll listener from starting another LoadMore while
         * this one runs.
         */
        protected void onPreExecute() {// 初始化任务时参数
            isDataExist = false;
            beginLoading();
            pb.setVisibility(View.VISIBLE);
            moreArrow.setVisibility(View.INVISIBLE);
            Toast.makeText(LezhiBookmark.this.getApplicationContext(), getString(R.string.rec_loading), Toast.LENGTH_SHORT).show();
        }

        protected List<com.wellalin.lezhi.bean.Message> doInBackground(Object... params) {
            try {
                // Pre-increment: after a refresh pageNo is 1, so this requests page 2; on failure
                // the decrement below brings it back to 1 and the next attempt asks for page 2
                // again.
                return LezhiBookmarkServices.getInstance().getMessageList(++pageNo, SystemInfo.getDefaultPageSize(getApplicationContext()));
            } catch (NullOrEmptyException e) {
                Log.e(TAG, "NullOrEmptyException", e);
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
            }
            // 出错：提示错误，页码退回，下次仍取这一页
            hasIOException = true;
            pageNo--;
            return null;
        }

        protected void onPostExecute(List<com.wellalin.lezhi.bean.Message> result) {
            // On the error path isDataExist stays false from onPreExecute, so auto-load stops
            // until a refresh or a cancellation restores it; the footer tap still works because
            // closeLoading hides pb.
            closeLoading();
            if (hasIOException)
                Toast.makeText(getApplicationContext(), R.string.rec_io_exception_message, Toast.LENGTH_SHORT).show();
            else {
                // A null or empty page means nothing more remains, so the footer is removed and
                // auto-load stays off.
                if (result != null && result.size() != 0) {
                    List<Long> ids = new ArrayList<Long>(result.size());
                    
                    for (int i = 0; i < result.size(); i++) {
                        messageList.add(result.get(i));
                        ids.add(Long.valueOf(result.get(i).getMessageId()));
                    }
                    // 需要重现定位listview的滚动条位置
                    lvListviewTopic.setSelection(Math.max(1, location + 1));
                    // A short page is the last one: with a page size of 20, receiving 12 removes
                    // the footer, while receiving 20 keeps it and re-enables auto-load.
                    int pageSize = SystemInfo.getDefaultPageSize(getApplicationContext());
                    if (result.size() < pageSize) { // 没有更多数据
                        isDataExist = false;
                        lvListviewTopic.removeFooterView(footView);
                    } else{
                        isDataExist = true;
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.rec_no_more_article), Toast.LENGTH_SHORT).show();
                    isDataExist = false;
                    lvListviewTopic.removeFooterView(footView);
                }
                // The adapter reads messageList directly, so appended rows appear only after this
                // notify.
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A cancelled load never reaches onPostExecute, so auto-load is re-enabled here.
            isDataExist = true;
        }

    }

    /**
     * 刷新列表
     * 
     * 
     */
    private class RefreshList extends AsyncTask<Object, Object, List<com.wellalin.lezhi.bean.Message>> {
        /**
         * Set when the page-1 request throws; onPostExecute then only shows the error toast and
         * leaves the current list in place.
         */
        private volatile boolean hasIOException; // 记录IO异常

        @Override
        protected void onPreExecute() {
            // Both footers are removed up front so onPostExecute can add back just the one that
            // applies to the new result.
            beginLoading();

            isDataExist = false; // 这种情况下都没有数据
            Toast.makeText(getApplicationContext(), getString(R.string.rec_loading), Toast.LENGTH_SHORT).show();
            lvListviewTopic.removeFooterView(tvToPoplist);
            lvListviewTopic.removeFooterView(footView);
        }

        @Override
        protected List<com.wellalin.lezhi.bean.Message> doInBackground(Object... params) {
            // This local shadows the field, so the worker thread never touches the list the
            // adapter is reading; the field is replaced on the main thread in onPostExecute.
            List<com.wellalin.lezhi.bean.Message> messageList = null;
            try {
                
                // Restarts paging: the next LoadMore pre-increments this to 2.
                pageNo = 1;
                messageList = LezhiBookmarkServices.getInstance().getMessageList(pageNo, SystemInfo.getDefaultPageSize(getApplicationContext()));

            } catch (Exception e) {
                Log.e("service", "Exception:" + e.toString());
                messageList = null;
                hasIOException = true;
            }
            return messageList;
        }

        // 完成刷新并刷新界面显示
        @Override
        protected void onPostExecute(List<com.wellalin.lezhi.bean.Message> result) {
            closeLoading();

            // Current local time, shown on the pull-to-refresh header as the last update.
            Calendar c = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
            lvListviewTopic.onRefreshComplete(LezhiBookmark.this.getText(R.string.pull_to_refresh_lastupdate_label) + StringUtils.formatDate(c.getTime()));
            // Set optimistically, then cleared below when the page is short or empty.
            isDataExist = true;
            if (hasIOException)
                Toast.makeText(getApplicationContext(), R.string.rec_io_exception_message, Toast.LENGTH_SHORT).show();
            else {
                    if (result != null && result.size() > 0) {
                        List<Long> ids = new ArrayList<Long>(result.size());
                        
                        for (int i = 0; i < result.size(); i++) {
                            try {
                                ids.add(Long.valueOf(result.get(i).getMessageId()));
                            } catch (Exception e) {
                                Log.d(TAG, e.toString());
                            }
                        }
                        // 作为成员
                        messageList = result;
                        int pageSize = SystemInfo.getDefaultPageSize(LezhiBookmark.this.getApplicationContext());
                        // A full page (size at least the default page size) implies more may
                        // exist, so the "more" footer is added; otherwise auto-load stays off.
                        if(result.size() >= pageSize)
                        	lvListviewTopic.addFooterView(footView);
                        else
                        	isDataExist = false;
                        // The footer is added before setAdapter, which older ListView versions
                        // require; a new adapter is created on every refresh.
                        adapter = new MyAdapter(getApplicationContext());
                        lvListviewTopic.setAdapter(adapter);
                        // Position 1 is the first message, just past the header.
                        lvListviewTopic.setSelection(1); // 显示到最顶端
                    } else {
                        // 没有目标
                        adapter = new MyAdapter(getApplicationContext());
                        lvListviewTopic.setAdapter(adapter);
                        isDataExist = false;
                        Toast.makeText(getApplicationContext(), getString(R.string.rec_no_rec_article), Toast.LENGTH_SHORT).show();
                        if (lvListviewTopic.getCount() == 0 && (messageList == null
								|| messageList.size() == 0)) {
                            lvListviewTopic.addFooterView(tvToPoplist);
                            adapter = new MyAdapter(getApplicationContext());
                            lvListviewTopic.setAdapter(adapter);
                        }
                    }
                }
            }

        @Override
        protected void onCancelled() {
            // A cancelled refresh resets the pull header without a timestamp and hides the
            // spinners.
            lvListviewTopic.onRefreshComplete();
            closeLoading();
        }

    }

    /**
     * Exposes the activity's messageList to the ListView, so its count follows that list at all
     * times and is zero while the list is null.
     */
    private class MyAdapter extends BaseAdapter {

        private Context context;

        public MyAdapter(Context ctx) {
            this.context = ctx;
        }

        @Override
        public int getCount() {
            return messageList == null ? 0 : messageList.size();
        }

        /**
         * Both return the position itself; nothing in this class reads them back.
         */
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
            ViewHolder holder = null;
            // New rows inflate recommenditem and cache their views in a ViewHolder; recycled rows
            // reuse the holder from the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.recommenditem, null);

                holder.title = (TextView) convertView.findViewById(R.id.tv_title);
                holder.thumbnail = (ImageView) convertView.findViewById(R.id.iv_thumbnail);
                holder.source = (TextView) convertView.findViewById(R.id.tv_source);

                // A new row starts with no pending thumbnail request.
                holder.randomStamp = 0;
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            

            // This position is adapter-relative: the ListView's header wrapper has already
            // subtracted the header row.
            com.wellalin.lezhi.bean.Message message = messageList.get(position);

            if (message != null) {
                String title = message.getTitle();
                String source = message.getFrom();

                // 设置内容
                holder.title.setText(title);
                Log.d("RecommendList::textColor", holder.title.getTextColors().toString());

                holder.source.setText(source);

                // 书签列表不显示缩略图
                holder.thumbnail.setVisibility(View.GONE);

            }

            return convertView;

        }
    }

    /**
     * what 1 carries a ListPicPlaceHolder to display, while what 4 carries a ViewHolder plus a
     * bundle holding position and thumbnail URL to start loading. While isScrolling is true,
     * either message is re-posted to this same handler, so it cycles through the main queue until
     * scrolling stops.
     */
    private Handler picHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                if (msg != null && msg.what >= 1) {
                    if (msg.what == 1) {
                        if (isScrolling) { // 正在滚动传回的图片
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
                            // obtainMessage copies only what and obj, so the bundle has to be
                            // copied over by hand.
                            newMsg.setData(msg.getData());
                            sendMessage(newMsg);
                        } else {
                            Bundle b = msg.getData();
                            if (b != null && msg.obj != null && b.containsKey("position") && b.containsKey("thumbnail")) {
                                String thumbnail = b.getString("thumbnail");
                                final ViewHolder holder = (ViewHolder) msg.obj;
                                int position = b.getInt("position");
                                // Rows that have scrolled off screen are skipped; their views may
                                // already be holding other messages.
                                if (position < lvListviewTopic.getFirstVisiblePosition()
                                        || position > lvListviewTopic.getLastVisiblePosition())
                                    return;
                                // A fresh stamp replaces any earlier request on this row, so a
                                // callback still carrying the old stamp is ignored by
                                // showThumbnail.
                                int curRandomStamp = RandomUtils.getRandomInt();
                                holder.randomStamp = curRandomStamp;
                                // 路径: thumbnail/file
                                final int curStamp = curRandomStamp;
                                // A non-null return is shown at once; otherwise the image arrives
                                // later through imageLoaded and goes through showThumbnail.
                                Drawable d = AsyncImageLoader.getInstance().loadDrawable(thumbnail, Integer.valueOf(position),
                                        "thumbnail/", FileHelper.getSavedFileName(thumbnail),
                                        new AsyncImageLoader.ImageCallback() {
                                            @Override
                                            public void imageLoaded(Drawable imageDrawable, Integer position) {
                                                showThumbnail(holder, imageDrawable, position, curStamp);
                                            }
                                        }, new ImageLoadingEventHandler() {
                                            @Override
                                            public Bitmap onBitmapReady(Bitmap bitmap) {
                                                // Bitmaps are scaled to IMAGE_WIDTH by IMAGE_HEIGHT
                                                // (80 by 80) before being turned into drawables.
                                                return ImageUtils.getResizedBitmap(bitmap, IMAGE_WIDTH, IMAGE_HEIGHT);
                                            }
                                        });
                                if (d != null) {
                                    holder.thumbnail.setImageDrawable(d);
                                }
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
     * Drops null holders or images and any image whose stamp no longer matches the row's, then
     * posts a what-1 message so that displaying the image also waits until scrolling stops.
     */
    private void showThumbnail(ViewHolder holder, Drawable image, int position, int randomStamp) {
        // 增加有效性判断
        if (holder == null || image == null) {
            return;
        }
        // A mismatch means the row has started a newer request since this load began.
        if (holder.randomStamp == randomStamp) { // 需要检查随机号
            holder.thumbnail.clearAnimation();
            holder.thumbnail.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.tween_alpha));
            // The fade animation is attached now but plays when the handler shows the picture.
            Message msg = picHandler.obtainMessage(1, new ListPicPlaceHolder(image, holder.thumbnail, Integer.valueOf(position)));
            picHandler.sendMessage(msg);
        }
    }

    /**
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back cancels the current list task without interruption, so its doInBackground may
        // finish but onPostExecute is skipped; the parent then switches to Navigation, and
        // returning true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (curTask != null && !curTask.isCancelled())
                curTask.cancel(false);
            goHome();
            return true;
        } else
            return false;
    }

    /**
     * Requires this activity to be hosted inside Main; it replaces the parent's content with
     * Navigation.
     */
    private void goHome() {
        ((Main) this.getParent()).changeContent(Navigation.class);
    }

    /**
     * Target size of resized thumbnails, passed to ImageUtils.getResizedBitmap.
     */
    private static final int IMAGE_WIDTH = 80;
    private static final int IMAGE_HEIGHT = 80;
}

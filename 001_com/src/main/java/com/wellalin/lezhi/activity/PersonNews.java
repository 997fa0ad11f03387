/*
 * Shows one user's news feed as a list under a profile header, and lets the viewer page through
 * it, open an item, comment on or share it, and follow or unfollow the user. onCreate reads the
 * userid and optional fidmax extras, wires the buttons and list listeners, then starts MyTask.
 * MyTask fetches the first page into the shared field array and the profile into personInfo, then
 * builds the header and installs MyAdapter on the UI thread. Later pages come from MyTaskAdd,
 * started from the footer row or by scrolling to the end when auto-load is on, and are appended to
 * the same array; isDataExist and the footer's presence decide whether another load may start. A
 * long press stores the chosen item in jsonObjectSelect so the context menu handlers can act on
 * it.
 */
package com.wellalin.lezhi.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.fenrilin.BShare;
import com.fenrilin.core.BSShareItem;
import com.wellalin.lezhi.business.ArticleServices;
import com.wellalin.lezhi.business.PersonInfoBLL;
import com.wellalin.lezhi.business.PersonNewsBLL;
import com.wellalin.lezhi.cache.ArticleCache;
import com.wellalin.lezhi.exception.NullOrEmptyException;
import com.wellalin.lezhi.info.SystemInfo;
import com.wellalin.lezhi.info.UserInfo;
import com.wellalin.lezhi.utils.GetTime;
import com.wellalin.lezhi.utils.LezhiApplication;
import com.umeng.analytics.MobclickAgent;

/**
 * 用户新鲜事分享列表
 */
public class PersonNews extends Activity
{
    /**
     * Once MyTask succeeds, list position 0 is the header from personnewsadd, so every row's index
     * into array is its list position minus one.
     */
    private ListView                lv;
    /**
     * Looked up inside the header by MyTask.onPostExecute; it stays null until the first load has
     * built the header.
     */
    private Button                  btIsConcernedPersonNews;
    /**
     * Id of the user whose feed is shown, taken from the "userid" extra; it is passed to both
     * tasks, to the follow calls and to the header's detail screens.
     */
    private long                    userid;
    /**
     * Raw "fidmax" extra, kept as text so the refresh button can pass it on unchanged.
     */
    private String                  fidmax;
    /**
     * Numeric form of fidmax, or -1 when the extra is absent; MyTask passes it to the first-page
     * request.
     */
    private long                    maxId;
    /**
     * Profile object filled by MyTask; it supplies the header fields and the name printed on every
     * row.
     */
    private JSONObject              personInfo;
    /**
     * All items loaded so far: MyTask replaces it, MyTaskAdd appends to it, and the adapter and
     * click handlers read it directly.
     */
    private JSONArray               array;
    /**
     * Most recent page fetched by MyTaskAdd, copied into array in onPostExecute.
     */
    private JSONArray               arrayadd;

    /**
     * Read once from SystemInfo in onCreate; true means pages load on scroll with a dialog, false
     * means they load from the footer row with its inline progress bar.
     */
    private boolean                 isAutoLoad;
    private View                    headerview;
    /**
     * Footer inflated from the more layout; attached only when auto-load is off and the first page
     * is full, and removed once a short or empty page arrives.
     */
    private View                    footView;
    private RelativeLayout          rlRlMore;
    /**
     * Spinner inside the footer, shown only while a manual load runs.
     */
    private ProgressBar             pb;

    /**
     * Shared by both tasks; each onPostExecute dismisses the dialog its own onPreExecute showed.
     */
    private ProgressDialog          mProgressDlg;

    // 需要判断是否还有数据的标记
    private Boolean                 isDataExist = true;

    /**
     * Created only after the first page and profile load; MyTaskAdd notifies it after appending.
     */
    private MyAdapter               adapter;

    /**
     * Application object; its getFlag value picks how the return button behaves.
     */
    private LezhiApplication        fg;

    // 关注标记
    private boolean                 isfollowing;
    private boolean                 isLike;
    private boolean                 isRead;
    /**
     * Item last long-pressed, read later by onContextItemSelected; if reading it fails, the
     * previous selection stays.
     */
    private JSONObject              jsonObjectSelect;
    /**
     * Index into array of the long-pressed row, i.e. its list position minus the header; -1 for
     * the header itself.
     */
    private int                     longTouchPosition;
    private int                     location;     //需要还原的位置

    /**
     * Request code passed when CommentPost is started, so onActivityResult can tell that result
     * apart; FROMSHARE is the other code it checks.
     */
    private static final int        FROMCOMMENT = 0;
    private static final int        FROMSHARE   = 90;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // 友盟统计
        MobclickAgent.onError(this);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.personnews);
        fg = (LezhiApplication) getApplicationContext();
        // 获得从别处传过来的userid名称
        Bundle bundle = getIntent().getExtras();
        // Callers must start this screen with extras; Bundle.getLong gives 0 when "userid" is
        // missing.
        userid = bundle.getLong("userid");
        if (userid != Long.valueOf(UserInfo.getLezhiUserId(this)))
        {
            // 查看他人时无需额外处理
        }
        Log.v("online", "FriendsNews userid:" + userid);
        fidmax = bundle.getString("fidmax");
        // fidmax is optional; when present it must be all digits, since Long.parseLong throws on
        // anything else, e.g. "1200" gives maxId 1200.
        if (fidmax == null)
        {
            maxId = -1;
        }
        else
        {
            maxId = Long.parseLong(fidmax);
        }

        // 返回图标
        ImageButton ibtnReturnPersonNews = (ImageButton) findViewById(R.id.ibtn_return_PersonNews);
        // 刷新图标
        ImageButton ibtnRefreshPersonNews = (ImageButton) findViewById(R.id.ibtn_refresh_PersonNews);
        Boolean flag = fg.getFlag();
        // When the flag is false, the button opens the tile home in Main, or closes this activity
        // when it was started on its own.
        if (flag)
        {
            // With the flag set, the button just closes this screen.
            ibtnReturnPersonNews.setBackgroundResource(R.drawable.fanhui);
            ibtnReturnPersonNews.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // 切换到上一个界面
                    finish();
                }

            });
        }
        else
        {
            // 显示图标
            ibtnReturnPersonNews.setBackgroundResource(R.drawable.returniv);
            // 单击事件
            ibtnReturnPersonNews.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // 切换到上一个界面
                    if (getParent() instanceof Main)
                        ((Main) getParent()).changeContent(Navigation.class);
                    else
                        finish();

                }

            });

        }

        // =========================================
        // 设置刷新图标的单击事件
        ibtnRefreshPersonNews.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent();
                // Restarts this screen with the same userid and fidmax, so the header and first
                // page are fetched afresh and pages appended by MyTaskAdd are not carried over.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setClass(PersonNews.this, PersonNews.class);
                Bundle bundle = new Bundle();
                bundle.putLong("userid", userid);

                bundle.putString("fidmax", fidmax);
                intent.putExtras(bundle);
                startActivity(intent);

            }

        });
        lv = (ListView) findViewById(R.id.lv_listview_PersonNews);

        // Safe to start before the footer and isAutoLoad are set up below, because onPostExecute
        // runs on the UI thread and so cannot run until onCreate has returned.
        new MyTask(userid, maxId).execute();
        isAutoLoad = SystemInfo.isAutoLoadMore(this);
        // 加载更多的布局设计
        footView = LayoutInflater.from(this).inflate(R.layout.more, null);
        rlRlMore = (RelativeLayout) footView.findViewById(R.id.rl_rl_More);
        // Tapping the footer row fetches the next page; this path is used when auto-load is off.
        rlRlMore.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // 加载更多的数据
                new MyTaskAdd().execute();

            }
        });
        pb = (ProgressBar) footView.findViewById(R.id.pb);
        // Hidden until a manual load starts; MyTaskAdd shows and hides it.
        pb.setVisibility(View.GONE);

        lv.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                // getCount includes the header and any footer, so the load starts only when the
                // very last row is on screen, e.g. header plus 20 items gives a count of 21 and
                // fires when the last visible position is 20.
                if ((scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) && (isAutoLoad == true)
                        && (view.getLastVisiblePosition() == view.getCount() - 1))
                {
                    if (isDataExist == true)
                    {
                        // 加载更多的数据
                        new MyTaskAdd().execute();
                        // 如果不加上下面这句，那么当有趋势连续更多的时候，
                        // 会出现刚显示一次，然后连续二次刷新，就会有跳过更多页面的现象
                        isDataExist = false;
                    }
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // Index of the last visible row, e.g. first visible 5 with 8 rows showing gives
                // 12; MyTaskAdd scrolls back here after appending so the view does not jump.
                location = firstVisibleItem + visibleItemCount - 1;

            }
        });

        // 点击事件
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // 头部不是动态，不打开内容页
                if (position < 1)
                {
                    return;
                }
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // 其中position-1代表headerview所站的位置，如果包含headerview是需要减一个的。
                bundle.putInt("indexId", position - 1);
                Log.v("online", "position:" + (position - 1));
                // The whole loaded list goes to Content as JSON text together with the index, so
                // Content gets every item loaded so far, not just the tapped one.
                bundle.putString("JSONArray", array.toString());
                // 代表通过什么来访问这个内容页的
                bundle.putString("title", "PersonNews");
                intent.putExtras(bundle);
                // 创建Intent所要启动的目标对象
                intent.setClass(PersonNews.this, Content.class);
                // 启动目标Activity
                startActivity(intent);

            }

        });

        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                // 要减一，因为加了一个headview;
                longTouchPosition = position - 1;
                // 头部和底部的“更多”不是动态，不弹出菜单
                if (longTouchPosition < 0 || longTouchPosition >= array.size())
                {
                    // Returning true consumes the press, so no context menu opens for the header
                    // or the footer.
                    return true;
                }
                try
                {
                    jsonObjectSelect = array.getJSONObject(longTouchPosition);
                    Log.d("online", "onItemLongClick jsonObjectSelect" + jsonObjectSelect.toString());
                }
                catch (JSONException e)
                {
                    Log.d("PersonNews", e.toString());
                }

                // Returning false lets the ListView go on to show the context menu registered
                // below for this row.
                return false;
            }

        });
        // Opens the menu built in onCreateContextMenu on a long press that the listener above does
        // not consume.
        registerForContextMenu(lv);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // For both request codes the only reaction is a toast when the result is RESULT_CANCELED;
        // other results are ignored.
        if (requestCode == FROMSHARE)
        {
            switch (resultCode)
            {
                case RESULT_CANCELED:
                    Toast.makeText(this, R.string.person_news_share_cancelled, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }

        }
        if (requestCode == FROMCOMMENT)
        {
            if (resultCode == RESULT_CANCELED)
            {
                Toast.makeText(this, R.string.person_news_comment_cancelled, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Item ids 0 (comment) and 1 (share) are the values onContextItemSelected switches on.
        menu.setHeaderTitle(R.string.person_news_context_menu_title);
        menu.add(0, 0, 0, R.string.person_news_context_menu_comment);
        menu.add(0, 1, 0, R.string.person_news_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Defaults used when the selected item lacks a field; a JSONException stops the reads at
        // that field, so fields read before it keep their values.
        Long sourceId = 0L;
        String title = "";
        String summary = "";
        String url = "";
        String feedback = "";
        try
        {
            sourceId = jsonObjectSelect.getLong("sourceId");
            summary = jsonObjectSelect.getString("text");
            url = jsonObjectSelect.getString("url");
            feedback = jsonObjectSelect.getString("feedback");
        }
        catch (JSONException e)
        {
            Log.d("PersonNews", e.toString());
        }
        switch (item.getItemId())
        {
            case 0:
                // The id goes both as a long extra and inside the bundle; starting for a result
                // lets a cancelled comment show a toast in onActivityResult.
                Intent intent = new Intent(this, CommentPost.class);
                intent.putExtra("id", sourceId);
                intent.putExtra("title", title);
                intent.putExtra("summary", summary);
                Bundle bundle = new Bundle();
                bundle.putLong("id", sourceId);
                intent.putExtras(bundle);
                startActivityForResult(intent, FROMCOMMENT);
                break;
            case 1: {
                // Share uses the selected item's url and text, opened through BShare's share
                // editor.
                BSShareItem shareItem = new BSShareItem();
                shareItem.setUrl(url);
                shareItem.setContent(summary);

                BShare.instance(getBaseContext()).showShareEditor(getBaseContext(), shareItem);
            }
                break;
            case 2:
                if (isLike)
                {
                    if (ArticleServices.Instance().asynRemoveLike(sourceId, feedback))
                    {
                        try
                        {
                            array.getJSONObject(longTouchPosition).put("like", false);
                        }
                        catch (JSONException e)
                        {
                            Log.d("PersonNews", e.toString());
                            Toast.makeText(this, R.string.person_news_like_cancelled_failured, Toast.LENGTH_SHORT).show();
                        }
                        Toast.makeText(this, R.string.person_news_like_cancelled_success, Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    if (ArticleServices.Instance().asynAddLike(sourceId, feedback))
                    {
                        try
                        {
                            array.getJSONObject(longTouchPosition).put("like", true);
                            ArticleCache.updateLikeForArticle(sourceId, true);
                        }
                        catch (JSONException e)
                        {
                            Toast.makeText(this, R.string.person_news_like_failured, Toast.LENGTH_SHORT).show();
                        }
                        Toast.makeText(this, R.string.person_news_like_success, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case 3:
                if (isRead)
                {
                    ArticleServices.Instance().markAsUnread(sourceId, feedback);
                    try
                    {
                        array.getJSONObject(longTouchPosition).put("read", false);
                    }
                    catch (JSONException e)
                    {
                        Log.d("PersonNews", e.toString());
                        Toast.makeText(this, R.string.person_news_mark_as_unread_failure, Toast.LENGTH_SHORT).show();
                    }
                    Toast.makeText(this, R.string.person_news_mark_as_unread_success, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    ArticleServices.Instance().markAsRead(sourceId, feedback);
                    try
                    {
                        array.getJSONObject(longTouchPosition).put("read", true);
                    }
                    catch (JSONException e)
                    {
                        Log.d("PersonNews", e.toString());
                        Toast.makeText(this, R.string.person_news_mark_as_read_failure, Toast.LENGTH_SHORT).show();
                    }
                    Toast.makeText(this, R.string.person_news_mark_as_read_success, Toast.LENGTH_SHORT).show();
                }
                // 新显示查询
                new MyTask(userid, maxId).execute();
                break;
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Maps list rows one to one onto array; getItem returns the position rather than the object,
     * so callers index array themselves.
     */
    private class MyAdapter extends BaseAdapter
    {

        private Context context;

        public MyAdapter(Context context)
        {
            this.context = context;
        }

        @Override
        public int getCount()
        {
            // Reads the shared field live, which is why notifyDataSetChanged must follow every
            // append.
            return array.size();

        }

        @Override
        public Object getItem(int position)
        {
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            final ViewHolder holder;

            // 因为getView()在每显示一行的时被调用，所以性能很敏感，如果在getView()加入较复杂的处理，就会降低效率。
            if (convertView == null)
            {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.personnewsitem, null);
                holder.tvUserNameItemPersonNews = (TextView) convertView.findViewById(R.id.tv_userNameItem_PersonNews);
                holder.tvTimeItemPersonNews = (TextView) convertView.findViewById(R.id.tv_timeItem_PersonNews);
                holder.tvContentItemPersonNews = (TextView) convertView.findViewById(R.id.tv_contentItem_PersonNews);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            try
            {
                holder.tvContentItemPersonNews.setText(array.getJSONObject(position).get("text").toString());
                // Every row shows the same name because the whole feed belongs to the one user in
                // personInfo.
                holder.tvUserNameItemPersonNews.setText(personInfo.getString("name"));
                // createdAt is read as a long and turned into display text by GetTime.
                String createAt = GetTime.getTime(array.getJSONObject(position).getLong("createdAt"));
                holder.tvTimeItemPersonNews.setText(createAt);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            return convertView;

        }
    }

    /**
     * 列表项控件的缓存
     */
    private final class ViewHolder
    {
        protected TextView    tvUserNameItemPersonNews;    // 用户名称
        protected TextView    tvTimeItemPersonNews;        // 时间
        protected TextView    tvContentItemPersonNews;    // 内容
    }

    /**
     * Fetches the next page and appends it to array; it also decides whether more loading stays
     * possible.
     */
    private class MyTaskAdd extends AsyncTask<Object, Object, JSONArray>
    {

        @Override
        protected void onPreExecute()
        {

            // 如果是自动加载，则显示进度对话框
            if (isAutoLoad)
            {
                mProgressDlg = ProgressDialog.show(PersonNews.this, getString(R.string.person_news_dialog_title), getString(R.string.person_news_dialog_loading), true);
                mProgressDlg.setCancelable(true);

            }
            else
            {
                // 如果不是自动加载，则显示进度条在更多……的界面内
                pb.setVisibility(View.VISIBLE);

            }

        }

        @Override
        protected JSONArray doInBackground(Object... params)
        {
            try
            {
                // Only userid is passed; a NullOrEmptyException is treated below as "no more
                // data".
                arrayadd = PersonNewsBLL.Instance().returnJsonArrayBefore(userid);
            }
            // 處理没有数据的情况
            catch (NullOrEmptyException e)
            {
                arrayadd = null;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return arrayadd;
        }

        @Override
        protected void onPostExecute(JSONArray result)
        {
            // An empty or missing page ends paging: the footer goes and isDataExist turns false,
            // so neither the footer nor the scroll trigger loads again.
            if (result == null || result.size() == 0)
            {

                Toast.makeText(PersonNews.this, R.string.person_news_no_more_data, Toast.LENGTH_SHORT).show();
                // In auto-load mode no footer was added, and removeFooterView then just returns
                // false.
                lv.removeFooterView(footView);
                isDataExist = false;
            }
            else
            {
                // appended here, on the UI thread, so the list never sees its adapter change unnotified
                for (int i = 0; i < arrayadd.size(); i++)
                {
                    // arrayadd is the same page that was returned as result, added item by item to
                    // the end of array.
                    array.add(arrayadd.get(i));
                }
                // Tells the ListView that getCount has grown, since the adapter reads array
                // directly.
                adapter.notifyDataSetChanged();
                // 解决主动加载后，存在跳页现象
                lv.setSelection(location);

                // A non-empty page shorter than the 20 entries PersonNewsBLL asks for is the last
                // page: a page of 15 removes the footer, a page of 20 keeps loading enabled.
                if (result.size() >= 1 && result.size() < 20)
                {
                    // 如果返回的数据在大于等于1，小于20，则说明已经全部加载完成，后继没有数据等待加载，则取消更多界面，等待提示信息……
                    lv.removeFooterView(footView);
                    isDataExist = false;
                    Toast.makeText(PersonNews.this, R.string.person_news_no_more_data, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // 则说明没有加载完，后继还有数据
                    isDataExist = true;
                }
            }

            // 取消进度条
            if (isAutoLoad)
            {
                // Closes the dialog opened in onPreExecute; in manual mode the footer spinner is
                // hidden instead.
                mProgressDlg.dismiss();
            }
            else
            {
                pb.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();
        }

    }

    /**
     * Loads the first page and the profile, then builds the header, the footer if needed and the
     * adapter; its own userid and maxId hide the outer fields, but they hold the same values.
     */
    class MyTask extends AsyncTask<Object, Object, JSONArray>
    {
        private long userid;
        private long maxId;

        public MyTask(long userid, long maxId)
        {
            this.userid = userid;
            this.maxId = maxId;
        }

        @Override
        protected void onPreExecute()
        {
            // Unlike MyTaskAdd, the first load always shows the dialog, whatever isAutoLoad says.
            mProgressDlg = ProgressDialog.show(PersonNews.this, getString(R.string.person_news_dialog_title), getString(R.string.person_news_dialog_loading), true);
            mProgressDlg.setCancelable(true);
        }

        @Override
        protected JSONArray doInBackground(Object... params)
        {
            try
            {
                // Both results go into outer fields from the background thread and are read in
                // onPostExecute, which runs after doInBackground.
                array = PersonNewsBLL.Instance().returnJsonArrayDefault(userid, maxId);
                personInfo = PersonInfoBLL.Instance().returnJsonObjectPersonInfo(userid);

                Log.v("PersonNews", "arrayNews_PersonNews:" + String.valueOf(array));
                Log.v("PersonNews", "arrayInfo_PersonNews:" + String.valueOf(personInfo));
            }
            catch (Exception e)
            {
                Log.e("PersonNews", "Exception", e);
            }

            // Always returns null; the results go through the fields array and personInfo. If an
            // exception is thrown, they keep whatever value they had before.
            return null;
        }

        @Override
        protected void onPostExecute(JSONArray result)
        {
            // 所有控件都显示出来之后才取消进度条
            if (personInfo == null)
            {
                mProgressDlg.dismiss();
                Toast.makeText(PersonNews.this, R.string.person_news_no_result, Toast.LENGTH_SHORT).show();
            }
            else if(array == null)
            {
                mProgressDlg.dismiss();
                Toast.makeText(PersonNews.this, R.string.person_news_no_result, Toast.LENGTH_SHORT).show();
            }
            else
            {
                // 定义头部信息
                headerview = LayoutInflater.from(PersonNews.this).inflate(R.layout.personnewsadd, null);
                // The header and footer are added before setAdapter below, which older Android
                // versions require.
                lv.addHeaderView(headerview);

                // The footer appears only in manual mode and only when the first page has exactly
                // 20 items; a page of 19 means there is nothing more to fetch.
                if (isAutoLoad == false && array != null && array.size() == 20)
                {
                    lv.addFooterView(footView);
                    isDataExist = true;
                }
                TextView tv_friendsCount = (TextView) headerview.findViewById(R.id.tv_friendsCount);
                LinearLayout linearLayout_friends = (LinearLayout) headerview.findViewById(R.id.linearLayout_friends);
                linearLayout_friends.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        // Friends gets the id under the key "id"; here userid is MyTask's copy,
                        // which has the same value.
                        bundle.putLong("id", userid);
                        Log.v("PersonNews", "personnews userid:" + userid);
                        intent.putExtras(bundle);
                        intent.setClass(PersonNews.this, Friends.class);
                        startActivity(intent);

                    }

                });
                TextView tv_followersCount = (TextView) headerview.findViewById(R.id.tv_followersCount);
                LinearLayout linearLayout_follows = (LinearLayout) headerview.findViewById(R.id.linearLayout_follows);
                linearLayout_follows.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putLong("id", userid);
                        Log.v("PersonNews", "personnews userid:" + userid);
                        intent.putExtras(bundle);
                        intent.setClass(PersonNews.this, Business.class);
                        startActivity(intent);

                    }

                });
                TextView tv_likeCount = (TextView) headerview.findViewById(R.id.tv_likeCount);
                LinearLayout linearLayout_like = (LinearLayout) headerview.findViewById(R.id.linearLayout_like);
                linearLayout_like.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        Intent intent = new Intent();
                        // MyRecommend takes the id under the key "userId", not "id".
                        intent.putExtra("userId", userid);
                        intent.setClass(PersonNews.this, MyRecommend.class);
                        startActivity(intent);

                    }

                });

                TextView tv_fengxiang = (TextView) headerview.findViewById(R.id.tv_fengxiangcount);
                TextView tv_userName_PersonNews = (TextView) headerview.findViewById(R.id.tv_userName_PersonNews);

                try
                {
                    tv_userName_PersonNews.setText(personInfo.getString("name").toString());
                    tv_friendsCount.setText(personInfo.getString("friendsCount").toString());
                    tv_followersCount.setText(personInfo.getString("followersCount").toString());
                    tv_likeCount.setText(personInfo.getString("likeCount").toString());
                    tv_fengxiang.setText(personInfo.getString("followersSize"));

                    btIsConcernedPersonNews = (Button) headerview.findViewById(R.id.bt_isConcerned_PersonNews);

                    Log.v("userid", "userid:" + userid);
                    Log.v("userid", "fg.getJianghuUserId():" + fg.getLezhiUserId());
                    // Viewing your own profile hides the follow button; INVISIBLE keeps its space
                    // in the header layout.
                    if (userid == Long.valueOf(UserInfo.getLezhiUserId(PersonNews.this)))
                    {
                        btIsConcernedPersonNews.setVisibility(View.INVISIBLE);
                    }
                    // Boolean.valueOf(String) is true only for "true" in any letter case; null or
                    // any other text gives false.
                    isfollowing = Boolean.valueOf(personInfo.getString("following"));

                    Log.v("online", "PersonNews onPostExecute isfollowing:" + isfollowing);

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    Log.v("online", "PersonNews onPostExecute JSONException" + e.toString());
                }

                // The label shows the action the button will perform: unfollow when already
                // following, follow otherwise.
                if (isfollowing)
                {
                    btIsConcernedPersonNews.setText(R.string.person_news_text_unfollow);

                }
                else
                {
                    btIsConcernedPersonNews.setText(R.string.person_news_text_follow);

                }
                // 为关注按钮添加单击事件
                btIsConcernedPersonNews.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        // The new state comes from the "following" field of the reply rather than
                        // being flipped locally, so the label changes only when the reply confirms
                        // the change.
                        JSONObject followResult = null;
                        // 如果已经是关注状态，那么取消关注
                        if (isfollowing)
                        {
                            try
                            {
                                // Runs on the UI thread inside the click handler; either exception
                                // keeps isfollowing as it was and shows the failure toast.
                                followResult = PersonInfoBLL.Instance().UnFollowUser(PersonNews.this.userid);
                                isfollowing = followResult.getBoolean("following");
                                if (isfollowing == false)
                                {
                                    btIsConcernedPersonNews.setText(R.string.person_news_text_follow);
                                    Toast.makeText(PersonNews.this, R.string.person_news_unfollow_success, Toast.LENGTH_SHORT).show();
                                }
                                else
                                {
                                    Toast.makeText(PersonNews.this, R.string.person_news_unfollow_failure, Toast.LENGTH_SHORT).show();
                                }

                            }
                            catch (NullOrEmptyException e)
                            {
                                Log.d("PersonNews", e.toString());
                                Toast.makeText(PersonNews.this, R.string.person_news_unfollow_failure, Toast.LENGTH_SHORT).show();
                            }
                            catch (JSONException e)
                            {
                                Log.d("PersonNews", e.toString());
                                Toast.makeText(PersonNews.this, R.string.person_news_unfollow_failure, Toast.LENGTH_SHORT).show();
                            }

                        }
                        // 如果不是关注状态，那么则加入关注
                        else
                        {
                            try
                            {
                                followResult = PersonInfoBLL.Instance().followUser(PersonNews.this.userid);
                                isfollowing = followResult.getBoolean("following");
                                if (isfollowing)
                                {
                                    btIsConcernedPersonNews.setText(R.string.person_news_text_unfollow);
                                    Toast.makeText(PersonNews.this, R.string.person_news_follow_success, Toast.LENGTH_SHORT).show();
                                }
                                else
                                {
                                    Toast.makeText(PersonNews.this, R.string.person_news_follow_failure, Toast.LENGTH_SHORT).show();
                                }

                            }
                            catch (NullOrEmptyException e)
                            {
                                Log.d("PersonNews", e.toString());
                                Toast.makeText(PersonNews.this, R.string.person_news_follow_failure, Toast.LENGTH_SHORT).show();
                            }
                            catch (JSONException e)
                            {
                                Log.d("PersonNews", e.toString());
                                Toast.makeText(PersonNews.this, R.string.person_news_follow_failure, Toast.LENGTH_SHORT).show();
                            }

                        }

                    }

                });
                // Created after the header was added, so the adapter's indices sit one below the
                // list positions.
                adapter = new MyAdapter(PersonNews.this);
                lv.setAdapter(adapter);

                // Dismissed only after the header, the listeners and the adapter are all in place.
                mProgressDlg.dismiss();
            }
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();
        }

    }

    /**
     * onStart, onRestart, onStop and onDestroy only log lifecycle steps.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        Log.v("PersonNews", "PersonNewsonStart");
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        Log.v("PersonNews", "PersonNewsonRestart");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Paired with MobclickAgent.onPause in onPause, so the analytics session for this screen
        // covers only the time it is in the foreground.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Log.v("PersonNews", "PersonNewsonStop");
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Log.v("PersonNews", "PersonNewsonDestroy");
    }

}

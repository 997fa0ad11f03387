/*
 * Shows the users returned for the article id in the launching intent's "id" extra as a paged
 * grid, and opens a user's page when a cell is tapped. onCreate wires the buttons and starts
 * MyTask. MyTask fetches a JSON array in the background, turns each entry into a map in arrList,
 * and copies the first page into arrListPage before attaching MyAdapter. The previous and next
 * buttons ask checkButton whether the target page exists, then BindPage rebuilds arrListPage for
 * that page. MyAdapter reads arrListPage and pageindex directly, so both must be updated before
 * the grid redraws.
 */
package com.wellalin.lezhi.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.wellalin.lezhi.business.BusinessBLL;
import com.wellalin.lezhi.exception.NullOrEmptyException;
import com.wellalin.lezhi.utils.AsyncImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 业务：
 * 1.初始化界面
 * 2.返回相关用户信息
 */
public class Business extends Activity
{

	/**
	 * This holder keeps only the activity-level buttons. The adapter builds its own per-cell
	 * holders, which set only the item fields.
	 */
	private ViewHolder holder = new ViewHolder();
	// 以下变量用于将相关信息添加到列表中
	private ArrayList<HashMap<String, Object>> arrListPage = new ArrayList<HashMap<String, Object>>();
	/**
	 * arrList holds every parsed user. arrListPage holds only the slice on screen, and that slice
	 * is what MyAdapter counts and renders.
	 */
	private ArrayList<HashMap<String, Object>> arrList = new ArrayList<HashMap<String, Object>>();

	/**
	 * The page number is 1-based. getView also uses it to compute each icon's tag.
	 */
	private int pageindex = 1;// 当前页数
	/**
	 * onPostExecute shrinks this to the number of parsed users. It becomes 0 when none parsed, and
	 * checkButton returns false on an empty arrList before it divides by it.
	 */
	private int pagesize = 4;

	private GridView gvGvBusiness;// gridview控件
	private MyAdapter adMaBusiness;

	/**
	 * doInBackground overwrites this field and onPostExecute reads entries from it. The result
	 * parameter is only used for the null check.
	 */
	private JSONArray array = new JSONArray();// 获取json数组的变量，同时该变量作为参数，传到后台相应函数中
	/**
	 * Stays 0 when the result is null or empty, so the conversion loop adds nothing.
	 */
	private int arrayLenth;// 数组长度
	private Long idIntent;// 传递id
	private ProgressDialog mProgressDlg;// 进度条

	private final class ViewHolder
	{
		protected ImageButton ibtnFanhuiBusiness;// 返回键
		protected ImageButton ibtnReturnBusiness;// 返回主界面按钮
		protected ImageButton ibtnPrePageBusiness;// 上一页
		protected ImageButton ibtnNextPageBusiness;// 下一页

		protected ImageView ivUserIconItemBusiness;// item头像
		protected TextView tvUserNameItemBusiness;// item用户名
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.business);


		holder.ibtnFanhuiBusiness = (ImageButton) findViewById(R.id.ibtn_fanhui_Business);
		holder.ibtnReturnBusiness = (ImageButton) findViewById(R.id.ibtn_return_Business);
		holder.ibtnFanhuiBusiness.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Business.this.finish();

			}
		});
		// 控制主屏
		holder.ibtnReturnBusiness.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// When embedded in Main, this switches the host to Navigation; otherwise it just
				// closes the activity.
				if (getParent() instanceof Main)
					((Main) getParent()).changeContent(Navigation.class);
				else
					finish();
			}
		});
		//接收文章Id
		idIntent = getIntent().getExtras().getLong("id");
		//开线程，返回相关用户信息
		MyTask task = new MyTask(idIntent);
		// The task starts before the page buttons are looked up. Its onPostExecute is posted to
		// the UI thread and so runs only after onCreate returns, when the holder fields are set.
		task.execute();
		
		holder.ibtnPrePageBusiness = (ImageButton) findViewById(R.id.ibtn_prePage_Business);
		holder.ibtnNextPageBusiness = (ImageButton) findViewById(R.id.ibtn_nextPage_Business);
		//上一页
		holder.ibtnPrePageBusiness.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// pageindex only changes when checkButton accepts the target page, so it never
				// leaves the valid range.
				if (checkButton(pageindex - 1))
				{
					pageindex--;
					BindPage(pageindex);
				}

			}
		});
		//下一页
		holder.ibtnNextPageBusiness.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (checkButton(pageindex + 1))
				{
					pageindex++;
					BindPage(pageindex);
				}

			}
		});
	}

	/**
	 * 2.自定义线程，以获取json数组，此处从服务器获得json数组是一耗时操作，应该用线程。
	 */
	private class MyTask extends AsyncTask<Object, Object, JSONArray>
	{

		private Long id;// 用于存储传递过来的id

		public MyTask(Long articleId)
		{
			this.id = articleId;
		}
//		在doInBackground之前调用该函数。初始化当前进度条
		protected void onPreExecute()
		{
			// The dialog is indeterminate and is dismissed in both branches of onPostExecute or in
			// onCancelled.
			mProgressDlg = ProgressDialog.show(Business.this, "提示", "正在加载数据，请稍后...", true);
		}
//		耗时操作，子线程
		@Override
		protected JSONArray doInBackground(Object... params)
		{
			try
			{
				// If NullOrEmptyException is thrown, the field keeps its earlier value, initially
				// an empty array, so the UI shows an empty grid rather than taking the null
				// branch.
				array = BusinessBLL.Instance().returnJsonArrayDefault(id);
				Log.v("service2", "arrayLengthBusiness:" + String.valueOf(array));
				if (array != null && !array.isEmpty())
				{
					arrayLenth = array.size();
				}
			}
			catch (NullOrEmptyException e)
			{
				e.printStackTrace();
			}
			return array;
		}

		@Override
		protected void onPostExecute(JSONArray s)
		{
			// A null result happens only when the service call itself returned null.
			if (s == null)
			{
				mProgressDlg.dismiss();
				Log.v("service2", "friendscayaaaaaaaaaaaaaaaaaaaaaaaaaaaabb");
			}
			else
			{
				// 将json数组转换为list
				for (int i = 0; i < arrayLenth; i++)
				{
					HashMap<String, Object> map = new HashMap<String, Object>();
					// An entry that raises JSONException is logged and skipped, so arrList can
					// hold fewer users than arrayLenth.
					try
					{
						map.put("userIconItem", array.getJSONObject(i).getString("profileImageUrl"));
						map.put("userNameItem", array.getJSONObject(i).getString("name"));
						map.put("userIdItem", array.getJSONObject(i).getLong("id"));
						arrList.add(map);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}

				}//将list转换为listpage
				// The first page is filled directly here; later pages come from BindPage.
				// 页大小按解析成功的用户数计
				if (pagesize > arrList.size())
					pagesize = arrList.size();
				// With 10 parsed users the first 4 are shown. With 3 parsed users, pagesize
				// becomes 3, all three appear on page 1, and the page count later works out to 1.
				for (int i = 0; i < pagesize; i++)
				{
					arrListPage.add(arrList.get(i));
				}
				gvGvBusiness = (GridView) findViewById(R.id.gv_gv_Business);
				// The adapter is only created when there is something to show. BindPage reuses it,
				// and checkButton keeps BindPage from running while arrList is empty.
				if (arrListPage.size() != 0)
				{// MyAdapter为配适器
					adMaBusiness = new MyAdapter(Business.this);
					gvGvBusiness.setAdapter(adMaBusiness);
				}
				mProgressDlg.dismiss();
			}
		}

		protected void onCancelled()
		{
			super.onCancelled();
			mProgressDlg.dismiss();
		}
	}

	/**
	 * 3.判断是否为上，下边界
	 */
	public boolean checkButton(int page)
	{
		if (arrList.size() == 0)
			return false;
		else
		{
			// Ceiling division: 10 users with pagesize 4 give (10-1)/4+1 = 3 pages.
			int pageCount = (arrList.size() - 1) / pagesize + 1;

			// Page 0 and pageCount+1 are the only out-of-range targets reachable, because the
			// buttons move one page at a time from a valid page.
			if (page == 0)
			{// 在首页
				holder.ibtnPrePageBusiness.setEnabled(false);
				Toast.makeText(Business.this, R.string.str_ibtn_firstpage, Toast.LENGTH_SHORT).show();
				return false;
			}
			else if (page == pageCount + 1)
			{// 在尾页
				holder.ibtnNextPageBusiness.setEnabled(false);
				Toast.makeText(Business.this, R.string.str_ibtn_lastpage, Toast.LENGTH_SHORT).show();
				return false;
			}
			else
			{
				// A valid move re-enables both buttons, undoing an earlier boundary disable.
				holder.ibtnPrePageBusiness.setEnabled(true);
				holder.ibtnNextPageBusiness.setEnabled(true);
				return true;
			}
		}

	}

	/**
	 * 4.循环arrList，将满足pageindex条件的显示到arrlistpage中
	 */
	void BindPage(int pageindex)
	{
		// With 10 users, pagesize 4 and page 3: start is 8, stop is 11 clamped to 9, so two users
		// are shown.
		int start = (pageindex - 1) * pagesize;
		int stop = start + pagesize - 1;
		if (stop >= arrList.size())
			stop = arrList.size() - 1;
		// A new list replaces the field, and MyAdapter reads the field on every call. Setting the
		// same adapter again makes the grid rebuild its cells from the new page.
		arrListPage = new ArrayList<HashMap<String, Object>>();
		for (int i = start; i <= stop; i++)
		{
			arrListPage.add(arrList.get(i));
		}
		gvGvBusiness.setAdapter(adMaBusiness);
	}

	/**
	 * 5.gridview的数据配适器
	 */
	private class MyAdapter extends BaseAdapter
	{

		private Context context;

//		参数为gridview的context
		MyAdapter(Context c)
		{
			this.context = c;
		}

		@Override
		public int getCount()
		{
			return (arrListPage.size() != 0 ? arrListPage.size(): 0);
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// A fresh holder is made on each call but is replaced by the tagged one when the grid
			// passes in a recycled view.
			ViewHolder itemPlaceHolder = new ViewHolder();
			if (convertView == null)
			{
//				扩展类，把xml资源文件扩展成实例。
//				R.layout.businessitem为具体路径
				convertView = LayoutInflater.from(context).inflate(R.layout.businessitem, null);

				itemPlaceHolder.ivUserIconItemBusiness = (ImageView) convertView.findViewById(R.id.iv_userIconItem_Business);
				itemPlaceHolder.tvUserNameItemBusiness = (TextView) convertView.findViewById(R.id.tv_userNameItem_Business);
				//一个程序已经为一个适配器分配了一个特定的标签。可以使用setTag（）和getTag（）方法来给View任意设置一个标签，
				//这样在自己使用的时候就可以知道有哪些个View（因为convertView经常被复用）
				convertView.setTag(itemPlaceHolder);
			}
			// 由于setTag是view对象
			else
				itemPlaceHolder = (ViewHolder) convertView.getTag();
			// The click handler is reattached on every bind, so a recycled cell always opens
			// PersonNews with the current user's id in the "userid" extra.
			final Long userid = (Long) arrListPage.get(position).get("userIdItem");
			Log.v("service1", "userid" + userid);
			convertView.setOnClickListener(new View.OnClickListener()
			{
				/**
				 * 转到用户个人界面
				 */
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putLong("userid", userid);
					intent.putExtras(bundle);
					intent.setClass(Business.this, PersonNews.class);
					startActivity(intent);

				}
			});
			// 返回中缺少的用户名或头像为null：不显示用户名，显示默认头像
			itemPlaceHolder.tvUserNameItemBusiness.setText((String) arrListPage.get(position).get("userNameItem"));
			String userIconpath = (String) arrListPage.get(position).get("userIconItem");
//			以用户在arrList中的序号作为ImageView的标签，回调时据此查找对应的ImageView（别页同一格的序号不同）
			int index = (pageindex - 1) * pagesize + position;
			itemPlaceHolder.ivUserIconItemBusiness.setTag(index);
			Log.v("position", "position=" + position);
			// Loading is skipped only when the path is the literal text "null", and the icon view
			// is then left unchanged.
			if (!"null".equals(userIconpath))
			{
				// A non-null return is shown at once. On null the default avatar is shown and the
				// callback delivers the image later.
				Drawable userIconDraw = AsyncImageLoader.getInstance().loadDrawable(userIconpath, index, "user_head/", userid.toString(),
						// 图片加载完成后回调imageLoaded方法
						new AsyncImageLoader.ImageCallback()
						{
							@Override
							public void imageLoaded(Drawable drawable, Integer position)
							{
								// The lookup matches by the index tag. If the cell has since been
								// bound to another user, its tag differs, nothing is found, and
								// the image is dropped instead of landing in the wrong cell.
								ImageView imageViewByTag = (ImageView) gvGvBusiness.findViewWithTag(position);
								Log.v("position get", ":" + position);
								if (imageViewByTag != null)
									imageViewByTag.setImageDrawable(drawable);

							}
						});
				if (userIconDraw == null)
					itemPlaceHolder.ivUserIconItemBusiness.setImageResource(R.drawable.touxiangdefault);
				else
					itemPlaceHolder.ivUserIconItemBusiness.setImageDrawable(userIconDraw);

			}
			return convertView;
		}
	}

	protected void onResume()
	{

		super.onResume();
		// Paired with onPause for analytics session tracking.
		MobclickAgent.onResume(this);
	}

	protected void onPause()
	{

		super.onPause();
		MobclickAgent.onPause(this);
	}
}

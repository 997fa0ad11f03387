/*
 * Hosts eight news-category tabs, each running its own PopularityContent activity that receives
 * the category id under the "popularity:categoryId" extra. onCreate sizes the inflated layout to
 * the dimensions from LezhiApplication and picks the starting category. It then builds the tabs
 * and selects the one whose tag is that category's enum name. The toolbar buttons and the back key
 * either forward to the parent Main's left menu or act on whichever PopularityContent is showing,
 * to refresh it or scroll it to the top. The category chosen at creation is saved so that a
 * recreated container reopens on it.
 */
package com.wellalin.lezhi.activity;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.wellalin.lezhi.constant.Category;
import com.wellalin.lezhi.utils.LezhiApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;

public class PopularityContainer extends ActivityGroup{

	/**
	 * Set only in initCategory. Its name() is the tag used to pick the starting tab, and its id is
	 * what gets saved.
	 */
	private Category category;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		LayoutInflater factory = LayoutInflater.from(this);
		View v = factory.inflate(R.layout.pop_container, null);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				LezhiApplication.getWidth(), LezhiApplication.getHeight());
		v.setLayoutParams(layoutParams);
		setContentView(v);
		initCategory(getIntent().getExtras(), savedInstanceState);
		initView();
		// This must come after initView, because the tabs only exist once addTab has run. The tag
		// matches the enum name passed to newTabSpec.
		thTabHost.setCurrentTabByTag(category.name());

	}

	/**
	 * The intent extra takes precedence over saved state, and id -1 is the fallback. For example,
	 * if there is no extra and the saved state holds 3, category id 3 is used. If the extra is 5,
	 * the saved state is ignored.
	 */
	private void initCategory(Bundle bundle, Bundle savedInstanceState) {
		category = Category.getArticleCategoryById(-1);
		int id = -1;
		if(bundle != null) {
			id = bundle.getInt("popularity:categoryId", -1);
		}
		// -1 doubles as "absent", so an extra that really is -1 is treated like a missing one.
		if(id == -1) {
			if(savedInstanceState != null && savedInstanceState.containsKey("popularity:categoryId")) {
				category = Category.getArticleCategoryById(savedInstanceState.getInt("popularity:categoryId"));
			}
		} 
		else {
			category = Category.getArticleCategoryById(id);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the category picked in initCategory, not the tab currently shown, under the same
		// key initCategory reads back.
		outState.putInt("popularity:categoryId", category.getCategoryId());
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private TabHost thTabHost;
	private TabWidget thTabWidget;
	private ProgressBar loadingProgressBar;
	
	private ImageView ibtnReturn; 
	private ImageView ibtnRefresh; 
	private Timer timeout;
	/**
	 * Wires the toolbar buttons, then builds the tabs. The order of the addTab calls, not the
	 * order the indicators are inflated in, decides the on-screen tab order: tech, entertainment,
	 * lady, sports, culture, news, finance, life.
	 */
	private void initView() {
		// 返回顶部
		View ivTopItem = this.findViewById(R.id.iv_top_item);
		ivTopItem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				gotoTop();
			}
		});
		// 左拉菜单按钮
		View leftMenuButton = this.findViewById(R.id.ibtn_return_HotMan);
		leftMenuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The container must be hosted inside Main, otherwise this cast fails.
				Main m = (Main)getParent();
				m.clickLeftMenu();
			}
		});
		// X按钮 -- 返回首页
		ibtnReturn = (ImageView)this.findViewById(R.id.iv_return_button);
		//刷新按钮
		ibtnRefresh = (ImageView)this.findViewById(R.id.ibtn_refresh_Recommend);
		ibtnReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goHome();
			}
		});
		//为刷新按钮设置监听器
		ibtnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh();
			}
		});
		
		// TabWidget
		View btnTech = LayoutInflater.from(getApplicationContext()).inflate(R.layout.mytab, null);
		((TextView)btnTech.findViewById(R.id.tab_label)).setText(R.string.cat_tech);
		View btnSports = LayoutInflater.from(getApplicationContext()).inflate(R.layout.mytab, null);
		((TextView)btnSports.findViewById(R.id.tab_label)).setText(R.string.cat_sports);
		View btnCulture = LayoutInflater.from(getApplicationContext()).inflate(R.layout.mytab, null);
		((TextView)btnCulture.findViewById(R.id.tab_label)).setText(R.string.cat_culture);
		View btnNews = LayoutInflater.from(getApplicationContext()).inflate(R.layout.mytab, null);
		((TextView)btnNews.findViewById(R.id.tab_label)).setText(R.string.cat_news);
		View btnFinance = LayoutInflater.from(getApplicationContext()).inflate(R.layout.mytab, null);
		((TextView)btnFinance.findViewById(R.id.tab_label)).setText(R.string.cat_finance);
		View btnLife = LayoutInflater.from(getApplicationContext()).inflate(R.layout.mytab, null);
		((TextView)btnLife.findViewById(R.id.tab_label)).setText(R.string.cat_life);
		View btnEntertainment = LayoutInflater.from(getApplicationContext()).inflate(R.layout.mytab, null);
		((TextView)btnEntertainment.findViewById(R.id.tab_label)).setText(R.string.cat_ent);
		View btnLady = LayoutInflater.from(getApplicationContext()).inflate(R.layout.mytab, null);
		((TextView)btnLady.findViewById(R.id.tab_label)).setText(R.string.cat_lady);
		// Once this is set, beginLoading and closeLoading stop being no-ops, since both check it
		// for null.
		loadingProgressBar = (ProgressBar)this.findViewById(R.id.ibtn_pop_refresh_button);
		
		//加载分类
		thTabHost = (TabHost) this.findViewById(R.id.mytab);
		// Passing the local activity manager is required before tabs with intent content can be
		// added. Without it, TabHost refuses to start their activities.
		thTabHost.setup(this.getLocalActivityManager());
		// Each tab's content is a separate PopularityContent activity, and its id extra uses the
		// same key that initCategory reads.
		thTabHost.addTab(thTabHost.newTabSpec(Category.TECH.name()).setIndicator(btnTech).setContent(
				new Intent(this, PopularityContent.class).putExtra("popularity:categoryId", Category.TECH.getCategoryId())));
		
		
		thTabHost.addTab(thTabHost.newTabSpec(Category.ENTERTAINMENT.name()).setIndicator(btnEntertainment).setContent(
				new Intent(this, PopularityContent.class).putExtra("popularity:categoryId", Category.ENTERTAINMENT.getCategoryId())));

		thTabHost.addTab(thTabHost.newTabSpec(Category.LADY.name()).setIndicator(btnLady).setContent(
				new Intent(this, PopularityContent.class).putExtra("popularity:categoryId", Category.LADY.getCategoryId())));

		thTabHost.addTab(thTabHost.newTabSpec(Category.SPORTS.name()).setIndicator(btnSports).setContent(
				new Intent(this, PopularityContent.class).putExtra("popularity:categoryId", Category.SPORTS.getCategoryId())));

		thTabHost.addTab(thTabHost.newTabSpec(Category.CULTURE.name()).setIndicator(btnCulture).setContent(
				new Intent(this, PopularityContent.class).putExtra("popularity:categoryId", Category.CULTURE.getCategoryId())));
		
		 
		thTabHost.addTab(thTabHost.newTabSpec(Category.NEWS.name()).setIndicator(btnNews).setContent(
				new Intent(this, PopularityContent.class).putExtra("popularity:categoryId", Category.NEWS.getCategoryId())));
		
		
		thTabHost.addTab(thTabHost.newTabSpec(Category.FINANCE.name()).setIndicator(btnFinance).setContent(
				new Intent(this, PopularityContent.class).putExtra("popularity:categoryId", Category.FINANCE.getCategoryId())));

		thTabHost.addTab(thTabHost.newTabSpec(Category.LIFE.name()).setIndicator(btnLife).setContent(
				new Intent(this, PopularityContent.class).putExtra("popularity:categoryId", Category.LIFE.getCategoryId())));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the onPause call so the analytics SDK can time this screen's session.
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	

	//打开加载圈
	protected void beginLoading() {
		// Does nothing until initView has found both views. After that it shows a short toast and
		// reveals the progress bar.
		if(null!=this.ibtnRefresh&& null!=this.loadingProgressBar) {
			Toast.makeText(this, R.string.pop_loading, Toast.LENGTH_SHORT).show();
			if(null!=loadingProgressBar) { loadingProgressBar.setVisibility(ProgressBar.VISIBLE); }
		}
	}

	//关闭加载圈
	protected void closeLoading() {
		if(null!=this.ibtnRefresh&& null!=this.loadingProgressBar) {
			// INVISIBLE rather than GONE, so the bar keeps its space and the toolbar layout does
			// not shift.
			if(null!=loadingProgressBar) { loadingProgressBar.setVisibility(ProgressBar.INVISIBLE); }
		}
	}

	//回首页
	private void goHome() {
		// Does the same thing as the left-menu button, opening Main's left menu rather than
		// finishing this activity.
		Main m = (Main)getParent();
		m.clickLeftMenu();
	}

	//刷新
	private void refresh() {
		// getCurrentActivity returns the activity of the selected tab. The cast holds because
		// every tab added in initView launches PopularityContent.
		PopularityContent currentActivity = (PopularityContent)getCurrentActivity();
		currentActivity.refresh();
	}

	//跳转到顶部
	private void gotoTop() {
		PopularityContent currentActivity = (PopularityContent)getCurrentActivity();
		currentActivity.gotoTop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed by returning true, so the group is not finished and Main's left menu
		// opens instead. Every other key falls through to the default handling.
		switch(keyCode){
			case KeyEvent.KEYCODE_BACK:
			{
				goHome();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}

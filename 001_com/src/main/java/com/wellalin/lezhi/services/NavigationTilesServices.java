/*
 * Picks a cover image for four main-menu tiles (recommended list, popular list, my
 * recommendations, topics) and saves its cached file path as each tile's icon. A lazily created
 * singleton computes baseHeight once from screen metrics. checkUpdate runs the four checks in
 * order. Each check fetches its feed, takes the first article with a thumbnail, and has
 * AsyncImageLoader cache that image under "thumbnail_b/". It then sets the path on the matching
 * MenuItem and persists the menu with store(). This happens either at once, when the loader
 * reports the image ready, or later from the loader callback.
 */
package com.wellalin.lezhi.services;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;

import com.alibaba.fastjson.JSONArray;
import com.wellalin.lezhi.utils.ImageUtils;
import com.wellalin.lezhi.activity.MyRecommend;
import com.wellalin.lezhi.activity.PopularityContainer;
import com.wellalin.lezhi.activity.RecommendList;
import com.wellalin.lezhi.activity.TopicActivity;
import com.wellalin.lezhi.bean.Article;
import com.wellalin.lezhi.bean.Menu;
import com.wellalin.lezhi.bean.MenuItem;
import com.wellalin.lezhi.bean.Topic;
import com.wellalin.lezhi.business.HotManBLL;
import com.wellalin.lezhi.business.MyRecommendBLL;
import com.wellalin.lezhi.business.RecommendBLL;
import com.wellalin.lezhi.business.TopicArticleServices;
import com.wellalin.lezhi.business.TopicServices;
import com.wellalin.lezhi.constant.Category;
import com.wellalin.lezhi.info.UserInfo;
import com.wellalin.lezhi.utils.ArticleUtils;
import com.wellalin.lezhi.utils.AsyncImageLoader;
import com.wellalin.lezhi.utils.FileHelper;
import com.wellalin.lezhi.utils.ImageLoadingEventHandler;
import com.wellalin.lezhi.utils.LezhiApplication;

import java.util.Iterator;
import java.util.List;

/**
 * 更新导航项目的封面的服务
 * 设计为可全局调用
 *
 */
public class NavigationTilesServices {
	private static final String TAG = "TilesServices";
	
	/**
	 * Pixel height of one tenth of the screen left after the status bar, header and dividers; the
	 * recommended-list cover is resized to screen width by four times this value.
	 */
	private int baseHeight;
	
	/**
	 * The JVM initializes this holder on the first getInstance call, so the constructor runs once
	 * and only then reads the application context, screen size and main menu.
	 */
	private static class Generator{
		private static NavigationTilesServices instance = new NavigationTilesServices();
	}
	
	public static NavigationTilesServices getInstance(){
		return Generator.instance;
	}
	
	private NavigationTilesServices(){
		int statusBarHeight =
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, LezhiApplication.getContext().getResources().getDisplayMetrics());
		int headerHeight =
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, LezhiApplication.getContext().getResources().getDisplayMetrics());
		float dividerHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, LezhiApplication.getContext().getResources().getDisplayMetrics());
		// (size - 1) / 2 is integer division, so 7 menu items give 3 dividers and 6 items give 2.
		// Example with 7 items: height 1280, status bar 50, header 96, divider 6 gives (1280 - 50
		// - 18 - 96) / 10 = 111.6, truncated to 111.
		baseHeight = (int)(((LezhiApplication.getHeight() - statusBarHeight - (Menu.getInstance().getMainMenuList().size() - 1) / 2 * dividerHeight - headerHeight) / 10f));
		// When four base heights are under half the screen width, the cover would be too flat, so
		// a sixth of the width is used instead. With width 720, 444 < 360 is false and 111 stays;
		// a width of 1080 would give 180.
		if(baseHeight * 4 < (LezhiApplication.getWidth() / 2)){
			baseHeight = LezhiApplication.getWidth() / 6;
		}
	}
	
	/**
	 * Each check catches its own exceptions, so a failure in one feed does not skip the checks
	 * after it.
	 */
	public void checkUpdate(){
		checkRecommendList();
		checkPopList();
		checkMyRecommendList();
		checkTopicList();
	}
	
	public void checkRecommendList(){
		try {
			JSONArray returnedJsonArray =
					RecommendBLL.Instance().returnJsonArrayDefaultRefresh(
							UserInfo.getAccessToken(LezhiApplication.getContext()), "");
			if (returnedJsonArray != null && returnedJsonArray.size() > 0) {
				List<Article> articles = ArticleUtils.parse(returnedJsonArray);
				int articleCount = 0;
				// A one-element array lets the anonymous callback read the file name set in the
				// loop. It is written only once, because the loop ends at the first article with a
				// thumbnail.
				final String[] filePath = new String[1];
				for (final Article article : articles) {
					// Articles without a thumbnail cannot supply a cover and are skipped without
					// being counted.
					if (TextUtils.isEmpty(article.getThumbnail()))
						continue;
					articleCount ++;
					filePath[0] = FileHelper.getSavedFileName(article.getThumbnail());
					// The icon is set in two places: here, when this call returns a drawable, and
					// in the callback, when the loader delivers the image later.
					Drawable drawable = AsyncImageLoader.getInstance().loadDrawable(
							article.getThumbnail(), Integer.valueOf(0),
							"thumbnail_b/", filePath[0],
							new AsyncImageLoader.ImageCallback() {
								public void imageLoaded(Drawable imageDrawable, Integer position) {
									if (imageDrawable != null) {
										for (MenuItem item : Menu.getInstance().getMainMenuList()) {
											if (item.getItemClass() != null && item.getItemClass() == RecommendList.class) {
												item.setIconPath(
														AsyncImageLoader.ROOT_PATH
																+ "thumbnail_b/"
																+ filePath[0]);
												break;
											}
										}
										Menu.getInstance().store();
									}
									return;
								}
							},
							new ImageLoadingEventHandler() {
								@Override
								public Bitmap onBitmapReady(Bitmap bitmap) {
									return ImageUtils.getResizedBitmap(bitmap, LezhiApplication.getWidth(),
											baseHeight * 4);
								}
								
							});
					// The count first reaches 1 on the first article with a thumbnail, so this
					// branch always runs there and the break stops the loop after that single
					// article.
					if (articleCount == 1) {
						if (drawable != null) {
							for (MenuItem item : Menu.getInstance().getMainMenuList()) {
								if (item.getItemClass() != null && item.getItemClass() == RecommendList.class) {
									item.setIconPath(
											AsyncImageLoader.ROOT_PATH
													+ "thumbnail_b/"
													+ filePath[0]);
									break;
								}
							}
							Menu.getInstance().store();
							((BitmapDrawable) drawable).getBitmap().recycle();
						}
						break;
					}
				}
			}
		}catch (Exception e) {
			// Errors are logged and dropped; the tile keeps its previous icon.
			Log.w(TAG, e.toString());
		}
	}
	
	public void checkPopList(){
		try {
			JSONArray returnedJsonArray =
					HotManBLL.Instance().returnJsonArrayDefault(Category.TECH.getCategoryId());
			if (returnedJsonArray != null && returnedJsonArray.size() > 0) {
				List<Article> articles = ArticleUtils.parse(returnedJsonArray);
				int articleCount = 0;
				final String[] filePath = new String[1];
				for (final Article article : articles) {
					if (TextUtils.isEmpty(article.getThumbnail()))
						continue;
					articleCount ++;
					filePath[0] = FileHelper.getSavedFileName(article.getThumbnail());
					// Unlike the recommended tile, no resize handler is passed. A non-empty
					// returned path is taken as the image being ready now; otherwise only the
					// callback sets the icon.
					String realPath = AsyncImageLoader.getInstance().
							loadDrawableForLocalCache(
									article.getThumbnail(), 0,
									"thumbnail_b/", filePath[0],
									new AsyncImageLoader.ImageCallback() {
										public void imageLoaded(Drawable imageDrawable, Integer position) {
											if (imageDrawable != null) {
												for (MenuItem item : Menu.getInstance().getMainMenuList()) {
													if (item.getItemClass() != null &&
															item.getItemClass() == PopularityContainer.class) {
														item.setIconPath(
																AsyncImageLoader.ROOT_PATH
																		+ "thumbnail_b/"
																		+ filePath[0]);
														break;
													}
												}
												Menu.getInstance().store();
											}
											return;
										}
									});
					if (articleCount == 1) {
						if (!TextUtils.isEmpty(realPath)) {
							for (MenuItem item : Menu.getInstance().getMainMenuList()) {
								if (item.getItemClass() != null &&
										item.getItemClass() == PopularityContainer.class) {
									item.setIconPath(
											AsyncImageLoader.ROOT_PATH
													+ "thumbnail_b/"
													+ filePath[0]);
									break;
								}
							}
							Menu.getInstance().store();
						}
						break;
					}
				}
			}
		}catch (Exception e) {
			Log.w(TAG, e.toString());
		}
	}
	
	public void checkMyRecommendList(){
		try {
			JSONArray returnedJsonArray =
					MyRecommendBLL.Instance().returnJsonArrayDefault(UserInfo.getLezhiUserId(LezhiApplication.getContext()),
							UserInfo.getAccessToken(LezhiApplication.getContext()),
							"");
			if (returnedJsonArray != null && returnedJsonArray.size() > 0) {
				List<Article> articles = ArticleUtils.parse(returnedJsonArray);
				int articleCount = 0;
				final String[] filePath = new String[1];
				for (final Article article : articles) {
					if (TextUtils.isEmpty(article.getThumbnail()))
						continue;
					articleCount ++;
					filePath[0] = FileHelper.getSavedFileName(article.getThumbnail());
					String realPath = AsyncImageLoader.getInstance().
							loadDrawableForLocalCache(
									article.getThumbnail(), 0,
									"thumbnail_b/", filePath[0],
									new AsyncImageLoader.ImageCallback() {
										public void imageLoaded(Drawable imageDrawable, Integer position) {
											if (imageDrawable != null) {
												for (MenuItem item : Menu.getInstance().getMainMenuList()) {
													if (item.getItemClass() != null &&
															item.getItemClass() == MyRecommend.class) {
														item.setIconPath(
																AsyncImageLoader.ROOT_PATH
																		+ "thumbnail_b/"
																		+ filePath[0]);
														break;
													}
												}
												Menu.getInstance().store();
											}
											return;
										}
									});
					if (articleCount == 1) {
						if (!TextUtils.isEmpty(realPath)) {
							for (MenuItem item : Menu.getInstance().getMainMenuList()) {
								if (item.getItemClass() != null &&
										item.getItemClass() == MyRecommend.class) {
									item.setIconPath(
											AsyncImageLoader.ROOT_PATH
													+ "thumbnail_b/"
													+ filePath[0]);
									break;
								}
							}
							Menu.getInstance().store();
						}
						break;
					}
				}
			}
		}catch (Exception e) {
			Log.w(TAG, e.toString());
		}
	}
	
	/**
	 * Walks the first page of topics and uses the first thumbnail found in an eligible topic. The
	 * return inside the loops ends the whole method there, so at most one image is requested. A
	 * topic whose articles all lack thumbnails lets the search move on to the next topic.
	 */
	private void checkTopicList(){
		try {
			final String[] filePath = new String[1];
			List<Topic> topics = TopicServices.getInstance().getFirstPageTopics(LezhiApplication.getContext());
			if(topics != null && !topics.isEmpty()){
				for (Topic t : topics) {
					// Only topics whose count is at least 10 are searched for a cover.
					if (t.getCount() >= 10) {
						List<Article> articles = TopicArticleServices.getInstance()
								.getFirstPageTopicArticles(LezhiApplication.getContext(), t.getTopicId());
						for (final Article article : articles) {
							if (TextUtils.isEmpty(article.getThumbnail())) continue;
							filePath[0] = FileHelper.getSavedFileName(article.getThumbnail());
							String realPath = AsyncImageLoader.getInstance().
									loadDrawableForLocalCache(
											article.getThumbnail(), 0,
											"thumbnail_b/", filePath[0],
											new AsyncImageLoader.ImageCallback() {
												@Override
												public void imageLoaded(Drawable imageDrawable, Integer position) {
													if (imageDrawable != null) {
														for (MenuItem item : Menu.getInstance().getMainMenuList()) {
															if (item.getItemClass() != null && item.getItemClass() == TopicActivity.class) {
																item.setIconPath(
																		AsyncImageLoader.ROOT_PATH
																				+ "thumbnail_b/"
																				+ filePath[0]);
																break;
															}
														}
														Menu.getInstance().store();
													}
												}
											});
							if (!TextUtils.isEmpty(realPath)) {
								for (MenuItem item : Menu.getInstance().getMainMenuList()) {
									if (item.getItemClass() != null && item.getItemClass() == TopicActivity.class) {
										item.setIconPath(
												AsyncImageLoader.ROOT_PATH
														+ "thumbnail_b/"
														+ filePath[0]);
										break;
									}
								}
								Menu.getInstance().store();
							}
							return;
						}
					}
				}
			}
		}catch (Exception e) {
			Log.w(TAG, e.toString());
		}
	}
}

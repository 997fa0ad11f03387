/*
 * Runs the share component: one lazily created instance holding the application context. On the
 * editor route, showShareEditor keeps the item in memory and starts ShareEditorActivity, which
 * reads it back through getEditorItem and calls share for each chosen platform. On the list route,
 * showShareList shows a dialog of PLATFORMS and calls share on a tap. share builds the platform,
 * loads its saved token and either starts sharing or leaves the platform to authorize first.
 * Results go through BShareMessageDispatcher: the editor route clears the handler, so the default
 * toast handler set in the constructor reports them, while the list route installs the caller's
 * handler.
 */
package com.fenrilin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrilin.core.BSShareItem;
import com.fenrilin.core.BSTokenInfo;
import com.fenrilin.core.BShareMessageDispatcher;
import com.fenrilin.core.Config;
import com.fenrilin.core.DefaultHandler;
import com.fenrilin.core.PlatformType;
import com.fenrilin.core.ShareResult;
import com.fenrilin.core.TokenInfo;
import com.fenrilin.platform.BasePlatform;
import com.fenrilin.platform.Email;
import com.fenrilin.platform.Kaixin;
import com.fenrilin.platform.Tencent;
import com.fenrilin.utils.BSUtils;

/**
 * 分享组件入口: 分享编辑器、平台列表、令牌的登记和清除。
 */
public class BShare {
	/** 提供的平台(有实现的) */
	public static final PlatformType[] PLATFORMS = { PlatformType.KAIXIN, PlatformType.QQMB, PlatformType.EMAIL };

	/**
	 * Created on the first call to instance, under the class lock.
	 */
	private static BShare instance;

	private final Context context;
	/**
	 * Volatile because showShareEditor may run on any thread, while the editor reads the item on
	 * the UI thread.
	 */
	private volatile BSShareItem editorItem;

	private BShare(Context context) {
		this.context = context;
		// 没有登记处理者时(编辑器)用 toast 报告结果
		BShareMessageDispatcher.setDefaultHandler(new DefaultHandler() {
			@Override
			public void onShareComplete(PlatformType platform, ShareResult sr) {
				toast(sr.isSuccess() ? "share_success" : "share_failure");
			}
		});
	}

	public static synchronized BShare instance(Context context) {
		if (instance == null) {
			// The application context is kept, so the singleton holds no activity, whatever
			// context the first caller passes.
			instance = new BShare(context.getApplicationContext());
		}
		return instance;
	}

	/** 打开分享编辑器; 可在任何线程、用任何 Context 调用。内容留在内存里(图片可能超过 Intent 的上限)。 */
	public void showShareEditor(Context ctx, BSShareItem item) {
		editorItem = item;
		// Clearing the handler routes editor results to the default toast handler.
		BShareMessageDispatcher.setHandler(null);
		Intent intent = new Intent(ctx, ShareEditorActivity.class);
		// The new-task flag lets ctx be a non-Activity context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}

	BSShareItem getEditorItem() {
		return editorItem;
	}

	/** 在 UI 线程显示平台列表; 用户选中的平台用 item 分享, 事件交给 handler */
	public void showShareList(final Activity activity, final BSShareItem item, DefaultHandler handler) {
		BShareMessageDispatcher.setHandler(handler);
		final Dialog dialog = new Dialog(activity, BSUtils.getResourseIdByName(activity, "style", "bshare_dialog"));
		dialog.setContentView(BSUtils.getResourseIdByName(activity, "layout", "bshare_share_list"));
		ListView listView = (ListView) dialog.findViewById(BSUtils.getResourseIdByName(activity, "id",
				"bs_share_button_list_view"));
		// Resource 0 is passed because getView inflates its own item layout.
		listView.setAdapter(new ArrayAdapter<PlatformType>(activity, 0, PLATFORMS) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = activity.getLayoutInflater().inflate(
							BSUtils.getResourseIdByName(activity, "layout", "bshare_share_list_item"), parent, false);
				}
				bindPlatform(activity, getItem(position), convertView, "iv_bs_share_list_item", "tv_bs_share_list_item");
				return convertView;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (Config.configObject().isAutoCloseShareList()) {
					dialog.dismiss();
				}
				// The position indexes PLATFORMS directly, the same array that backs the adapter.
				share(activity, PLATFORMS[position], item);
			}
		});
		dialog.show();
	}

	/** 平台图标(bshare_platform_item_&lt;id&gt;)和名称(bshare_pn_&lt;id&gt;) */
	static void bindPlatform(Context ctx, PlatformType type, View view, String iconId, String nameId) {
		((ImageView) view.findViewById(BSUtils.getResourseIdByName(ctx, "id", iconId)))
				.setImageResource(BSUtils.getResourseIdByName(ctx, "drawable", "bshare_platform_item_"
						+ type.getPlatformId()));
		((TextView) view.findViewById(BSUtils.getResourseIdByName(ctx, "id", nameId))).setText(BSUtils
				.getResourseIdByName(ctx, "string", "bshare_pn_" + type.getPlatformId()));
	}

	/**
	 * 在 UI 线程用 activity 建立平台并分享。已授权时在后台分享(邮件直接发出)并返回 true;
	 * 否则平台显示授权对话框, 授权后再分享, 返回 false。
	 */
	public static boolean share(Activity activity, PlatformType type, BSShareItem item) {
		BasePlatform platform;
		// Any type other than KAIXIN or QQMB becomes Email.
		if (type == PlatformType.KAIXIN) {
			platform = new Kaixin(activity);
		} else if (type == PlatformType.QQMB) {
			platform = new Tencent(activity);
		} else {
			platform = new Email(activity);
		}
		// The token and the item are set before validation, so validation sees both.
		platform.loadSavedToken();
		platform.setShareItem(item);
		if (!platform.validation(true)) {
			return false;
		}
		startShare(platform);
		return true;
	}

	/** 开始分享: 邮件在当前线程, 其余平台(网络)在后台线程 */
	public static void startShare(final BasePlatform platform) {
		// Email shares on the calling thread and returns at once.
		if (platform.getPlatformType() == PlatformType.EMAIL) {
			platform.share();
			return;
		}
		// The thread-pool executor lets several platform shares run in parallel.
		new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				platform.share();
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/** 登记一个平台的令牌(如应用登录新浪微博后); secret 可为 "" */
	public void addCredential(Context ctx, PlatformType type, String token, String secret, String expiredTime) {
		BSTokenInfo.getInstance(ctx).saveTokenInfo(ctx, new TokenInfo(null, token, secret, expiredTime, type));
	}

	/** 清除所有平台保存的令牌和用户; 可在任何线程调用 */
	public void removeAllCredential(Context ctx) {
		// This clears the whole shared-preference file, not only the token entries, and commits
		// synchronously.
		BSUtils.getSharedPreference(ctx).edit().clear().commit();
	}

	// 在主线程显示按名称查找的字符串
	private void toast(final String name) {
		// Posted to the main looper because share results can arrive on the background share
		// thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, BSUtils.getResourseIdByName(context, "string", name), Toast.LENGTH_SHORT)
						.show();
			}
		});
	}
}

/*
 * Serves a WebView page with an article's title, source link, date, body HTML and pictures. It
 * drives the page back by loading "javascript:" URLs through execHandler, which runs on the main
 * looper. Body text comes from ResourceDao by source; on a miss a network fetch is queued and
 * getContent returns errorMessage, and the body arrives later via showResource or asyncGetContent,
 * each followed by message 2. loadPic maps pictures to SD-card files and calls a page function
 * when a download lands, while picSet collects every picture address for displayImg. Context,
 * WebView and the source message are held weakly, and release() cuts them off.
 */
package com.wellalin.lezhi.http;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.wellalin.lezhi.activity.AlbumActivity;
import com.wellalin.lezhi.activity.BrowserActivity;
import com.wellalin.lezhi.activity.R;
import com.wellalin.lezhi.bean.Article;
import com.wellalin.lezhi.bean.Resource;
import com.wellalin.lezhi.business.LezhiBookmarkServices;
import com.wellalin.lezhi.constant.Constants;
import com.wellalin.lezhi.db.ResourceDao;
import com.wellalin.lezhi.info.SystemInfo;
import com.wellalin.lezhi.utils.AsyncImageLoader;
import com.wellalin.lezhi.utils.FileHelper;
import com.wellalin.lezhi.utils.LezhiApplication;
import com.wellalin.lezhi.utils.StringUtils;
import com.wellalin.lezhi.utils.thread.ThreadPool;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * javascript接口类
 */
public class BookmarkJavascriptImpl implements DialogInterface.OnClickListener {
    private static final String TAG = "BookmarkJavascriptImpl";

    /**
     * One cached pool shared by every instance; asyncGetContent skips its work once this pool is
     * shut down.
     */
    private static ExecutorService loadThread = Executors.newCachedThreadPool();

    /**
     * Set in postDialog and read later in onClick when a dialog button is pressed.
     */
    private volatile String destUrl;
    private WeakReference<Context> context;
    private WeakReference<WebView> webview;

    private String errorMessage;
    private AlertDialog ad;
    
    private Set<String> picSet;
    private FileHelper fileHelper = new FileHelper();
    private WeakReference<com.wellalin.lezhi.bean.Message> sourceMessage;
    private Handler handler;
    private volatile boolean isRelease = false;

    public BookmarkJavascriptImpl(Handler handler, Context context, WebView webView, com.wellalin.lezhi.bean.Message sourceMessage) {
        this.handler = handler;
        this.webview = new WeakReference<WebView>(webView);
        picSet = new HashSet<String>();
        // The same HTML hint serves as the fallback body in getContent and as the text shown by
        // message 4.
        errorMessage = "<div id='loading_hint'>" + context.getString(R.string.str_loading_resource) + "</div>";
        
        ad = new AlertDialog.Builder(context).create();
        ad.setTitle(R.string.content_dialog_title);
        ad.setMessage(context.getString(R.string.content_dialog_message));
        // setButton, setButton3 and setButton2 bind the positive, neutral and negative buttons,
        // all handled by onClick.
        ad.setButton(context.getString(R.string.content_dialog_button1), this);
        ad.setButton3(context.getString(R.string.content_dialog_button2), this);
        ad.setButton2(context.getString(R.string.content_dialog_button3), this);
        
        this.context = new WeakReference<Context>(context);
        this.sourceMessage = new WeakReference<com.wellalin.lezhi.bean.Message>(sourceMessage);
    }
    
    public String getTitle() {
        com.wellalin.lezhi.bean.Message sm = getArticle();
        return sm != null ? StringUtils.trim(sm.getTitle()) : "";
    }

    public String getUrl() {
        com.wellalin.lezhi.bean.Message sm = getArticle();
        return sm != null ? StringUtils.trim(sm.getFrom()) : "";
    }

    public String getArticleId() {
        com.wellalin.lezhi.bean.Message sm = getArticle();
        return sm != null ? sm.getFrom() : "";
    }
    
    public String getSummary() {
        return "";
    }
    
    /**
     * Returns null once release() has run, even if the message is still reachable, so the getters
     * above fall back to an empty string.
     */
    private com.wellalin.lezhi.bean.Message getArticle() {
        com.wellalin.lezhi.bean.Message sm = sourceMessage.get();
        if (sm == null || isRelease) {
            sm = null;
        }
        
        return sm;
    }
    
    /**
     * Posts to the caller's handler. When ResourceDao has the resource, it sends a what-3 message
     * carrying itemId and the resource. Otherwise it sends an empty what-4 message while
     * getResource queues a download. After release() the handler is null and nothing is sent.
     */
    public void loadArticle(final String sourceUrl, final String itemId) {
        Handler h = handler;
        if (h != null) {
            android.os.Message msg = h.obtainMessage(3);
            Resource resource = getResource(sourceUrl);
            if (resource == null) {
                h.sendEmptyMessage(4);
            } else {
                Bundle data = new Bundle();
                // Integer.valueOf throws NumberFormatException for a non-numeric or null itemId.
                data.putInt("itemId", Integer.valueOf(itemId));
                data.putParcelable("article", resource);

                msg.setData(data);

                h.sendMessage(msg);
            }
        }
    }
    
    public int getFontSize() {
        // 16 is returned when the context is gone or reading the setting throws.
        int size = 16;
        Context ctx = context.get();
        if (ctx != null) {
            try {
                size = SystemInfo.getDefaultFontSize(ctx);
            } catch (Exception ex) {
            }
        }

        return size;
    }

    public void saveFontSize(int fontSize) {
        Context ctx = context.get();
        if (ctx != null) {
            try {
                SystemInfo.setDefaultFontSize(ctx, fontSize);
            } catch (Exception ex) {
                // A failed write is retried once with Constants.DEFAULT_FONT_SIZE; an exception
                // from that retry propagates.
                SystemInfo.setDefaultFontSize(ctx, Constants.DEFAULT_FONT_SIZE);
            }
        }
    }

    private String savedContent;
    private volatile Resource loadedResource;

    /** BookmarkContent取到资源后交给页面：以后getContent用它，并重新加载正文 */
    public void showResource(Resource resource) {
        // A non-null loadedResource makes getContent ignore savedContent and render this resource
        // instead.
        loadedResource = resource;
        execHandler.sendEmptyMessage(2);
    }

    public void asyncGetContent(final String sourceUrl) {
        // Message 3 asks the page to load related articles before the body is ready.
        execHandler.sendEmptyMessage(3);
        if (!loadThread.isShutdown()) {
            loadThread.execute(new Runnable() {
                public void run() {
                    try {
                        // savedContent is written on the pool thread and returned by the next
                        // getContent call; message 2 then tells the page to load the body.
                        savedContent = BookmarkJavascriptImpl.this.getContent(sourceUrl);

                        Message msg = execHandler.obtainMessage(2);
                        msg.obj = sourceUrl;
                        execHandler.sendMessage(msg);
                    } catch (Exception ex) {
                        Log.e(TAG, "Exception", ex);
                        // Any failure, including one inside getContent, ends in message 4 showing
                        // errorMessage.
                        execHandler.sendEmptyMessage(4);
                    }
                }
            });
        }
    }
    
    /**
     * On a cache miss, retrieveMessageResourceFromInternet is queued on ThreadPool and null is
     * returned at once, so callers must ask again later. Lookup exceptions are logged and also
     * give null.
     */
    public Resource getResource(final String sourceUrl) {
        Resource r = null;
        try {
            r = ResourceDao.instance().getResourceBySource(sourceUrl);
            if (r == null) {
                ThreadPool.getInstance().addTaskToQueue(new Runnable() {

                    @Override
                    public void run() {
                        LezhiBookmarkServices.getInstance().retrieveMessageResourceFromInternet(sourceUrl);
                    }
                    
                });
                return null;
            }
        } catch (Exception ex) {
            Log.e(TAG, "getArticle::Exception", ex);
        } finally {
            // A return inside finally overrides both the result and any earlier return, so after
            // release() the answer is always null.
            if (isRelease) {
                return null;
            }            
        }
                
        return r;
    }
    
    public String getContent(final String sourceUrl) {
        String content = "";
        // savedContent is used only when no resource was pushed through showResource. Otherwise
        // the pushed resource, or a fresh lookup by the message's from value, is rendered.
        if (!TextUtils.isEmpty(savedContent) && loadedResource == null) {
            content = savedContent;
        } else {
            Resource article = loadedResource != null ? loadedResource : getResource(getArticle().getFrom());
            if (article != null) {
                // Every "src=" becomes the bundled placeholder image plus a source_url attribute:
                // <img src="a.jpg"> turns into <img src='…/content_picture.png'
                // source_url="a.jpg">, keeping the real address.
                content = article.getContent().replace("src=", "src='file:///android_asset/images/content_picture.png' source_url=");
            } else {
                content = errorMessage;
            }
        }

        return content;
    }

    public String getRelatedArticle(long articleId) {
        return "";
    }

    public String buildRelatedList(List<Article> list) {
        return "";
    }
    
    /**
     * Maps a remote picture to image/article_pic/<saved name> under the SD path. If that file
     * exists, its path is returned and recorded. Otherwise the remote path is recorded, a download
     * starts and "" is returned; the page learns of the file through message 1, which calls
     * calFunc(path, index).
     */
    public String loadPic(final String path, int index, final String calFunc) {
        String fileName = FileHelper.getSavedFileName(path);
        final String s = FileHelper.getSDPATH() + "image/article_pic/" + fileName;
        String c;
        if (fileHelper.fileIsExists(s)) {
            c = s;
            picSet.add(s);
        } else {
            c = "";
            picSet.add(path);
            final Bundle b = new Bundle();
            b.putString("picPath", s);
            b.putString("callback", calFunc);
            b.putString("index", String.valueOf(index));
            // The callback checks the file again before swapping the remote address for the local
            // one in picSet and posting message 1. With calFunc "show" and index 2, the page
            // receives javascript:show('<local path>',2).
            c = AsyncImageLoader.getInstance().loadDrawableForLocalCache(path, index, "article_pic/", fileName, new AsyncImageLoader.ImageCallback() {
                public void imageLoaded(Drawable imageDrawable, Integer position) {
                    if (fileHelper.fileIsExists(s)) {
                        picSet.remove(path);
                        picSet.add(s);
                        
                        android.os.Message m = execHandler.obtainMessage(1);
                        m.setData(b);
                        execHandler.sendMessage(m);
                    }
                }
            });
            // A non-empty return means the loader already had the image, so message 1 is posted at
            // once instead of waiting for the callback.
            if (!TextUtils.isEmpty(c)) {
                android.os.Message m = execHandler.obtainMessage(1);
                m.setData(b);
                execHandler.sendMessage(m);
            }
            c = "";
        }
        
        return c;
    }
    
    public void displayImg(String path) {
        Context ctx = context.get();
        if (ctx != null) {
            Set<String> ps = getPicSet();
            Intent i = new Intent(LezhiApplication.getContext(), AlbumActivity.class);
            i.putExtra("path", path);
            // The array comes from a copy of picSet, so later additions do not change what
            // AlbumActivity receives. FLAG_ACTIVITY_NEW_TASK lets startActivity work when ctx is
            // not an Activity.
            i.putExtra("paths", ps.toArray(new String[ps.size()]));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        }
    }
    
    /**
     * Returns true, leaving the link to the page, when url is empty, or relative with no
     * sourceUrl. Otherwise it resolves a relative url against sourceUrl, shows the dialog and
     * returns false. Any url starting with "http", https included, is used as is.
     */
    public boolean postDialog(String url, String sourceUrl) {
        destUrl = url;
        
        boolean res = true;
        if (!TextUtils.isEmpty(url)) {
            if (!url.startsWith("http")) {
                if (TextUtils.isEmpty(sourceUrl)) {
                    return true;
                }
                destUrl = StringUtils.getAbsoluteAddress(sourceUrl, url);
            }
            ad.show();
            res = false;
        }
        
        return res;
    }
    
    /**
     * Bound to the main looper, so every WebView.loadUrl runs on the UI thread whichever thread
     * posts. Messages are dropped once the WebView reference is gone.
     */
    private Handler execHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            WebView wb = webview.get();
            if (wb != null) {
                String content;
                switch (msg.what) {
                case 2: // 加载正文
                    content = "javascript:loadContent(1)";
                    wb.loadUrl(content);
                    break;
                case 3: // 加载相关文章
                    content = "javascript:loadRelatedArticles(1)";
                    wb.loadUrl(content);
                    break;
                case 4: // 显示错误信息（转义后作为一个脚本字符串）
                    // Backslashes are doubled before quotes are escaped, so it's becomes it\'s and
                    // the backslash just added is not doubled again; the reverse order would break
                    // the script string.
                    wb.loadUrl("javascript:showErrorMessage('" + errorMessage.replace("\\", "\\\\").replace("'", "\\'") + "')");
                    break;
                case 1: // 图片已加载，回调页面
                    Bundle b = msg.getData();
                    if (b != null) {
                        String path = b.getString("picPath");
                        String cf = b.getString("callback");
                        String index = b.getString("index");
                        // All three values must be present, or no call is made.
                        if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(cf) && !TextUtils.isEmpty(index)) {
                            content = "javascript:" + cf + "('" + path + "'," + index + ")";
                            wb.loadUrl(content);
                        }
                    }
                    break;
                default:
                    break;
                }
            }
        }
    };

    public void onClick(DialogInterface dialog, int which) {
        Context ctx = context.get();
        if (ctx != null) {
            // The dialog button constants are negative (BUTTON_POSITIVE is -1), so which is made
            // positive and compared with the negated constants: -1 becomes 1 and matches
            // -BUTTON_POSITIVE.
            which = Math.abs(which);
            switch (which) {
            case -DialogInterface.BUTTON_POSITIVE:
                Intent i = new Intent();
                i.setAction(Intent.ACTION_VIEW);
                // The positive button opens destUrl in an external viewer via ACTION_VIEW, the
                // neutral one opens it in BrowserActivity, and the negative one only closes the
                // dialog.
                Uri uri = Uri.parse(destUrl);
                i.setData(uri);
                ctx.startActivity(i);
                break;
            case -DialogInterface.BUTTON_NEGATIVE:
                dialog.dismiss();
                break;
            case -DialogInterface.BUTTON_NEUTRAL:
                Intent intent = new Intent(ctx, BrowserActivity.class);
                intent.putExtra("url", destUrl);
                ctx.startActivity(intent);
                break;
            default:
                break;
            }
        }
    }
    
    public void release() {
        // After this, getArticle and getResource return null, pending picture messages are
        // removed, and loadArticle sends nothing; webview.clear() makes execHandler skip any other
        // queued message.
        isRelease = true;
        context.clear();
        webview.clear();
        picSet.clear();
        execHandler.removeMessages(1);
        handler = null;
    }
    
    public void openSourceLink() {
        Context ctx = context.get();
        if (ctx != null) {
            Intent i = new Intent(context.get(), BrowserActivity.class);
            String s = getUrl();
            i.putExtra("url", s);
            ctx.startActivity(i);
        }
    }
    
    private Set<String> getPicSet() {
        // Returns a copy, so the caller can iterate while picSet keeps changing.
        return new HashSet<String>(picSet);
    }
    
    public String getFrom() {
        com.wellalin.lezhi.bean.Message msg = sourceMessage.get();
        return msg != null ? StringUtils.trim(msg.getFrom()) : "";
    }
    
    public String getCreatedAt() {
        com.wellalin.lezhi.bean.Message msg = sourceMessage.get();
        // Reads the weak reference directly rather than through getArticle, so this still answers
        // after release() while the message is reachable.
        return msg != null ? StringUtils.formatDate(new Date(msg.getMilliseconds())) : "";
    }
}

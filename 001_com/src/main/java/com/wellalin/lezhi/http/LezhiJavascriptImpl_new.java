/*
 * Serves one article to a WebView page and drives the page's script functions. Article data comes
 * from ArticleCache first and from ArticleServices otherwise. asyncGetContent fetches on a shared
 * background pool, then posts to execHandler on the main looper, which calls loadContent,
 * loadRelatedArticles or showErrorMessage in the page. Related-article HTML is built from Template
 * strings, with titles cropped to the screen width, and every image path handed out by loadPic is
 * recorded for the album view. After release, the weak references are cleared and every article
 * lookup yields null, so late calls return empty or error values.
 */
package com.wellalin.lezhi.http;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebView;

import com.wellalin.lezhi.activity.AlbumActivity;
import com.wellalin.lezhi.activity.BrowserActivity;
import com.wellalin.lezhi.activity.R;
import com.wellalin.lezhi.bean.Article;
import com.wellalin.lezhi.bean.ArticleImpl;
import com.wellalin.lezhi.business.ArticleServices;
import com.wellalin.lezhi.cache.ArticleCache;
import com.wellalin.lezhi.constant.Constants;
import com.wellalin.lezhi.constant.Template;
import com.wellalin.lezhi.info.SystemInfo;
import com.wellalin.lezhi.utils.AsyncImageLoader;
import com.wellalin.lezhi.utils.FileHelper;
import com.wellalin.lezhi.utils.LezhiApplication;
import com.wellalin.lezhi.utils.NetUtils;
import com.wellalin.lezhi.utils.StringUtils;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressLint("HandlerLeak")
public class LezhiJavascriptImpl_new implements DialogInterface.OnClickListener {
    /**
     * Context, WebView and source article are held weakly. Every use re-reads them and skips its
     * work when they have been collected.
     */
    private WeakReference<Context> context;
    private WeakReference<WebView> webview;
    /**
     * Handler supplied by the caller, which loadArticle posts to. release sets it to null, so
     * loadArticle copies it to a local first and a release in between cannot turn the send into a
     * null dereference.
     */
    private Handler handler;
    private WeakReference<Article> sourceArt;

    private Set<String> picSet;
    private String errorMessage;
    private AlertDialog ad;

    /**
     * Written by postDialog and read later in onClick, when a dialog button is pressed.
     */
    private volatile String destUrl;

    private Paint paint = new Paint();
    private int maxWidth;
    private FileHelper fileHelper = new FileHelper();
    private String relatedItemTemplate = Template.getInstance().getRelatedItemTemplate();
    private String relatedListTemplate = Template.getInstance().getRelatedListTemplate();

    public LezhiJavascriptImpl_new(Handler handler, Context context,WebView wv, Article sourceArt) {
        this.handler = handler;
        this.webview = new WeakReference<WebView>(wv);
        this.picSet = new HashSet<String>();
        this.errorMessage = context.getString(R.string.content_error_get);

        // Built once and reused by every postDialog call. button1 becomes the positive button,
        // button2 (via setButton3) the neutral one and button3 (via setButton2) the negative one;
        // onClick maps them to the system viewer, BrowserActivity and dismiss.
        ad = new AlertDialog.Builder(context).create();
        ad.setTitle(R.string.content_dialog_title);
        ad.setMessage(context.getString(R.string.content_dialog_message));
        ad.setButton(context.getString(R.string.content_dialog_button1), this);
        ad.setButton3(context.getString(R.string.content_dialog_button2), this);
        ad.setButton2(context.getString(R.string.content_dialog_button3), this);

        this.context = new WeakReference<Context>(context);
        this.sourceArt = new WeakReference<Article>(sourceArt);
    }

    public String getTitle() {
        Article art = getArticle();
        return art != null ? art.getTitle() : "";
    }

    public String getUrl() {
        Article art = getArticle();
        return art != null ? art.getUrl() : "";
    }

    public long getArticleId() {
        Article art = getArticle();
        return art != null ? art.getArticleId() : -1;
    }

    public String getSummary() {
        Article art = getArticle();
        return art != null ? art.getSummary() : "";
    }

    /**
     * Returns null both when the source article was collected and after release, so the public
     * getters fall back to "", -1 or "".
     */
    private Article getArticle() {
        Article art = sourceArt.get();
        if (art == null || isRelease) {
            art = null;
        }
        return art;
    }

    /**
     * Posts what=3 to the caller's handler with a Bundle holding itemId and the article, or an
     * empty what=4 when neither cache nor service yields the article. itemId must be a decimal
     * integer string, or Integer.valueOf throws.
     */
    public void loadArticle(long articleId,String itemId) {
        Handler h = handler;
        if (h != null) {
            Message msg = h.obtainMessage(3);
            Article a = getArticle(articleId);
            if (a == null) {
                h.sendEmptyMessage(4);
            } else {
                Bundle item = new Bundle();
                item.putInt("itemId", Integer.valueOf(itemId));
                item.putParcelable("article", a);
                msg.setData(item);
                h.sendMessage(msg);
            }
        }
    }

    /**
     * Falls back to 16 when the context is gone or when reading the stored size throws.
     */
    public int getFontSize() {
        int fontSize = 16;
        Context ctx = context.get();
        if (ctx != null) {
            try {
                fontSize = SystemInfo.getDefaultFontSize(ctx);
            } catch (Exception ex) {
            }
        }
        return fontSize;
    }

    public void saveFontSize(int fontSize) {
        Context ctx = context.get();
        if (ctx != null) {
            try {
                // If storing the requested size throws, the constant default is stored instead,
                // and that second call is not guarded.
                SystemInfo.setDefaultFontSize(ctx, fontSize);
            } catch (Exception ex) {
                SystemInfo
                        .setDefaultFontSize(ctx, Constants.DEFAULT_FONT_SIZE);
            }
        }
    }

    /**
     * One static cached pool shared by all instances, so fetches from several pages run on
     * parallel threads.
     */
    private static ExecutorService loadThread = Executors.newCachedThreadPool();

    /**
     * Returns nothing; the page is told through execHandler. After release the id is -1, the fetch
     * still runs, and getArticle yields null.
     */
    public void asyncGetContent() {

        final long articleId = getArticleId();
        Article art = sourceArt.get();
        String content = ArticleCache.getArticleById(articleId);

        // If content is not set and sourceArt has been set (from feed), use the sourceArt's content
        if (content == null && art != null && art.getArticleId() == articleId && !TextUtils.isEmpty(art.getContent())) {
            // Seeding the cache with the feed copy lets the later getArticle call read it instead
            // of asking ArticleServices.
            ArticleCache.saveArticle(articleId, art.toJSONString());
        }

        if (!loadThread.isShutdown()) {
            loadThread.execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        // The returned HTML is discarded here. Only an exception from the lookup
                        // matters, and it diverts to the what=4 error path.
                        getContent();
                        Message msg = execHandler.obtainMessage(2);
                        msg.obj = articleId;
                        // Both page calls are posted with the same 500 ms delay, what=2 first, so
                        // on the single main looper loadContent runs before loadRelatedArticles.
                        execHandler.sendMessageDelayed(msg, 500);
                        Message newMsg = execHandler.obtainMessage(3, articleId);
                        execHandler.sendMessageDelayed(newMsg, 500);
                    } catch (Exception e) {
                        Log.e("LezhiJavascriptImpl", "Exception", e);
                        execHandler.sendEmptyMessage(4);
                    }
                }
            });
        }
    }

    /**
     * Runs on the main looper so that WebView.loadUrl is called on the UI thread, and it drops
     * messages once the WebView is collected. what=2 and 3 carry the article id as a Long in obj;
     * what=4 carries nothing.
     */
    private Handler execHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            WebView wb = webview.get();
            if (wb != null) {
                Long articleId = (Long) msg.obj;
                String js;
                switch (msg.what) {
                case 2:
                    if (articleId == null || articleId == 0)
                        articleId = 0L;
                    js = "javascript:loadContent()";
                    wb.loadUrl(js);
                    break;
                case 3:
                    if (articleId == null || articleId == 0)
                        articleId = 0L;
                    // The id is spliced into the script call, so id 42 gives
                    // javascript:loadRelatedArticles(42).
                    js = "javascript:loadRelatedArticles(" + articleId + ")";
                    wb.loadUrl(js);
                    break;
                case 4:
                    // errorMessage is inserted between single quotes unchanged, so the resource
                    // text must not contain a single quote.
                    js = "javascript:showErrorMessage('" + errorMessage
                            + "')";
                    wb.loadUrl(js);
                    break;
                }
            }
        }
    };

    /**
     * Set by release and read by background fetches on other threads, hence volatile.
     */
    private volatile boolean isRelease = false;

    /**
     * Prefers the cached JSON and falls back to ArticleServices when the cache has nothing for the
     * id. Any exception is logged and turned into null.
     */
    public Article getArticle(long articleId) {
        Article art = null;
        try {
            String rawData = ArticleCache.getArticleById(articleId);

            // Try to get content from cache firstly
            if (TextUtils.isEmpty(rawData)) {
                art = ArticleServices.Instance().getArticleById(articleId);
            } else {
                art = new ArticleImpl(rawData);
            }
        } catch (Exception ge) {
            Log.e("LezhiJavascriptImpl", "getArticle::Exception", ge);
            return null;
        } finally {
            // If release, ignore the returned value
            if (isRelease) {
                return null;
            }
        }

        return art;
    }

    /**
     * Yields the article HTML, or errorMessage when the id is 0 or no article is found.
     */
    public String getContent() {
        long articleId = getArticleId();
        if (articleId == 0) {
            return errorMessage;
        }
        Article art = getArticle(articleId);
        if (art == null) {
            return errorMessage;
        }
        String content = art.getContent();
        // Every "src=" is rewritten so that images first show the bundled placeholder and keep
        // their real address in a source_url attribute. For example, <img src="a.jpg"> becomes
        // <img src='…content_picture.png' source_url="a.jpg">.
        content = content
                .replace("src=",
                        "src='file:///android_asset/images/content_picture.png' source_url=");
        return content;
    }

    /**
     * Returns "" for id 0 or a failed lookup; otherwise returns the related-list HTML.
     */
    public String getRelatedArticle(long articleId) {
        if (articleId == 0) {
            return "";
        }
        Article art = getArticle(articleId);
        // 获取失败时将返回为null
        if (art == null) {
            return "";
        }
        return buildRelatedList(art.getRelatedArticles());
    }

    /**
     * TextUtils.expandTemplate fills ^1 and ^2. Each item gets its zero-based index and cropped
     * title; the list template then gets the heading plus either the joined items or the
     * no-related text. A null or empty list therefore still yields a headed block.
     */
    public String buildRelatedList(List<Article> articles) {
        String list = "";
        StringBuilder sb = new StringBuilder();
        if (articles != null && articles.size() > 0) {
            for(int i=0;i<articles.size();i++){
                sb.append(TextUtils.expandTemplate(relatedItemTemplate, String.valueOf(i), cropTitle(articles.get(i).getTitle())));
            }
            StringBuilder relatedArticles = new StringBuilder(TextUtils.expandTemplate(relatedListTemplate,
                    LezhiApplication.getContext().getString(R.string.content_text_related_item),
                    sb));
            list = relatedArticles.toString();
        } else {
            StringBuilder noRelateArticle = new StringBuilder(TextUtils.expandTemplate(relatedListTemplate,
                    LezhiApplication.getContext().getString(R.string.content_text_related_item),
                    LezhiApplication.getContext().getString(R.string.content_no_related)));
            list = noRelateArticle.toString();
        }

        return list;
    }

    public String loadPic(String originPath) {
        Log.d("test", originPath);
        String path;
        String fileName = FileHelper.getSavedFileName(originPath);

        path = FileHelper.getSDPATH() + "image/article_pic/"
                + fileName;
        if (fileHelper.fileIsExists(path)) {
            picSet.add(path);
            path = "file://" + path;
        } else {
            picSet.add(originPath);
            AsyncImageLoader.getInstance().loadDrawableForLocalCache(originPath,
                    0, "article_pic/", fileName, null);

            // 无网络情况下将返回为空
            if (!NetUtils.isConnect(LezhiApplication.getContext()))
                path = null;
            else
                path = originPath;
        }
        return path;
    }

    /**
     * Opens AlbumActivity on the tapped path together with a snapshot of all recorded paths.
     * NEW_TASK allows the start from a context that is not an activity.
     */
    public void displayImg(String path) {
        Context ctx = context.get();
        if (ctx != null) {
            Set<String> ps = getPicSet();
            Intent intent = new Intent(LezhiApplication.getContext(),
                    AlbumActivity.class);
    
            intent.putExtra("path", path);
            intent.putExtra("paths", ps.toArray(new String[ps.size()]));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        }
    }

    /**
     * Returns true without showing a dialog when url is empty, or when it is relative and there is
     * no base. Otherwise it resolves a relative url against baseUrl, shows the dialog and returns
     * false.
     */
    public boolean postDialog(String url, String baseUrl) {
        destUrl = url;
        if (!TextUtils.isEmpty(url)) {
            if (!url.startsWith("http")) {
                if (TextUtils.isEmpty(baseUrl))
                    return true;
                destUrl = StringUtils.getAbsoluteAddress(baseUrl, url);
            }
            ad.show();
            return false;
        }
        return true;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Context ctx = context.get();
        if (ctx != null) {
            // DialogInterface button constants are negative (-1 positive, -2 negative, -3
            // neutral), so the cases match on the absolute value. Neutral opens BrowserActivity,
            // positive hands destUrl to the system ACTION_VIEW, and negative only dismisses.
            switch (Math.abs(which)) {
            case -DialogInterface.BUTTON_NEUTRAL:
                Intent it = new Intent(ctx, BrowserActivity.class);
                it.putExtra("url", destUrl);
                ctx.startActivity(it);
                break;
            case -DialogInterface.BUTTON_POSITIVE:
                Intent i = new Intent();
                i.setAction(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(destUrl);
                i.setData(uri);
                ctx.startActivity(i);
                break;
            case -DialogInterface.BUTTON_NEGATIVE:
                dialog.dismiss();
            }
        }
    }

    /**
     * Runs again on every cropTitle call. The width budget is twice the screen width minus 270, so
     * a 720-pixel screen gives 1170. With no context it falls back to 240 and leaves the paint
     * unchanged.
     */
    private void initPaint() {
        // 根据机型调整相对每行字符数量
        Context ctx = context.get();
        if (ctx == null) {
            maxWidth = 240;
            return;
        }
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        maxWidth = dm.widthPixels * 2 - 270;
        paint.setTextSize(16f);
        paint.setTypeface(Typeface.SANS_SERIF);
    }
    /**
     * Sums each character's measured width plus 4; the int += float truncates after each addition.
     * Once the sum passes maxWidth, up to four kept characters are replaced by an ellipsis. For
     * example, at 14 per character and a budget of 1170, 83 characters reach 1162 and the 84th
     * makes 1176, so 79 characters plus "…" remain.
     */
    private String cropTitle(String sourceTitle){
        initPaint();
        if(!TextUtils.isEmpty(sourceTitle)){
            int tempWidth=0;
            StringBuilder builder = new StringBuilder();
            for(int i=0;i< sourceTitle.length();i++){
                if(i+1 <= sourceTitle.length()){
                    String temp = sourceTitle.substring(i,i+1);
                    float charWidth = paint.measureText(temp) + 4.0f;
                    tempWidth += charWidth;

                    if(tempWidth > maxWidth){
                        builder = builder.delete(Math.max(0, builder.length()-4),builder.length()).append("…");
                        break;
                    }else{
                        builder.append(temp);
                    }
                }

            }
             return  builder.toString();
        }
        return "";
    }
    /**
     * Afterwards getArticle yields null, loadArticle posts nothing, and fetches still running in
     * the background finish without effect, since execHandler finds no WebView.
     */
    public void release() {
        isRelease = true;
        this.context.clear();
        this.webview.clear();
        this.picSet.clear();
        this.execHandler.removeMessages(1);

        this.handler = null;
    }

    /**
     * Opens the article's own url in BrowserActivity.
     */
    public void openSourceLink() {
        Context ctx = context.get();
        if (ctx != null) {
            Intent intent = new Intent(context.get(), BrowserActivity.class);
            String url = getUrl();
            intent.putExtra("url", url);
            ctx.startActivity(intent);
        }
    }

    /**
     * Returns a copy, so the array put into the album intent is unaffected by later loadPic or
     * release calls.
     */
    private Set<String> getPicSet() {
        return new HashSet<String>(picSet);
    }
}

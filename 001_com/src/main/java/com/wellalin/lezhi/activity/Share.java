/*
 * Lets the user compose a short post about an article and either publish it directly through
 * WeiboBLL or pass it to the BShare share list for other platforms. initView reads url, title,
 * sourceId, thumbnail, topic and mention from the intent extras and prefills the editor. It also
 * queues a MyCall on the ThreadPool that loads the image bytes and shows the thumbnail. The
 * platform button waits on that Future before opening the share list; the post button runs
 * PostShareTask. Share-list results come back through handler (what 1 = success, 2 = failure), and
 * a TextWatcher keeps the counters in step and trims text past 140 characters.
 */
package com.wellalin.lezhi.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrilin.BShare;
import com.fenrilin.core.BSShareItem;
import com.fenrilin.core.Config;
import com.fenrilin.core.DefaultHandler;
import com.fenrilin.core.PlatformType;
import com.fenrilin.core.ShareResult;
import com.wellalin.lezhi.business.ArticleServices;
import com.wellalin.lezhi.business.WeiboBLL;
import com.wellalin.lezhi.exception.NullOrEmptyException;
import com.wellalin.lezhi.info.UserInfo;
import com.wellalin.lezhi.utils.AsyncImageLoader;
import com.wellalin.lezhi.utils.EmailUtils;
import com.wellalin.lezhi.utils.FileHelper;
import com.wellalin.lezhi.utils.ImageUtils;
import com.wellalin.lezhi.utils.LezhiApplication;
import com.wellalin.lezhi.utils.NetUtils;
import com.wellalin.lezhi.utils.thread.ThreadPool;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import weibo4j.model.Status;

public class Share extends Activity {
  /**
   * Key of an optional byte-array extra holding image bytes; MyCall and PostShareTask read it
   * before falling back to the thumbnail URL.
   */
  private static final String KEY_IMG_ARRAY = "imgArray";
  private static final String TOPIC = "topic";
  private static final String MENTION = "mention";

  /**
   * Reassigned each time the share list is opened.
   */
  private BShare bshare;
  private Intent intent;
  private EditText editText;
  private ImageButton atButton;
  private Button moreButton;
  private Bundle bundle;
  private FileHelper fileHelper;
  private TextView textViewAlready;
  private TextView textViewRemain;
  private ImageView ivThumbnail;
  private ProgressDialog mProgressDlg;
  /**
   * Counter texts shown when there is no title to prefill; 140 matches MAX_TEXT_LENGTH in the
   * watcher.
   */
  private String alreadyCount = "0";
  private String remainCount = "140";
  private String url;
  private String title;
  private String topic;
  private String mention;
  private byte[] img;
  /**
   * -1 when the extra is absent; used to look up the article for the email body.
   */
  private long sourceId;
  private String thumbnail;
  /**
   * Read inside the BShare onShareStart callbacks; when empty, email falls back to the title and
   * url.
   */
  private volatile String emailHtml;
  // 是否分享图片.
  private boolean isShareImg;
  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    MobclickAgent.onError(this);
    // 去掉app名变题名
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    fileHelper = new FileHelper();
    setContentView(R.layout.share_post);

    this.initShareCredential();
    // Starts true; tapping the thumbnail clears it so PostShareTask posts text only.
    isShareImg = true;

    // Must run after setContentView because initView looks up views by id.
    initView();
  }

  private void initShareCredential() {

    // Sets BShare's global config before any share list is shown.
    Config.configObject().setAutoCloseShareList(false);
  }

  private void initView() {
    // One dialog is reused by the share-list image wait and by PostShareTask; it is cancelable so
    // the user can dismiss a long wait.
    mProgressDlg = new ProgressDialog(this);
    mProgressDlg.setTitle(getText(R.string.share_dialog_title));
    mProgressDlg.setMessage(getText(R.string.share_dialog_message));
    mProgressDlg.setIndeterminate(true);

    mProgressDlg.setCancelable(true);
    
    intent = this.getIntent();
    // 获取源数据.
    bundle = intent.getExtras();
    url = bundle.getString("url");
    title = bundle.getString("title");
    sourceId = bundle.getLong("sourceId", -1);
    thumbnail = bundle.getString("thumbnail");
    topic = bundle.getString("topic");
    mention = bundle.getString("mention");

    ivThumbnail = (ImageView) findViewById(R.id.share_img_thumbnail);
    ivThumbnail.setClickable(true);
    // Hides the thumbnail with INVISIBLE, which keeps its layout space, and opts the direct post
    // out of the image.
    ivThumbnail.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        isShareImg = false;
        view.setVisibility(View.INVISIBLE);
      }
    });

    // Final so both share-list paths and their callbacks use the same item; image and content are
    // filled just before the list is shown.
    final BSShareItem shareItem = new BSShareItem();
    shareItem.setUrl(url);
    shareItem.setTitle(title);
    shareItem.setImg(img);
    // Built synchronously on the UI thread from the article found by sourceId.
    emailHtml =
        EmailUtils.getHtmlStringForArticle(this, ArticleServices.Instance()
            .getArticleById(sourceId));

    /**
     * Export images for sharing before invoking share menu
     */
    final Future<?> future =
        ThreadPool.getInstance().addTask(new MyCall(handler));

    moreButton = (Button) findViewById(R.id.bt_platform_selector);
    moreButton.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        byte[] img = null;
        // Three cases: still loading, where an AsyncTask waits on the Future off the UI thread
        // behind the progress dialog; already done, where the result is read directly; or a null
        // Future, which shares without an image.
        if (future != null && !future.isDone()) {
          AsyncTask<Object, Object, byte[]> task =
              new AsyncTask<Object, Object, byte[]>() {

                @Override
                protected void onPreExecute() {

                  mProgressDlg.show();
                }

                @Override
                protected byte[] doInBackground(Object... params) {
                  try {
                    // Blocks the background thread until MyCall finishes; any exception is logged
                    // and null returned, so the list still opens without an image.
                    return ((byte[]) future.get());
                  } catch (InterruptedException e) {
                    Log.e("Share", "InterruptedException", e);
                  } catch (ExecutionException e) {
                    Log.e("Share", "ExecutionException", e);
                  } catch (Exception e) {
                    Log.e("Share", "Exception", e);
                  }
                  return null;
                }

                @Override
                protected void onPostExecute(byte[] result) {
                  // hide rather than dismiss, so the same dialog can be shown again later.
                  mProgressDlg.hide();
                  shareItem.setImg(result);
                  shareItem.setContent(editText.getText().toString());

                  bshare = BShare.instance(Share.this.getApplicationContext());
                  bshare.showShareList(Share.this, shareItem,
                      new DefaultHandler() {
                        @Override
                        public void onShareStart(PlatformType platform,
                          BSShareItem shareItem) {
                          // Email gets the article HTML, or the title and url when it is empty;
                          // other platforms re-read the editor at share start, so edits made after
                          // opening the list are included.
                          if (platform == PlatformType.EMAIL) {
                            shareItem.setContent(TextUtils.isEmpty(emailHtml) ? title
                              + " " + url
                              : emailHtml);
                          } else {
                            shareItem.setContent(editText.getText().toString());
                          }
                        }

                        @Override
                        public void onShareComplete(PlatformType platform,
                          ShareResult sr) {
                          // Results go to handler as what codes so the toasts run on the UI
                          // thread.
                          if (sr.isSuccess()) {
                            handler.sendEmptyMessage(1);
                          } else {
                            handler.sendEmptyMessage(2);
                          }
                        }

                      });
                }

                @Override
                protected void onCancelled() {
                  mProgressDlg.hide();
                }
              };
          // Returning here keeps the listener from falling through and opening a second list.
          task.execute();
          // the task shows the share list once the image is ready
          return;
        } else if (future != null && future.isDone()) {
          try {
            // The Future is done, so get does not block; an exception leaves img null.
            img = (byte[]) future.get();
          } catch (Exception e) {
            Log.e("Share", "Exception", e);
          }
        }
        // Reached when the Future is done or null.
        shareItem.setImg(img);
        shareItem.setContent(editText.getText().toString());

        bshare = BShare.instance(Share.this);
        bshare.showShareList(Share.this, shareItem, new DefaultHandler() {
          @Override
          public void onShareStart(PlatformType platform, BSShareItem shareItem) {
            if (platform == PlatformType.EMAIL) {
              shareItem.setContent(TextUtils.isEmpty(emailHtml) ? title + " "
                + url : emailHtml);
            } else {
              shareItem.setContent(editText.getText().toString());
            }
          }

          @Override
          public void onShareComplete(PlatformType platform, ShareResult sr) {
            if (sr.isSuccess()) {
              handler.sendEmptyMessage(1);
            } else {
              handler.sendEmptyMessage(2);
            }
          }

        });

      }
    });

    atButton = (ImageButton) findViewById(R.id.btn_at);
    atButton.setClickable(true);
    atButton.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        Intent i = new Intent();
        i.setClass(Share.this, FriendListEditor.class);
        // The request code lets onActivityResult insert the chosen friend's name.
        startActivityForResult(i, FROM_FRIEND_LIST_EDITOR);
      }
    });

    editText = (EditText) findViewById(R.id.etComment);
    editText.requestFocus();
    // title.length() >= 0 holds for any string, so only a null title skips this block.
    if (title != null && title.length() >= 0) {
      // Example: a 120-character title becomes its first 100 characters plus "..." (103), then
      // gets " " and the url; a topic wraps the front as "#topic#", and a mention adds " @name" at
      // the end.
      if (title.length() > 100)
        title = title.substring(0, 100) + "...";
      title += " " + url;
      if (!TextUtils.isEmpty(topic)) {
        title = "#" + topic + "#" + title;
      }
      if (!TextUtils.isEmpty(mention)) {
        title += " @" + mention;
      }

      editText.setText(title);
      // The watcher is attached only after setText, so a prefill over 140 characters is not
      // trimmed here, and the remaining count goes negative, e.g. 150 characters shows -10.
      alreadyCount = String.valueOf(title.length());
      remainCount = String.valueOf(140 - title.length());
      Log.d("remainCount", remainCount + "iiii");
    }
    editText.addTextChangedListener(watcher);

    textViewAlready = (TextView) findViewById(R.id.tvAlready);
    textViewAlready.setText(alreadyCount);
    textViewRemain = (TextView) findViewById(R.id.tvRemain);
    textViewRemain.setText(remainCount);

    ((Button) findViewById(R.id.btCommentPost))
        .setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            // Empty text is replaced by "RT", so PostShareTask always receives non-empty content.
            String content = editText.getText().toString();
            if (TextUtils.isEmpty(content)) {
              content = "RT";
            }
            new PostShareTask().execute(content);
          }
        });

    ((Button) findViewById(R.id.btCommentCancel))
        .setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            finish();
          }
        });

    // User not login
    Long lezhiUserId =
        ((LezhiApplication) getApplication()).getLezhiUserId();
    // A null or non-positive id opens Login with action "share"; this activity is not finished and
    // stays underneath.
    if (lezhiUserId == null || lezhiUserId <= 0) {

      Intent i = new Intent(this.getApplicationContext(), Login.class);
      i.setAction("share");
      startActivity(i);
    }

  }

  private static final int FROM_FRIEND_LIST_EDITOR = 1;

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case FROM_FRIEND_LIST_EDITOR:
        // Acts only on RESULT_OK with data; replaces the selection, or inserts at the caret when
        // start equals end, with "@name ". min/max handles a selection made right to left.
        if (data != null && resultCode == RESULT_OK) {
          String friendName = data.getStringExtra("friend_name");
          int editTextSelectionStart = editText.getSelectionStart();
          int editTextSelectionEnd = editText.getSelectionEnd();
          if (!TextUtils.isEmpty(friendName)) {
            editText.getText().replace(
                Math.min(editTextSelectionStart, editTextSelectionEnd),
                Math.max(editTextSelectionStart, editTextSelectionEnd),
                "@" + friendName + " ");
          }
        }
        break;
      default:
    }
    super.onActivityResult(requestCode, resultCode, data);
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
   * Keeps the counters current and caps the editor at MAX_TEXT_LENGTH characters.
   */
  private TextWatcher watcher = new TextWatcher() {
    private CharSequence temp;
    private int selectionStart;
    private int selectionEnd;
    private static final int MAX_TEXT_LENGTH = 140;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
        int after) {
      temp = s;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      // Runs on every change, including prefills and deletions made by afterTextChanged.
      textViewAlready.setText(String.valueOf(s.length()));
      textViewRemain.setText(String.valueOf(MAX_TEXT_LENGTH - s.length()));
    }

    @Override
    public void afterTextChanged(Editable s) {
      selectionStart = editText.getSelectionStart();
      selectionEnd = editText.getSelectionEnd();
      // Removes the character just before the caret plus any selection; e.g. typing a 141st
      // character at the end leaves the caret at 141, so [140, 141) is deleted. The delete
      // re-triggers this watcher, which checks the length again.
      if (temp.length() > MAX_TEXT_LENGTH) {
        s.delete(Math.max(0, selectionStart - 1), selectionEnd);
        Toast.makeText(Share.this, R.string.share_too_much_word,
            Toast.LENGTH_SHORT).show();
      }
    }

  };

  /**
   * Receives the share-list results from the BShare callbacks and the thumbnail runnables posted
   * by MyCall; other what values are ignored.
   */
  private Handler handler = new Handler() {

    @Override
    public void handleMessage(Message msg) {
      if (msg.what == 1) {
        Toast.makeText(Share.this, R.string.share_success, Toast.LENGTH_SHORT)
            .show();
        // Success only records the result; the activity stays open on the share list.
        setResult(RESULT_OK, intent);
      } else if (msg.what == 2) {
        Toast.makeText(Share.this, R.string.share_failure, Toast.LENGTH_SHORT)
            .show();
      }
      super.handleMessage(msg);
    }

  };

  /**
   * Reads the cached thumbnail file for imgUrl from the SD path's image/thumbnail folder; returns
   * null if the file is missing or reading fails.
   */
  private byte[] initShareImg(String imgUrl) {
    String fileName =
        FileHelper.getSDPATH() + "/image/thumbnail/"
            + FileHelper.getSavedFileName(imgUrl);
    if (fileHelper.fileIsExists(fileName)) {
      try {
        InputStream is = new FileInputStream(fileName);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[255];
        // Copies 255 bytes at a time until read returns -1 at end of file.
        for (int n; (n = is.read(buf, 0, buf.length)) != -1;) {
          bos.write(buf, 0, n);
        }
        return bos.toByteArray();
      } catch (IOException e) {
        Log.e("Share", "IOException", e);
      }
    }
    return null;
  }

  /**
   * Publishes the text, and optionally an image, off the UI thread, then reports the outcome and
   * finishes the activity.
   */
  private class PostShareTask extends AsyncTask<String, String, weibo4j.model.Status> {
    private byte[] img;
    @Override
    protected void onPreExecute() {
      mProgressDlg.show();
      mProgressDlg.setCancelable(true);
    }

    @Override
    protected weibo4j.model.Status doInBackground(String... params) {
      weibo4j.model.Status status;

      // Image source order: the byte-array extra, then the thumbnail loaded through
      // AsyncImageLoader, otherwise no image.
      if (isShareImg) {
        img = Share.this.getIntent().getExtras().getByteArray(KEY_IMG_ARRAY);

        if (img == null && !TextUtils.isEmpty(thumbnail)) {
          Drawable drawable =
              AsyncImageLoader.getInstance().loadDrawable(
                  thumbnail, "thumbnail/",
                  FileHelper.getSavedFileName(thumbnail), null);
          img = ImageUtils.getBitmapByte(drawable);
        }
      } else {
        img = null;
      }
      // The post button always supplies one non-empty string.
      String data = params[0];
      // keep weibo content within the max length
      if (data.length() > 140) {
        data = data.substring(0, 140);
      }
      // photo weibo publish
      try {
        // Posts with an image only when bytes exist and image sharing is still on;
        // NullOrEmptyException becomes a null status, handled as a failure below.
        if (null != img && isShareImg) {
          status = WeiboBLL.Instance().returnStatus(data, img);
        } else {
          status = WeiboBLL.Instance().returnStatus(data);
        }
      } catch (NullOrEmptyException e) {
        Log.e("Share", e.toString());
        status = null;
      }
      return status;
    }

    @Override
    protected void onPostExecute(weibo4j.model.Status status) {
      if (mProgressDlg.isShowing()) {
        mProgressDlg.dismiss();
      }
      // Success means a status came back with a non-empty mid.
      if (status != null && !TextUtils.isEmpty(status.getMid())) {
        Toast.makeText(Share.this, R.string.share_success, Toast.LENGTH_SHORT)
            .show();
        // One-time prompt when a mention is set and the user has not yet been asked. Both buttons
        // set the flag so it is not shown again, and both finish. The return skips the common
        // finish below so the dialog can wait.
        if (!TextUtils.isEmpty(mention)
            && !UserInfo.isMentionedUser(getApplicationContext())) {
          final AlertDialog.Builder alerBuilder =
              new AlertDialog.Builder(Share.this);
          AlertDialog alert = alerBuilder.create();
          alert.setMessage(getString(R.string.add_mention) + mention);
          alert.setButton(
              getString(R.string.add_mention_ok),
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                  UserInfo.setMentionedUser(getApplicationContext(), true);
                  // createFriend runs on the pool queue, off the UI thread.
                  ThreadPool.getInstance().addTaskToQueue(new Runnable() {
                    @Override
                    public void run() {
                      WeiboBLL.Instance().createFriend(mention);
                    }
                  });

                  setResult(RESULT_OK, intent);
                  finish();
                }
              });
          alert.setButton2(getString(R.string.add_mention_cancel),
              new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                  UserInfo.setMentionedUser(getApplicationContext(), true);
                  setResult(RESULT_OK, intent);
                  finish();
                }
              });
          alert.show();
          return;
        }
      } else if (!NetUtils.isOnline(Share.this)) {
        Toast.makeText(Share.this, R.string.share_network_exception,
            Toast.LENGTH_SHORT).show();
      } else {
        Toast.makeText(Share.this, R.string.share_failure, Toast.LENGTH_SHORT)
            .show();
      }
      // Every outcome without the dialog, failure included, sets RESULT_OK and finishes.
      setResult(RESULT_OK, intent);
      finish();
    }

    @Override
    protected void onCancelled() {
      super.onCancelled();
    }
  }

  /**
   * Runs on the ThreadPool. It loads the share image bytes, shows them as the thumbnail, and
   * returns them as the Future's result for the platform button.
   */
  private class MyCall implements Callable<Object> {

    /**
     * Weak, so a queued task does not keep the handler reachable.
     */
    private WeakReference<Handler> handlerRef;

    public MyCall(Handler handler) {
      handlerRef = new WeakReference<Handler>(handler);
    }

    @Override
    public Object call() throws Exception {
      // If the handler has already been collected, nothing is loaded and the result is null.
      final Handler h = handlerRef.get();
      if (h != null) {
        byte[] bs =
            Share.this.getIntent().getExtras().getByteArray(KEY_IMG_ARRAY);
        // Fallback order: the extra bytes, then the cached thumbnail file; with neither, the
        // result is null.
        if (bs == null) {
          if (!TextUtils.isEmpty(thumbnail)) {
            // Reads only the cached file, so this can still return null.
            bs = Share.this.initShareImg(thumbnail);
          } else {
            return null;
          }
        }

        // show the thumbnail on the UI thread
        if (bs != null) {
          final byte[] imageBytes = bs;
          // Views may only be touched on the UI thread, so the bitmap update is posted through the
          // handler.
          h.post(new Runnable() {
            @Override
            public void run() {
              ivThumbnail.setImageBitmap(ImageUtils.decodeFile(imageBytes,
                  ivThumbnail.getWidth()));
              ivThumbnail.setVisibility(View.VISIBLE);
            }
          });
        }
        // These bytes become the Future's result read by the platform button.
        return bs;
      }

      return null;
    }

  };

}

/*
 * Shows the share editor for the item that BShare.showShareEditor stored, and finishes at once if
 * there is none. A text watcher keeps a count of the characters left, tapping the picture toggles
 * whether it is kept, and a platform grid toggles entries in the selected set. The share button
 * writes the edited text, and the dropped picture, into that same item, then calls BShare.share
 * for each selected platform in PLATFORMS order. The editor stays open if any platform must
 * authorize first.
 */
package com.fenrilin;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrilin.core.BSShareItem;
import com.fenrilin.core.PlatformType;
import com.fenrilin.utils.BSUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * 分享编辑器: 编辑文字(140 字计数), 保留或去掉图片, 选平台, 分享。内容来自 BShare.showShareEditor。
 */
public class ShareEditorActivity extends Activity {
	/**
	 * The counter shows this minus the text length and goes negative past it, for example -10 for
	 * 150 characters; the length is not enforced.
	 */
	private static final int MAX_LENGTH = 140;

	private BSShareItem item;
	private EditText editText;
	private TextView textCount;
	private ImageView pic;
	/**
	 * Starts true only when the item has an image; the picture's tap listener then flips it.
	 */
	private boolean keepPic;
	private final Set<PlatformType> selected = new HashSet<PlatformType>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		item = BShare.instance(this).getEditorItem();
		// No stored item means no content to edit, so the activity closes before any view is set
		// up.
		if (item == null) {
			finish();
			return;
		}
		// The window feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(id("layout", "bshare_editor"));

		editText = (EditText) findViewById(id("id", "bs_share_edittext"));
		textCount = (TextView) findViewById(id("id", "bs_share_text_count"));
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				textCount.setText(String.valueOf(MAX_LENGTH - s.length()));
			}
		});
		String content = item.getContent();
		// When there is no content, the title and the URL separated by a space are used, with
		// either part left out when it is null.
		if (TextUtils.isEmpty(content)) {
			content = (item.getTitle() == null ? "" : item.getTitle())
					+ (item.getUrl() == null ? "" : " " + item.getUrl());
		}
		editText.setText(content);

		// 点图片在保留和去掉之间切换
		pic = (ImageView) findViewById(id("id", "bs_share_pic"));
		keepPic = item.getImg() != null;
		if (keepPic) {
			pic.setImageBitmap(BitmapFactory.decodeByteArray(item.getImg(), 0, item.getImg().length));
			pic.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					keepPic = !keepPic;
					// A removed picture stays visible but is dimmed to 0.3 alpha.
					v.setAlpha(keepPic ? 1f : 0.3f);
				}
			});
		} else {
			pic.setVisibility(View.GONE);
		}

		GridView grid = (GridView) findViewById(id("id", "bs_share_platform_grid"));
		grid.setAdapter(new ArrayAdapter<PlatformType>(this, 0, BShare.PLATFORMS) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(id("layout", "platform_grid_item"), parent, false);
				}
				PlatformType type = getItem(position);
				BShare.bindPlatform(ShareEditorActivity.this, type, convertView, "bs_platform_logo", "bs_platfrom_name");
				// The selection mark is redrawn from the set on every getView, so recycled cells
				// show their current state.
				convertView.findViewById(id("id", "bs_platform_selected")).setVisibility(
						selected.contains(type) ? View.VISIBLE : View.INVISIBLE);
				return convertView;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				PlatformType type = BShare.PLATFORMS[position];
				// remove returns false when the type is absent, so one click adds it and the next
				// removes it.
				if (!selected.remove(type)) {
					selected.add(type);
				}
				view.findViewById(id("id", "bs_platform_selected")).setVisibility(
						selected.contains(type) ? View.VISIBLE : View.INVISIBLE);
			}
		});

		findViewById(id("id", "bs_button_back")).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(id("id", "bs_button_share")).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				share();
			}
		});
	}

	private void share() {
		// With nothing selected the click does nothing, and the editor stays open.
		if (selected.isEmpty()) {
			return;
		}
		// The item is the same object that BShare holds, so the edits are made in place.
		item.setContent(editText.getText().toString());
		if (!keepPic) {
			// Dropping the picture removes it from the item itself.
			item.setImg(null);
		}
		boolean allStarted = true;
		for (PlatformType type : BShare.PLATFORMS) {
			if (selected.contains(type)) {
				// The non-short-circuit &= keeps calling share for the remaining platforms after
				// one returns false.
				allStarted &= BShare.share(this, type, item);
			}
		}
		// 有平台在等授权时留在编辑器上(授权对话框属于本 Activity)
		if (allStarted) {
			finish();
		}
	}

	private int id(String type, String name) {
		return BSUtils.getResourseIdByName(this, type, name);
	}
}

/*
 * Lets the user pick images from a grid of file paths and shows each choice as a thumbnail in a
 * strip, with a counter "finish (chosen/limit)". The intent extras supply the paths ("data"), a
 * description ("wishdes") and files already chosen ("files"), and the limit is three minus the
 * count of earlier files. Each choice is tracked in three places: its checkbox, its thumbnail
 * (hashImage and select_layout) and its path in filelist. Every toggle must update all three. On
 * finish, earlier files and then new ones are passed with the description to AddWishActivity.
 */
package com.talbevik.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talbevik.R;
import com.talbevik.demo.FileTraversal;
import com.talbevik.demo.ImgCallBack;
import com.talbevik.demo.ImgsAdapter;
import com.talbevik.demo.Util;
import com.talbevik.util.FontManager;
import com.talbevik.util.VpAux;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

public class CheckImgsActivity extends Activity {
	private RelativeLayout relativeLayout2;

	private RelativeLayout rlViewTopBar;// 标题栏
	private LinearLayout llRightImage;// 右边图片
	private LinearLayout backLinearLayout;// 左边返回
	private TextView tvTopTitle;// 标题
	private TextView tvImageText;// 文字
	private LinearLayout viewTop;// 横幅title
	private String wishDes = "";

	private ImgsAdapter imgsAdapter;
	private FileTraversal fileTraversal;
	private GridView imgGridView;
	private ArrayList<String> filelist;
	private Util util;
	private HashMap<Integer, ImageView> hashImage;
	private ArrayList<String> imgfilelist = null;
	private LinearLayout select_layout;
	/**
	 * Upper bound on total images across earlier and new choices.
	 */
	private final int THREE_IMAGE = 3;
	/**
	 * Starts as the count of earlier files, then initValue turns it into the number of new picks
	 * allowed.
	 */
	private int imageCount = 0;
	private Bundle bundle;

	ImgCallBack imgCallBack = new ImgCallBack() {
		@Override
		public void resultImgCall(ImageView imgView, Bitmap bitmap) {
			imgView.setImageBitmap(bitmap);
		}
	};

	ImgsAdapter.OnItemClickClass onItemClickClass = new ImgsAdapter.OnItemClickClass() {
		@Override
		public void OnItemClick(View v, int Position, CheckBox checkBox) {
			// The position indexes fileTraversal.filecontent, the same list the grid adapter
			// shows.
			String filapath = fileTraversal.filecontent.get(Position);
			if (checkBox.isChecked()) {
				checkBox.setChecked(false);
				// The counter below reads select_layout's child count, so the thumbnail must be
				// removed before the text is rebuilt.
				select_layout.removeView(hashImage.get(Position));
				filelist.remove(filapath);
				tvImageText.setText(getString(R.string.common_finish) + "("
						+ select_layout.getChildCount() + "/" + imageCount
						+ ")");
			} else {
				try {
					// Adds only while fewer paths are chosen than allowed. With one earlier file
					// the limit is 2, so a third tap does nothing. With a limit of 0, size 0
					// already equals it and nothing can be added.
					if (filelist.size() != imageCount) {// 控制最多三张的数量
						checkBox.setChecked(true);
						Log.i("img", "img choise position->" + Position);
						ImageView imageView = iconImage(filapath, Position,
								checkBox);
						if (null != imageView) {
							hashImage.put(Position, imageView);
							filelist.add(filapath);
							select_layout.addView(imageView);
							tvImageText.setText(getString(R.string.common_finish)
									+ "("
									+ select_layout.getChildCount()
									+ "/"
									+ imageCount + ")");
						}
					}

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photogrally);

		initTopBar();
		initValue();
	}

	private void initTopBar() {
		rlViewTopBar = (RelativeLayout) findViewById(R.id.view_top_bar);
		rlViewTopBar.setVisibility(View.VISIBLE);
		llRightImage = (LinearLayout) findViewById(R.id.ll_right_image);
		llRightImage.setVisibility(View.GONE);

		backLinearLayout = (LinearLayout) findViewById(R.id.ll_back);
		backLinearLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		viewTop = (LinearLayout) findViewById(R.id.wish_view_top);
		tvTopTitle = (TextView) findViewById(R.id.tv_top_title);
		tvTopTitle.setText(getString(R.string.choise_image));
		tvImageText = (TextView) findViewById(R.id.et_title_text);
		tvImageText.setVisibility(View.VISIBLE);
		tvImageText.setText(getString(R.string.common_finish));
		tvImageText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (filelist.size() > 0) {
					sendfiles();
				} else {
					Toast.makeText(CheckImgsActivity.this,
							getString(R.string.please_checked_image),
							Toast.LENGTH_SHORT).show();
				}

			}
		});
		FontManager.setFont(tvTopTitle, this, "fonts/zhunyuan.ttf");
	}

	private void initValue() {
		imgGridView = (GridView) findViewById(R.id.gridView1);
		bundle = getIntent().getExtras();
		imgfilelist = new ArrayList<String>();
		if (null != bundle) {
			// The "data" extra is required: the adapter below reads its filecontent list.
			fileTraversal = bundle.getParcelable("data");
			wishDes = bundle.getString("wishdes");
			if (null != bundle.getStringArrayList("files")) {
				Log.i("wh",
						"bundle:" + bundle.getStringArrayList("files"));
				// Without this extra, imgfilelist stays the empty list created above, so sendfiles
				// still works.
				imgfilelist = bundle.getStringArrayList("files");
				imageCount = imgfilelist.size();
			}
		}
		// Turns the count of earlier files into the remaining slots: none passed gives 3, one
		// gives 2, two gives 1, three or more give none.
		if (imageCount >= THREE_IMAGE) {
			imageCount = 0;
		} else {
			imageCount = THREE_IMAGE - imageCount;
		}
		imgsAdapter = new ImgsAdapter(this, fileTraversal.filecontent,
				onItemClickClass);
		imgGridView.setAdapter(imgsAdapter);

		select_layout = (LinearLayout) findViewById(R.id.selected_image_layout);
		relativeLayout2 = (RelativeLayout) findViewById(R.id.relativeLayout2);
		relativeLayout2.setVisibility(View.GONE);
		// Created after the adapter is set; both are used only from click callbacks, which come
		// after onCreate.
		hashImage = new HashMap<Integer, ImageView>();
		filelist = new ArrayList<String>();
		util = new Util(this);
	}

	/**
	 * 布局中Iconifying
	 * 
	 * @param filepath
	 * @param index
	 * */
	public ImageView iconImage(String filepath, int index,
			final CheckBox checkBox) throws FileNotFoundException {
		// Each thumbnail is a square whose side is relativeLayout2's measured height minus 5
		// pixels.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				relativeLayout2.getMeasuredHeight() - 5,
				relativeLayout2.getMeasuredHeight() - 5);

		ImageView imageView = new ImageView(this);
		imageView.setLayoutParams(params);
		imageView.setBackgroundResource(R.drawable.ic_logo);
		imageView.setAlpha(100.0F);
		// The logo background is shown until Util passes a bitmap to imgCallBack, which sets it on
		// this view.
		util.imgExcute(imageView, imgCallBack, filepath);
		// Tapping the thumbnail removes the choice again through ImgOnclick, using the same path
		// and checkbox.
		imageView.setOnClickListener(new ImgOnclick(filepath, checkBox));
		return imageView;
	}

	private class BottomImgIcon implements AdapterView.OnItemClickListener {
		int index;

		public BottomImgIcon(int index) {
			super();
			this.index = index;
		}

		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {

		}
	};

	/**
	 * Public with a single View parameter, the signature an android:onClick layout attribute
	 * needs.
	 */
	public void tobreak(View view) {
		finish();
	}

	/**
	 * Keeps earlier files first and adds new picks after them: earlier [a] plus picks [b, c] gives
	 * [a, b, c].
	 */
	private void sendfiles() {
		ArrayList<String> filelistTmp = new ArrayList<String>();
		if (imgfilelist.size() > 0) {
			for (int i = 0; i < imgfilelist.size(); i++) {
				filelistTmp.add(imgfilelist.get(i));
			}
		}
		for (int i = 0; i < filelist.size(); i++) {
			filelistTmp.add(filelist.get(i));
		}
		Intent intent = new Intent(CheckImgsActivity.this,
				AddWishActivity.class);
		Bundle bundle = new Bundle();
		bundle.putStringArrayList("files", filelistTmp);
		bundle.putString("wishdes", wishDes);
		intent.putExtras(bundle);
		// The same intent both starts AddWishActivity and becomes this activity's result before it
		// finishes.
		startActivity(intent);
		CheckImgsActivity.this.setResult(RESULT_OK, intent);
		CheckImgsActivity.this.finish();
	}

	class ImgOnclick implements View.OnClickListener {
		String filepath;
		CheckBox checkBox;

		public ImgOnclick(String filepath, CheckBox checkBox) {
			this.filepath = filepath;

			this.checkBox = checkBox;
		}

		/**
		 * Undoes one choice from the strip: it clears the checkbox, removes the thumbnail before
		 * the counter reads the child count, then drops the path.
		 */
		public void onClick(View v) {
			checkBox.setChecked(false);
			select_layout.removeView(v);
			tvImageText.setText(getString(R.string.common_finish) + "("
					+ select_layout.getChildCount() + "/" + imageCount + ")");
			filelist.remove(filepath);
		}
	};

	/**
	 * 内存回收
	 */
	@Override
	protected void onDestroy() {
		VpAux.destroyView(this);
		super.onDestroy();
	}
}

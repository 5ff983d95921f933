/*
 * Shows a list of images full screen in a ViewPager, one zoomable image per page, starting at the
 * index given by the location extra. The list is built from the filelist extra plus each
 * fileWebPath in the pathArray JSON. The static imgFromLocal flag, read from the local extra,
 * decides whether pages decode files from disk or download URLs, and whether the top bar with a
 * page counter and delete button is shown. Deleting removes the last selected entry, rebuilds the
 * pager and counter, and finishes the screen once the list is empty. Back and the top bar back
 * button return RESULT_OK with the incoming intent.
 */
package com.talbevik.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbevik.R;
import com.talbevik.util.CommonTipDialog;
import com.talbevik.util.DownloadImageFile;
import com.talbevik.util.FontManager;
import com.talbevik.util.Log;
import com.talbevik.util.PictureUtil;
import com.talbevik.util.VpAux;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/***
 * 放大商品图片预览
 * 
 */
public class PreviewPicActivity extends FragmentActivity implements View.OnClickListener
{
	/**
	 * Static so the nested EnlargeFragment, which holds no reference to this activity, can read
	 * it. Every onCreate rewrites it, so the last created instance's value applies to all
	 * fragments.
	 */
	private static boolean imgFromLocal = false;
	private ViewPager viewPager;
	private TopBar topbar;
	// 图片JSON数组
	private JSONArray path;	
	private int position;
	/**
	 * Index of the last selected page, kept in step by onPageSelected; the delete action removes
	 * the entry at this index.
	 */
	private int lastPositon;
    private Intent intent;
	private List<String> imglist;
	private LinearLayout viewTop;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview_pic);

		intent = getIntent();
		imgFromLocal = intent.getBooleanExtra("local", false);
		// Must run before initTopBar and before the adapter is attached, because both read imglist
		// and position.
		initImages();
		if (imgFromLocal)
		{
			initTopBar();
		}
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(fragmentPagerAdp);
		viewPager.setCurrentItem(position);
		lastPositon = position;
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				if (imgFromLocal)
				{
					// The counter is one-based, e.g. the third of five images reads "3/5".
					topbar.pageTitle.setText((position + 1) + "/" + imglist.size());
				}
				if (position != lastPositon)
				{
					ZoomableImageView lastZoomableImage = (ZoomableImageView) viewPager.findViewWithTag(String.valueOf(imglist.get(position)));
					lastPositon = position;
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2)
			{			}

			@Override
			public void onPageScrollStateChanged(int arg0)
			{			}
		});
	}

	@Override
	public void onBackPressed()
	{		
		// Returns RESULT_OK with the same intent that started the screen, as the top bar back
		// button does.
		setResult(RESULT_OK, intent);
		finish();
	}

	  /*
     *     初始化topbar
     * 1.返回按钮
     * 2.当前位置/图片总数 文本
     * 3.删除按钮
     */
	private void initTopBar() {
		topbar = new TopBar();
		viewTop = (LinearLayout) findViewById(R.id.wish_view_top);
		viewTop.setVisibility(View.VISIBLE);
		
        //返回按钮
		topbar.backLinearLayout = (LinearLayout) viewTop.findViewById(R.id.ll_back);
		topbar.backLinearLayout.setOnClickListener(this);
		
	    // 当前图片位置
		topbar.pageTitle = (TextView) viewTop.findViewById(R.id.tv_top_title);
		topbar.pageTitle.setText((position + 1) + "/" + imglist.size());
		FontManager.setFont(topbar.pageTitle, this, "fonts/zhunyuan.ttf");
		
		//右侧删除按钮
		topbar.ll_right_delete = (LinearLayout) viewTop.findViewById(R.id.ll_right_delete);
		topbar.ll_right_delete.setOnClickListener(this);
		topbar.ll_right_delete.setVisibility(View.VISIBLE);
		
		//删除按钮
		topbar.tv_right_delete = (TextView) viewTop.findViewById(R.id.tv_right_delete);
		topbar.tv_right_delete.setText(getResources().getText(R.string.AddWishActivity_delete_image).toString());
		// The delete area and its text both go to onClick, which treats the two ids the same way.
		topbar.tv_right_delete.setOnClickListener(this);
	}
	
	private void initImages()
	{
		String pathArray = intent.getStringExtra("pathArray");
		String location = intent.getStringExtra("location");
		try
		{
			path = new JSONArray(pathArray);
			imglist = intent.getStringArrayListExtra("filelist");
			if (imglist == null)
			{
				imglist = new ArrayList<String>();
			}
			// location must parse as an integer; NumberFormatException is not among the exceptions
			// caught here.
			position = Integer.parseInt(location);
			// Web paths are appended after any filelist entries. With two files and three JSON
			// entries, the pager has five pages and the JSON ones sit at indexes 2 to 4.
			for (int i = 0; i < path.length(); i++)
			{
				String filepath = path.getJSONObject(i).getString("fileWebPath");
				imglist.add(filepath);
			}

		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	private FragmentStatePagerAdapter fragmentPagerAdp = new FragmentStatePagerAdapter(getSupportFragmentManager())
	{
		@Override
		public int getCount()
		{
			return imglist.size();
		}
		@Override
		public Fragment getItem(int position)
		{
			return EnlargeFragment.newInstance(imglist.get(position));
		}
		
		@Override
		public int getItemPosition(Object object)
		{
			// Returning POSITION_NONE makes notifyDataSetChanged rebuild every page, which the
			// delete action relies on after removing an entry.
			return FragmentStatePagerAdapter.POSITION_NONE;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			super.destroyItem(container, position, object);
			container.removeView(viewPager);
		}
		
	};

	@Override
	protected void onDestroy()
	{
		destoryImageBackGround();
		super.onDestroy();
         
	}
	
	
	 /***
     * 消毁界面中的背景图
     */
	 private void destoryImageBackGround()
     {
       VpAux.destroyView(this);
     }

	public static class EnlargeFragment extends Fragment
	{
		/**
		 * The URL travels in the arguments, so a page the state adapter recreates still gets its
		 * image.
		 */
		public static EnlargeFragment newInstance(String imgUrl)
		{
			EnlargeFragment fragment = new EnlargeFragment();
			Bundle bundle = new Bundle();
			bundle.putString("url", imgUrl);
			fragment.setArguments(bundle);
			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			ZoomableImageView img = new ZoomableImageView(getActivity());
			String imageUrl = getArguments().getString("url");
			// Local paths are decoded on the main thread through getLoacalBitmap. Remote ones are
			// downloaded by DownloadImageFile with reflash_tag off and the URL set as the view's
			// tag.
			if (imgFromLocal)
			{
				Bitmap bitmap = getLoacalBitmap(imageUrl);
				img.setImageBitmap(bitmap);
			}
			else
			{
				DownloadImageFile downloadImageFile = new DownloadImageFile();
				downloadImageFile.reflash_tag = false;
				img.setTag(imageUrl);
				downloadImageFile.loadimage(null, imageUrl, img);
			}
			return img;
		}

		/*
		 * 加载本地图片
		 * @param url
		 * @return
		 */
		public static Bitmap getLoacalBitmap(String url)
		{
			// Scales the file down through PictureUtil, then re-encodes it as JPEG at quality 60
			// and decodes the bytes again, so the bitmap shown carries that JPEG compression.
			Bitmap bm = PictureUtil.getSmallBitmap(url);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.JPEG, 60, baos);
			return Bytes2Bimap(baos.toByteArray());
		}

		/*
		 * 字节数组转成bitmap
		 * @param b
		 * @return
		 */
		public static Bitmap Bytes2Bimap(byte[] b)
		{
			// An empty array yields null instead of calling the decoder.
			if (b.length != 0)
			{
				return BitmapFactory.decodeByteArray(b, 0, b.length);
			}
			else
			{
				return null;
			}
		}
	}

	
	 //存放控件类
    private class TopBar
    {  
        /**
         * Holds the top bar views, which initTopBar fills only when images are local.
         */
        LinearLayout backLinearLayout;
		TextView pageTitle;
		LinearLayout ll_right_delete;
		TextView tv_right_delete;
    }

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.ll_back:
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.ll_right_delete:
		case R.id.tv_right_delete:
			final CommonTipDialog lmDialog = new CommonTipDialog(this);
			lmDialog.setSecondLineContentVisi(View.GONE);
			lmDialog.setFirstLineContent(getString(R.string.common_delete_pic));
			lmDialog.setNegativeBtnListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					lmDialog.dismiss();
				}
			});

			lmDialog.setPositiveBtnListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Log.i("previewer","lastposition:"+lastPositon);
					// When removing this entry empties the list, the screen finishes with
					// RESULT_OK; otherwise the dialog closes and the pager is rebuilt.
					imglist.remove(lastPositon);			
					if(imglist.size()==0)
					{
						setResult(RESULT_OK, intent);
						finish();
					}
					else
					{
						lmDialog.dismiss();
						fragmentPagerAdp.notifyDataSetChanged();
					    // The counter uses the new size, e.g. deleting index 1 of five gives
					    // "2/4".
					    topbar.pageTitle.setText((lastPositon + 1) + "/" + imglist.size());
					}				
				}
			});
			lmDialog.show();
			break;
		default:
			break;
		}
	}
}

/*
 * Shows the user's saved favourites as a list and loads them 20 at a time through a background
 * task that reports back to the Handler. The page counter goes up before each pull-from-the-end
 * request. It goes back down when that request fails, times out or returns an empty page, so that
 * the same page is asked for again next time. A single task reference stops requests from
 * overlapping and is cleared when a result arrives or the task is stopped. Tapping a row opens a
 * detail screen, and a RESULT_OK from that screen reloads the list from page one.
 */
package com.talbevik.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talbevik.R;
import com.talbevik.task.GainFavoriteJigouListTask;
import com.talbevik.util.Contents;
import com.talbevik.util.InsertCodeUtil;
import com.talbevik.util.ProgressDialogOperate;
import com.talbevik.util.SharedPreferencesHelper;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFavouriteActivity extends BaseActivity {
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private MyListAdapter adapter;

	private PullToRefreshListView pull_list;
	private ListView actualList;
	private Toast toast;
	private int page = 1;
	/**
	 * Holds every row loaded so far. A page 1 result replaces it and later pages are appended to
	 * it.
	 */
	private JSONArray favouriteJsonArray = new JSONArray();
	private SharedPreferencesHelper helper;

	private TextView tvTopTitle;
	private LinearLayout ll_back;
	/**
	 * Non-null while a request is running. runGainFavoriteJigouListTask starts nothing new while
	 * it is set.
	 */
	private GainFavoriteJigouListTask gainFavoriteJigouListTask = null;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Set once the adapter has been refreshed, so that a later exception (such as a
			// missing "Message" key) does not roll back a page whose rows were already merged.
			boolean listUpdated = false;
			try {
				JSONObject jsonObject = null;
				if (msg.obj != null)
					jsonObject = new JSONObject(msg.obj.toString());

				switch (msg.what) {
				case 433:// 获取我的收藏列表
					ProgressDialogOperate.dismissProgressDialog();
					gainFavoriteJigouListTask = null;
					pull_list.onRefreshComplete();
					if (handleHttpResult(jsonObject, true, false)) {
						JSONArray data = jsonObject.getJSONArray("Data");
						// Example: with page 3 returning 5 items they are appended. With page 3
						// returning 0 items, page drops back to 2 and the next pull asks for 3
						// again.
						if (page > 1) {
							if (data.length() > 0)
								for (int i = 0; i < data.length(); i++)
									favouriteJsonArray.put(data.getJSONObject(i));
							else
								page--;
						} else {
							// Replacing the whole array on page 1 drops rows that are no longer
							// favourites after a reload from onActivityResult.
							favouriteJsonArray = data;
						}
					} else {
						// On a failed result, a later page is rolled back so it can be retried,
						// while page 1 empties the list.
						if (page > 1) {
							page--;
						} else {
							favouriteJsonArray = new JSONArray();
						}
					}
					adapter.notifyDataSetChanged();
					listUpdated = true;
					toast.setText(jsonObject.getString("Message"));
					toast.show();
					break;
				case 155:
					ProgressDialogOperate.dismissProgressDialog();
					pull_list.onRefreshComplete();
					// Rolls back only while a request is still held, meaning its increment was
					// never settled by a 433 result.
					if (page > 1 && gainFavoriteJigouListTask != null)
						page--;
					// Clearing the task reference lets the next pull start a new request.
					stopAllTask();
					break;
				case 0:// 超时
					ProgressDialogOperate.dismissProgressDialog();
					pull_list.onRefreshComplete();
					if (page > 1)
						page--;
					toast.setText(getString(R.string.common_network_timeout));
					toast.show();
					stopAllTask();
					break;
				default:
					ProgressDialogOperate.dismissProgressDialog();
					pull_list.onRefreshComplete();
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				ProgressDialogOperate.dismissProgressDialog();
				pull_list.onRefreshComplete();
				// Only a 433 message that failed before the adapter update undoes the increment.
				if (!listUpdated && msg.what == 433 && page > 1)
					page--;
				toast.setText(getString(R.string.common_network_timeout));
				toast.show();
				stopAllTask();
			}
		}
	};

	/**
	 * Cancels any running task with interruption and clears the guard so new requests can start.
	 */
	private void stopAllTask() {
		if (gainFavoriteJigouListTask != null) {
			gainFavoriteJigouListTask.cancel(true);
			gainFavoriteJigouListTask = null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_favourite);
		mContext = this;
		WebtrendsConfigurator.ConfigureDC(mContext);
		helper = SharedPreferencesHelper.getInstance(mContext);
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_launcher).showImageOnFail(R.drawable.ic_launcher).cacheInMemory(false).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565).build();
		imageLoader = ImageLoader.getInstance();
		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		initTopBar();
		initView();
		insertCodeLoading(getString(R.string.fragment_myinfo_my_favourite) + "加载");
		runGainFavoriteJigouListTask();
	}

	private void runGainFavoriteJigouListTask() {
		if (gainFavoriteJigouListTask == null) {
			ProgressDialogOperate.showProgressDialog(mContext, handler);
			// Arguments are the current page number and a page size of 20, both as strings.
			String[] par = { page + "", "20" };
			gainFavoriteJigouListTask = new GainFavoriteJigouListTask(mContext, handler);
			gainFavoriteJigouListTask.execute(par);
		}
	}

	private void initTopBar() {
		tvTopTitle = (TextView) findViewById(R.id.tv_top_title);
		tvTopTitle.setText(getString(R.string.fragment_myinfo_my_favourite));
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);
		ll_back.setVisibility(View.VISIBLE);
	}

	private void initView() {
		pull_list = (PullToRefreshListView) findViewById(R.id.pull_list);

		pull_list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Increments only when idle. During a running request the call below does nothing,
				// so no page number is skipped.
				if (gainFavoriteJigouListTask == null)
					page++;
				runGainFavoriteJigouListTask();
			}
		});

		adapter = new MyListAdapter();
		// Only the bottom end can be pulled, so the gesture always means "load the next page".
		pull_list.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		actualList = pull_list.getRefreshableView();
		registerForContextMenu(actualList);
		actualList.setAdapter(adapter);
	}

	private void inserCodeOnClick(String title, String decrip) {
		InsertCodeUtil.insertCodeCustomer(helper.getStringValue(" username"));
		InsertCodeUtil.insertCodePageOnClick(title, decrip);
	}

	private void insertCodeLoading(String str) {
		InsertCodeUtil.insertCodeCustomer(helper.getStringValue(" username"));
		InsertCodeUtil.insertCodePageLoading(str);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_my_favourite:
			openRelatedGoodsActivity(v);
			break;
		case R.id.ll_back:
			finish();
			break;
		default:
			break;
		}
	}

	private void openRelatedGoodsActivity(View v) {
		try {
			Intent intentrelate = new Intent(mContext, RelateGoodsActivity.class);
			// The tag is the row's JSON set in getView. A missing key throws JSONException, which
			// is logged, and no screen opens.
			JSONObject jo = (JSONObject) v.getTag();
			inserCodeOnClick(getString(R.string.fragment_myinfo_my_favourite), "shop-" + jo.getString("_displayname"));
			intentrelate.putExtra("jqid", jo.getString("_id"));
			intentrelate.putExtra("JgName", jo.getString("_displayname"));
			intentrelate.putExtra("logo", Contents.url_image + jo.getString("_BrandLogo"));
			intentrelate.putExtra("jgPhone", jo.getString("_mobilephone"));
			intentrelate.putExtra("isFavourite", true);
			// The result comes back to onActivityResult with REQUEST_FAVORITE, which is 1.
			startActivityForResult(intentrelate, REQUEST_FAVORITE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private int REQUEST_FAVORITE = 1;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_FAVORITE && resultCode == RESULT_OK) {
			//数据发生变化 刷新列表
			if (gainFavoriteJigouListTask == null)
				page = 1;
			// If a request is already running, page is left alone and this call starts nothing.
			runGainFavoriteJigouListTask();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private class MyListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// The count follows the shared array, so notifyDataSetChanged after a replace or an
			// append shows the new rows.
			return favouriteJsonArray.length();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemMyFavourite item;
			// The row is inflated and its click listener bound only once. Recycled views reuse the
			// holder stored in the view's tag.
			if (convertView == null) {
				item = new ItemMyFavourite();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_my_favourite, null);
				item.rl_my_favourite = (RelativeLayout) convertView.findViewById(R.id.rl_my_favourite);
				item.rl_my_favourite.setOnClickListener(MyFavouriteActivity.this);
				item.iv_logo = (ImageView) convertView.findViewById(R.id.iv_logo);
				item.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				convertView.setTag(item);
			} else {
				item = (ItemMyFavourite) convertView.getTag();
			}
			try {
				JSONObject json = favouriteJsonArray.getJSONObject(position);
				// Re-tagging on every bind keeps the clickable layout pointing at the current
				// row's data after recycling.
				item.rl_my_favourite.setTag(json);
				String logo = json.getString("_BrandLogo");
				String name = json.getString("_displayname");
				// The image URL is Contents.url_image plus the logo path. The options show the
				// launcher icon while loading or on failure and cache on disk only.
				imageLoader.displayImage(Contents.url_image + logo, item.iv_logo, options);
				item.tv_name.setText(name);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}

	/**
	 * View holder that caches the three child views of a list row.
	 */
	private class ItemMyFavourite {
		RelativeLayout rl_my_favourite;
		ImageView iv_logo;
		TextView tv_name;
	}
}

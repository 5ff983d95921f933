/*
 * Shows a product's comments in a pull-to-refresh list, loading them one page at a time through
 * ReturnCommentsPageListByProductIdTask, whose results come back as messages to mHandler. onCreate
 * builds the views first and then calls initValue, which reads the product id from the Intent,
 * records a page-load analytics event and starts the first fetch. Pulling down sets mPage back to
 * 1 and replaces the list; pulling up moves to the next page and appends it. mTask also serves as
 * a busy flag: a new fetch starts only while it is null, and each handler outcome clears it. When
 * a fetch fails, the page counter is stepped back so that the same page is asked for again.
 */
package com.talbevik.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.talbevik.R;
import com.talbevik.adapter.GoodsCommentAdapter;
import com.talbevik.task.ReturnCommentsPageListByProductIdTask;
import com.talbevik.util.InsertCodeUtil;
import com.talbevik.util.LoginLogoutAction;
import com.talbevik.util.ProgressDialogOperate;
import com.talbevik.util.SharedPreferencesHelper;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @see : 描述 ：商品评论
 */
 public class GoodsCommentActivity  extends BaseActivity {
    /**控件**/
    /*
	 * 返回button
	 * */
    private ImageView iv_good_back = null;//返回
    private ImageView iv_good_cart = null;
    private PullToRefreshListView ll_pullview = null;
    /**
     * 单击事件监听器
     */
    private MyClickListener listener = new MyClickListener();
    /**
     * 适配器
     */
    private GoodsCommentAdapter mAdapter = null;
    /**
     * 异步任务
     */
    private ReturnCommentsPageListByProductIdTask mTask = null;
    /**
     * 当前页
     */
    private int mPage = 1 ;
    /**
     * 每页大小
     */
    private int mPageSize = 20;

    private SharedPreferencesHelper helper;
    private Handler mHandler = new Handler() {
        // The progress dialog is dismissed before the message is read. msg.obj is parsed as JSON
        // before msg.what is checked, so a body that fails to parse takes the catch branch, which
        // handles it the same way as a failed fetch.
        public void handleMessage(android.os.Message msg) {
            ProgressDialogOperate.dismissProgressDialog();
            try {
                JSONObject jsonobj = new JSONObject(msg.obj.toString());
                switch (msg.what) {
                    case 0:
                        stopAllTask();
                        break;
                    case 1001://获取评论成功
                        handleGetCommentSuccess(jsonobj);
                        break;
                    case 1002://获取评论失败
                        mTask = null;
                        // This undoes the page step of the failed attempt. For example, a pull-up
                        // that moved mPage from 2 to 3 and then failed puts it back to 2, so the
                        // next pull-up asks for page 3 again. Page 1 is never lowered.
                        if(mPage  > 1) {
                            mPage -- ;
                        }
                        // Ending the refresh animation returns the list to a state where it can be
                        // pulled again.
                        ll_pullview.onRefreshComplete();
                        break;
                    default:
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                mTask = null;
                if(mPage  > 1) {
                    mPage -- ;
                }
                ll_pullview.onRefreshComplete();
            }
        }

        // Page 1 replaces the adapter's array. Later pages append each object from Data after the
        // rows already held, at index len + i. For example, 20 held rows plus 20 new ones fill
        // indexes 20 to 39.
        private void handleGetCommentSuccess(JSONObject jsonobj) throws JSONException{
            // mTask is cleared first so that the next pull can start a new task.
            mTask = null;
            if(mPage == 1 ) {
                mAdapter.setmJaComment(jsonobj.getJSONArray("Data"));
            } else {
                JSONArray tmpja = mAdapter.getmJaComment();
                int len = tmpja.length();
                JSONArray mJaAll = jsonobj.getJSONArray("Data");
                for(int i = 0; i < mJaAll.length(); i ++)
                {
                    tmpja.put(len  + i, mJaAll.getJSONObject((i)));
                }
                mAdapter.setmJaComment(tmpja);
            }
            ll_pullview.onRefreshComplete();
            mAdapter.notifyDataSetChanged();
        };
    };

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState) ;
        setContentView(R.layout.activity_goods_comment);
        // mContext must be set before initView and initValue, because the adapter, the progress
        // dialog and the task are all built from it.
        mContext = this ;
        WebtrendsConfigurator.ConfigureDC(mContext);
        helper=SharedPreferencesHelper.getInstance(mContext);
        // initView has to run before initValue, because the result handler uses ll_pullview and
        // mAdapter.
        initView() ;
        initValue();
    }

    /**
     * 赋初值
     */
    private void initValue() {
        mGoodID = getIntent().getStringExtra("id");

        String channel ="宝贝评价加载";
        insertCodeLoading(channel);

        runGetCommentTask();
    }

    private void insertCodeLoading(String channel) {
        //InsertCode
        if (!(LoginLogoutAction.isLoginSuccess()))
        {
            // When the user is not logged in, the analytics customer is set to null. Otherwise it
            // is the user name stored in shared preferences.
            InsertCodeUtil.insertCodeCustomer(null);
        }else
        {
            InsertCodeUtil.insertCodeCustomer(helper.getStringValue(" username"));
        }
        InsertCodeUtil.insertCodePageLoading(channel);
    }

    /**商品id**/
    private String mGoodID;
    /**
     * 获取评论的异步任务
     */
    private void runGetCommentTask() {
        // A fetch starts only when no task is outstanding. The parameters are strings in a fixed
        // order: product id, page, page size. For page 2 that is {id, "2", "20"}.
        if (mTask == null)
        {
            ProgressDialogOperate.showProgressDialog(mContext);
            mTask = new ReturnCommentsPageListByProductIdTask (mContext, mHandler);
            String[] params = {mGoodID, "" + mPage, "" + mPageSize};
            mTask.execute(params);
        }
    }


    // 初始化控件
    private void initView() {
        //返回
        iv_good_back = (ImageView) findViewById(R.id.iv_good_back);
        iv_good_back.setOnClickListener(listener);
        iv_good_cart = (ImageView) findViewById(R.id.iv_good_cart);
        iv_good_cart.setOnClickListener(listener);
        //下拉刷新
        ll_pullview=(PullToRefreshListView)findViewById(R.id.pull_ref_goods_comment);

        // BOTH turns on the pull-down (reload) gesture and the pull-up (next page) gesture.
        ll_pullview.setMode(PullToRefreshBase.Mode.BOTH);
        ll_pullview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Resetting mPage to 1 makes handleGetCommentSuccess replace the list rather than
                // append to it.
                mPage = 1;
                runGetCommentTask();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // mPage is increased before the request, and the failure path lowers it again.
                mPage ++;
                runGetCommentTask();

            }
        });
        // The adapter and the context menu go on the ListView inside the pull widget, not on the
        // wrapper.
        ListView actualListView = ll_pullview.getRefreshableView();
        this.registerForContextMenu(actualListView);
        mAdapter= new GoodsCommentAdapter(mContext);
        actualListView.setAdapter(mAdapter);
        actualListView.setFocusable(false);
    }

    /**
     * 关闭异步任务
     */
    private void stopAllTask()
    {
        // The running task is cancelled with interruption, and the reference is cleared so that
        // runGetCommentTask can start a new one. This is reached through message code 0.
        if(mTask != null)
        {
            mTask.cancel(true);
            mTask = null ;
        }
    }

    class MyClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v)
        {
            // Only the back button's id has a case here. A click on any other view using this
            // listener, such as the cart image, does nothing.
            switch (v.getId())
            {
                case R.id.iv_good_back:
                {
                    GoodsCommentActivity.this.finish();
                }
                break;

            }
        }
    };
}

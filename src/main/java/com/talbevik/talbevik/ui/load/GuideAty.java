package com.talbevik.talbevik.ui.load;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.talbevik.R;
import com.talbevik.talbevik.AtyMgr;
import com.talbevik.talbevik.ui.MainWebAty;
import com.talbevik.talbevik.ui.base.NewBaseAty;
import com.talbevik.talbevik.utils.NDSharedPref;

//首次打开的引导页, 最后一页进入首页
public class GuideAty extends NewBaseAty implements View.OnClickListener {
    private static final int[] PAGES = {R.drawable.image_ing_1, R.drawable.image_ing_2, R.drawable.image_ing_3, R.drawable.image_ing_4};
    private View btnStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        AtyMgr.getAppManager().addActivity(this);
        setContentView(R.layout.aty_guide);
        initView();
    }

    @Override
    protected void initView() {
        btnStart = findViewById(R.id.guide_start);
        btnStart.setOnClickListener(this);
        ViewPager pager = (ViewPager) findViewById(R.id.guide_pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return PAGES.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView page = new ImageView(GuideAty.this);
                page.setScaleType(ImageView.ScaleType.FIT_XY);
                page.setImageResource(PAGES[position]);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                btnStart.setVisibility(position == PAGES.length - 1 ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(this, MainWebAty.class);
        intent.putExtra("tempUrl", NDSharedPref.getMainUrl() + "?nChannelCode=1001");
        startActivity(intent);
        finish();
    }
}

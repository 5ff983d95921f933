/*
 * Shows six balloon images. Tapping the background or one of four clickable balloons flies every
 * balloon that has not flown yet, plus balloons 02 and 03, and AllWishActivity opens when the last
 * animation ends. Each balloon's position just before flight goes into ballposition. When the page
 * is shown again, initValue moves the balloons back and refills the not-yet-flown list. Tapping
 * again after everything has flown, with no reset in between, opens AllWishActivity directly.
 * While an animation runs, clickControls is used to disable the other controls.
 */
package com.talbevik.activity;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talbevik.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class MyWishFragment extends Fragment implements View.OnClickListener{
	
	private FragmentActivity mContext;
	private ImageView ivBalloon01 ;
	private ImageView ivBalloon02 ;
	private ImageView ivBalloon03 ;
	private ImageView ivBalloon04 ;
	private ImageView ivBalloon05 ;
	private ImageView ivBalloon06 ;
	private RelativeLayout rl_bg;
	private ImageView img_wish_bg;
	/**
	 * Maps a view id to the x/y recorded just before its flight. Balloons that never flew have no
	 * entry.
	 */
	private Map<Integer,Point> ballposition = new HashMap<Integer,Point>();
	
	/** 
	 * 还没有飞的气球
	 */
	private List<View> noFlyBalloon = new ArrayList<View>();
	/** 
	 * 可操作的控件
	 */
	private List<View> clickControls = new ArrayList<View>();
	
	/**
	 * Makes destroyValue run only when the page goes from visible to hidden, not on a hidden hint
	 * before the page was ever shown.
	 */
	private boolean TAG_VISIBLE = false;
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_mywish, container,
				false);
		mContext = getActivity(); 
		initView(v);
		return v;
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		if(isVisibleToUser){
			TAG_VISIBLE = true;
			initValue();
		}
		else
		{
			if(TAG_VISIBLE)
			{
				TAG_VISIBLE = false;
				destroyValue();
			}
		}
		super.setUserVisibleHint(isVisibleToUser);
	}
	
	private void initView(View v)
	{
		ivBalloon01 = (ImageView)v.findViewById(R.id.iv_balloon01);
		ivBalloon02 = (ImageView)v.findViewById(R.id.iv_balloon02);
		ivBalloon03 = (ImageView)v.findViewById(R.id.iv_balloon03);
		ivBalloon04 = (ImageView)v.findViewById(R.id.iv_balloon04);
		ivBalloon05 = (ImageView)v.findViewById(R.id.iv_balloon05);
		ivBalloon06 = (ImageView)v.findViewById(R.id.iv_balloon06);
		rl_bg = (RelativeLayout)v.findViewById(R.id.anim_layout);
		
		ivBalloon01.setOnClickListener(this);
		// Balloons 02 and 03 get no listener: they fly with the others but cannot be tapped.
		ivBalloon04.setOnClickListener(this);
		ivBalloon05.setOnClickListener(this);
		ivBalloon06.setOnClickListener(this);
		rl_bg.setOnClickListener(this);
		initFlyBalloon();
		initClickView();
		
	}
	/**
	 * Disables every control whose id differs from the given view. For balloon 02 or 03, which are
	 * not in the list, every control is disabled.
	 */
	private void setOtherNoClick(View clickview)
	{
		for(View view:clickControls)
		{
			if(view.getId()!=clickview.getId())
			{
				view.setClickable(false);
			}
		}
	}
	private void restoreAllClick()
	{
		for(View view:clickControls)
		{
			view.setClickable(true);
		}
	}
	private void initClickView()
	{
		clickControls.add(rl_bg);
		clickControls.add(ivBalloon01);
		clickControls.add(ivBalloon04);
		clickControls.add(ivBalloon05);
		clickControls.add(ivBalloon06);
	}
	private void initFlyBalloon()
	{
		Log.i("wishdebug","initFlyBalloon");
		noFlyBalloon.clear();
		noFlyBalloon.add(ivBalloon01);
		noFlyBalloon.add(ivBalloon04);
		noFlyBalloon.add(ivBalloon05);
		noFlyBalloon.add(ivBalloon06);
	}
	private void initValue()
	{
		// Visibility hints can arrive before onCreateView; until initView runs the balloon fields
		// are null and nothing is restored.
		if(ivBalloon01==null)
			return;
		try{
		initFlyBalloon();
		restorePostion(ivBalloon01);
		restorePostion(ivBalloon02);
		restorePostion(ivBalloon03);
		restorePostion(ivBalloon04);
		restorePostion(ivBalloon05);
		restorePostion(ivBalloon06);
		}catch(OutOfMemoryError e)
		{
			e.printStackTrace();
			System.gc();
		}
		
	}
	private void restorePostion(ImageView ivballoon)
	{
		// A balloon with no recorded position stays where it is.
		if(ballposition.containsKey(ivballoon.getId()))
		{
			ivballoon.setX(ballposition.get(ivballoon.getId()).X);
			ivballoon.setY(ballposition.get(ivballoon.getId()).Y);
		}
	}
	private void destroyValue()
	{
		// With the list empty, a tap before the next initValue opens AllWishActivity directly.
		noFlyBalloon.clear();
		
	}
	private void runAllAnim()
	{
		if(noFlyBalloon.size()==0)
		{
			Intent intent = new Intent(mContext, AllWishActivity.class);
			startActivity(intent);
		}
		else
		{
			// Example: four unflown balloons plus these two makes six, and only the sixth (balloon
			// 03) opens AllWishActivity when its animation ends.
			noFlyBalloon.add(ivBalloon02);
			noFlyBalloon.add(ivBalloon03);
			
			int i=1;
			int size = noFlyBalloon.size();
			for(View view :noFlyBalloon)
			{
				if(i==size) //最后一个飞完ｄ气球
				{
					runOneAnim(view,true,false);
				}
				else
				{
					runOneAnim(view,false,false);
				}
				
				i++;
			}
			// Cleared after every flight starts, so the next tap takes the empty branch.
			noFlyBalloon.clear();
		}
	}
	private void runOneAnim(View view,final boolean startWish,boolean removeView)
	{
		Log.i("wishdebug","view x="+view.getX()+" y="+view.getY());
		// The position is recorded before the animator moves the view, so restorePostion can
		// return the view to where it began.
		ballposition.put(view.getId(), new Point(view.getX(),view.getY()));
		// Each view gets its own AnimatorSet loaded from the resource.
		AnimatorSet animatorset =(AnimatorSet) AnimatorInflater.loadAnimator(mContext,R.animator.balloon_fly);
		animatorset.setTarget(view);
		animatorset.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				// Each animation re-enables all controls when it ends, so the first flight to
				// finish restores clicks while others are still flying.
				restoreAllClick();
				if(startWish)
				{
					Intent intent = new Intent(mContext, AllWishActivity.class);
					startActivity(intent);
				}
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				
			}
		});
		animatorset.start();
		if(removeView)
			noFlyBalloon.remove(view);
		setOtherNoClick(view);
		
	}
	
	private void destroyView(View v)
	{
		if(v!=null)
		{
			try{
			Drawable d = v.getBackground();
			if(d!=null)
			{
				d.setCallback(null);
				v.destroyDrawingCache();
				v.setBackgroundDrawable(null);
				v.setBackgroundResource(0);
			}
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.iv_balloon01:
			case R.id.iv_balloon04:
			case R.id.iv_balloon05:
			case R.id.iv_balloon06:
			case R.id.anim_layout:
				runAllAnim();
				break;
		}
	}
	private void randomFly()
	{
		int ballnumber = noFlyBalloon.size();
		if(ballnumber==0)
		{
			Intent intent = new Intent(mContext, AllWishActivity.class);
			startActivity(intent);
		}
		else
		{
			Random random = new Random();
			int index = random.nextInt(ballnumber);
			runOneAnim(noFlyBalloon.get(index),true,true);
		}
	}
	
	/**
	 * Plain holder for the x/y floats stored in ballposition.
	 */
	class Point{
		float X;
		float Y;
		public  Point()
		{
			
		}
		public Point(float x,float y)
		{
			X=x;
			Y=y;
		}
	}
}

/*
 * Base fragment giving subclasses a slide-animated startActivity, a task-cancel helper and the
 * same view drawable cleanup as BaseActivity. Its context is a static shared by all instances and
 * is not assigned here, so subclasses set it before startActivity is used.
 */
package com.talbevik.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import com.talbevik.R;
import com.talbevik.task.PublicAsyncTask;

@SuppressLint("NewApi") public class BaseFragment extends Fragment implements View.OnClickListener {
	protected static Context mContext = null;
	@Override
	public void onClick(View v) {

	}

	@Override
	public void startActivity(Intent intent) { 
		// mContext is cast to Activity for the transition, so it has to hold an Activity.
		mContext.startActivity(intent);
		((Activity) mContext).overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
	}
	
	protected void cancelTask(PublicAsyncTask task){
		if(task != null){
			// Cancels with interruption allowed; the caller's own reference to the task is left as
			// it is.
			task.cancel(true);
		}
	}
	
	public void turnToActivity(Class<?> classz){
		// Goes through the host activity's startActivity, not this fragment's override.
		getActivity().startActivity(new Intent(getActivity(), classz));
	}
	
	@SuppressWarnings("deprecation")
	protected void destroyView(View v){
	    if(v != null)
	    {   
	        try{
	            Drawable d = v.getBackground();
	            if(d != null) {
	                d.setCallback(null);
	                if(Build.VERSION.SDK_INT < 16)
	                    v.setBackgroundDrawable(null);
	                else
	                    v.setBackground(null);
	                v.setBackgroundResource(0);
	            }
	            if( v instanceof ImageView ){
	                Drawable dw = ( (ImageView) v ).getDrawable();
	                if( dw!=null ){
	                    dw.setCallback(null);
	                    ((ImageView) v).setImageDrawable(null);
	                    ((ImageView) v).setImageResource(0);    
	                }
	            }
	            v.destroyDrawingCache();
	        }catch(Exception e){

	            e.printStackTrace();
	        }

	    }
	}
}

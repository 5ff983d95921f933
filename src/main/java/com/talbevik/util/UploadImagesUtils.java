/*
 * Uploads a list of local image files, one PublicAsyncTask per path. beginUploadImages starts
 * every task with its list index and the total count. Each task decodes and compresses its image,
 * posts the bytes to the upload endpoint, and reports success or failure by index to the
 * UploadImageListener. The tasks share executeCount and failJson, and the task that brings the
 * count to the total sends message 303, carrying the JSON array of failed paths, to the handler.
 */
package com.talbevik.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.talbevik.R;
import com.talbevik.task.PublicAsyncTask;

import java.util.HashMap;
import java.util.List;

/**
 * <p>Description: 上传图片</p>
 */
public class UploadImagesUtils {
	private UploadImagesTask uploadImageTask;
	Handler handler;
	List<String> imageList;
	private Context context;
	/**
	 * Finished tasks across every UploadImagesTask of this instance, compared against the total in
	 * checkIfTaskFinished.
	 */
	private int executeCount = 0;
	/**
	 * Paths whose upload gave an empty or non-JSON result; created in beginUploadImages.
	 */
	JSONArray failJson;
	private UploadImageListener uploadImageListener;
	
	public UploadImagesUtils(Context context, Handler handler,
			List<String> imageList, UploadImageListener uploadImageListener) {
		this.imageList = imageList;
		this.handler = handler;
		this.context = context;
		this.uploadImageListener = uploadImageListener;
	}

	public class UploadImagesTask extends PublicAsyncTask{
		/**
		 * Position of this image in imageList, passed back as the flag argument of the listener.
		 */
		int i ;
		String path;
		String fileName; 
		int size;
		public UploadImagesTask(Context c, Handler h, int i, String path, int size)
		{
			mContext = c;
			mHandler = h;
			this.i = i;	
			this.path = path;
			this.size = size;	
		}
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Example: "/sdcard/DCIM/a.jpg" gives "a.jpg"; a path with no '/' is used whole, since
			// lastIndexOf returns -1 and the substring starts at 0.
			fileName = path.substring(path.lastIndexOf("/")+1,path.length());
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			executeCount ++;
			Log.i("uploadImages","result==========："+result);
			try{
				// A null result, from no bitmap or an exception in doInBackground, fails the same
				// way as an empty response.
				if(TextUtils.isEmpty(result)){
					UiUtils.ToastMessage(mContext, mContext.getString(R.string.common_network_timeout));
					failJson.add(path);
					uploadImageListener.onUploadFail(i, result);
				}else{
					// parsed only to reject a response that is not JSON
					JSONObject.parseObject(result);
					uploadImageListener.onUploadSuccess(i, result);
				}
				
			}catch(JSONException e){
				failJson.add(path);
				Log.i("uploadImages","=========================上传文件失败");
				Log.e("fish",e.toString());
				uploadImageListener.onUploadFail(i, result);
			}finally{
				// Runs on every branch, so each finished task counts toward completion once.
				checkIfTaskFinished();
			}
		}

		private void checkIfTaskFinished() {
			// Only the task that brings the count up to the total sends 303; with an empty image
			// list no task runs and no 303 is sent.
			if(executeCount == size){
				int sszie = failJson.size();
				if(sszie>0){
					Log.e("uploadImages", "=====================有" + sszie + "张图片未上传完成。");
				}
				sendMessage(303, failJson.toString(), 0, 0);
			}
		}

		@Override
		protected String doInBackground(String... params) {
			
			String upload_result = null; 
			Bitmap bitmap = null;
				try {

					bitmap = BitmapUtils.decodeSampledBitmapFromFilePath(path);
					// When decoding yields no bitmap, nothing is uploaded and null is returned,
					// which onPostExecute records as a failure.
					if(bitmap!=null){
						byte[] bytes = BitmapUtils.Bitmap2Bytes(BitmapUtils.compressImage(bitmap));
						HashMap<String, Object> params_ma = new HashMap<String, Object>();
						Log.i("uploadImages","thumPath==========："+path);
						Log.i("uploadImages","bytes==========："+bytes);
						Log.i("uploadImages","bitmap==========："+bitmap);
						params_ma.put("isThumbnail", "1");
						params_ma.put("imgtype", "10");
						// Recycled before the network call, since only the compressed bytes are
						// used from here on.
						if(!bitmap.isRecycled()){
							bitmap.recycle();
						}
						upload_result = HttpUtil.getHttpUpload("/common/VPFileUpload.ashx", params_ma, fileName, bytes);
					}
					

				} catch (Exception e) {
					e.printStackTrace();

				}
			
			return upload_result;
		}

	}
	
	public interface UploadImageListener{
		void onUploadSuccess(int flag, String result);
		void onUploadFail(int flag, String result);
	}
	
	public void beginUploadImages(){
		int size = imageList.size();
		// Created before any task starts, because the tasks append failed paths to it.
		failJson = new JSONArray();
		for (int i = 0; i < size; i++) {
			String path = imageList.get(i);
			uploadImageTask = new UploadImagesTask(context, handler, i, path, size);
			uploadImageTask.execute();
		}
	}
	
	public void clean(){
		// Needs beginUploadImages to have run first, since failJson is only created there.
		failJson.clear();
	}
}

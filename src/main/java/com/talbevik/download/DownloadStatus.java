/*
 * Lists the four download states and, through handleRefresh, sends each constant to the matching
 * DownloadHandler callback, so code holding a status can drive a handler without a switch.
 * DownloadNotifier is the handler implementation shown here.
 */
package com.talbevik.download;

public enum DownloadStatus {

    /**
     * download complete status.
     */
    DOWNLOAD_VALID {
	@Override
	public void handleRefresh(DownloadHandler handleStraegy) {
	    handleStraegy.handleDownLoadValid();
	
	}
        
    },
    
    /**
     * downloading status.
     */
    DOWNLOADING 
    {
	@Override
	public void handleRefresh(DownloadHandler handleStraegy) {
	    handleStraegy.handleDownloading();
	}
	
    }, 
    
    /**
     * wait download status.
     */
    WAIT_DOWNLOAD 
    {
	@Override
	public void handleRefresh(DownloadHandler handleStraegy) {
	    handleStraegy.handleWaitDownload();
	}
      
    },
    
    /**
     * download failed status.
     */
  DOWNLOAD_FAILED 
    {
	@Override
	public void handleRefresh(DownloadHandler handleStraegy) {
	    handleStraegy.handleDownloadFailed();
	}

    };
    
    public static final String KEY_BUNDLE_CURRENT_DOWNLOAD_SIZE = "currentDownloadSize";

    /**
     * update download status.
     * 
     * @param handleStraegy
     *            download handler
     */
    public abstract void handleRefresh(DownloadHandler handleStraegy);
    

    /**
     * The callbacks that the statuses dispatch to, one per enum constant.
     */
    public interface DownloadHandler {

	void handleDownloading();

	void handleWaitDownload();

	void handleDownloadFailed();

	void handleDownLoadValid();
    }

}

package com.talbevik.talbevik.module.service.download;

//一个下载任务: 保存路径, 下载状态, 文件类型
public class DownloadFile {
    private String fileName;
    private int state;
    private int fileType;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }
}

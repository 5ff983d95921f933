package com.talbevik.talbevik.model.photo;

//上传后交给页面 setImgUrl 的照片信息
public class GetPhotoBean {
    private String imagurl;
    private String attchID;
    private String id;

    public void setImagurl(String imagurl) {
        this.imagurl = imagurl;
    }

    public void setAttchID(String attchID) {
        this.attchID = attchID;
    }

    public void setId(String id) {
        this.id = id;
    }
}

package com.talbevik.bean;

import java.io.Serializable;

/**
 * image info
 */
public class SelectPhoto implements Serializable {
    private static final long serialVersionUID = 4605951133496003792L;
    /**
     * image sdcard thumb picture path
     */
    public String thumbnailPath;
    /**
     * image source path
     */
    public String sourcePath;
    /**
     * image id
     */
    public String imageId;
    /**
     * image name
     */
    public String name;
    /**
     * image is selected
     */
    public boolean isSelected = false;
}

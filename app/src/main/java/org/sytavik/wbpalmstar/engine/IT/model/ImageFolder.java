/*
 * Groups the images found in one directory: its name, its path, the path of a picture used as the
 * folder's cover, and the list of its images. Two folders are equal when their paths match
 * regardless of case, or when both paths are null.
 */
package org.sytavik.wbpalmstar.engine.IT.model;

import java.util.ArrayList;

public class ImageFolder {
    /**
     * 当前文件夹名
     */
    private String name;

    /**
     * 当前文件夹路径
     */
    private String path;

    /**
     * 用作缩略图的图片路径
     */
    private String albumPath;

    /**
     * 文件夹下所有图片集合
     */
    private ArrayList<Image> images = new ArrayList<>();

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof ImageFolder)) {
            return false;
        }

        // Paths are lower-cased before comparing, so "/DCIM/Camera" and "/dcim/camera" count as
        // one folder; if either path is null, the folders are equal only when both paths are null.
        String otherPath = ((ImageFolder) o).getPath();
        if (otherPath == null || this.path == null) {
            return otherPath == this.path;
        }
        return otherPath.toLowerCase().equals(this.path.toLowerCase());
    }

    public String getAlbumPath() {
        return albumPath;
    }

    /**
     * Returns the live list, which starts empty and has no setter, so callers add a folder's
     * images straight into it.
     */
    public ArrayList<Image> getImages() {
        return images;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public void setAlbumPath(String albumPath) {
        this.albumPath = albumPath;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }
}

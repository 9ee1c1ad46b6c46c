/*
 * Holds one file's path, display name, selection flag and modification time for a file list. Only
 * the selection flag can change after construction, and the size is read from disk on each call.
 */
package com.vn.solnotro.vtools.Utility.Items;

import com.vn.solnotro.vtools.Utility.GeoUtility;

import java.io.File;

public class FileItem {
    private final long lastModified;
    private final String name, path;
    private boolean selected;

    public FileItem(String path, String name, boolean selected, long lastModified){
        this.path = path;
        this.name = name;
        this.selected = selected;
        this.lastModified = lastModified;
    }

    public long getLastModified(){
        return lastModified;
    }

    public String getName(){
        return name;
    }

    public String getPath(){
        return path;
    }

    public boolean isSelected(){
        return selected;
    }

    public void setSelected(boolean selected){
        this.selected = selected;
    }

    public String toDateModifiedFormat(){
        // A new GeoUtility is built on every call, and its date-time format is applied to the
        // stored time.
        return new GeoUtility().getDateTimeFormat().format(getLastModified());
    }

    public long toFileSize(){
        File file = new File(getPath());

        // A missing file reports size 0, the same as an empty file.
        if(file.exists())
            return file.length();

        return 0;
    }
}

package com.sytatec.videocompress.b;

/**
 * A video's path, formatted size and duration, fixed at construction; only the path can be
 * replaced later, through setPath.
 */
public class StringTriple {
    private String path;
    private String size;
    private String duration;

    public StringTriple(String path, String size, String duration) {
        this.path = path;
        this.size = size;
        this.duration = duration;
    }


    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getSize() {
        return size;
    }

    public String getDuration() {
        return duration;
    }
}

package com.talreren.dbr;

/** A raw frame: its bytes, size, row stride in bytes and pixel format. */
public class ImageData {
    public byte[] bytes;
    public int width;
    public int height;
    public int stride;
    public int format;
}

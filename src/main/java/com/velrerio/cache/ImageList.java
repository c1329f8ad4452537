package com.velrerio.cache;

// The device's images as the media store lists them: one entry per image, at the same index in each array.
// ids stays null when the store holds no image.
public final class ImageList {
    public long[] ids;
    public long[] thumbids;
    public int[] orientation;
}

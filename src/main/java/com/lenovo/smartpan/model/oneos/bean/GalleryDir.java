package com.lenovo.smartpan.model.oneos.bean;

/**
 * An album ("typedir" entry) as the album screens name it. The device sends albums and preferred
 * folders in the same form, so this is a PreferDir under the album screens' name: id, title, the
 * folder ("file" → dirInfo) and the first few files the screens fill in themselves (fileList).
 */
public class GalleryDir extends PreferDir {
}

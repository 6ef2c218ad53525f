package com.melnovio.gallery;

/**
 * The items of a gallery grid: the file names (paths) and, at the same index, the address their
 * thumbnail loads from (urls).
 */
public class RemoteFileSelection {
    public String[] paths;
    public String[] urls;

    public RemoteFileSelection(int nPaths, int nUrls) {
        paths = new String[nPaths];
        urls = new String[nUrls];
    }
}

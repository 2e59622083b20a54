package com.netease.loginapi.image;

import com.netease.urs.android.http.NameValuePair;

import java.util.List;

/**
 * An image to fetch: its URL and query params, who hears its progress, how far it is scaled down.
 */
public class TaskInput {

    public final String uri;

    public final List<NameValuePair> params;

    private final Progressable progressable;

    private final ImageCompressArgs compressArgs;

    /**
     * A null compressArgs decodes at full size in BitmapUtils. Null params add no query in
     * UrlTool.appendQuery.
     */
    public TaskInput(String uri, List<NameValuePair> params, Progressable progressable, ImageCompressArgs compressArgs) {
        this.uri = uri;
        this.params = params;
        this.progressable = progressable;
        this.compressArgs = compressArgs;
    }

    public Progressable getProgressable() {
        return progressable;
    }

    public ImageCompressArgs getCompressArgs() {
        return compressArgs;
    }
}

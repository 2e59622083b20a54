/*
 * Downloads an image through a synchronous HTTP GET and turns it into a Bitmap with
 * BitmapUtils.compress, using the compress arguments from the task input. The body is read in
 * 2048-byte chunks. It goes into memory when its declared length is known and no more than
 * MAX_IN_MEM_SIZE / 3, and into a temporary file in the app cache directory when one could be
 * created, or into both. Progress is posted to the main thread through a Handler. A volatile stop
 * flag set by stop() lets another thread abandon the download, and fetch then returns null.
 */
package com.netease.loginapi.image.impl;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.netease.loginapi.URSdk;
import com.netease.loginapi.http.URSHttp;
import com.netease.loginapi.image.BitmapUtils;
import com.netease.loginapi.image.ImageCompressArgs;
import com.netease.loginapi.image.ImageException;
import com.netease.loginapi.image.ImageLoader;
import com.netease.loginapi.image.ImageResult;
import com.netease.loginapi.image.Progressable;
import com.netease.loginapi.image.TaskInput;
import com.netease.urs.android.http.Header;
import com.netease.urs.android.http.HttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class RemoteImageLoader implements ImageLoader {
    /**
     * stop() writes this flag on the caller's thread and fetch() reads it on the download thread,
     * hence volatile; nothing resets it, so once set every later fetch on this instance also
     * returns null.
     */
    volatile boolean stop;
    private static final int BUFFER_SIZE = 2048;
    /**
     * Bound to the main looper, so Progressable.onProgress runs on the UI thread; a message
     * without a ProgressObj is consumed and does nothing.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.obj instanceof ProgressObj) {
                ProgressObj progressObj = (ProgressObj) message.obj;
                progressObj.progressable.onProgress(progressObj.percent);
            }
            return true;
        }
    });

    @Override
    public ImageResult fetch(TaskInput input) throws ImageException {
        HttpResponse response = null;
        File f = null;
        FileOutputStream fileWriter = null;
        try {
            File imageFolder = URSdk.getContext().getCacheDir();
            if (imageFolder != null) {
                // The temp file is created before the request because whether it exists later
                // decides if a large or unknown-length body can be accepted at all.
                f = File.createTempFile("img_", "_tmp", imageFolder);
            } else {
                print("#读取本地图片缓存文件夹失败。");
            }
            // An unwritable file is treated as no file, which leaves only the in-memory path.
            if (f != null && !f.canWrite()) {
                print("#创建本地图片缓存失败，文件不可写。");
                f = null;
            }
            // Checked before the network call, so an early stop skips the request entirely.
            if (stop) {
                return null;
            }
            response = URSHttp.sync().create().get(input.uri, input.params);
            InputStream inputStream = null;

            int status = response.getStatusLine().getStatusCode();
            if (status == 200 || status == 206) {
                List<Header> fileLengthHeaders = response.getHeaders("Content-Length");

                // Zero means the length is unknown; Accept-Length is tried only when
                // Content-Length is missing or zero.
                int fileLength = 0;
                if (fileLengthHeaders != null) {
                    fileLength = fileLengthHeaders.size() > 0 ? Integer.valueOf(fileLengthHeaders.get(0).getValue()) : fileLength;
                }
                if (fileLength == 0) {
                    List<Header> acceptLengthHeaders = response.getHeaders("Accept-Length");
                    if (acceptLengthHeaders != null && acceptLengthHeaders.size() > 0) {
                        fileLength = Integer.valueOf(acceptLengthHeaders.get(0).getValue());
                    }
                }

                // Only a known, small enough length is buffered in memory
                boolean writeToMem = fileLength != 0 && fileLength <= MAX_IN_MEM_SIZE / 3;
                // Either a temp file or an in-memory buffer is required: a 500-byte body under the
                // limit is buffered in memory and also copied to any file, while a body of unknown
                // length can only go to the file and fails here without one.
                if (f != null || writeToMem) {
                    if (!writeToMem)
                        print("#图片大小超过限定值，将写入本地后再读取。file length:" + fileLength);
                    byte data[] = new byte[BUFFER_SIZE];
                    inputStream = response.getEntity();
                    int count;
                    ByteArrayOutputStream memWriter = writeToMem ? new ByteArrayOutputStream(fileLength) : null;
                    fileWriter = f != null ? new FileOutputStream(f) : null;
                    long total = 0;

                    // With an unknown length, a single -1 update tells the listener that no
                    // percentages will follow.
                    if (fileLength == 0 && input.getProgressable() != null) {
                        Message message = mHandler.obtainMessage();
                        message.obj = new ProgressObj(-1, input.getProgressable());
                        mHandler.sendMessage(message);
                    }
                    // stop is checked only after each read, so a stop takes effect after at most
                    // one more chunk.
                    while ((count = inputStream.read(data)) != -1 && !stop) {
                        if (input.getProgressable() != null && fileLength != 0) {
                            Message message = mHandler.obtainMessage();
                            // The fraction is taken before the current chunk is added, so it
                            // counts bytes received before this read; e.g. total 1024 of 4096
                            // gives 0.25, a value in 0–1, not a percentage.
                            float percent = (float) ((double) total / fileLength);
                            message.obj = new ProgressObj(percent, input.getProgressable());
                            mHandler.sendMessage(message);
                        }
                        total += count;
                        if (memWriter != null) {
                            memWriter.write(data, 0, count);
                        }

                        if (fileWriter != null) {
                            fileWriter.write(data, 0, count);
                        }
                    }

                    // Writers are closed before decoding so the file is complete on disk when
                    // compress reads it by path.
                    if (fileWriter != null) {
                        fileWriter.flush();
                        fileWriter.close();
                    }
                    if (memWriter != null) {
                        memWriter.close();
                    }

                    // A stopped download deletes its partial temp file and returns null instead of
                    // a result.
                    if (stop) {
                        // 删除临时文件
                        if (f != null && f.exists()) {
                            f.delete();
                        }
                        return null;
                    }

                    // 缩略
                    ImageCompressArgs args = input.getCompressArgs();
                    Bitmap bitmap = null;

                    // Buffered bytes are decoded first; the file is decoded by path only when the
                    // body was not kept in memory.
                    if (writeToMem) {
                        byte[] bytes = memWriter.toByteArray();
                        bitmap = BitmapUtils.compress(bytes, args);
                    } else if (f != null) {
                        bitmap = BitmapUtils.compress(f.getAbsolutePath(), args);
                    }
                    // The path is empty when no temp file exists; otherwise the file is kept and
                    // its path is returned with the bitmap.
                    return new ImageResult(f == null ? "" : f.getAbsolutePath(), bitmap);

                } else {
                    print("#图片大小超过限定值并且无法访问本地存储以创建缓存文件，无法执行请求。");
                    throw new ImageException(ImageException.SeriousLevel.SERIOUS, "图片大小超过限定值并且无法访问本地存储以创建缓存文件，无法执行请求");
                }
            } else {
                // Any other status becomes a NORMAL-level error whose message is the status code.
                throw new ImageException(ImageException.SeriousLevel.NORMAL, status + "");
            }

        } catch (Exception e) {
            // A failed fetch leaves no temp file behind.
            try {
                // On failure the writer is closed and the temp file removed before the exception
                // is rethrown through ImageException.from.
                if (fileWriter != null) {
                    fileWriter.close();
                }
            } catch (IOException ignored) {
            }
            if (f != null) {
                f.delete();
            }
            throw ImageException.from(e);
        } finally {
            // The response is closed on every exit: success, the null return after stop, or an
            // exception.
            if (response != null)
                response.close();
        }
    }

    /**
     * Carries one progress value and its listener from the download thread to the main-thread
     * Handler.
     */
    static class ProgressObj {
        public ProgressObj(float percent, Progressable p) {
            this.percent = percent;
            this.progressable = p;
        }

        public float percent;
        public Progressable progressable;
    }

    /**
     * Receives diagnostic messages; the empty body does nothing with them.
     */
    private void print(Object obj) {
    }

    @Override
    public void stop() {
        // Only sets the flag; a running fetch notices it at its next check.
        stop = true;
    }
}

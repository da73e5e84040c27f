/*
 * Downloads a comment's tooltip page on a background thread and pulls the first avatar image URL
 * out of its HTML. It passes that URL through a Handler to the thread that called
 * setAvatarThumbnail. The Handler then has the shared BitmapManager load the image into the
 * ImageView, at the size of a placeholder bitmap kept in static fields. The Handler is built with
 * no Looper argument, so the call must come from a thread that has a Looper, such as the UI
 * thread.
 */
package com.belleren.meneame.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.belleren.meneame.BitmapManager;
import com.belleren.meneame.Constants;
import com.belleren.meneame.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class CommentThumbCatcher {

    /**
     * Shared by all calls; its width and height become the requested thumbnail size.
     */
    private static Bitmap mPlaceHolder;
    private static int mThumbWidth;
    private static int mThumbHeight;

    /**
     * Decodes the placeholder only on first use, so later calls reuse the same bitmap and
     * dimensions.
     */
    private static void initPlaceholder(Context context) {
        if (mPlaceHolder == null) {
            mPlaceHolder = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_meneame_thumb);
            mThumbWidth = mPlaceHolder.getWidth();
            mThumbHeight = mPlaceHolder.getHeight();
        }
    }
    
    public static void setAvatarThumbnail(final Context context, final String id, final ImageView imageView) {
        // Bound to the calling thread's Looper, so handleMessage and the ImageView update run
        // there rather than on the download thread.
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                initPlaceholder(context);
                BitmapManager.INSTANCE.setPlaceholder(mPlaceHolder);
                BitmapManager.INSTANCE.loadBitmap(context, msg.getData().getString(Constants.ARGUMENT), imageView, mThumbWidth, mThumbHeight);
            }
        };

        class AvatarThumbCatcherThread extends Thread {
            private String mId;

            public AvatarThumbCatcherThread(String pId) {
                mId = pId;
            }

            public void run() {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                try {
                    // The id is appended to the query string as given, with no encoding.
                    HttpGet httpGet = new HttpGet("http://www.meneame.net/backend/get_comment_tooltip.php?id=" + this.mId);
                    HttpResponse response = httpClient.execute(httpGet);
                    HttpEntity entity = response.getEntity();
                    InputStream inputStream = entity.getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    String pageHTML = sb.toString();

                    // The non-greedy group stops at the first closing quote, so group 1 holds only
                    // the src value of the first matching avatar tag.
                    Pattern pattern = Pattern.compile("<img class=\"avatar\" src=\"(.*?)\"");
                    Matcher matcher = pattern.matcher(pageHTML);
                    // With no match, or on an IOException, no message is sent and the ImageView is
                    // left as it was.
                    if (matcher.find()) {
                        Message message = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString(Constants.ARGUMENT, matcher.group(1));
                        message.setData(bundle);
                        handler.sendMessage(message);
                    }
                } catch (IOException e) {
                } finally {
                    // Runs on success and failure alike, releasing the client's connections once
                    // the page has been read.
                    httpClient.getConnectionManager().shutdown();
                }
            }
        }
        AvatarThumbCatcherThread thread = new AvatarThumbCatcherThread(id);
        thread.start();
    }
}

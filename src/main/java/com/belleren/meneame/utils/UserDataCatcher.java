/*
 * Downloads a user's info page on a background thread and extracts the avatar URL, user name,
 * karma, ranking and registration date with one regular expression. These travel in a Bundle
 * through a Handler to the thread that called setUserData. There the avatar is loaded through the
 * shared BitmapManager at the size of a lazily decoded placeholder. Each non-null TextView
 * receives its value, with karma, ranking and date shown in bold. The Handler is tied to the
 * caller's Looper, so setUserData must be called from a thread that has one, normally the UI
 * thread. No message is sent when the download fails or the page does not match.
 */
package com.belleren.meneame.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.widget.ImageView;

import com.belleren.meneame.BitmapManager;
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
import org.holoeverywhere.widget.TextView;

public class UserDataCatcher {

    /**
     * Bundle keys written by the download thread and read back by the Handler.
     */
    private static String ARGUMENT_AVATAR_URL = "ARGUMENT_AVATAR_URL";
    private static String ARGUMENT_NAME = "ARGUMENT_NAME";
    private static String ARGUMENT_KARMA = "ARGUMENT_KARMA";
    private static String ARGUMENT_RANKING = "ARGUMENT_RANKING";
    private static String ARGUMENT_REGISTRATION_DATE = "ARGUMENT_REGISTRATION_DATE";

    /**
     * Kept apart from CommentThumbCatcher's placeholder and uses its own drawable; its size sets
     * the avatar's requested width and height.
     */
    private static Bitmap mPlaceHolder;
    private static int mThumbWidth;
    private static int mThumbHeight;

    /**
     * Decodes once; later calls reuse the same bitmap and size.
     */
    private static void initPlaceholder(Context context) {
        if (mPlaceHolder == null) {
            mPlaceHolder = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_meneame_dark);
            mThumbWidth = mPlaceHolder.getWidth();
            mThumbHeight = mPlaceHolder.getHeight();
        }
    }

    public static void setUserData(final Context context, final String id, final ImageView imageView, final TextView pNameTextView, final TextView pKarmaTextView,
            final TextView pRankingTextView, final TextView pRegistrationTextView) {
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                initPlaceholder(context);
                Bundle bundle = msg.getData();
                BitmapManager.INSTANCE.setPlaceholder(mPlaceHolder);
                BitmapManager.INSTANCE.loadBitmap(context, bundle.getString(ARGUMENT_AVATAR_URL), imageView, mThumbWidth, mThumbHeight);
                // Each TextView is optional; a null one is skipped, so callers can show only part
                // of the data.
                if (pNameTextView != null) pNameTextView.setText(bundle.getString(ARGUMENT_NAME));
                // Html.fromHtml renders the value between the tags in bold, followed by the plain
                // label.
                if (pKarmaTextView != null) pKarmaTextView.setText(Html.fromHtml("<b>" + bundle.getString(ARGUMENT_KARMA) + "</b> karma"));
                if (pRankingTextView != null) pRankingTextView.setText(Html.fromHtml("ranking <b>#" + bundle.getString(ARGUMENT_RANKING) + "</b>"));
                if (pRegistrationTextView != null) pRegistrationTextView.setText(Html.fromHtml("registrado desde <b>" + bundle.getString(ARGUMENT_REGISTRATION_DATE) + "</b>"));
            }
        };

        class UserDataCatcherThread extends Thread {
            private String mId;

            public UserDataCatcherThread(String pId) {
                mId = pId;
            }

            public void run() {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                try {
                    // The id goes into the query string as given, with no encoding.
                    HttpGet httpGet = new HttpGet("http://www.meneame.net/backend/get_user_info.php?id=" + this.mId);
                    HttpResponse response = httpClient.execute(httpGet);
                    HttpEntity entity = response.getEntity();
                    InputStream inputStream = entity.getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        // Lines are joined with no separator, so the pattern's dots, which do not
                        // match line breaks by default, can span what were separate lines of the
                        // page.
                        sb.append(line);
                    }
                    String pageHTML = sb.toString();

                    // Group 1 is the optional avatar block and group 2 its src. Group 3 is the
                    // name, which ends at the next <img or <br captured in group 4. Group 5 is
                    // karma, 6 the ranking after the # sign and 7 the registration date. The .*
                    // parts are greedy, so if a label repeats, the latest occurrence that still
                    // lets the rest match is the one taken.
                    Pattern pattern = Pattern
                            .compile("(<img class=\"avatar big\" style=\"margin-right: 5px\" src=\"(.*?)\".*)?<strong>usuario:</strong>&nbsp;(.*?)(<img|<br).*<strong>karma:</strong>&nbsp;(.*?)<br/>.*<strong>ranking:</strong>&nbsp;#(.*?)<br/>.*<strong>desde:</strong>&nbsp;(.*?)<br/>");
                    Matcher matcher = pattern.matcher(pageHTML);
                    if (matcher.find()) {
                        Message message = new Message();
                        Bundle bundle = new Bundle();
                        if (matcher.groupCount() == 7) {
                            // When the avatar block is absent, groups 1 and 2 take no part in the
                            // match and group(2) returns null, which is then stored as the avatar
                            // URL.
                            bundle.putString(ARGUMENT_AVATAR_URL, matcher.group(2));
                            bundle.putString(ARGUMENT_NAME, matcher.group(3));
                            bundle.putString(ARGUMENT_KARMA, matcher.group(5));
                            bundle.putString(ARGUMENT_RANKING, matcher.group(6));
                            bundle.putString(ARGUMENT_REGISTRATION_DATE, matcher.group(7));
                        } else {
                            bundle.putString(ARGUMENT_AVATAR_URL, "");
                            bundle.putString(ARGUMENT_NAME, matcher.group(2));
                            bundle.putString(ARGUMENT_KARMA, matcher.group(4));
                            bundle.putString(ARGUMENT_RANKING, matcher.group(5));
                            bundle.putString(ARGUMENT_REGISTRATION_DATE, matcher.group(6));
                        }
                        message.setData(bundle);
                        handler.sendMessage(message);
                    }
                } catch (IOException e) {
                } finally {
                    // Closes the client's connections whether or not the download or the match
                    // succeeded.
                    httpClient.getConnectionManager().shutdown();
                }
            }
        }
        UserDataCatcherThread thread = new UserDataCatcherThread(id);
        // Returns at once; the views are filled later, when the Handler receives the message.
        thread.start();
    }
}

/* Stand-in for the Facebook Android SDK 3 WebDialog feed dialog: with an open session the story is posted at once (recorded in Request.posts under "me/feed"), else it reports a cancel. */
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Session;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class WebDialog {

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private final Session session;
    private final Map<String, String> story;
    private final OnCompleteListener listener;

    private WebDialog(Session session, Map<String, String> story, OnCompleteListener listener) {
        this.session = session;
        this.story = story;
        this.listener = listener;
    }

    public void show() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (session.isOpened()) {
                Request.posts.add(new Request.Post("me/feed", new JSONObject(story)));
                Bundle values = new Bundle();
                // The post_id is "post_" plus the count of recorded posts, not an id returned by
                // Graph.
                values.putString("post_id", "post_" + Request.posts.size());
                listener.onComplete(values, null);
            } else
                listener.onComplete(null, new FacebookOperationCanceledException("Dialog canceled"));
        });
    }

    public static class FeedDialogBuilder {
        private final Session session;
        private final Map<String, String> story = new LinkedHashMap<String, String>();
        private OnCompleteListener listener;

        public FeedDialogBuilder(Context context, Session session) {
            this.session = session;
        }

        public FeedDialogBuilder setName(String name) {
            story.put("name", name);
            return this;
        }

        public FeedDialogBuilder setDescription(String description) {
            story.put("description", description);
            return this;
        }

        public FeedDialogBuilder setLink(String link) {
            story.put("link", link);
            return this;
        }

        public FeedDialogBuilder setPicture(String picture) {
            story.put("picture", picture);
            return this;
        }

        public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(session, story, listener);
        }
    }
}

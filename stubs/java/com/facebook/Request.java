/* Stand-in for the Facebook Android SDK 3 Request: "me" answers the stand-in user, Graph posts are recorded in Request.posts; callbacks are posted to the main looper. */
package com.facebook;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Request {

    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    // A Graph post made through the stand-ins (feed dialog stories are under "me/feed")
    public static class Post {
        public final String graphPath;
        public final JSONObject properties;

        public Post(String graphPath, JSONObject properties) {
            this.graphPath = graphPath;
            this.properties = properties;
        }
    }

    public static final List<Post> posts = new ArrayList<Post>();

    /**
     * Returns nothing, whereas the SDK 3 method returns its RequestAsyncTask.
     */
    public static void executeMeRequestAsync(Session session, GraphUserCallback callback) {
        JSONObject user = Session.getStandInUser();
        GraphUser me = session.isOpened() && user != null ? GraphObject.Factory.create(user, GraphUser.class) : null;
        Response response = new Response(me == null ? new FacebookRequestError("The session is not open") : null);
        Session.post(() -> callback.onCompleted(me, response));
    }

    public static void executePostRequestAsync(Session session, String graphPath, GraphObject graphObject, Callback callback) {
        FacebookRequestError error = null;
        if (session.isOpened())
            posts.add(new Post(graphPath, graphObject.getInnerJSONObject()));
        else
            error = new FacebookRequestError("The session is not open");
        Response response = new Response(error);
        Session.post(() -> callback.onCompleted(response));
    }
}

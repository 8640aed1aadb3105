/*
 * Sends like, unlike and comment requests for an object to the Facebook Graph API through one
 * shared instance that wraps the Facebook object held by ConnectPlugin. Each public action builds
 * a graph path and parameters and hands them to makeAsyncRequest. With a valid session,
 * makeAsyncRequest runs the request at once on an AsyncFacebookRunner. Otherwise it saves the call
 * in a PendingRequest and starts authorization on the UI thread. AuthorizeListener then stores the
 * new token and expiry in the default SharedPreferences and replays the saved call. showDialog
 * collects comment text before commenting, and showResultToast reports outcomes.
 */
package com.zalnovio.app.pages.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.cplugins.ConnectPlugin;
import com.zalnovio.app.data.AppData;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

public class FacebookRequest {
    private static final String         TAG                        = "FacebookRequest";

    /**
     * Created lazily by getInstance. Every caller, including the dialog's OK button, shares this
     * instance and its Facebook object.
     */
    private static FacebookRequest      sInstance;
    
    /**
     * The permissions asked for when makeAsyncRequest must authorize before sending.
     */
    private static final String[]       FACEBOOK_PREMISSIONS       = new String[] { "publish_actions" };

    /**
     * Read once from ConnectPlugin in the constructor. While it is null, every request goes
     * straight to the listener's onFacebookError.
     */
    private final Facebook              mFacebook;
    /**
     * Line bounds for the comment box in showDialog. MIN_LINE_NUMBER also sets the container's
     * minimum height on API 11 and above.
     */
    private static final int            MIN_LINE_NUMBER            = 3;
    private static final int            MAX_LINE_NUMBER            = 5;

    /**
     * Describes one action on an object, with the request type indexing POST_ACTIONS_TEXT.
     * showDialog needs its state argument to be one of these so it can record the typed comment.
     */
    public static class RequestEntry {
        public static final int         TYPE_LIKE                  = 0;
        public static final int         TYPE_COMMENT               = 1;
        public static final int         TYPE_UNLIKE                = 2;
        
        /**
         * Indexed by the TYPE_ constants: TYPE_LIKE 0 gives "like", TYPE_COMMENT 1 gives "comment"
         * and TYPE_UNLIKE 2 gives "unlike".
         */
        public static String[]          POST_ACTIONS_TEXT =  new String[] {
            "like",
            "comment",
            "unlike"
        }; 

        private final String            mObjectId;
        private final int               mRequestType;
        /**
         * The only mutable field. It stays null until setComment, which the dialog's OK button
         * calls with the typed text.
         */
        private String                  mComment;
        
        public RequestEntry(String objectId, int requestType) {
            mObjectId = objectId;
            mRequestType = requestType;
        }

        public String getObjectId() {
            return mObjectId;
        }

        public int getRequestType() {
            return mRequestType;
        }

        public String getComment() {
            return mComment;
        }

        public void setComment(String comment) {
            mComment = comment;
        }

    }

    /**
     * Holds every argument of one makeAsyncRequest call, so the same call can be repeated once
     * authorization succeeds.
     */
    public class PendingRequest {
        String pendingGraphPath;
        Bundle pendingParams;
        String pendingHttpMethod;
        AsyncFacebookRunner.RequestListener pendingRequestListener;
        String pendingObjectId;
        Object pendingState;

        PendingRequest(String graphPath, Bundle params, String httpMethod, AsyncFacebookRunner.RequestListener requestListener,
                String objectId, Object state) {
            pendingGraphPath = graphPath;
            pendingParams = params;
            pendingHttpMethod = httpMethod;
            pendingRequestListener = requestListener;
            pendingObjectId = objectId;
            pendingState = state;
        }
    }

    /**
     * Finishes the authorization started in makeAsyncRequest. On success it saves the session and
     * resends its pending request with the activity it was created with.
     */
    class AuthorizeListener implements Facebook.DialogListener {
        final FacebookRequest fba;
        final PendingRequest mPendingRequest;
        final Activity mActivity;
        public AuthorizeListener(FacebookRequest fba, PendingRequest pendingRequest, Activity activity) {
            this.fba = fba;
            this.mPendingRequest = pendingRequest;
            this.mActivity = activity;
        }

        @Override
        public void onComplete(Bundle values) {
            // After user grant
            // Callback method that is called when the Dialog authorization has completed successfully.
            String access_token = fba.mFacebook.getAccessToken();
            long access_expires = fba.mFacebook.getAccessExpires();

            // The expiry and the token go into the app's default preferences under
            // "access_expires" and "access_token", each with its own synchronous commit, before
            // the request is resent.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            sharedPreferencesEditor.putLong("access_expires", access_expires);
            sharedPreferencesEditor.commit();

            sharedPreferencesEditor = sharedPreferences.edit();
            sharedPreferencesEditor.putString("access_token", access_token);
            sharedPreferencesEditor.commit();

            // Send the pending request since the user just granted permission
            FacebookRequest.this.makeAsyncRequest(mPendingRequest.pendingGraphPath, mPendingRequest.pendingParams, mPendingRequest.pendingHttpMethod,
                    mPendingRequest.pendingRequestListener, mPendingRequest.pendingObjectId, mPendingRequest.pendingState, mActivity);
        }

        @Override
        public void onFacebookError(FacebookError e) {
        }

        @Override
        public void onError(DialogError e) {
        }

        @Override
        public void onCancel() {
        }

    }

    /**
     * POSTs an empty bundle to the object's likes edge; for objectId "123" the path is
     * "/123/likes".
     */
    public void likeItem(String objectId, AsyncFacebookRunner.RequestListener requestListener, Object state, Activity activity) {
        makeAsyncRequest("/" + objectId + "/likes", new Bundle(), "post", requestListener, objectId, state, activity);
    }

    /**
     * POSTs the text as the "message" parameter to the object's comments path.
     */
    public void commentItem(String objectId, AsyncFacebookRunner.RequestListener requestListener, Object state, String message, Activity activity) {
        Bundle b = new Bundle();
        b.putString("message", message);
        makeAsyncRequest("/" + objectId + "/comments", b, "post", requestListener, objectId, state, activity);
    }

    /**
     * Uses the same path as likeItem but with the "delete" method, which removes the like.
     */
    public void unlikeItem(String objectId, AsyncFacebookRunner.RequestListener requestListener, Object state, Activity activity) {
        makeAsyncRequest("/" + objectId + "/likes", new Bundle(), "delete", requestListener, objectId, state, activity);
    }

    /**
     * On first use the instance is built and the Facebook object is read from ConnectPlugin; that
     * object is then kept for later calls.
     */
    public static FacebookRequest getInstance() {
        if (sInstance == null) {
            sInstance = new FacebookRequest();
        }
        return sInstance;
    }

    /**
     * The hosting activity passes its activity results here, so the Facebook object can complete
     * an authorize flow begun in makeAsyncRequest.
     */
    public void onAuthrizationDone(int requestCode, int resultCode, Intent data) {
        mFacebook.authorizeCallback(requestCode, resultCode, data);
    }

    private FacebookRequest() {
        mFacebook = ConnectPlugin.getInstance().getFacebookObject();
    }

    /**
     * There are three outcomes. With no Facebook object, the listener's onFacebookError is called
     * at once with a null error. With a valid session, the request runs on a new
     * AsyncFacebookRunner, which reports to requestListener with state. Otherwise the call is
     * parked and authorization starts. objectId is only carried into the PendingRequest.
     */
    private void makeAsyncRequest(final String graphPath, final Bundle params, final String httpMethod, final AsyncFacebookRunner.RequestListener requestListener,
            final String objectId, final Object state, final Activity activity) {
        if (this.mFacebook != null) {
            if (this.mFacebook.isSessionValid()) {
                AsyncFacebookRunner asyncFacebookRunner = new AsyncFacebookRunner(this.mFacebook);
                asyncFacebookRunner.request(graphPath, params, httpMethod, requestListener, state);
            } else {
                // authorize
                final PendingRequest pendingRequest = new PendingRequest(graphPath, params, httpMethod, requestListener, objectId, state);
                // authorize opens UI, so it is posted to the activity's UI thread whichever thread
                // called makeAsyncRequest.
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        mFacebook.authorize(activity, FACEBOOK_PREMISSIONS, new AuthorizeListener(FacebookRequest.this, pendingRequest, activity));
                    }
                };
                activity.runOnUiThread(runnable);
            }

        } else {
            requestListener.onFacebookError(null, state);
        }
    }

    
    /**
     * Shows a dialog for typing a comment and, on OK, sends it with commentItem; Cancel only
     * dismisses. state must be a RequestEntry, because the OK handler casts it to store the text.
     */
    public void showDialog(final String objectId, final AsyncFacebookRunner.RequestListener requestListener, final Object state, final Activity activity) {
        final EditText postMessage = new EditText(activity);
        postMessage.setMinLines(MIN_LINE_NUMBER);
        postMessage.setMaxLines(MAX_LINE_NUMBER);
        // Text starts at the top, on the right for right-to-left app layouts and on the left
        // otherwise.
        postMessage.setGravity(Gravity.TOP | (AppData.getInstance().getAppLayout().getMeta().isRtl() ? Gravity.RIGHT : Gravity.LEFT));
        postMessage.setHint(LocalizationManager.getInstance().getTranslatedString("HtmlTextCommentDialogPlaceholder",null));
        View messageContent = postMessage;
        
        // From API 11 the box fills the width of a padded LinearLayout. The box may shrink to one
        // line because the container's minimum height still leaves room for MIN_LINE_NUMBER lines.
        if (Build.VERSION.SDK_INT >= 11) {
            // HoneyComb
            postMessage.setMinLines(1);
            postMessage.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            
            LinearLayout postContainer = new LinearLayout(activity);
            int padding = Utils.UI.convertDpToPx(20);
            postContainer.setPadding(padding, padding, padding, padding);
            // Example: if 20dp is 40px, a line is 30px and the box has 10px padding top and
            // bottom, the minimum height is 80 + 90 + 20 = 190px.
            postContainer.setMinimumHeight( padding*2 + (postMessage.getLineHeight()*MIN_LINE_NUMBER) 
                    + postMessage.getPaddingBottom() + postMessage.getPaddingTop());
            postContainer.addView(postMessage);
            messageContent = postContainer;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(R.drawable.facebook_icon)
               .setTitle(LocalizationManager.getInstance().getTranslatedString("HtmlTextCommentDialogTitle",null))
               .setView(messageContent)
               .setPositiveButton(LocalizationManager.getInstance().getTranslatedString("HtmlTextCommentDialogButtonOkShort",null), 
                      new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int which) {
                              // The text is stored on the RequestEntry before sending, so whatever
                              // receives this same state object can read it.
                              String message = postMessage.getText().toString();
                              ((RequestEntry) state).setComment(message);
                              
                              // Going through the shared instance means a missing session triggers
                              // authorization, just as a direct call would.
                              FacebookRequest.getInstance().commentItem(objectId, requestListener, state, postMessage.getText().toString(), activity);
                              dialog.dismiss();
                          }
                      })
               .setNegativeButton(LocalizationManager.getInstance().getTranslatedString("HtmlTextCommentDialogButtonCancel",null), 
                      new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int which) {
                              dialog.dismiss();
                          }
                      });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * The toast is shown on the UI thread, as the request listeners call this from the request's
     * thread. A failure to post it is logged and swallowed, so callers are never interrupted by it.
     */
    public void showResultToast(final FragmentActivity activity, final String toastMessage) {
        try{
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(activity, toastMessage, Toast.LENGTH_SHORT);
                    toast.show();
                }
            });
            
        } catch (Exception ex) {
            Utils.Log.e(TAG,"Result toast failed: ",ex);
        }
    }


}

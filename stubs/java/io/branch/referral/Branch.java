/*
 * Stand-in for Branch's io.branch.referral.Branch (deep links). No Branch service exists: a link
 * made by BranchUniversalObject.generateShortUrl is an app link LINK_SCHEME://LINK_HOST?<params>
 * that the launcher activity's VIEW intent filter opens. sessionBuilder(activity)...init() /
 * reInit() reads the opened link (withData, else the activity's intent data) and hands its
 * parameters to the listener on the main thread, with "+clicked_branch_link": true; any other
 * or no link gives only "+clicked_branch_link": false.
 */
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.util.ContentMetadata;
import io.branch.referral.util.LinkProperties;

public class Branch {
    /** The app link made by the stand-in; the launcher activity must accept VIEW on it. */
    public static final String LINK_SCHEME = "cubeapp";
    public static final String LINK_HOST = "open";

    private static Branch instance;
    private final Context context;

    public interface BranchReferralInitListener {
        void onInitFinished(@Nullable JSONObject referringParams, @Nullable BranchError error);
    }

    public interface BranchUniversalReferralInitListener {
        void onInitFinished(@Nullable BranchUniversalObject branchUniversalObject,
                            @Nullable LinkProperties linkProperties, @Nullable BranchError error);
    }

    public interface BranchLinkCreateListener {
        void onLinkCreate(String url, BranchError error);
    }

    private Branch(Context context) {
        this.context = context;
    }

    /**
     * Branch's getAutoInstance also reads the app's Branch key and starts its tracking; this one
     * only keeps the application context, falling back to the given context.
     */
    @NonNull
    public static synchronized Branch getAutoInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new Branch(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    @NonNull
    public static InitSessionBuilder sessionBuilder(@NonNull Activity activity) {
        return new InitSessionBuilder(activity);
    }

    /** The parameters of a stand-in link, or only "+clicked_branch_link": false for anything else. */
    @NonNull
    static JSONObject paramsOf(@Nullable Uri uri) {
        // Branch's session parameters also carry keys such as +is_first_session and
        // ~referring_link; here only the link's own query parameters and +clicked_branch_link
        // appear.
        JSONObject json = new JSONObject();
        try {
            if (uri == null || !LINK_SCHEME.equals(uri.getScheme()) || !LINK_HOST.equals(uri.getHost())) {
                json.put("+clicked_branch_link", false);
                return json;
            }
            String query = uri.getEncodedQuery();
            JSONArray tags = new JSONArray();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String key = Uri.decode(eq < 0 ? pair : pair.substring(0, eq));
                String value = eq < 0 ? "" : Uri.decode(pair.substring(eq + 1));
                if (key.equals("~tags")) {
                    tags.put(value);
                    json.put(key, tags);
                } else {
                    json.put(key, value);
                }
            }
            json.put("+clicked_branch_link", true);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    public static final class InitSessionBuilder {
        private final Activity activity;
        private BranchReferralInitListener listener;
        private BranchUniversalReferralInitListener universalListener;
        private Uri data;
        private boolean dataSet;

        InitSessionBuilder(Activity activity) {
            this.activity = activity;
        }

        @NonNull
        public InitSessionBuilder withCallback(@Nullable BranchReferralInitListener listener) {
            this.listener = listener;
            return this;
        }

        @NonNull
        public InitSessionBuilder withCallback(@Nullable BranchUniversalReferralInitListener listener) {
            this.universalListener = listener;
            return this;
        }

        @NonNull
        public InitSessionBuilder withData(@Nullable Uri uri) {
            this.data = uri;
            this.dataSet = true;
            return this;
        }

        public void init() {
            getAutoInstance(activity);
            Uri uri = data;
            if (!dataSet || uri == null) {
                Intent intent = activity.getIntent();
                uri = intent != null ? intent.getData() : null;
            }
            deliver(paramsOf(uri));
        }

        public void reInit() {
            init();
        }

        private void deliver(final JSONObject params) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        // The error is always null here; Branch's SDK reports a BranchError when
                        // the session cannot be initialised.
                        listener.onInitFinished(params, null);
                    }
                    if (universalListener != null) {
                        boolean clicked = params.optBoolean("+clicked_branch_link", false);
                        universalListener.onInitFinished(clicked ? objectOf(params) : null,
                                clicked ? propertiesOf(params) : null, null);
                    }
                }
            });
        }
    }

    static BranchUniversalObject objectOf(JSONObject p) {
        ContentMetadata metadata = new ContentMetadata();
        for (Iterator<String> it = p.keys(); it.hasNext(); ) {
            String key = it.next();
            if (!key.startsWith("$") && !key.startsWith("~") && !key.startsWith("+")) {
                metadata.addCustomMetadata(key, p.optString(key));
            }
        }
        return new BranchUniversalObject()
                .setCanonicalIdentifier(p.optString("$canonical_identifier"))
                .setTitle(p.optString("$og_title"))
                .setContentDescription(p.optString("$og_description"))
                .setContentImageUrl(p.optString("$og_image_url"))
                .setContentMetadata(metadata);
    }

    static LinkProperties propertiesOf(JSONObject p) {
        LinkProperties lp = new LinkProperties()
                .setChannel(p.optString("~channel"))
                .setFeature(p.optString("~feature"))
                .setCampaign(p.optString("~campaign"));
        JSONArray tags = p.optJSONArray("~tags");
        if (tags != null) {
            for (int i = 0; i < tags.length(); i++) {
                lp.addTag(tags.optString(i));
            }
        }
        for (Iterator<String> it = p.keys(); it.hasNext(); ) {
            String key = it.next();
            if (key.startsWith("$") && !key.equals("$canonical_identifier") && !key.startsWith("$og_")) {
                lp.addControlParameter(key, p.optString(key));
            }
        }
        return lp;
    }
}

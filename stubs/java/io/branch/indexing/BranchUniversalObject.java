/*
 * Stand-in for Branch's io.branch.indexing.BranchUniversalObject: the shared content. No Branch
 * service exists: generateShortUrl builds the link itself, an app link (Branch.LINK_SCHEME://
 * Branch.LINK_HOST?...) whose query carries the object's fields, its custom metadata and the
 * LinkProperties, and calls back on the main thread. Branch's session reads them back when the
 * app is opened with that link.
 */
package io.branch.indexing;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

import io.branch.referral.Branch;
import io.branch.referral.util.ContentMetadata;
import io.branch.referral.util.LinkProperties;

public class BranchUniversalObject {

    public enum CONTENT_INDEX_MODE {
        PUBLIC, PRIVATE
    }

    private String canonicalIdentifier = "";
    private String title = "";
    private String description = "";
    private String imageUrl = "";
    private CONTENT_INDEX_MODE indexMode = CONTENT_INDEX_MODE.PUBLIC;
    private CONTENT_INDEX_MODE localIndexMode = CONTENT_INDEX_MODE.PUBLIC;
    private ContentMetadata metadata = new ContentMetadata();

    public BranchUniversalObject() {
    }

    @NonNull
    public BranchUniversalObject setCanonicalIdentifier(@NonNull String id) {
        this.canonicalIdentifier = id;
        return this;
    }

    @NonNull
    public BranchUniversalObject setTitle(@NonNull String title) {
        this.title = title;
        return this;
    }

    @NonNull
    public BranchUniversalObject setContentDescription(String description) {
        this.description = description;
        return this;
    }

    @NonNull
    public BranchUniversalObject setContentImageUrl(@NonNull String url) {
        this.imageUrl = url;
        return this;
    }

    @NonNull
    public BranchUniversalObject setContentIndexingMode(CONTENT_INDEX_MODE mode) {
        this.indexMode = mode;
        return this;
    }

    @NonNull
    public BranchUniversalObject setLocalIndexMode(CONTENT_INDEX_MODE mode) {
        this.localIndexMode = mode;
        return this;
    }

    @NonNull
    public BranchUniversalObject setContentMetadata(ContentMetadata metadata) {
        this.metadata = metadata;
        return this;
    }

    @NonNull
    public String getCanonicalIdentifier() {
        return canonicalIdentifier;
    }

    @NonNull
    public String getTitle() {
        return title;
    }

    @NonNull
    public String getDescription() {
        return description;
    }

    @NonNull
    public ContentMetadata getContentMetadata() {
        return metadata;
    }

    public void generateShortUrl(@NonNull Context context, @NonNull LinkProperties linkProperties,
                                 @Nullable final Branch.BranchLinkCreateListener callback) {
        final String url = buildLink(linkProperties);
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The error is always null here; Branch's SDK passes a BranchError when it cannot
                // create the link, for example without a network connection.
                callback.onLinkCreate(url, null);
            }
        });
    }

    private String buildLink(LinkProperties lp) {
        Uri.Builder b = new Uri.Builder().scheme(Branch.LINK_SCHEME).authority(Branch.LINK_HOST);
        add(b, "$canonical_identifier", canonicalIdentifier);
        add(b, "$og_title", title);
        add(b, "$og_description", description);
        add(b, "$og_image_url", imageUrl);
        add(b, "~channel", lp.getChannel());
        add(b, "~feature", lp.getFeature());
        add(b, "~campaign", lp.getCampaign());
        for (String tag : lp.getTags()) {
            add(b, "~tags", tag);
        }
        for (Map.Entry<String, String> e : lp.getControlParams().entrySet()) {
            add(b, e.getKey(), e.getValue());
        }
        for (Map.Entry<String, String> e : metadata.getCustomMetadata().entrySet()) {
            add(b, e.getKey(), e.getValue());
        }
        return b.build().toString();
    }

    private static void add(Uri.Builder b, String key, String value) {
        if (value != null && !value.isEmpty()) {
            b.appendQueryParameter(key, value);
        }
    }
}

/*
 * Stand-in for Branch's io.branch.referral.util.LinkProperties: channel, feature, campaign, tags
 * and control parameters that a generated link carries.
 */
package io.branch.referral.util;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;

public class LinkProperties {
    private String channel = "";
    private String feature = "";
    private String campaign = "";
    private final ArrayList<String> tags = new ArrayList<>();
    private final HashMap<String, String> controlParams = new HashMap<>();

    public LinkProperties() {
    }

    @NonNull
    public LinkProperties setChannel(@NonNull String channel) {
        this.channel = channel;
        return this;
    }

    @NonNull
    public LinkProperties setFeature(@NonNull String feature) {
        this.feature = feature;
        return this;
    }

    @NonNull
    public LinkProperties setCampaign(@NonNull String campaign) {
        this.campaign = campaign;
        return this;
    }

    @NonNull
    public LinkProperties addTag(@NonNull String tag) {
        tags.add(tag);
        return this;
    }

    @NonNull
    public LinkProperties addControlParameter(@NonNull String key, @NonNull String value) {
        controlParams.put(key, value);
        return this;
    }

    @NonNull
    public String getChannel() {
        return channel;
    }

    @NonNull
    public String getFeature() {
        return feature;
    }

    @NonNull
    public String getCampaign() {
        return campaign;
    }

    @NonNull
    public ArrayList<String> getTags() {
        return tags;
    }

    @NonNull
    public HashMap<String, String> getControlParams() {
        return controlParams;
    }
}

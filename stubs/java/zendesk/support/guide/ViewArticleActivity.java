/*
 * Stand-in for Zendesk's zendesk.support.guide.ViewArticleActivity: a plain screen that says it
 * stands for a help center article. The app only uses builder()...config() to make the article
 * configuration it passes to the help center.
 */
package zendesk.support.guide;

import androidx.annotation.NonNull;

import zendesk.configurations.Configuration;

public class ViewArticleActivity extends StandInScreen {

    @Override
    protected String screenName() {
        return "Help Center article";
    }

    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    /** The article screen's configuration, as given. */
    public static final class ArticleConfiguration implements Configuration {
        public final boolean contactUsButtonVisible;

        ArticleConfiguration(boolean contactUsButtonVisible) {
            this.contactUsButtonVisible = contactUsButtonVisible;
        }
    }

    public static final class Builder {
        private boolean contactUsButtonVisible = true;

        Builder() {
        }

        @NonNull
        public Builder withContactUsButtonVisible(boolean visible) {
            this.contactUsButtonVisible = visible;
            return this;
        }

        @NonNull
        public Configuration config() {
            return new ArticleConfiguration(contactUsButtonVisible);
        }
    }
}

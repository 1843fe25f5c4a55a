/*
 * Declares help center article search and settings loading; both methods return void, so results
 * arrive through the supplied Callback.
 */
package zendesk.support.guide;

import e9.Callback;

import java.util.List;

import zendesk.support.HelpCenterSettings;
import zendesk.support.SearchArticle;

public interface HelpCenterMvp$Model {
    void search(List<Long> categoryIds, List<Long> sectionIds, String query, String[] locales, Callback<List<SearchArticle>> callback);

    void getSettings(Callback<HelpCenterSettings> callback);
}

/*
 * Declares loading help items by category and section, and articles for a single section; both
 * methods return void, so results arrive through the supplied Callback.
 */
package zendesk.support.guide;

import e9.Callback;

import java.util.List;

import zendesk.support.ArticleItem;
import zendesk.support.HelpItem;
import zendesk.support.SectionItem;

public interface HelpMvp$Model {
    void getArticles(List<Long> categoryIds, List<Long> sectionIds, String[] locales, Callback<List<HelpItem>> callback);

    void getArticlesForSection(SectionItem section, String[] locales, Callback<List<ArticleItem>> callback);
}

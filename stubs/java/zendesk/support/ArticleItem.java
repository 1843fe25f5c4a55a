/* Stand-in for Zendesk's zendesk.support.ArticleItem: a help center article entry (a type only; the app calls no member). */
package zendesk.support;

public class ArticleItem implements HelpItem {
}

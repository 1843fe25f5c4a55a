/* Stand-in for Zendesk's zendesk.support.SearchArticle: a help center search hit (a type only; the app calls no member). */
package zendesk.support;

public class SearchArticle {
}

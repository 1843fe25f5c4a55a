/* Stand-in for Zendesk's zendesk.support.HelpItem: a help center list entry (a type only; the app calls no member). */
package zendesk.support;

public interface HelpItem {
}

/* Stand-in for Zendesk's zendesk.support.SectionItem: a help center section entry (a type only; the app calls no member). */
package zendesk.support;

public class SectionItem implements HelpItem {
}

/* Stand-in for Zendesk's zendesk.support.HelpCenterSettings (a type only; the app calls no member). */
package zendesk.support;

public class HelpCenterSettings {
}

/* Stand-in for Zendesk's zendesk.core.Identity: who the support desk user is. */
package zendesk.core;

public interface Identity {
}

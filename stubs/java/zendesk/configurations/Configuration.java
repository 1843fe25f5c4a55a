/* Stand-in for Zendesk's zendesk.configurations.Configuration: a screen's UI configuration (a type). */
package zendesk.configurations;

public interface Configuration {
}

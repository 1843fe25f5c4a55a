/*
 * Stand-in for the support SDK's callback type that zendesk/support/guide/*$Model.java name as
 * e9.Callback (an obfuscated package): a type only, the app calls no member of it.
 */
package e9;

public interface Callback<T> {
}

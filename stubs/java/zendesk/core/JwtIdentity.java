/* Stand-in for Zendesk's zendesk.core.JwtIdentity: an identity given by a JWT user token (kept as given). */
package zendesk.core;

import androidx.annotation.Nullable;

public class JwtIdentity implements Identity {
    private final String jwtUserIdentifier;

    public JwtIdentity(@Nullable String jwtUserIdentifier) {
        this.jwtUserIdentifier = jwtUserIdentifier;
    }

    @Override
    public String toString() {
        return "JwtIdentity{jwtUserIdentifier=" + jwtUserIdentifier + "}";
    }
}

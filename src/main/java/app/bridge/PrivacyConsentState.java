/*
 * Immutable value pairing a consent flag with the version it was given for, compared and hashed by
 * both fields.
 */
package app.bridge;

public final class PrivacyConsentState {
    public final boolean granted;
    public final int version;

    /**
     * The constructor takes version first, the reverse of the field order.
     */
    public PrivacyConsentState(int version, boolean granted) {
        this.granted = granted;
        this.version = version;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PrivacyConsentState)) {
            return false;
        }
        PrivacyConsentState privacyConsentState = (PrivacyConsentState) obj;
        return this.granted == privacyConsentState.granted && this.version == privacyConsentState.version;
    }

    @Override
    public final int hashCode() {
        // For example, version 3 with granted true gives 3 + 1231 × 31 = 38164, and equal states
        // always hash alike.
        return Integer.hashCode(this.version) + (Boolean.hashCode(this.granted) * 31);
    }

    @Override
    public final String toString() {
        return "PrivacyConsentState(granted=" + this.granted + ", version=" + this.version + ")";
    }
}

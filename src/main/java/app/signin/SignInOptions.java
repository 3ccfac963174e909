/*
 * Options value whose instances all hold the same constant state, because the constructor ignores
 * its arguments and sets each flag false and each reference null. equals holds for the same
 * object; for any other SignInOptions it depends only on n_2.a calls with null pairs, never on
 * fields. hashCode hashes a fixed array of constants. DEFAULT_OPTIONS is built once at class load,
 * and SignInClientFactory uses it when given no options.
 */
package app.signin;

import androidx.annotation.RecentlyNonNull;

import q2.n_2;

public final class SignInOptions implements o2.a_2.d_2 {
    @RecentlyNonNull
    public static final SignInOptions DEFAULT_OPTIONS;
    private final boolean requestIdToken;
    private final boolean requestServerAuthCode;
    private final String serverClientId;
    private final boolean forceCodeForRefreshToken;
    private final boolean requestProfile;
    private final String hostedDomain;
    private final String accountName;
    private final Long expiryMillis;
    private final Long startTimeMillis;

    private SignInOptions(final boolean requestIdToken, final boolean requestServerAuthCode, final String serverClientId, final boolean forceCodeForRefreshToken, final String hostedDomain, final String accountName, final boolean requestProfile, final Long expiryMillis, final Long startTimeMillis) {
        this.requestIdToken = false;
        this.requestServerAuthCode = false;
        this.serverClientId = null;
        this.forceCodeForRefreshToken = false;
        this.requestProfile = false;
        this.hostedDomain = null;
        this.accountName = null;
        this.expiryMillis = null;
        this.startTimeMillis = null;
    }

    @Override
    public final boolean equals(final Object o) {
        return this == o || (o instanceof SignInOptions && (n_2.a(null, null) && n_2.a(null, null) && n_2.a(null, null) && n_2.a(null, null) && n_2.a(null, null)));
    }

    @Override
    public final int hashCode() {
        return n_2.b(new Object[]{Boolean.FALSE, Boolean.FALSE, null, Boolean.FALSE, Boolean.FALSE, null, null, null, null});
    }

    static {
        // The Builder created here is discarded, and Builder declares no members.
        new Builder();
        DEFAULT_OPTIONS = new SignInOptions(false, false, null, false, null, null, false, null, null);
    }

    public static final class Builder {
    }
}

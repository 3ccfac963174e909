/*
 * Holds the error code parsed from an API error response; Gson maps each lower-case wire string
 * through SerializedName onto one Error constant.
 */
package com.prirorio.esysta.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ApiError {

    @Expose
    private Error error;

    public Error getError() {
        return error;
    }

    /**
     * Constant names differ from the JSON values, so comparisons against raw response text must
     * use the annotated lower-case form.
     */
    public enum Error {
        @SerializedName("account_not_activated") ACCOUNT_NOT_ACTIVATED,
        @SerializedName("invalid_grant") INVALID_GRANT,
        @SerializedName("token_2fa_invalid") TOKEN_2FA_INVALID,
        @SerializedName("token_2fa_expired") TOKEN_2FA_EXPIRED,
        @SerializedName("session_timeout") SESSION_TIMEOUT,
        @SerializedName("invalid_token") INVALID_TOKEN
    }
}

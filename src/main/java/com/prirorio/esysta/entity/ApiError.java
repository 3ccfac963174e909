package com.prirorio.esysta.entity;

import s3.a_2;
import s3.c_2;

public class ApiError {

    @a_2
    private Error error;

    /**
     * May return null, because nothing in this class assigns error.
     */
    public Error getError() {
        return error;
    }

    public enum Error {
        @c_2("account_not_activated") ACCOUNT_NOT_ACTIVATED,
        @c_2("invalid_grant") INVALID_GRANT,
        @c_2("token_2fa_invalid") TOKEN_2FA_INVALID,
        @c_2("token_2fa_expired") TOKEN_2FA_EXPIRED,
        @c_2("session_timeout") SESSION_TIMEOUT,
        @c_2("invalid_token") INVALID_TOKEN
    }
}

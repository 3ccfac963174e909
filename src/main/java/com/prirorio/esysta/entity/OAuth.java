package com.prirorio.esysta.entity;

import s3.c_2;

/**
 * Exposes token fields through getters only. Nothing in this class sets them, so each stays null
 * or 0 unless filled from outside.
 */
public class OAuth {

    @s3.a_2
    @c_2("access_token")
    private String accessToken;

    @s3.a_2
    @c_2("expires_in")
    private int expiresIn;

    @s3.a_2
    @c_2("grant_type")
    private String grantType;

    /**
     * The name gives this one a unit of seconds. The other durations here carry no unit.
     */
    @s3.a_2
    @c_2("gui_locks_in")
    private int guiLockInSeconds;

    @s3.a_2
    @c_2("refresh_token")
    private String refreshToken;

    @s3.a_2
    @c_2("refresh_token_expires_in")
    private int refreshTokenExpiresIn;

    @s3.a_2
    @c_2("scope")
    private String tokenScope;

    @s3.a_2
    @c_2("token_type")
    private String tokenType;

    public String getAccessToken() {
        return accessToken;
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    public String getGrantType() {
        return grantType;
    }

    public int getGuiLockInSeconds() {
        return guiLockInSeconds;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public int getRefreshTokenExpiresIn() {
        return refreshTokenExpiresIn;
    }

    public String getTokenScope() {
        return tokenScope;
    }

    public String getTokenType() {
        return tokenType;
    }
}

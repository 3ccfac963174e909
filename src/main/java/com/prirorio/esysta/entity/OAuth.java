/*
 * Holds an OAuth token response that Gson fills from its snake_case JSON keys. The class has
 * getters but no setters or constructor, so the values come only from deserialization, which sets
 * the private fields by reflection. A key missing from the JSON leaves a string null and an int 0.
 */
package com.prirorio.esysta.entity;

import com.google.gson.annotations.SerializedName;

public class OAuth {

    @com.google.gson.annotations.Expose
    @SerializedName("access_token")
    private String accessToken;

    @com.google.gson.annotations.Expose
    @SerializedName("expires_in")
    private int expiresIn;

    @com.google.gson.annotations.Expose
    @SerializedName("grant_type")
    private String grantType;

    @com.google.gson.annotations.Expose
    @SerializedName("gui_locks_in")
    private int guiLockInSeconds;

    @com.google.gson.annotations.Expose
    @SerializedName("refresh_token")
    private String refreshToken;

    @com.google.gson.annotations.Expose
    @SerializedName("refresh_token_expires_in")
    private int refreshTokenExpiresIn;

    @com.google.gson.annotations.Expose
    @SerializedName("scope")
    private String tokenScope;

    @com.google.gson.annotations.Expose
    @SerializedName("token_type")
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

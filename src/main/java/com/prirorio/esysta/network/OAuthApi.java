/*
 * Declares the token and account endpoints that Retrofit turns into asynchronous HTTP calls, each
 * reporting its result through the supplied Callback rather than a return value. Five methods post
 * to the same token path and differ only in the form fields sent, so the caller's grant type is
 * what tells the requests apart.
 */
package com.prirorio.esysta.network;

import com.prirorio.esysta.entity.ActivationEntity;
import com.prirorio.esysta.entity.OAuth;
import com.prirorio.esysta.entity.UserAccount;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

/**
 * Api for the server to manage the oauth authentication
 */
public interface OAuthApi {

	/**
	 * Sends the grant type, user name and password as URL-encoded form fields, and the OAuth
	 * result is delivered to the callback.
	 */
	@FormUrlEncoded
	@POST("/auth/token/")
	void generateAccessToken(@Field("grant_type") String grantType,
			@Field("username") CharSequence username, @Field("password") CharSequence password,
			Callback<OAuth> callback);

	@FormUrlEncoded
	@POST("/auth/token/")
	void refreshAccessToken(@Field("grant_type") String grantType,
			@Field("refresh_token") String refreshToken, Callback<OAuth> callback);

	/**
	 * Sends exactly the same form fields to the same path as generateAccessToken, so only the
	 * grant type the caller passes can make the two requests differ.
	 */
	@FormUrlEncoded
	@POST("/auth/token/")
	void regainAccess(@Field("grant_type") String grantType,
			@Field("username") CharSequence username, @Field("password") CharSequence password,
			Callback<OAuth> callback);

	@POST("/api/v2/profile/register")
	void register(@Body UserAccount useraccount, Callback<OAuth> callback);

	@POST("/api/v2/profile/activate/")
	void relayActivationKey(@Body ActivationEntity activationEntity, Callback<Response> callback);

	/**
	 * Sends the second-factor token together with the current access token, so a prior token
	 * request must already have produced that access token.
	 */
	@FormUrlEncoded
	@POST("/auth/token/")
	void validateToken2fa(@Field("grant_type") String grantType,
			@Field("token_2fa") String token2fa, @Field("access_token") String authToken,
			Callback<OAuth> callback);

	/**
	 * Unlike validateToken2fa, this sends no second-factor token, only the grant type and the
	 * access token.
	 */
	@FormUrlEncoded
	@POST("/auth/token/")
	void refreshToken2fa(@Field("grant_type") String grantType,
			@Field("access_token") String authToken, Callback<OAuth> callback);
}

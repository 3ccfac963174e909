/*
 * Maps the app's diary data, profile, device, doctor and evaluation calls onto Retrofit HTTP
 * requests, each completing asynchronously through its Callback. Diary entries follow one create,
 * update and delete pattern: POST to a collection path returns the stored entity, and PUT or
 * DELETE address one entry by the id placed in the path. Methods typed with Callback<Response>
 * hand back the raw HTTP response instead of a parsed entity.
 */
package com.prirorio.esysta.network;

import com.prirorio.esysta.entity.AppSettings;
import com.prirorio.esysta.entity.Carbohydrate;
import com.prirorio.esysta.entity.CloudId;
import com.prirorio.esysta.entity.DataConsent;
import com.prirorio.esysta.entity.Device;
import com.prirorio.esysta.entity.DigaStatus;
import com.prirorio.esysta.entity.Doctor;
import com.prirorio.esysta.entity.DoctorApiExchange;
import com.prirorio.esysta.entity.EmpowermentScore;
import com.prirorio.esysta.entity.Evaluation;
import com.prirorio.esysta.entity.ExpectedHba1c;
import com.prirorio.esysta.entity.Glucose;
import com.prirorio.esysta.entity.GlucoseLimits;
import com.prirorio.esysta.entity.Insulin;
import com.prirorio.esysta.entity.PrivacyConsentResponse;
import com.prirorio.esysta.entity.Profile;
import com.prirorio.esysta.entity.SurveyConsent;
import com.prirorio.esysta.entity.TransferItem;
import com.prirorio.esysta.entity.VoucherCode;
import com.prirorio.esysta.entity.VoucherMessage;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Remote Api for the Diabetes platform
 */
public interface RestApi {

	/**
	 * The id is substituted into the path segment, so it must be the identifier the server uses
	 * for the entry, not one kept only locally.
	 */
	@DELETE("/data/carbohydrate/{id}")
	void deleteCarbohydrate(@Path("id") String id, Callback<Response> callback);

	@DELETE("/data/glucose/{id}")
	void deleteGlucose(@Path("id") String id, Callback<Response> callback);

	@DELETE("/data/insulin/{id}")
	void deleteInsulin(@Path("id") String id, Callback<Response> callback);

	/**
	 * Removes a device record by the id it has on the server, such as the id returned when
	 * transmitConnectedDevice first registered it.
	 */
	@DELETE("/app/devices/{id}")
	void deleteConnectedDevice(@Path("id") String id, Callback<Response> callback);

	/**
	 * The doctor id is placed in the path, and only the raw response comes back, with no updated
	 * access list.
	 */
	@DELETE("/doctors/delete_access/{doctor_id}")
	void deleteDoctorAccess(@Path("doctor_id") String doctor_id, Callback<Response> callback);

	/**
	 * Requests diary entries for a time window given by the from and to values plus a day limit,
	 * and all entry kinds arrive together in one TransferItem.
	 */
	@GET("/data/diary/list")
	void getEntries(@Query("from") Long from, @Query("to") Long to, @Query("daylimit") Integer days,
			Callback<TransferItem> callback);

	//Gets appSettings from Server
	@GET("/app/settings/")
	void getAppSettings(Callback<AppSettings> callback);

	@GET("/profile/details/")
	void getProfile(Callback<Profile> callback);

	/**
	 * Unlike the other endpoints here, this path lies under no_auth.
	 */
	@GET("/no_auth/diga_switch/")
	void getDigaStatus(Callback<DigaStatus> callback);

	/**
	 * The response body is parsed into an array of Device objects.
	 */
	@GET("/app/devices/")
	void getBondedDevices(Callback<Device[]> callback);

	/**
	 * Lists the doctors that currently hold access, the ones grantDoctorAccess adds and
	 * deleteDoctorAccess removes.
	 */
	@GET("/doctors/access_list")
	void getDoctorList(Callback<ArrayList<Doctor>> callback);

	/**
	 * The timestamp is sent as a query parameter to pick the point in time for which the value is
	 * computed.
	 */
	@GET("/data/expectedhba1c")
	void getExpectedHba1c(@Query("timestamp") Long timestamp, Callback<ExpectedHba1c> callback);

	@GET("/evaluation/score")
	void getEmpowermentScore(Callback<EmpowermentScore> callback);

	@GET("/evaluation/current")
	void getCurrentEvaluation(Callback<Evaluation> callback);

	/**
	 * The day count is passed as a String and becomes part of the path, so any text the caller
	 * passes ends up in the URL.
	 */
	@GET("/evaluation/{days}")
	void getDaysEvaluation(@Path("days") String days, Callback<Evaluation[]> callback);

	/**
	 * The callback receives the entity as the server stored it, which can carry fields the request
	 * object lacked.
	 */
	@POST("/data/carbohydrate")
	void createCarbohydrate(@Body Carbohydrate carbohydrate, Callback<Carbohydrate> callback);

	@POST("/data/glucose")
	void createGlucose(@Body Glucose glucose, Callback<Glucose> callback);

	@POST("/data/insulin")
	void createInsulin(@Body Insulin insulin, Callback<Insulin> callback);

	@POST("/doctors/grant_access")
	void grantDoctorAccess(@Body DoctorApiExchange doctorApiExchange,
			Callback<Doctor> callback);

	/**
	 * Posts the nested CarbohydrateUnit type from Profile by itself rather than the whole profile.
	 */
	@POST("/profile/carbohydrate_unit/")
	void postCarbohydrateUnit(@Body Profile.CarbohydrateUnit carbohydrateUnit, Callback<Response> callback);

	@POST("/profile/glucose_limits/")
	void postGlucoseLimits(@Body GlucoseLimits glucoseLimits, Callback<Response> callback);

	@POST("/doctors/list")
	void searchAvailableDoctors(@Body DoctorApiExchange search,
			Callback<ArrayList<Doctor>> callback);

	/**
	 * Needs both the server id in the path and the full entity in the body, and the callback
	 * receives the stored result.
	 */
	@PUT("/data/carbohydrate/{id}")
	void updateCarbohydrate(@Path("id") String id, @Body Carbohydrate carbohydrate, Callback<Carbohydrate> callback);

	@PUT("/data/glucose/{id}")
	void updateGlucose(@Path("id") String id, @Body Glucose glucose, Callback<Glucose> callback);

	@PUT("/data/insulin/{id}")
	void updateInsulin(@Path("id") String id, @Body Insulin insulin, Callback<Insulin> callback);

	/**
	 * Unlike transmitConnectedDevice, this returns only the raw response and no new cloud id.
	 */
	@PUT("/app/devices/{id}")
	void updateConnectedDevice(@Path("id") String id, @Body Device body, Callback<Response> callback);

	/**
	 * Registers a new device, and the CloudId in the callback is the server-side id that later
	 * updates and deletes place in their paths.
	 */
	@POST("/app/devices/")
	void transmitConnectedDevice(@Body Device device, Callback<CloudId> callback);

	//Sends appSetting to Server
	@POST("/app/settings/")
	void transmitAppSettings(@Body AppSettings appSettings, Callback<AppSettings> callback);

	@POST("/profile/voucher/")
	void transmitVoucher(@Body VoucherCode voucherCode, Callback<VoucherMessage> callback);

	/**
	 * Both consent calls return the same PrivacyConsentResponse type, but each posts to its own
	 * path with its own consent body.
	 */
	@POST("/profile/change_privacy_contact_other/")
	void transmitDataConsent(@Body  DataConsent dataConsent, Callback<PrivacyConsentResponse> callback);

	@POST("/profile/change_privacy_study_survey/")
	void transmitSurveyConsent(@Body  SurveyConsent surveyConsent, Callback<PrivacyConsentResponse> callback);
}

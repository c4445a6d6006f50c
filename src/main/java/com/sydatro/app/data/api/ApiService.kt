/*
 * Declares the app's server endpoints as Retrofit methods; Retrofit builds the implementation from
 * the annotations and resolves each path against the client's base URL. Two request styles sit
 * side by side. Unlock, session and device calls send form fields, with visitor_token and
 * device_id identifying the device. Viewer account and credit calls send a body map through the
 * converter and, where needed, an Authorization header. AdViewerActivity calls getSmartlinks, then
 * getMyPublicIp before completeUnlock, or completeStreamUnlock for streams. Replies are mapped
 * onto the response classes by their SerializedName keys.
 */
package com.sydatro.app.data.api

import com.sydatro.app.data.model.AdRevenueResponse
import com.sydatro.app.data.model.AdSettingsResponse
import com.sydatro.app.data.model.ApiResponse
import com.sydatro.app.data.model.AppMessagesResponse
import com.sydatro.app.data.model.AppUpdateResponse
import com.sydatro.app.data.model.BalanceResponse
import com.sydatro.app.data.model.CheckPremiumResponse
import com.sydatro.app.data.model.ExtendSessionResponse
import com.sydatro.app.data.model.GooglePlayPurchaseResponse
import com.sydatro.app.data.model.IpAddressResponse
import com.sydatro.app.data.model.MySessionsResponse
import com.sydatro.app.data.model.PremiumPricingResponse
import com.sydatro.app.data.model.PremiumUnlockResponse
import com.sydatro.app.data.model.ProfileResponse
import com.sydatro.app.data.model.RewardedAdUnlockResponse
import com.sydatro.app.data.model.SmartlinkResponse
import com.sydatro.app.data.model.StripePurchaseResponse
import com.sydatro.app.data.model.TapjoySettingsResponse
import com.sydatro.app.data.model.ViewerAuthResponse
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Suspend functions: each returns the response once it has arrived. Int fields are always sent.
 * With form encoding, a null String field is left out of the body.
 */
interface ApiService {
    // --- Code Verification ---
    @FormUrlEncoded
    @POST("api/verify-code.php")
    suspend fun verifyCode(
        @Field("code") code: String
    ): ApiResponse<Any>

    /**
     * codeId is an int, so it always appears in the form and cannot be omitted.
     */
    @FormUrlEncoded
    @POST("api/complete-unlock.php")
    suspend fun completeUnlock(
        @Field("code_id") codeId: Int,
        @Field("device_fingerprint") deviceFingerprint: String,
        @Field("extra_ads_viewed") adsViewed: Int,
        @Field("device_id") deviceId: String,
        @Field("client_ip") clientIp: String
    ): ApiResponse<Any>

    // --- Stream Verification ---
    @FormUrlEncoded
    @POST("api/verify-stream-code.php")
    suspend fun verifyStreamCode(
        @Field("code") streamCode: String,
        @Field("visitor_token") visitorToken: String,
        @Field("device_id") deviceId: String
    ): ApiResponse<Any>

    /**
     * This takes session_id and visitor_token, while completeUnlock takes code_id and client_ip
     * instead.
     */
    @FormUrlEncoded
    @POST("api/complete-stream-unlock.php")
    suspend fun completeStreamUnlock(
        @Field("session_id") sessionId: Int,
        @Field("device_fingerprint") deviceFingerprint: String,
        @Field("extra_ads_viewed") adsViewed: Int,
        @Field("device_id") deviceId: String,
        @Field("visitor_token") visitorToken: String
    ): ApiResponse<Any>

    // --- Session Management ---
    @FormUrlEncoded
    @POST("api/get-my-sessions.php")
    suspend fun getMySessions(
        @Field("visitor_token") visitorToken: String,
        @Field("device_id") deviceId: String,
        @Field("viewer_id") viewerId: Int
    ): MySessionsResponse

    /**
     * No parameters; the server decides the address from the request it receives.
     */
    @GET("api/get-my-ip.php")
    suspend fun getMyPublicIp(): IpAddressResponse

    /**
     * session_type is sent with session_id here and in every later session call, so callers must
     * pass both.
     */
    @FormUrlEncoded
    @POST("api/delete-session.php")
    suspend fun deleteSession(
        @Field("session_id") sessionId: Int,
        @Field("session_type") sessionType: String,
        @Field("visitor_token") visitorToken: String,
        @Field("device_id") deviceId: String
    ): ApiResponse<Any>
    
    /**
     * ads_watched is a plain int; the client applies no range or sign check before sending.
     */
    @FormUrlEncoded
    @POST("api/extend-session.php")
    suspend fun extendSession(
        @Field("session_id") sessionId: Int,
        @Field("session_type") sessionType: String,
        @Field("visitor_token") visitorToken: String,
        @Field("ads_watched") adsWatched: Int,
        @Field("device_id") deviceId: String
    ): ExtendSessionResponse

    /**
     * The authHeader string is sent verbatim as the Authorization header, so it must already hold
     * the full header value.
     */
    @GET("api/viewer/check-premium.php")
    suspend fun checkPremium(
        @Header("Authorization") authHeader: String,
        @Query("content_type") contentType: String,
        @Query("content_id") contentId: Int
    ): CheckPremiumResponse

    /**
     * Unlike checkPremium, pricing is requested without any Authorization header.
     */
    @GET("api/premium/get-pricing.php")
    suspend fun getPremiumPricing(
        @Query("content_type") contentType: String,
        @Query("content_id") contentId: Int
    ): PremiumPricingResponse

    // Smartlinks
    @FormUrlEncoded
    @POST("api/get-smartlinks.php")
    suspend fun getSmartlinks(
        @Field("session_id") sessionId: Int,
        @Field("session_type") sessionType: String,
        @Field("visitor_token") visitorToken: String
    ): SmartlinkResponse

    // FCM
    @FormUrlEncoded
    @POST("api/register-fcm-token.php")
    suspend fun registerFcmToken(
        @Field("fcm_token") fcmToken: String,
        @Field("visitor_token") visitorToken: String,
        @Field("device_id") deviceId: String,
        @Field("platform") platform: String,
        @Field("language") language: String
    ): ApiResponse<Any>

    // App Messages
    /**
     * platform defaults to "android", matching checkAppUpdate.
     */
    @GET("api/get-app-messages.php")
    suspend fun getAppMessages(
        @Query("platform") platform: String = "android"
    ): AppMessagesResponse

    // IP Management
    @FormUrlEncoded
    @POST("api/update-session-ip.php")
    suspend fun updateSessionIp(
        @Field("session_id") sessionId: Int,
        @Field("session_type") sessionType: String,
        @Field("visitor_token") visitorToken: String,
        @Field("device_id") deviceId: String,
        @Field("new_ip") newIp: String
    ): ApiResponse<Any>

    // Ads
    @GET("api/get-ad-settings.php")
    suspend fun getAdSettings(): AdSettingsResponse

    // App Update
    /**
     * platform defaults to "android" when the caller leaves it out; a platform passed by the
     * caller is sent as passed.
     */
    @GET("api/check-update.php")
    suspend fun checkAppUpdate(
        @Query("platform") platform: String = "android",
        @Query("current_version_code") currentVersionCode: Int,
        @Query("current_version_name") currentVersionName: String
    ): AppUpdateResponse

    // Viewer Authentication
    @POST("api/viewer/login.php")
    suspend fun viewerLogin(
        @Body request: Map<String, String>
    ): ViewerAuthResponse

    /**
     * Body maps are serialized by the configured converter, not form-encoded, so keys must match
     * the server's field names.
     */
    @POST("api/viewer/register.php")
    suspend fun viewerRegister(
        @Body request: Map<String, String>
    ): ViewerAuthResponse

    /**
     * Takes a body map like viewerLogin and viewerRegister and returns the same
     * ViewerAuthResponse, so all three sign-in routes give the same reply shape.
     */
    @POST("api/viewer/google-login.php")
    suspend fun viewerGoogleLogin(
        @Body request: Map<String, String>
    ): ViewerAuthResponse

    /**
     * There is no body or query; the Authorization header alone identifies the viewer.
     */
    @GET("api/viewer/profile.php")
    suspend fun getProfile(
        @Header("Authorization") authHeader: String
    ): ProfileResponse

    /**
     * Same path as getProfile; only the HTTP method separates reading from updating.
     */
    @POST("api/viewer/profile.php")
    suspend fun updateProfile(
        @Header("Authorization") authHeader: String,
        @Body body: Map<String, String>
    ): ProfileResponse

    /**
     * No Authorization header is sent, so this works without a session; the body map alone names
     * the account.
     */
    @POST("api/viewer/request-password-reset.php")
    suspend fun requestPasswordReset(
        @Body request: Map<String, String>
    ): ApiResponse<Any>

    /**
     * The Authorization header is the only input; no body is sent.
     */
    @POST("api/viewer/resend-verification.php")
    suspend fun resendVerification(
        @Header("Authorization") authHeader: String
    ): ApiResponse<Any>

    /**
     * No Authorization header; identification depends only on what the body map holds.
     */
    @POST("api/record-ad-revenue.php")
    suspend fun recordAdRevenue(
        @Body body: Map<String, String>
    ): AdRevenueResponse

    /**
     * Like recordAdRevenue, this sends only a body map with no Authorization header.
     */
    @POST("api/rewarded-ad-unlock.php")
    suspend fun rewardedAdUnlock(
        @Body body: Map<String, String>
    ): RewardedAdUnlockResponse

    // Coin System
    @GET("api/viewer/balance.php")
    suspend fun getBalance(
        @Header("Authorization") authHeader: String
    ): BalanceResponse

    /**
     * Needs the Authorization header, unlike getAdSettings, which takes no arguments.
     */
    @GET("api/viewer/tapjoy-settings.php")
    suspend fun getTapjoySettings(
        @Header("Authorization") authHeader: String
    ): TapjoySettingsResponse

    /**
     * Body values are Int here, unlike the String-valued maps used elsewhere.
     */
    @POST("api/viewer/purchase-stripe.php")
    suspend fun purchaseStripe(
        @Header("Authorization") authToken: String,
        @Body request: Map<String, Int>
    ): StripePurchaseResponse

    /**
     * The parameter is named authToken, but it fills the same Authorization header that other
     * calls name authHeader, so it needs the same full header value.
     */
    @POST("api/viewer/purchase-google.php")
    suspend fun purchaseGoogle(
        @Header("Authorization") authToken: String,
        @Body request: Map<String, String>
    ): GooglePlayPurchaseResponse

    /**
     * Sends both the Authorization header and the body map; in the reply, error and message are
     * both optional.
     */
    @POST("api/viewer/premium-unlock.php")
    suspend fun premiumUnlock(
        @Header("Authorization") authHeader: String,
        @Body body: Map<String, String>
    ): PremiumUnlockResponse
}

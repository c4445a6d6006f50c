package com.sydatro.app.data.api;

import com.sydatro.app.data.model.AdRevenueResponse;
import com.sydatro.app.data.model.AdSettingsResponse;
import com.sydatro.app.data.model.ApiResponse;
import com.sydatro.app.data.model.AppMessagesResponse;
import com.sydatro.app.data.model.AppUpdateResponse;
import com.sydatro.app.data.model.BalanceResponse;
import com.sydatro.app.data.model.CheckPremiumResponse;
import com.sydatro.app.data.model.ExtendSessionResponse;
import com.sydatro.app.data.model.GooglePlayPurchaseResponse;
import com.sydatro.app.data.model.IpAddressResponse;
import com.sydatro.app.data.model.MySessionsResponse;
import com.sydatro.app.data.model.PremiumPricingResponse;
import com.sydatro.app.data.model.PremiumUnlockResponse;
import com.sydatro.app.data.model.ProfileResponse;
import com.sydatro.app.data.model.RewardedAdUnlockResponse;
import com.sydatro.app.data.model.SmartlinkResponse;
import com.sydatro.app.data.model.StripePurchaseResponse;
import com.sydatro.app.data.model.TapjoySettingsResponse;
import com.sydatro.app.data.model.ViewerAuthResponse;

import java.util.Map;

import kotlin.coroutines.Continuation;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Suspend-style methods: each returns either the response or the coroutine suspension marker, with
 * the result delivered through continuation. Int fields are always sent. With form encoding, a
 * null String field is left out of the body.
 */
public interface ApiService {
    // --- Code Verification ---
    @FormUrlEncoded
    @POST("api/verify-code.php")
    Object verifyCode(
        @Field("code") String code,
        Continuation<? super ApiResponse<Object>> continuation
    );

    /**
     * codeId is an int, so it always appears in the form and cannot be omitted.
     */
    @FormUrlEncoded
    @POST("api/complete-unlock.php")
    Object completeUnlock(
        @Field("code_id") int codeId,
        @Field("device_fingerprint") String deviceFingerprint,
        @Field("extra_ads_viewed") int adsViewed,
        @Field("device_id") String deviceId,
        @Field("client_ip") String clientIp,
        Continuation<? super ApiResponse<Object>> continuation
    );

    // --- Stream Verification ---
    @FormUrlEncoded
    @POST("api/verify-stream-code.php")
    Object verifyStreamCode(
        @Field("code") String code,
        @Field("visitor_token") String visitorToken,
        @Field("device_id") String deviceId,
        Continuation<? super ApiResponse<Object>> continuation
    );

    /**
     * This takes session_id and visitor_token, while completeUnlock takes code_id and client_ip
     * instead.
     */
    @FormUrlEncoded
    @POST("api/complete-stream-unlock.php")
    Object completeStreamUnlock(
        @Field("session_id") int sessionId,
        @Field("device_fingerprint") String deviceFingerprint,
        @Field("extra_ads_viewed") int adsViewed,
        @Field("device_id") String deviceId,
        @Field("visitor_token") String visitorToken,
        Continuation<? super ApiResponse<Object>> continuation
    );

    // --- Session Management ---
    @FormUrlEncoded
    @POST("api/get-my-sessions.php")
    Object getMySessions(
        @Field("visitor_token") String visitorToken,
        @Field("device_id") String deviceId,
        @Field("viewer_id") int viewerId,
        Continuation<? super MySessionsResponse> continuation
    );

    /**
     * No parameters; the server decides the address from the request it receives.
     */
    @GET("api/get-my-ip.php")
    Object getMyPublicIp(
        Continuation<? super IpAddressResponse> continuation
    );

    /**
     * session_type is sent with session_id here and in every later session call, so callers must
     * pass both.
     */
    @FormUrlEncoded
    @POST("api/delete-session.php")
    Object deleteSession(
        @Field("session_id") int sessionId,
        @Field("session_type") String sessionType,
        @Field("visitor_token") String visitorToken,
        @Field("device_id") String deviceId,
        Continuation<? super ApiResponse<Object>> continuation
    );
    
    /**
     * ads_watched is a plain int; the client applies no range or sign check before sending.
     */
    @FormUrlEncoded
    @POST("api/extend-session.php")
    Object extendSession(
        @Field("session_id") int sessionId,
        @Field("session_type") String sessionType,
        @Field("visitor_token") String visitorToken,
        @Field("ads_watched") int adsWatched,
        @Field("device_id") String deviceId,
        Continuation<? super ExtendSessionResponse> continuation
    );

    /**
     * The authHeader string is sent verbatim as the Authorization header, so it must already hold
     * the full header value.
     */
    @GET("api/viewer/check-premium.php")
    Object checkPremium(
        @Header("Authorization") String authHeader,
        @Query("content_type") String contentType,
        @Query("content_id") int contentId,
        Continuation<? super CheckPremiumResponse> continuation
    );

    /**
     * Unlike checkPremium, pricing is requested without any Authorization header.
     */
    @GET("api/premium/get-pricing.php")
    Object getPremiumPricing(
        @Query("content_type") String contentType,
        @Query("content_id") int contentId,
        Continuation<? super PremiumPricingResponse> continuation
    );

    // Smartlinks
    @FormUrlEncoded
    @POST("api/get-smartlinks.php")
    Object getSmartlinks(
        @Field("session_id") int sessionId,
        @Field("session_type") String sessionType,
        @Field("visitor_token") String visitorToken,
        Continuation<? super SmartlinkResponse> continuation
    );

    // FCM
    @FormUrlEncoded
    @POST("api/register-fcm-token.php")
    Object registerFcmToken(
        @Field("fcm_token") String fcmToken,
        @Field("visitor_token") String visitorToken,
        @Field("device_id") String deviceId,
        @Field("platform") String platform,
        @Field("language") String language,
        Continuation<? super ApiResponse<Object>> continuation
    );

    // App Messages
    @GET("api/get-app-messages.php")
    Object getAppMessages(
        @Query("platform") String platform,
        Continuation<? super AppMessagesResponse> continuation
    );

    // IP Management
    @FormUrlEncoded
    @POST("api/update-session-ip.php")
    Object updateSessionIp(
        @Field("session_id") int sessionId,
        @Field("session_type") String sessionType,
        @Field("visitor_token") String visitorToken,
        @Field("device_id") String deviceId,
        @Field("new_ip") String newIp,
        Continuation<? super ApiResponse<Object>> continuation
    );

    // Ads
    @GET("api/get-ad-settings.php")
    Object getAdSettings(
        Continuation<? super AdSettingsResponse> continuation
    );

    // App Update
    @GET("api/check-update.php")
    Object checkAppUpdate(
        @Query("platform") String platform,
        @Query("current_version_code") int currentVersionCode,
        @Query("current_version_name") String currentVersionName,
        Continuation<? super AppUpdateResponse> continuation
    );

    // Viewer Authentication
    @POST("api/viewer/login.php")
    Object viewerLogin(
        @Body Map<String, String> request,
        Continuation<? super ViewerAuthResponse> continuation
    );

    /**
     * Body maps are serialized by the configured converter, not form-encoded, so keys must match
     * the server's field names.
     */
    @POST("api/viewer/register.php")
    Object viewerRegister(
        @Body Map<String, String> request,
        Continuation<? super ViewerAuthResponse> continuation
    );

    @POST("api/viewer/google-login.php")
    Object viewerGoogleLogin(
        @Body Map<String, String> request,
        Continuation<? super ViewerAuthResponse> continuation
    );

    @GET("api/viewer/profile.php")
    Object getProfile(
        @Header("Authorization") String authHeader,
        Continuation<? super ProfileResponse> continuation
    );

    /**
     * Same path as getProfile; only the HTTP method separates reading from updating.
     */
    @POST("api/viewer/profile.php")
    Object updateProfile(
        @Header("Authorization") String authHeader,
        @Body Map<String, String> body,
        Continuation<? super ProfileResponse> continuation
    );

    @POST("api/viewer/request-password-reset.php")
    Object requestPasswordReset(
        @Body Map<String, String> request,
        Continuation<? super ApiResponse<Object>> continuation
    );

    @POST("api/viewer/resend-verification.php")
    Object resendVerification(
        @Header("Authorization") String authHeader,
        Continuation<? super ApiResponse<Object>> continuation
    );

    /**
     * No Authorization header; identification depends only on what the body map holds.
     */
    @POST("api/record-ad-revenue.php")
    Object recordAdRevenue(
        @Body Map<String, String> body,
        Continuation<? super com.sydatro.app.data.model.AdRevenueResponse> continuation
    );

    @POST("api/rewarded-ad-unlock.php")
    Object rewardedAdUnlock(
        @Body Map<String, String> body,
        Continuation<? super com.sydatro.app.data.model.RewardedAdUnlockResponse> continuation
    );

    // Coin System
    @GET("api/viewer/balance.php")
    Object getBalance(
        @Header("Authorization") String authHeader,
        Continuation<? super BalanceResponse> continuation
    );

    @GET("api/viewer/tapjoy-settings.php")
    Object getTapjoySettings(
        @Header("Authorization") String authHeader,
        Continuation<? super TapjoySettingsResponse> continuation
    );

    /**
     * Body values are Integer here, unlike the String-valued maps used elsewhere.
     */
    @POST("api/viewer/purchase-stripe.php")
    Object purchaseStripe(
        @Header("Authorization") String authHeader,
        @Body Map<String, Integer> body,
        Continuation<? super StripePurchaseResponse> continuation
    );

    @POST("api/viewer/purchase-google.php")
    Object purchaseGoogle(
        @Header("Authorization") String authHeader,
        @Body Map<String, String> body,
        Continuation<? super GooglePlayPurchaseResponse> continuation
    );

    @POST("api/viewer/premium-unlock.php")
    Object premiumUnlock(
        @Header("Authorization") String authHeader,
        @Body Map<String, String> body,
        Continuation<? super PremiumUnlockResponse> continuation
    );

    // Default-argument helpers: bit 0 of the mask selects the default platform
    abstract class DefaultImpls {

        /**
         * Bit 0 of i2 replaces str (platform) with "android"; other bits are ignored. Mask 1
         * yields "android", and mask 0 keeps str as passed.
         */
        public static java.lang.Object checkAppUpdate$default(com.sydatro.app.data.api.ApiService apiService, java.lang.String str, int i, java.lang.String str2, kotlin.coroutines.Continuation continuation, int i2, java.lang.Object obj) {
            // A non-null marker means a super call with defaults, which this target rejects.
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: checkAppUpdate");
            }
            if ((i2 & 1) != 0) {
                str = "android";
            }
            return apiService.checkAppUpdate(str, i, str2, continuation);
        }

        /**
         * Bit 0 of i defaults platform to "android", matching checkAppUpdate$default.
         */
        public static java.lang.Object getAppMessages$default(com.sydatro.app.data.api.ApiService apiService, java.lang.String str, kotlin.coroutines.Continuation continuation, int i, java.lang.Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getAppMessages");
            }
            if ((i & 1) != 0) {
                str = "android";
            }
            return apiService.getAppMessages(str, continuation);
        }
    }
}

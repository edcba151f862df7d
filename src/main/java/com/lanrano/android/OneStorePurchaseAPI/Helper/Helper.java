package com.lanrano.android.OneStorePurchaseAPI.Helper;

import com.onestore.iap.api.IapEnum;

/**
 * Constants only: store result codes from 0 to 12, and helper codes below -1000.
 */
public class Helper
{
    /**
     * Both fields are non-final. IAP_API_VERSION is also the default apiVersion when a launch
     * intent lacks that extra.
     */
    public static String TAG = "PurchaseAPI";
    public static int IAP_API_VERSION = 5;

    /**
     * The two request codes must stay distinct and match the cases handled in
     * OneStoreIAPActivity.onActivityResult.
     */
    public static final int PURCHASE_REQUEST_CODE = 2001;
    public static final int LOGIN_REQUEST_CODE = 2000;

    ///////////////////////////////////////
    //  ORC Code
    public static final int RESULT_OK = 0;
    /**
     * These are not Activity result codes. Activity.RESULT_OK is -1 and RESULT_CANCELED is 0, so
     * Helper.RESULT_OK equals a canceled activity result.
     */
    public static final int USER_CANCELED = 1;
    //////////////////////////////////////

    ///////////////////////////////////////
    //  Billing Result Codes
    // Success
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    // User pressed back or canceled a dialog
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    // Billing API version is not supported for the type requested
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    // Requested product is not available for purchase
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    // Invalid arguments provided to the API. This error can also indicate that the application
    // was not correctly signed or properly set up for IAB in developer console.
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    // 로그인이 필요한 경우(product id가 전달되지 않은 경우) 등 기타 오류에 대한 범용 에러메세지
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    // Failure to purchase since item is already owned
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    // Failure to consume since item is not owned
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /**
     * The short names hold the same numbers as the BILLING_RESPONSE_RESULT names, so either name
     * compares equal. Code 2 has no name.
     */
    public static final int BILLING_UNAVAILABLE                     = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
    public static final int ITEM_UNAVAILABLE                        = BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE;
    public static final int DEVELOPER_ERROR                         = BILLING_RESPONSE_RESULT_DEVELOPER_ERROR;
    public static final int ERROR                                   = BILLING_RESPONSE_RESULT_ERROR;
    public static final int ITEM_ALREADY_OWNED                      = BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED;
    public static final int ITEM_NOT_OWNED                          = BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;

    // 원스토어에 로그인 요청
    public static final int NEED_ONESTORE_LOGIN                     = 10;
    // 원스토어 설치 및 업데이트가 필요한 경우
    public static final int NEED_ONESTORE_UPDATE                    = 11;
    // 비정상 앱
    public static final int ABNORMAL_APPS                           = 12;

    //////////////////////////////////////
    //  Purchase Sub Result Codes
    public static final String ABNORMAL_APPS_DEC                    = "비정상 앱에서 결제가 요청되었습니다";
    /**
     * Each text pairs by name with the code of the same name above, for example ABNORMAL_APPS_DEC
     * with 12.
     */
    public static final String BILLING_UNAVAILABLE_DEC              = "원스토어 서비스와 연결을 할 수 없습니다";
    public static final String ERROR_DEC                            = "정의되지 않은 오류가 발생했습니다";
    public static final String NEED_ONESTORE_LOGIN_DEC              = "원스토어 로그인이 필요합니다";
    public static final String NEED_ONESTORE_UPDATE_DEC             = "원스토어 서비스앱의 업데이트가 필요합니다";


    //  LOGIN Result Codes
    public static final int HELPER_ERROR_BASE = -1000;

    /**
     * These login texts have no numeric code of their own in this class.
     */
    public static final String DISCONNECTED_DEC             = "원스토어 서비스와 연결이 끊겼습니다.";
    public static final String CANCEL_ONESTORELOGIN_DEC     = "원스토어 로그인이 취소되었습니다.";
    //////////////////////////////////////

    public static IapEnum.ProductType INAPP_TYPE = IapEnum.ProductType.IN_APP;

    /**
     * Error due to a remote exception.
     */
    public static final int HELPER_REMOTE_EXCEPTION = HELPER_ERROR_BASE - 1;

    /**
     * Error when an unexpected response is received.
     */
    public static final int HELPER_BAD_RESPONSE = HELPER_ERROR_BASE - 2;

    /**
     * Error due to verification failure.
     */
    public static final int HELPER_VERIFICATION_FAILED = HELPER_ERROR_BASE - 3;

    /**
     * Error due to failure to send an intent.
     */
    public static final int HELPER_SEND_INTENT_FAILED = HELPER_ERROR_BASE - 4;

    /**
     * Error due to user cancelled a purchase.
     */
    public static final int HELPER_USER_CANCELLED = HELPER_ERROR_BASE - 5;

    /**
     * Error due to unknown Purchase Response
     */
    public static final int HELPER_UNKNOWN_PURCHASE_RESPONSE = HELPER_ERROR_BASE - 6;

    /**
     * Error due to missing token for restoring purchases
     */
    public static final int HELPER_MISSING_TOKEN = HELPER_ERROR_BASE - 7;


    /**
     * An unknown error, such as parsing error.
     */
    public static final int HELPER_UNKNOWN_ERROR = HELPER_ERROR_BASE - 8;

    /**
     * Error due to subscriptions not being available.
     */
    public static final int HELPER_SUBSCRIPTIONS_NOT_AVAILABLE = HELPER_ERROR_BASE - 9;

    /**
     * Helper codes count down from HELPER_ERROR_BASE: -1001 for a remote exception through -1010
     * here. They never overlap the 0-to-12 store codes, and the next code would be -1011.
     */
    public static final int HELPER_INVALID_CONSUMPTION = HELPER_ERROR_BASE - 10;
}

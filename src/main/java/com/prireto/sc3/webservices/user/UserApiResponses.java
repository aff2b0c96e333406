/*
 * Defines the status codes the user API can report, each paired with a user-facing message. The
 * nested enum Responses gives each constant a code string such as "E0205" and a message read from
 * a string resource. getResponse turns a raw server code into a constant and falls back to
 * ERROR_UNKNOWN_RESPONSE when nothing matches. getMessage joins the code and the text for display.
 * UserAPI picks constants from this table when it notifies listeners.
 */
package com.prireto.sc3.webservices.user;

import com.cellcrypt.voicecypherultra.R;
import com.prireto.sc3.MainApplication;

/**
 * Holds only the enum; callers refer to it as UserApiResponses.Responses.
 */
public final class UserApiResponses {
/**
 * Every message is resolved through MainApplication.getAppContext() when the enum class is first
 * initialised. The application context must therefore exist before any constant is touched, and
 * each text stays fixed after that.
 */
public enum Responses
{
	//Generic Errors
	GENERIC_INVALID_API_KEY("E0001", MainApplication.getAppContext().getString(R.string.user_error_e0001)),
	GENERIC_INSUFFICIENT_PRIVILEGES("E0002", MainApplication.getAppContext().getString(R.string.user_error_e0002)),
	GENERIC_VALIDATION_FAILED("E0003", MainApplication.getAppContext().getString(R.string.user_error_e0003)),

	//SUCCESS RESPONSES
	SUCCESS_DEVICE_ALREADY_REGISTERED("E0100", MainApplication.getAppContext().getString(R.string.user_error_e0100)),
	SUCCESS_REGISTER_SUCCESS("E0101", MainApplication.getAppContext().getString(R.string.user_error_e0101)),
	SUCCESS_REFERRAL_EMAIL_SENT("E0102", MainApplication.getAppContext().getString(R.string.user_error_e0102)),
	SUCCESS_SIGNUP_COMPLETE("E0103", MainApplication.getAppContext().getString(R.string.user_error_e0103)),
	SUCCESS_DIRECT_SIGNUP("E0104", MainApplication.getAppContext().getString(R.string.user_error_e0104)),
	SUCCESS_REFERRAL_ALREADY_EXISTS("E0105", MainApplication.getAppContext().getString(R.string.user_error_e0105)),
	SUCCESS_LOGIN_SUCCESS("E0106", MainApplication.getAppContext().getString(R.string.user_error_e0106)),
	SUCCESS_RESEND_VERIFICTION_EMAIL_SUCCESS("E0107", MainApplication.getAppContext().getString(R.string.user_error_e0107)),
	/**
	 * UserAPI reports this code when a reset-password reply carries a non-empty UID.
	 */
	SUCCESS_RESET_PASS("E0108", MainApplication.getAppContext().getString(R.string.user_error_e0108)),

	//Warning Responses
	WARNING_FTU_EXPIRED("E0200", MainApplication.getAppContext().getString(R.string.user_error_e0200)),
	WARNING_INCOMPLETE_SIGNUP("E0201", MainApplication.getAppContext().getString(R.string.user_error_e0201)),
	WARNING_NO_VALID_REFERRALS("E0202", MainApplication.getAppContext().getString(R.string.user_error_e0202)),
	WARNING_REFERRAL_CODE_NOT_SENT("E0203", MainApplication.getAppContext().getString(R.string.user_error_e0203)),
	WARNING_REGISTRATION_SUCCESS_USER_EXISTS("E0204", MainApplication.getAppContext().getString(R.string.user_error_e0204)),
	/**
	 * UserAPI treats only this code as a completed sign-up and maps it to E0103.
	 */
	WARNING_REGISTRATION_SUCCESS_VERIFY_EMAIL("E0205", MainApplication.getAppContext().getString(R.string.user_error_e0205)),
	WARNING_SECONDARY_DEVICE("E0206", MainApplication.getAppContext().getString(R.string.user_error_e0206)),
	WARNING_EMAIL_UNVERIFIED_WAITING_ON_USER("E0207", MainApplication.getAppContext().getString(R.string.user_error_e0207)),
	WARNING_EMAIL_UNVERIFIED_BUSY_SENDING("E0208", MainApplication.getAppContext().getString(R.string.user_error_e0208)),
	WARNING_STACK_WITHOUT_EMAIL("E0209", MainApplication.getAppContext().getString(R.string.user_error_e0209)),

	//Errors
	ERROR_UNKNOWN("E0300", MainApplication.getAppContext().getString(R.string.user_error_e0300)),
	ERROR_REFERRAL_NOT_GENERATES("E0301", MainApplication.getAppContext().getString(R.string.user_error_e0301)),
	ERROR_INVALID_TID("E0302", MainApplication.getAppContext().getString(R.string.user_error_e0302)),
	ERROR_UNABLE_TO_CREATE_USER("E0303", MainApplication.getAppContext().getString(R.string.user_error_e0303)),
	ERROR_DEVICE_ALREADY_REGISTERED("E0304", MainApplication.getAppContext().getString(R.string.user_error_e0304)),
	ERROR_SIGNUP_ERROR("E0305", MainApplication.getAppContext().getString(R.string.user_error_e0305)),
	ERROR_SIGNUP_CANCELLED("E0306", MainApplication.getAppContext().getString(R.string.user_error_e0306)),
	ERROR_LOGIN_CANCELLED("E0307", MainApplication.getAppContext().getString(R.string.user_error_e0307)),
	ERROR_USER_ALREADY_EXISTS("E0308", MainApplication.getAppContext().getString(R.string.user_error_e0308)),
	ERROR_INVALID_CONTENT("E0309", MainApplication.getAppContext().getString(R.string.user_error_e0309)),
	ERROR_METHOD_NO_EXIST("E0310", MainApplication.getAppContext().getString(R.string.user_error_e0310)),
	ERROR_INVALID_RESPONSE("E0311", MainApplication.getAppContext().getString(R.string.user_error_e0311)),
	ERROR_INVALID_CONTENT_TYPE("E0312", MainApplication.getAppContext().getString(R.string.user_error_e0312)),
	ERROR_INVALID_DETAILS("E0313", MainApplication.getAppContext().getString(R.string.user_error_e0313)),
	ERROR_SIGNIN_ERROR("E0314", MainApplication.getAppContext().getString(R.string.user_error_e0314)),
	ERROR_INVALID_LOGIN("E0315", MainApplication.getAppContext().getString(R.string.user_error_e0315)),
	ERROR_TID_FORMAT("E0316", MainApplication.getAppContext().getString(R.string.user_error_e0316)),
	ERROR_DEVICE_NOT_FOUND("E0317", MainApplication.getAppContext().getString(R.string.user_error_e0317)),
	ERROR_ACCESS_DENIED("E0318", MainApplication.getAppContext().getString(R.string.user_error_e0318)),
	ERROR_UNABLE_TO_UPDATE_PROFILE("E0319", MainApplication.getAppContext().getString(R.string.user_error_e0319)),
	ERROR_UNABLE_TO_REQUEST_PASSWORD_RESET("E0320", MainApplication.getAppContext().getString(R.string.user_error_e0320)),
	/**
	 * This message is a format string, filled with the app_name resource.
	 */
	ERROR_UPGRADE_ACCOUNT("E0321", MainApplication.getAppContext().getString(R.string.user_error_e0321, MainApplication.getAppContext().getString(R.string.app_name))),
	ERROR_USER_ACCOUNT_NOT_ACTIVE("E0322", MainApplication.getAppContext().getString(R.string.user_error_e0322)),
	ERROR_INVALID_USER_ID("E0323", MainApplication.getAppContext().getString(R.string.user_error_e0323)),
	/**
	 * Also formatted with the app_name resource, as in E0321.
	 */
	ERROR_USER_ACCOUNT_ALREADY_UPGRADED("E0324", MainApplication.getAppContext().getString(R.string.user_error_e0324, MainApplication.getAppContext().getString(R.string.app_name))),
	ERROR_UNABLE_TO_SEND_VERIFICATION_EMAIL("E0325", MainApplication.getAppContext().getString(R.string.user_error_e0325)),
	ERROR_USER_UNVERIFIED_HARD_BOUNCE("E0326", MainApplication.getAppContext().getString(R.string.user_error_e0326)),
	ERROR_USER_UNVERIFIED_SOFT_BOUNCE("E0327", MainApplication.getAppContext().getString(R.string.user_error_e0327)),
	ERROR_USER_UNVERIFIED("E0328", MainApplication.getAppContext().getString(R.string.user_error_e0328)),
	ERROR_USER_NOT_VERIFIED("E0330", MainApplication.getAppContext().getString(R.string.user_error_e0330)),
	ERROR_LICENCE_EXPIRED("E0331", MainApplication.getAppContext().getString(R.string.user_error_e0331)),

	//Unknown response
	ERROR_UNKNOWN_RESPONSE("E0000", MainApplication.getAppContext().getString(R.string.user_error_e0000)),

	//Errors that occur outside of the User API
	ERROR_INVALID_CERTIFICATE("E1111", MainApplication.getAppContext().getString(R.string.user_error_e1111)),
	/**
	 * The codes from here on are not server codes. E1111, E3333 and E4444 are what UserAPI sends
	 * for SSL, connection and timeout failures.
	 */
	ERROR_INVALID_URL("E2222", MainApplication.getAppContext().getString(R.string.user_error_e2222)),
	ERROR_CONNECTION_ERROR("E3333", MainApplication.getAppContext().getString(R.string.user_error_e3333)),
	ERROR_TIMEOUT("E4444", MainApplication.getAppContext().getString(R.string.user_error_e4444));

	//Variables
	public String code;
	/**
	 * Holds the resolved resource text, without the code prefix.
	 */
	public String message;

	//Base constructor
	Responses(String code, String message)
	{
		this.code = code;
		this.message = message;
	}

	//Searches the enum for a specific response code and returns the enum
	public static Responses getResponse(String responseCode)
	{
		// Linear scan in declaration order, returning the first constant whose code matches
		// exactly, so matching is case-sensitive.
		for(Responses response : Responses.values())
		{
			// Calling equals on the stored code means a null argument never matches and falls
			// through to the default.
			if(response.code.equals(responseCode))
			{
				return response;
			}
		}

		// Unknown codes fall back to E0000. For example, "E0108" returns SUCCESS_RESET_PASS, but
		// "E9999" or null returns ERROR_UNKNOWN_RESPONSE.
		return Responses.ERROR_UNKNOWN_RESPONSE;
	}

	public String getMessage()
	{
		// Puts the code in front of the text, separated by one space. For ERROR_TIMEOUT this gives
		// "E4444" followed by a space and the resolved message.
		return code + " " + message;
	}
}
}

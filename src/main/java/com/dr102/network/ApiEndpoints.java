/*
 * Lists the server endpoints the app calls, as plain URL strings of the kind ApiRequest takes as
 * its url. All share one host and the same users API path and differ only in the last segment. The
 * fields are not final, so any code can reassign one at runtime, and every later request built
 * from that field uses the new value.
 */
package com.dr102.network;

public class ApiEndpoints {

	/**
	 * Account endpoints for signing in and registering; the password, profile, mobile verification
	 * and push settings endpoints come further down.
	 */
	public static String loginUrl="https://medapp.example/web/api/users/login";
	public static String signupUrl="https://medapp.example/web/api/users/signup";
	public static String doctorListUrl="https://medapp.example/web/api/users/doctorlist";
	public static String favoriteDoctorUrl="https://medapp.example/web/api/users/favoritedoctor";
	public static String doctorTypesUrl="https://medapp.example/web/api/users/doctortypes";
	public static String changePasswordUrl="https://medapp.example/web/api/users/changepassword";
	/**
	 * Case endpoints for adding a case, listing active cases, searching, opening or closing a
	 * case, and counting cases.
	 */
	public static String addCaseUrl="https://medapp.example/web/api/users/addcase";
	public static String activeCasesUrl="https://medapp.example/web/api/users/getmyallactivecases";
	public static String searchUrl="https://medapp.example/web/api/users/search";
	public static String changeOpenCloseStatusUrl="https://medapp.example/web/api/users/changeopenclosestatus";
	public static String caseCountUrl="https://medapp.example/web/api/users/getcasecount";
	/**
	 * Medicine, lab test and X-ray endpoints, with the matching history readers below them.
	 */
	public static String giveMedicineUrl="https://medapp.example/web/api/users/givemedicine";
	public static String doLabTestUrl="https://medapp.example/web/api/users/dolabtest";
	public static String doXrayUrl="https://medapp.example/web/api/users/doxray";
	public static String caseHistoryUrl="https://medapp.example/web/api/users/getcasehistory";
	public static String labHistoryUrl="https://medapp.example/web/api/users/getlabhistory";
	public static String xrayHistoryUrl="https://medapp.example/web/api/users/getxrayhistory";
	public static String caseDetailsUrl="https://medapp.example/web/api/users/getcasedetails";
	public static String medicineGivenUrl="https://medapp.example/web/api/users/medicinegivenbymedical";
	public static String labTestDoneUrl="https://medapp.example/web/api/users/labtestdone";
	public static String xrayDoneUrl="https://medapp.example/web/api/users/xraydone";
	/**
	 * Case handling and token endpoints; the running token and the patient case count are separate
	 * calls from caseCountUrl above.
	 */
	public static String ignoreCaseUrl="https://medapp.example/web/api/users/ignorecase";
	public static String runningTokenUrl="https://medapp.example/web/api/users/getrunningtoken";
	public static String caseCountForPatientUrl="https://medapp.example/web/api/users/getcasecountforpatient";
	public static String updateProfileUrl="https://medapp.example/web/api/users/updateprofile";
	public static String forgotPasswordUrl="https://medapp.example/web/api/users/forgotpassword";
	public static String verifyMobileUrl="https://medapp.example/web/api/users/verify_mobile";
	public static String requestNewOtpUrl="https://medapp.example/web/api/users/request_new_otp";
	public static String changePushStatusUrl="https://medapp.example/web/api/users/change_push_status";
	public static String sponsorsUrl="https://medapp.example/web/api/users/get_sponsors";
}

/*
 * Builds and posts a multipart form that creates a room. One part authenticates with the device
 * identity and user credentials. The other part describes the room: its type, role lists,
 * passwords, encoded title, open date, company, and the deadline and scoring settings. sendRequest
 * assembles both JSON strings by hand with String.format. The static mode2 helpers turn the
 * deadline modes, dates and a score flag into extra JSON fields, which are appended to the room
 * description and can also be used without an instance.
 */
package com.zenvitec.ns.service;

import android.util.Base64;

import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLog;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.ns.NsCollaboDeviceInfo;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.NsShareViewCommand;
import com.zenvitec.ns.task.NsCollaboBgTaskBase;
import com.zenvitec.nt.NtLocaleUtils;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class NsCollaboURLConnectionForCreateRoom extends NsCollaboURLConnection {

    public NsCollaboURLConnectionForCreateRoom(NsCollaboBgTaskBase bgTask)
    {
        super(bgTask);
    }

    /**
     * The room's open date, converted by NsShareViewCommand.convertDateFromDate into the numeric
     * openDate field.
     */
    public Date date;
    public String title;
    public String roomType;

    public String email;
    public String password;
    public String companyId;
    public String ownerId;
    /**
     * Each role list becomes the contents of a JSON array through
     * NsCollaboUtils.createRoleParamString.
     */
    public List<Map<String, Object>> formalPresenterArray;
    public List<Map<String, Object>> formalSpeakerArray;
    public List<Map<String, Object>> formalVisitorArray;
    /**
     * Required, because sendRequest returns false when it is null. It is sent as roomPassword2
     * after encodeJsonValue.
     */
    public String roomPassword;

    /**
     * When this is non-null, even if empty, the room is flagged secureRoom 1 and this password is
     * sent as well.
     */
    public String secureRoomPassword;
    /**
     * When true, mode2ParamDicWithScoreEnable adds the score-related validFlag bits.
     */
    public boolean scoreEnable;
	/**
	 * Deadline settings. Any mode other than FREE sets the timing bits, and the two dates become
	 * startTime and endTime.
	 */
	public ScSchoolManager.DeadlineMode prevStartMode;
	public ScSchoolManager.DeadlineMode endMode;
	public Date startDate;
	public Date endDate;
	
    public String qwd;

    @Override
    public boolean sendRequest()
    {
        NsCollaboDeviceInfo deviceInfo = NsCollaboDeviceInfo.getInstance();
        // Returns false without sending when the device info is invalid or a credential, the room
        // password or the title is missing.
        if (deviceInfo.valid() == false || email == null || (password == null && qwd == null) || roomPassword == null || title == null) {
            return false;
        }
        
        if(companyId == null) return false;
        
        String requestURL = baseURL("cosmos/CreateRoom");
        String versionString = ModelInfo.getProductVersion();
        String localeString = NtLocaleUtils.localeStringFromLocale(NtLocaleUtils.getCurrentLocale());
        String titleEncode = "";
        try {
            // The title is sent as Base64 of its UTF-8 bytes with no line breaks, so "A" becomes
            // "QQ==". This way any characters fit inside the JSON string.
            titleEncode = Base64.encodeToString(title.getBytes("UTF-8"), Base64.NO_WRAP).trim();
        } catch (UnsupportedEncodingException e) {
        	CmLog.error(e, "NsCollaboURLConnectionForCreateRoom.sendRequest");
            // UTF-8 is a charset every Java platform must support, so this branch does not
            // normally run. If it did, it would surface as a service exception with status 0 and
            // error code "encoding".
            throw new NsCollaboServiceException(0, "encoding", "", e);
        }

        MultipartBody.Builder requestBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        
        String formatString = "{ \"deviceID\":\"%s\", \"deviceCode\":\"%s\", \"authType\":\"cabinet\", \"userID\":\"%s\", \"userPassword\":\"%s\", \"productName\":\"%s\", \"productVersion\":\"%s\", \"locale\":\"%s\", \"companyID\":\"%s\" }";
		String passPw = password;
		// Uses the same credential choice as the role check: qwd overrides password and renames
		// the key.
		if (qwd != null) {
			passPw = qwd;
			formatString = "{ \"deviceID\":\"%s\", \"deviceCode\":\"%s\", \"authType\":\"cabinet\", \"userID\":\"%s\", \"qwd\":\"%s\", \"productName\":\"%s\", \"productVersion\":\"%s\", \"locale\":\"%s\", \"companyID\":\"%s\" }";
		}

		String payload = String.format(formatString,
        		deviceInfo.getDeviceId(),
        		deviceInfo.getDeviceCode(),
        		email,
        		encodeJsonValue(passPw),
				"Android-Share-G-ClassRoom",
        		versionString,
        		localeString,
				companyId);
        
        requestBuilder.addFormDataPart("authInfo",
				null,
				RequestBody.create(payload, MediaType.get("application/json")));

        String presenterRole = NsCollaboUtils.createRoleParamString(formalPresenterArray);
        String speakerRole = NsCollaboUtils.createRoleParamString(formalSpeakerArray);
        String visitorRole = NsCollaboUtils.createRoleParamString(formalVisitorArray);
        long openDate = NsShareViewCommand.convertDateFromDate(date);
        
        // Each optional fragment either starts with a comma, so it can follow companyID, or is
        // empty, which leaves the key out entirely.
        String ownerPart = "";
        if (ownerId != null && ownerId.length() > 0) {
        	ownerPart = String.format(", \"ownerID\":\"%s\"", ownerId);
        }
        String secureRoomPart = "";
        if (secureRoomPassword != null) {
        	secureRoomPart = String.format(", \"secureRoom\":\"1\", \"secureRoomPassword\":\"%s\"", encodeJsonValue(secureRoomPassword));
        }
        String modeStr = mode2ParamStrWithScoreEnable(scoreEnable, prevStartMode, endMode, startDate, endDate);
        
        // The last three %s slots take the owner, secure-room and mode fragments, in that order.
        payload = String.format("{ \"roomType\":\"%s\", \"role\":{ \"presenter\":[%s], \"speaker\":[%s], \"visitor\":[%s] }, \"roomPassword2\":\"%s\", \"title\":\"%s\", \"openDate\":%d, \"companyID\":\"%s\"%s%s%s }",
        		roomType,
        		presenterRole,
        		speakerRole,
        		visitorRole,
        		encodeJsonValue(roomPassword),
        		titleEncode,
                openDate, companyId, ownerPart, secureRoomPart, modeStr);

        requestBuilder.addFormDataPart("roomInfo",
        		null,
        		RequestBody.create(payload, MediaType.get("application/json")));

        return postRequest(requestURL, requestBuilder.build());
    }

	/**
	 * Combines the flag derivation and the JSON splicing below into one fragment that is ready to
	 * append.
	 */
	static public String mode2ParamStrWithScoreEnable(boolean scoreEnable, ScSchoolManager.DeadlineMode prev, ScSchoolManager.DeadlineMode end, Date startDate, Date endDate)
	{
		Map<String, Object> paramDic = mode2ParamDicWithScoreEnable(scoreEnable, prev, end, startDate, endDate);
		return mode2ParamJsonStr(paramDic);
	}
	
	/**
	 * Variant for callers that already hold a validFlag value and do not derive it from the score
	 * flag.
	 */
	static public String mode2ParamStrWithValidFlag(int validFlag, ScSchoolManager.DeadlineMode prev, ScSchoolManager.DeadlineMode end, Date startDate, Date endDate)
	{
		Map<String, Object> paramDic = mode2ParamDicWithValidFlag(validFlag, prev, end, startDate, endDate);
		return mode2ParamJsonStr(paramDic);
	}
	
	/**
	 * Example: with prevStart FREE, end READONLY and scoring on, 0x8001 | 0x800c gives 0x800d.
	 * With both modes FREE and scoring off, the flag stays 0.
	 */
	static public Map<String, Object> mode2ParamDicWithScoreEnable(boolean scoreEnable, ScSchoolManager.DeadlineMode prevStartMode, ScSchoolManager.DeadlineMode endMode, Date startDate, Date endDate)
	{
		int validFlag = 0;
		// true : prevStart != FREE || end != FREE
		// false : prevStart == FREE && end == FREE
		boolean validTiming = (prevStartMode != ScSchoolManager.DeadlineMode.FREE) || (endMode != ScSchoolManager.DeadlineMode.FREE);
		if ( validTiming) {
			// 0x8001 modeInfoEnable + editable
			validFlag |= 0x8001;
		}
		if (scoreEnable) {
			// 0x8000 modeInfoEnable
			// 0x0008 chart
			// 0x0004 calc
			validFlag |= 0x800c;
		}
		return mode2ParamDicWithValidFlag(validFlag, prevStartMode, endMode, startDate, endDate);
	}
	
	static public Map<String, Object> mode2ParamDicWithValidFlag(int validFlag, ScSchoolManager.DeadlineMode prevStartMode, ScSchoolManager.DeadlineMode endMode, Date startDate, Date endDate)
	{
		Map<String, Object> paramDic = new HashMap<String, Object>();
		paramDic.put("validFlag", Integer.valueOf(validFlag));
		paramDic.put("startTime", NsShareViewCommand.convertDateFromDate(startDate));
		paramDic.put("endTime", NsShareViewCommand.convertDateFromDate(endDate));
		// DONTSEE maps to 0, READONLY maps to 1, and any other mode, including FREE or null, maps
		// to 3.
		int beforeMode = prevStartMode == ScSchoolManager.DeadlineMode.DONTSEE ? 0 : ( prevStartMode == ScSchoolManager.DeadlineMode.READONLY ? 1 : 3 );
		paramDic.put("beforeMode2", Integer.valueOf(beforeMode));
		// testingMode2, reportMode2, remandMode2 and lockMode2 are fixed values whatever the
		// arguments are.
		int testingMode = 0x01 | 0x02 | 0x10;
		paramDic.put("testingMode2", Integer.valueOf(testingMode));
		// DONTSEE gives 0, READONLY gives 0x11, and anything else gives 0x13. endReportMode2 below
		// uses the same DONTSEE test.
		int afterMode = endMode == ScSchoolManager.DeadlineMode.DONTSEE ? 0 : ( endMode == ScSchoolManager.DeadlineMode.READONLY ? 0x01 | 0x10 : 0x01 | 0x02 | 0x10 );
		paramDic.put("afterMode2", Integer.valueOf(afterMode));
		int reportMode2 = 0x01 | 0x40;
		paramDic.put("reportMode2", Integer.valueOf(reportMode2));
		int endReportMode2 = endMode == ScSchoolManager.DeadlineMode.DONTSEE ? 0 : 1;
		paramDic.put("endReportMode2", Integer.valueOf(endReportMode2));
		int remandMode = 0x01 | 0x02 | 0x10;
		paramDic.put("remandMode2", Integer.valueOf(remandMode));
		int lockMode = 0x01;
		paramDic.put("lockMode2", Integer.valueOf(lockMode));
		return paramDic;
	}

	/**
	 * Converts the map to a JSON object string and strips the outer braces so the fields can be
	 * spliced into an enclosing object. For example, {"lockMode2":1} becomes , "lockMode2":1. A
	 * null map or a failed conversion yields an empty string, which adds nothing to the payload.
	 */
	static public String mode2ParamJsonStr(Map<String, Object> paramDic) {
		if (paramDic == null) {
			return "";
		}
		String jsonString = "";
		Object jsonData = null;
		try {
			jsonData = CmJson.createJsonValue(paramDic);
		} catch (Exception e) {
		}
		if (jsonData != null) {
			jsonString = jsonData.toString();
		} else {
			CmLog.error("[NsCollaboURLConnectionForCreateRoom] Invalid Parameter... roomIdList : {0}", paramDic);
		}
		if (jsonString.length() > 0 && jsonString.startsWith("{") && jsonString.endsWith("}")) {
			jsonString = jsonString.substring(1, jsonString.length() - 1);
			jsonString = String.format(", %s", jsonString);
		}
		return jsonString;
	}
}

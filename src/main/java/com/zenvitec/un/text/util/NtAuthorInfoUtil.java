/*
 * Converts author info (user ID, room ID and action time) to and from two forms: a size-prefixed
 * binary record through DataArchiver, and a string-keyed map. serialize both writes and reads,
 * choosing by the archiver's mode, and returns the number of bytes the record takes.
 * encodeToJSONDictionary and init are the map pair and share the key constants declared below.
 */
package com.zenvitec.un.text.util;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.DataArchiver;
import com.zenvitec.nt.NtAuthorInfo;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class NtAuthorInfoUtil {
    /**
     * Written at the start of every record body; on reading, fields are parsed only when the
     * stored version equals this value.
     */
    private static int MMJNT_AUTHORINFO_SERIALIZE_COMPATIBILITYVER_CURRENT = 1;
    private static int MMJNT_AUTHORINFO_SERIALIZE_COMPATIBILITYVER_INITIAL = MMJNT_AUTHORINFO_SERIALIZE_COMPATIBILITYVER_CURRENT;

    public static int serialize(NtAuthorInfo author, DataArchiver ar) {
        int dataSize = 0;
        if (ar.isStoring()) {
            // The body goes into a temporary buffer first, so its length is known and can be
            // written ahead of it as the size header.
            ar.switchDataToTemporary();
            {
                dataSize += ar.writeInt32(MMJNT_AUTHORINFO_SERIALIZE_COMPATIBILITYVER_CURRENT);
                // Output Version -> 1
                dataSize += ar.writeString(author.getUserId());
                // Output User ID
                dataSize += ar.writeString(author.getRoomId());
                // Output Room ID
                dataSize += ar.writeFloat64(author.getActionTimeInUnixTimestamp());
                // Output Action Time -> Double
            }
            ByteArrayOutputStream data = ar.switchDataBackToMain();
            // The header holds the body size only, while the returned total also counts the
            // header's own bytes. This matches the read side, which returns totalSize + 4.
            dataSize += ar.writeInt32(dataSize);
            ar.appendData(data);
        } else {
            int totalSize = ar.readInt32();
            int startHeaderPointer = ar.getReadPointer();
            // With a zero size or a version that does not match, the author object keeps its old
            // values.
            if (totalSize > 0) {
                int serializeCompatibilityVer = ar.readInt32();
                {
                    if (MMJNT_AUTHORINFO_SERIALIZE_COMPATIBILITYVER_CURRENT == serializeCompatibilityVer) {
                        author.setUserId(ar.readString());
                        // User ID
                        {
                            author.setRoomId(ar.readString());
                            // Room ID
                            {
                                author.setActionTime(ar.readFloat64());
                                // Action Time -> Double
                            }
                        }
                    }
                }
            }
            // Jumping to the header end plus totalSize skips any body bytes that were not parsed,
            // so the next record is read from the correct offset even when this one was skipped.
            ar.setReadPointer(startHeaderPointer + totalSize);
            // Body size plus the size header itself.
            dataSize = totalSize + 4;
        }
        return dataSize;
    }

    public static String UNDODATAKEY_PLIST_AI_USERID = "authorInfoUserId";
    public static String UNDODATAKEY_PLIST_AI_ROOMID = "authorInfoRoomId";
    public static String UNDODATAKEY_PLIST_AI_ACTIONTIME = "authorInfoActionTime";

    public static Map<String, Object> encodeToJSONDictionary(NtAuthorInfo mias) {
        Map<String, Object> dict = new HashMap<String, Object>();
        // Null IDs are left out of the map. The action time is always stored.
        if (mias.getUserId() != null) {
            dict.put(UNDODATAKEY_PLIST_AI_USERID, mias.getUserId());
        }
        if (mias.getRoomId() != null) {
            dict.put(UNDODATAKEY_PLIST_AI_ROOMID, mias.getRoomId());
        }

        dict.put(UNDODATAKEY_PLIST_AI_ACTIONTIME, mias.getActionTimeInUnixTimestamp());

        return dict;
    }

    /**
     * Fills the given object and returns it. A missing ID key sets that ID to null.
     */
    public static NtAuthorInfo init(NtAuthorInfo mias, Map<?, ?> jsonDic) {
        String userId = (String) jsonDic.get(UNDODATAKEY_PLIST_AI_USERID);
        mias.setUserId(userId);

        String roomId = (String) jsonDic.get(UNDODATAKEY_PLIST_AI_ROOMID);
        mias.setRoomId(roomId);

        double actionTimeInUnixTimestamp =
            CmUtils.toDouble(jsonDic.get(UNDODATAKEY_PLIST_AI_ACTIONTIME)).doubleValue();
        mias.setActionTime(actionTimeInUnixTimestamp);

        return mias;
    }
}

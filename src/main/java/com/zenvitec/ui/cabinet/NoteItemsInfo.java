/*
 * Carries one drive ID and a list of document IDs as a Parcelable, so the pair can travel through
 * a Parcel. writeToParcel writes the string and then the list, and the Parcel constructor reads
 * them back in that same order, which is why the two must change together; CREATOR is the entry
 * point Android uses to rebuild instances.
 */
package com.zenvitec.ui.cabinet;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class NoteItemsInfo implements Parcelable {

    String _driveId;
    ArrayList<String> _docIds;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_driveId);
        dest.writeList(_docIds);
    }

    public static final Parcelable.Creator<NoteItemsInfo> CREATOR =
            new Parcelable.Creator<NoteItemsInfo>() {
                @Override
                public NoteItemsInfo createFromParcel(Parcel source) {
                    return new NoteItemsInfo(source);
                }

                @Override
                public NoteItemsInfo[] newArray(int size) {
                    return new NoteItemsInfo[size];
                }
    };

    public NoteItemsInfo(Parcel source) {
        _driveId = source.readString();
        _docIds = new ArrayList<String>();
        // The list is always created here before readList fills it, so a parcel always produces a
        // non-null list, which may be empty.
        source.readList(_docIds, ArrayList.class.getClassLoader());
    }

    /**
     * コンストラクタ
     */
    public NoteItemsInfo() {
        _driveId = null;
        _docIds = new ArrayList<String>();
    }

    /**
     * コンストラクタ
     *
     * @param driveId ドライブID
     * @param docIds  ドキュメントIDリスト
     */
    public NoteItemsInfo(String driveId, ArrayList<String> docIds) {
        _driveId = driveId;
        // The caller's list is stored as is, so later changes to it by either side show up here
        // and in getDocIds.
        _docIds = docIds;
    }

    /**
     * ドライブIDを返す
     *
     * @return ドライブID
     */
    public String getDriveId() {
        return _driveId;
    }

    /**
     * ドキュメントIDリストを返す
     *
     * @return ドキュメントIDリスト
     */
    public ArrayList<String> getDocIds() {
        return _docIds;
    }
}

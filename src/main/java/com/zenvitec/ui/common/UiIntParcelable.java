/*
 * Carries one int through a Parcel. writeToParcel writes value, and the private Parcel
 * constructor, reached through CREATOR, reads that same single int back.
 */
package com.zenvitec.ui.common;

import android.os.Parcel;
import android.os.Parcelable;

public class UiIntParcelable implements Parcelable
{
	public int value;

	public int describeContents()
	{
		return 0;
	}
	
	public void writeToParcel(Parcel parcel, int flags)
	{
		parcel.writeInt(value);
	}

	public static final Parcelable.Creator<UiIntParcelable> CREATOR = new Parcelable.Creator<UiIntParcelable>()
	{
		public UiIntParcelable createFromParcel(Parcel in)
		{
			return new UiIntParcelable(in);
		}

		public UiIntParcelable[] newArray(int size)
		{
			return new UiIntParcelable[size];
		}
	};

	private UiIntParcelable(Parcel in)
	{
		value = in.readInt();
	}
	
	UiIntParcelable(int value)
	{
		this.value = value;
	}
}

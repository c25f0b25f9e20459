/*
 * Holds four float insets and carries them across Android Parcel boundaries. writeToParcel and the
 * private Parcel constructor must keep the same field order (top, left, bottom, right), because a
 * Parcel is read back by position.
 */
package com.zenvitec.cm;

import android.os.Parcel;
import android.os.Parcelable;

public class EdgeInsets implements Parcelable {
	public float top;
	public float left;
	public float bottom;
	public float right;

	public EdgeInsets(float top, float left, float bottom, float right) {
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
	}

	/**
	 * Copies by value; a null argument throws NullPointerException.
	 */
	public EdgeInsets(final EdgeInsets edgeInsets) {
		this.top = edgeInsets.top;
		this.left = edgeInsets.left;
		this.bottom = edgeInsets.bottom;
		this.right = edgeInsets.right;
	}

	// Parcelable
	@Override
	public int describeContents() {
		// Zero means the parcelled contents hold no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeFloat(this.top);
		out.writeFloat(this.left);
		out.writeFloat(this.bottom);
		out.writeFloat(this.right);
	}

	public static final Parcelable.Creator<EdgeInsets> CREATOR = new Parcelable.Creator<EdgeInsets>() {
		public EdgeInsets createFromParcel(Parcel in) {
			// Goes through the private constructor, which reads the floats in the order
			// writeToParcel wrote them.
			return new EdgeInsets(in);
		}

		public EdgeInsets[] newArray(int size) {
			return new EdgeInsets[size];
		}
	};

	private EdgeInsets(Parcel in) {
		this.top = in.readFloat();
		this.left = in.readFloat();
		this.bottom = in.readFloat();
		this.right = in.readFloat();
	}

}

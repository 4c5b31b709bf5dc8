/*
 * Carries a longitude/latitude pair through intents as a Parcelable, written and read as two
 * doubles with longitude first.
 */
package com.belmedor.areabusassistant.info;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 经纬度点
 */
public class LonLatInfo implements Parcelable {
	public Double lng;
	public Double lat;

	public LonLatInfo(double lng, double lat) {
		this.lng = lng;
		this.lat = lat;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The boxed fields are unboxed here, so neither coordinate may be null when writing.
		dest.writeDouble(lng);
		dest.writeDouble(lat);
	}

	public static final Parcelable.Creator<LonLatInfo> CREATOR = new Parcelable.Creator<LonLatInfo>() {
		@Override
		public LonLatInfo createFromParcel(Parcel source) {
			// Java evaluates arguments left to right, so the first readDouble becomes the
			// longitude, matching the write order.
			return new LonLatInfo(source.readDouble(), source.readDouble());
		}

		@Override
		public LonLatInfo[] newArray(int size) {
			return new LonLatInfo[size];
		}
	};
}

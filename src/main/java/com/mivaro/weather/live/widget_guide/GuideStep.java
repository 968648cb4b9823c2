/*
 * Pairs a step description with a drawable resource id and is Parcelable, so a step can be stored
 * in a fragment's argument Bundle.
 */
package com.mivaro.weather.live.widget_guide;

import android.os.Parcel;
import android.os.Parcelable;

public class GuideStep  implements Parcelable {

    public String description;
    public int imageRes;

    public GuideStep(String description, int imageRes) {
        this.description = description;
        this.imageRes = imageRes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The description is written before the image id, and the Parcel constructor must read
        // them back in this same order.
        dest.writeString(this.description);
        dest.writeInt(this.imageRes);
    }

    protected GuideStep(Parcel in) {
        this.description = in.readString();
        this.imageRes = in.readInt();
    }

    /**
     * Android uses this to rebuild steps from a Parcel, for example when Bundle arguments are
     * restored.
     */
    public static final Parcelable.Creator<GuideStep> CREATOR = new Parcelable.Creator<GuideStep>() {
        @Override
        public GuideStep createFromParcel(Parcel source) {
            return new GuideStep(source);
        }

        @Override
        public GuideStep[] newArray(int size) {
            return new GuideStep[size];
        }
    };
}

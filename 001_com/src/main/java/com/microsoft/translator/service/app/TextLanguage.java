package com.microsoft.translator.service.app;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A language of the service's text translation, as it sends it.
 */
public class TextLanguage implements Parcelable {

    public String code;
    public String name;
    public String nativeName;
    public boolean isOnDevice;

    protected TextLanguage(Parcel in) {
        code = in.readString();
        name = in.readString();
        nativeName = in.readString();
        isOnDevice = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(name);
        dest.writeString(nativeName);
        dest.writeInt(isOnDevice ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TextLanguage> CREATOR = new Creator<TextLanguage>() {
        @Override
        public TextLanguage createFromParcel(Parcel in) {
            return new TextLanguage(in);
        }

        @Override
        public TextLanguage[] newArray(int size) {
            return new TextLanguage[size];
        }
    };
}

/*
 * Carries a translation result across a Parcel. writeToParcel writes errorCode, errorMessage and
 * the string list in that order, and the Parcel constructor reads them back in the same order, so
 * the two must change together. CREATOR is the hook Android uses to rebuild instances and arrays.
 */
package com.microsoft.translator.service.app;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of translateTextArray as the service sends it: an error code (0 for none), its message
 * and the translated strings in the order of the request.
 */
public class TranslationResult implements Parcelable {

    public int errorCode;
    public String errorMessage;
    public List<String> data;

    public TranslationResult(int errorCode, String errorMessage, List<String> data) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.data = data;
    }

    protected TranslationResult(Parcel in) {
        errorCode = in.readInt();
        errorMessage = in.readString();
        // readStringList fills a list it is given, so an empty one is created first.
        data = new ArrayList<>();
        in.readStringList(data);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(errorCode);
        dest.writeString(errorMessage);
        dest.writeStringList(data);
    }

    @Override
    public int describeContents() {
        // Nothing special such as a file descriptor is written, hence 0.
        return 0;
    }

    public static final Creator<TranslationResult> CREATOR = new Creator<TranslationResult>() {
        @Override
        public TranslationResult createFromParcel(Parcel in) {
            return new TranslationResult(in);
        }

        @Override
        public TranslationResult[] newArray(int size) {
            return new TranslationResult[size];
        }
    };
}

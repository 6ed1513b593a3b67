/*
 * Parcels any subclass as two strings, its class name and then its JSON, and rebuilds it by
 * loading that class and letting Gson fill a new instance.
 */
package com.brinotra.tvonline.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

/**
 * Base of the models handed between screens: each one is written to a Parcel as its class name
 * and its fields in JSON, and comes back as its own class.
 */
public abstract class ParcelableModel implements Parcelable {

    public static final Creator<ParcelableModel> CREATOR = new Creator<ParcelableModel>() {
        @Override
        public ParcelableModel createFromParcel(Parcel in) {
            try {
                // Reads in the same order writeToParcel wrote; a class name that does not resolve
                // becomes an IllegalStateException.
                Class<?> type = Class.forName(in.readString());
                return (ParcelableModel) new Gson().fromJson(in.readString(), type);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public ParcelableModel[] newArray(int size) {
            return new ParcelableModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getClass().getName());
        // Gson writes every non-transient field, private and inherited ones included.
        dest.writeString(new Gson().toJson(this));
    }
}

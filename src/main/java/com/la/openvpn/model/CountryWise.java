/*
 * Groups VPN server configurations under one country, holding a short code, a long name and a list
 * of ConfigModel entries. Android components can pass it through a Parcel: writeToParcel writes
 * both strings and then the typed list, and the Parcel constructor reads them back in that order.
 * Instances sort by long name.
 */
package com.la.openvpn.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class CountryWise implements Comparable<CountryWise>, Parcelable {

    private String countryShort;
    private String countryLong;
    /**
     * Starts empty so that getListOfData returns a usable list before any setter runs.
     */
    private ArrayList<ConfigModel> listOfData = new ArrayList<>();

    public CountryWise() {

    }

    /**
     * Reads the fields in the same order that writeToParcel writes them, so changing one order
     * without the other corrupts the fields.
     */
    protected CountryWise(Parcel in) {
        countryShort = in.readString();
        countryLong = in.readString();
        listOfData = in.createTypedArrayList(ConfigModel.CREATOR);
    }

    @Override
    public String toString() {
        return "CountryWise{" +
                "countryShort='" + countryShort + '\'' +
                ", countryLong='" + countryLong + '\'' +
                '}';
    }

    public String getCountryShort() {
        return countryShort;
    }

    public void setCountryShort(String countryShort) {
        this.countryShort = countryShort;
    }

    public String getCountryLong() {
        return countryLong;
    }

    public void setCountryLong(String countryLong) {
        this.countryLong = countryLong;
    }

    public ArrayList<ConfigModel> getListOfData() {
        return listOfData;
    }

    public void setListOfData(ArrayList<ConfigModel> listOfData) {
        this.listOfData = listOfData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(countryShort);
        dest.writeString(countryLong);
        dest.writeTypedList(listOfData);
    }

    public static final Creator<CountryWise> CREATOR = new Creator<CountryWise>() {
        @Override
        public CountryWise createFromParcel(Parcel in) {
            return new CountryWise(in);
        }

        @Override
        public CountryWise[] newArray(int size) {
            return new CountryWise[size];
        }
    };

    @Override
    public int compareTo(CountryWise another) {
        // Throws NullPointerException if either long name is null, which the setters allow.
        return this.countryLong.compareTo(another.countryLong);
    }
}

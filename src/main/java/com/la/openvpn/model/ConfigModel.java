/*
 * Holds one VPN server's listing, with every field as a string. It can travel between Android
 * components as a Parcelable and into preferences as Gson JSON. The Parcel constructor must read
 * the fields in exactly the order writeToParcel writes them, because a Parcel carries values
 * without names. CREATOR is the hook Android uses to rebuild an instance from a Parcel. Most
 * fields have only setters.
 */
package com.la.openvpn.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ConfigModel implements Parcelable {

    private String hostName;
    private String ip;
    private String score;
    private String ping;
    private String speed;
    private String countryLong;
    private String countryShort;
    private String numVpnSessions;
    private String uptime;
    private String totalUsers;
    private String totalTraffic;
    private String logType;
    private String operator;
    private String message;
    /**
     * Gson reads and writes this field under the annotated key rather than under the field name,
     * whenever it handles this class, including the copy Utils saves.
     */
    @SerializedName("openVPN_ConfigData_Base6")
    private String openVPN_ConfigData_Base64;

    /**
     * Gson and callers that fill fields through setters start from this empty constructor.
     */
    public ConfigModel() {

    }

    /**
     * Field order here is the contract with writeToParcel: reading ip before hostName would shift
     * every value one slot and leave each field holding its neighbour's value.
     */
    protected ConfigModel(Parcel in) {
        hostName = in.readString();
        ip = in.readString();
        score = in.readString();
        ping = in.readString();
        speed = in.readString();
        countryLong = in.readString();
        countryShort = in.readString();
        numVpnSessions = in.readString();
        uptime = in.readString();
        totalUsers = in.readString();
        totalTraffic = in.readString();
        logType = in.readString();
        operator = in.readString();
        message = in.readString();
        openVPN_ConfigData_Base64 = in.readString();
    }

    @Override
    public String toString() {
        // Leaves out the base64 config data, so the printed text shows only the listing fields and
        // not the configuration.
        return "ConfigModel{" +
                "hostName='" + hostName + '\'' +
                ", ip='" + ip + '\'' +
                ", score='" + score + '\'' +
                ", ping='" + ping + '\'' +
                ", speed='" + speed + '\'' +
                ", countryLong='" + countryLong + '\'' +
                ", countryShort='" + countryShort + '\'' +
                ", numVpnSessions='" + numVpnSessions + '\'' +
                ", uptime='" + uptime + '\'' +
                ", totalUsers='" + totalUsers + '\'' +
                ", totalTraffic='" + totalTraffic + '\'' +
                ", logType='" + logType + '\'' +
                ", operator='" + operator + '\'' +
                ", message='" + message + '\'' +
                '}';
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getPing() {
        return ping;
    }

    public void setPing(String ping) {
        this.ping = ping;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getCountryLong() {
        return countryLong;
    }

    public void setCountryLong(String countryLong) {
        this.countryLong = countryLong;
    }

    public String getCountryShort() {
        return countryShort;
    }

    public void setCountryShort(String countryShort) {
        this.countryShort = countryShort;
    }

    public void setNumVpnSessions(String numVpnSessions) {
        this.numVpnSessions = numVpnSessions;
    }

    public void setUptime(String uptime) {
        this.uptime = uptime;
    }

    public String getTotalUsers() {
        return totalUsers;
    }

    public void setTotalUsers(String totalUsers) {
        this.totalUsers = totalUsers;
    }

    public void setTotalTraffic(String totalTraffic) {
        this.totalTraffic = totalTraffic;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getOpenVPN_ConfigData_Base64() {
        return openVPN_ConfigData_Base64;
    }

    public void setOpenVPN_ConfigData_Base64(String openVPN_ConfigData_Base64) {
        this.openVPN_ConfigData_Base64 = openVPN_ConfigData_Base64;
    }

    @Override
    public int describeContents() {
        // Zero because the parcel holds only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor; a new field must be written and read at the same
        // position in both.
        dest.writeString(hostName);
        dest.writeString(ip);
        dest.writeString(score);
        dest.writeString(ping);
        dest.writeString(speed);
        dest.writeString(countryLong);
        dest.writeString(countryShort);
        dest.writeString(numVpnSessions);
        dest.writeString(uptime);
        dest.writeString(totalUsers);
        dest.writeString(totalTraffic);
        dest.writeString(logType);
        dest.writeString(operator);
        dest.writeString(message);
        dest.writeString(openVPN_ConfigData_Base64);
    }

    /**
     * Android looks up this static field by name to unparcel a ConfigModel, for example from an
     * Intent extra or a Bundle.
     */
    public static final Creator<ConfigModel> CREATOR = new Creator<ConfigModel>() {
        @Override
        public ConfigModel createFromParcel(Parcel in) {
            return new ConfigModel(in);
        }

        @Override
        public ConfigModel[] newArray(int size) {
            // Sizes arrays for parcels that hold several models; every slot starts null.
            return new ConfigModel[size];
        }
    };
}

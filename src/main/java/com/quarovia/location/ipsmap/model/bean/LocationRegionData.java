/*
 * Describes one named place on a building floor: its position, type labels, timestamps and several
 * display flags. It can be passed between Android components as a Parcelable and sorted by order.
 * Two regions count as equal when their name and floor match. writeToParcel and the Parcel
 * constructor must stay in step, because a Parcel is read back in exactly the order it was
 * written.
 */
package com.quarovia.location.ipsmap.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class LocationRegionData implements Parcelable, Comparable<LocationRegionData> {
    /**
     * String fields start as empty strings, so equals and hashCode, which call methods on name and
     * floorName, work on objects built with the no-argument constructor.
     */
    private String name = "";
    private String buildingName = "";
    private int floorNumber;
    private String floorName = "";
    private String floorDescription = "";
    private String type = "";
    private String subtype = "";
    private double longitude = 0.0;
    private double latitude = 0.0;
    private String objectId = "";
    private String deviceId = "";
    /**
     * Both timestamps start at the moment of construction; the Parcel constructor can replace
     * either one with null.
     */
    private Date createAt = new Date();
    private Date updatedAt = new Date();
    /**
     * Set and read only through its accessors, toString and the Parcel round trip; no method in
     * this class computes it.
     */
    private double distanceTemp = 0.0;
    private int order;
    private boolean me;
    private boolean selected;
    private boolean first;
    private boolean sameFloor;
    /**
     * The only flag that starts as true, and it does so in every constructor.
     */
    private boolean active;

    public LocationRegionData() {
        order = 0;
        me = false;
        selected = false;
        first = false;
        sameFloor = false;
        active = true;
    }

    /**
     * Leaves buildingName, type, subtype and the other strings at their empty defaults; passing
     * null for name or floorName makes equals and hashCode throw.
     */
    public LocationRegionData(String name, String floorName, double longitude, double latitude) {
        order = 0;
        me = false;
        selected = false;
        first = false;
        sameFloor = false;
        active = true;
        this.name = name;
        this.floorName = floorName;
        this.longitude = longitude;
        this.latitude = latitude;
    }

    /**
     * Works like the four-argument form but keeps the given order, which compareTo uses for
     * sorting.
     */
    public LocationRegionData(String name, String floorName, double longitude, double latitude, int order) {
        this.order = 0;
        me = false;
        selected = false;
        first = false;
        sameFloor = false;
        active = true;
        this.name = name;
        this.floorName = floorName;
        this.longitude = longitude;
        this.latitude = latitude;
        this.order = order;
    }

    /**
     * Also fills the building and type labels; floorNumber stays 0, because no constructor
     * argument sets it.
     */
    public LocationRegionData(String name, String buildingName, String floorName, String type, String subtype,
                              double longitude, double latitude) {
        order = 0;
        me = false;
        selected = false;
        first = false;
        sameFloor = false;
        active = true;
        this.name = name;
        this.buildingName = buildingName;
        this.floorName = floorName;
        this.type = type;
        this.subtype = subtype;
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFloorName() {
        return floorName;
    }

    public void setFloorName(String floorName) {
        this.floorName = floorName;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getDistanceTemp() {
        return distanceTemp;
    }

    public void setDistanceTemp(double distanceTemp) {
        this.distanceTemp = distanceTemp;
    }

    public int getOrder() {
        return order;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isFirst() {
        return first;
    }

    public void setFirst(boolean first) {
        this.first = first;
    }

    public boolean isSameFloor() {
        return sameFloor;
    }

    public void setSameFloor(boolean sameFloor) {
        this.sameFloor = sameFloor;
    }

    public int getFloorNumber() {
        return floorNumber;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getBuildingName() {
        return buildingName;
    }

    public void setBuildingName(String buildingName) {
        this.buildingName = buildingName;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setCreateAt(Date createAt) {
        this.createAt = createAt;
    }

    public String getType() {
        return type;
    }

    public String getSubtype() {
        return subtype;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * Two regions are equal when floorNumber, name and floorName match, whatever their
     * coordinates, ids or flags, so a HashSet keeps one entry per name on a floor. The instanceof
     * check lets subclass instances compare equal to this class.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LocationRegionData)) {
            return false;
        }
        LocationRegionData that = (LocationRegionData) o;
        return this.getFloorNumber() == that.getFloorNumber()
                && this.getName().equals(that.getName())
                && this.getFloorName().equals(that.getFloorName());
    }

    /**
     * Hashes the same three fields that equals compares, so equal objects land in the same bucket.
     * For name "A" (hash 65), floorNumber 2 and floorName "" (hash 0): 65*31+2 = 2017, then
     * 2017*31+0 = 62527.
     */
    @Override
    public int hashCode() {
        int result = this.getName().hashCode();
        result = 31 * result + this.getFloorNumber();
        result = 31 * result + this.getFloorName().hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "LocationRegionData{" +
                "name='" + name + '\'' +
                ", buildingName='" + buildingName + '\'' +
                ", floorNumber=" + floorNumber +
                ", floorName='" + floorName + '\'' +
                ", floorDescription='" + floorDescription + '\'' +
                ", type='" + type + '\'' +
                ", subtype='" + subtype + '\'' +
                ", longitude=" + longitude +
                ", latitude=" + latitude +
                ", objectId='" + objectId + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", createAt=" + createAt +
                ", updatedAt=" + updatedAt +
                ", distanceTemp=" + distanceTemp +
                ", order=" + order +
                ", isMe=" + me +
                ", selected=" + selected +
                ", isFirst=" + first +
                ", isSameFloor=" + sameFloor +
                ", active=" + active +
                '}';
    }

    /**
     * Sorts ascending by order: orders 1 and 4 give -3, so this region comes first. Unlike equals,
     * it ignores name and floor, so two different regions with the same order compare as 0.
     */
    @Override
    public int compareTo(LocationRegionData another) {
        return this.order - another.getOrder();
    }

    public void setMe(boolean me) {
        this.me = me;
    }

    /**
     * Returns 0 because the parcel carries only strings, numbers and bytes, and no file
     * descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes all twenty fields in declaration order. A null Date is written as -1, and each
     * boolean as one byte: 1 for true, 0 for false.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(buildingName);
        dest.writeInt(floorNumber);
        dest.writeString(floorName);
        dest.writeString(floorDescription);
        dest.writeString(type);
        dest.writeString(subtype);
        dest.writeDouble(longitude);
        dest.writeDouble(latitude);
        dest.writeString(objectId);
        dest.writeString(deviceId);
        // Writing -1 for a missing date lets the reader tell it apart from a real one: null
        // becomes -1 here, and -1 becomes null again in the Parcel constructor.
        dest.writeLong(createAt != null ? createAt.getTime() : -1L);
        dest.writeLong(updatedAt != null ? updatedAt.getTime() : -1L);
        dest.writeDouble(distanceTemp);
        dest.writeInt(order);
        dest.writeByte((byte) (me ? 1 : 0));
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeByte((byte) (first ? 1 : 0));
        dest.writeByte((byte) (sameFloor ? 1 : 0));
        dest.writeByte((byte) (active ? 1 : 0));
    }

    /**
     * Android looks up this public static field by name to rebuild objects from a Parcel; newArray
     * supplies typed arrays of the requested size.
     */
    public static final Parcelable.Creator<LocationRegionData> CREATOR = new Parcelable.Creator<LocationRegionData>() {
        @Override
        public LocationRegionData createFromParcel(Parcel source) {
            return new LocationRegionData(source);
        }

        @Override
        public LocationRegionData[] newArray(int size) {
            return new LocationRegionData[size];
        }
    };

    /**
     * Reads fields in the same order writeToParcel wrote them; swapping any two reads would put
     * every later value in the wrong field. The reads that follow overwrite all the defaults set
     * first.
     */
    protected LocationRegionData(Parcel in) {
        order = 0;
        me = false;
        selected = false;
        first = false;
        sameFloor = false;
        active = true;
        name = in.readString();
        buildingName = in.readString();
        floorNumber = in.readInt();
        floorName = in.readString();
        floorDescription = in.readString();
        type = in.readString();
        subtype = in.readString();
        longitude = in.readDouble();
        latitude = in.readDouble();
        objectId = in.readString();
        deviceId = in.readString();
        // A stored -1 turns back into null; any other value becomes a Date that many milliseconds
        // after the epoch.
        long cr = in.readLong();
        createAt = (cr == -1L ? null : new Date(cr));
        long up = in.readLong();
        updatedAt = (up == -1L ? null : new Date(up));
        distanceTemp = in.readDouble();
        order = in.readInt();
        // Any nonzero byte reads as true, which matches the 1 written for true.
        me = in.readByte() != 0;
        selected = in.readByte() != 0;
        first = in.readByte() != 0;
        sameFloor = in.readByte() != 0;
        active = in.readByte() != 0;
    }
}

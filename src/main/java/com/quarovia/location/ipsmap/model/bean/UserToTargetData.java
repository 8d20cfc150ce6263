/*
 * Holds one positioning result relative to a navigation target: where the user is (coordinates,
 * floor, nearest region, building), the target and its floor, the distance to it, and whether
 * positioning succeeded or which error occurred. The no-arg constructor fills every field with a
 * sentinel, and setters then overwrite the fields one at a time. Only latitude and longitude have
 * getters here, and toString prints all fields for logging.
 */
package com.quarovia.location.ipsmap.model.bean;

public class UserToTargetData {
    /**
     * Fields have package access, so classes in the same package can read and write them without
     * the accessors.
     */
    String targetId;//目的地id
    String target;//目标名称
    String errorMessage;//定位错误信息
    String buildingName;//建筑物名称
    String nearLocationRegionName;//最近区域名称
    float toTargetDistance;//到目标距离
    double latitude;//纬度
    double longitude;//经度
    int locationFloor;//定位楼层
    int targetFloor;//终点楼层
    int errorCode;//定位错误代码
    boolean success;//定位是否成功
    String nearLocationRegionUUid;//最近区域UUId

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setBuildingName(String buildingName) {
        this.buildingName = buildingName;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLocationFloor(int locationFloor) {
        this.locationFloor = locationFloor;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setNearLocationRegionName(String nearLocationRegionName) {
        this.nearLocationRegionName = nearLocationRegionName;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setTargetFloor(int targetFloor) {
        this.targetFloor = targetFloor;
    }

    public void setToTargetDistance(float toTargetDistance) {
        this.toTargetDistance = toTargetDistance;
    }

    /**
     * No field is left null: strings start empty, distance and both coordinates start at -1, both
     * floors at -1000, errorCode at -1 and success at false, so a value still equal to its
     * sentinel was never set.
     */
    public UserToTargetData() {
        targetId = "";
        target = "";
        errorMessage = "";
        buildingName = "";
        nearLocationRegionName = "";
        toTargetDistance = -1;
        latitude = -1;
        longitude = -1;
        locationFloor = -1000;
        targetFloor = -1000;
        errorCode = -1;
        success = false;
        nearLocationRegionUUid = "";
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes and numbers are printed bare, so an empty
        // name shows as '' rather than disappearing.
        return "UserToTargetData{" +
                "targetId='" + targetId + '\'' +
                ", target='" + target + '\'' +
                ", errorMessage='" + errorMessage + '\'' +
                ", buildingName='" + buildingName + '\'' +
                ", nearLocationRegionName='" + nearLocationRegionName + '\'' +
                ", toTargetDistance=" + toTargetDistance +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", locationFloor=" + locationFloor +
                ", targetFloor=" + targetFloor +
                ", errorCode=" + errorCode +
                ", success=" + success +
                ", nearLocationRegionUUid='" + nearLocationRegionUUid + '\'' +
                '}';
    }
}

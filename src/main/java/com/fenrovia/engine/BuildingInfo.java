package com.fenrovia.engine;

import java.io.File;

/**
 * A building record of the map server, as MapApiClient reads it.
 */
class BuildingInfo {
    String name;
    String buildingId;
    String description;
    int upFloor;
    int downFloor;
    boolean isPublic;
    String mapZipUrl;
    String mapZipUpdateTime;
    File mapZipFile;
}

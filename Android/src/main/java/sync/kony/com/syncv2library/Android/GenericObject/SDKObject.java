/*
 * Wraps an object's metadata so that its records can reach it. getName gives the metadata's name
 * without its namespace.
 */
package sync.kony.com.syncv2library.Android.GenericObject;

import sync.kony.com.syncv2library.Android.ObjectModel.ObjectMetadata;

public class SDKObject {

    private final ObjectMetadata metadata;

    public SDKObject(ObjectMetadata metadata) {
        this.metadata = metadata;
    }

    public ObjectMetadata getMetadata() {
        return metadata;
    }

    public String getName() {
        return metadata.getName();
    }
}

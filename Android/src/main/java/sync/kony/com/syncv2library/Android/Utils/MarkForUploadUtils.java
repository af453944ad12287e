/*
 * Builds the inner part of a quoted SQL IN list from the two deferred action codes.
 */
package sync.kony.com.syncv2library.Android.Utils;

import sync.kony.com.syncv2library.Android.Constants.SDKObjectRecordAction;

public class MarkForUploadUtils {

    /**
     * @return The deferred actions' codes joined by "','", so that quoting the whole gives a SQL list: '60','90'.
     */
    public static String getDeferredActionCodesAsString() {
        // There is no leading or trailing quote, so the caller must add the outer pair.
        return SDKObjectRecordAction.deferredupdate.getActionCode() + "','"
                + SDKObjectRecordAction.deferredAndDontTrackIntermediateUpdates.getActionCode();
    }
}

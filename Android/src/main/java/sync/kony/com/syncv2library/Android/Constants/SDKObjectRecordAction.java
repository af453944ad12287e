/*
 * Maps each record action to the integer code stored with a history row. getActionCode gives that
 * code, so create writes 1 and delete writes 4.
 */
package sync.kony.com.syncv2library.Android.Constants;

/**
 * The action of a record, with the code that the history tables' konysyncchangetype column holds.
 */
public enum SDKObjectRecordAction {
    create(1),
    update(2),
    partialupdate(3),
    delete(4),
    deferredupdate(60),
    dontTrackIntermediateUpdates(80),
    deferredAndDontTrackIntermediateUpdates(90);

    private final int actionCode;

    SDKObjectRecordAction(int actionCode) {
        this.actionCode = actionCode;
    }

    public int getActionCode() {
        return actionCode;
    }
}

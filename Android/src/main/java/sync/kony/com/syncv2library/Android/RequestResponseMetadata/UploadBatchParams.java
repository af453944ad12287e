/*
 * Carries the bounds of one upload batch: the last replay sequence number of the previous batch,
 * the last one in the payload, and how many slots are still free. These are fixed at construction.
 * Alongside them sits a mutable HierarchyContext whose lookup map callers fill in as records are
 * picked. The tests pass instances straight to the history-table queries in KSQueryGenerator.
 */
package sync.kony.com.syncv2library.Android.RequestResponseMetadata;

import android.util.SparseBooleanArray;

/**
 * Where an upload batch stands: the replay sequence numbers (RSN) that it may take and its free slots.
 */
public class UploadBatchParams {

    /**
     * None of the three bounds is checked here; for example, nothing stops the previous batch's
     * last RSN from exceeding the payload's last RSN.
     */
    private final int lastRSNOfPreviousBatch;
    private final int lastRSNOfUploadPayload;
    private final int numberOfFreeSlotsInCurrentBatch;
    /**
     * Each instance builds its own context. The getter returns that same object, so entries put
     * through it stay with this batch.
     */
    private final HierarchyContext hierarchyContext = new HierarchyContext();

    public UploadBatchParams(int lastRSNOfPreviousBatch, int lastRSNOfUploadPayload, int numberOfFreeSlotsInCurrentBatch) {
        this.lastRSNOfPreviousBatch = lastRSNOfPreviousBatch;
        this.lastRSNOfUploadPayload = lastRSNOfUploadPayload;
        this.numberOfFreeSlotsInCurrentBatch = numberOfFreeSlotsInCurrentBatch;
    }

    public int getLastRSNOfPreviousBatch() {
        return lastRSNOfPreviousBatch;
    }

    public int getLastRSNOfUploadPayload() {
        return lastRSNOfUploadPayload;
    }

    public int getNumberOfFreeSlotsInCurrentBatch() {
        return numberOfFreeSlotsInCurrentBatch;
    }

    public HierarchyContext getHierarchyContext() {
        return hierarchyContext;
    }

    public static class HierarchyContext {

        /**
         * Keys are int replay sequence numbers. The test puts both a true and a false value, so a
         * caller reading it must look at the value and not only at whether the key is present.
         */
        private final SparseBooleanArray replaySequenceNumberLookUpMap = new SparseBooleanArray();

        /**
         * @return The replay sequence numbers already picked for the batch, each mapped to true.
         */
        public SparseBooleanArray getReplaySequenceNumberLookUpMap() {
            return replaySequenceNumberLookUpMap;
        }
    }
}

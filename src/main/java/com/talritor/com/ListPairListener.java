/*
 * One-method callback interface that hands two lists over in a single call.
 */
package com.talritor.com;

import java.util.List;

public interface ListPairListener {
    /**
     * Raw List parameters carry no element type, so implementers must cast elements themselves.
     */
    void onListsLoaded(List activities, List historicalRecords);
}

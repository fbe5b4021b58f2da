/*
 * Pairs a fixed id and SubWindowEntry with a visibility flag that can be changed after
 * construction.
 */
package handoff.multistream;

import com.huawei.pcassistant.collaboration.util.bdreport.SubWindowEntry;

public final class SubWindowRecord {
    public final int mId;
    public boolean mVisible;
    public final SubWindowEntry mEntry;

    public SubWindowRecord(int id, boolean visible, SubWindowEntry entry) {
        mId = id;
        mVisible = visible;
        mEntry = entry;
    }


}

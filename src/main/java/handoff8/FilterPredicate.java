/*
 * Five predicates chosen by kind, each reading a payload captured at construction and casting the
 * tested object to the type that kind expects; a wrong payload or argument type fails with
 * ClassCastException. Kind 3 nests kind 4: for each running task it tests, it builds a kind-4
 * predicate around that task and runs it over the captured window bundles.
 */
package handoff8;

import android.app.ActivityManager;
import android.os.Bundle;
import android.util.Log;

import com.huawei.pcassistant.adapter.connection.BusinessParallelManager;
import com.huawei.pcassistant.adapter.connection.SuspendTaskObject;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import handoff.GarnetorSourceManager;
import handoff.security.HiChainManager;
import hichain.HiChainPcAdapter;

/**
 * Predicates selected by kind:
 * 0 checks whether a task node is ready
 * 1 checks whether a peer is trusted
 * 2 matches a string against the captured prefix bytes
 * 3 checks whether any captured window bundle belongs to a running task
 * 4 checks whether a window bundle is a floating window of the captured running task
 */
public final class FilterPredicate implements Predicate {
    public FilterPredicate(Object payload, int kind) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final boolean test(Object p1) {
        int kind = this.kind;
        switch (kind) {
            case 0: {
                BusinessParallelManager parallelManager = (BusinessParallelManager) this.payload;
                SuspendTaskObject.TaskNode node = (SuspendTaskObject.TaskNode) p1;
                // The stored Boolean is unboxed, so a node with no entry in taskNodeStates throws
                // NullPointerException instead of returning false.
                return (Boolean) parallelManager.taskNodeStates.get(node);
            }
            case 1: {
                GarnetorSourceManager mgr = (GarnetorSourceManager) this.payload;
                String peerId = (String) p1;
                boolean trusted = false;
                // Peers that are not potentially trusted return false at once, without the HiChain
                // lookup or the log line; a missing HiChain manager also yields false.
                if (mgr.isPotentialTrusted(peerId)) {
                    HiChainManager hm = HiChainPcAdapter.getInstance().hiChainManager;
                    if (hm == null) {
                        Log.e("Handoff-HiChainPcAdapter", "mHichainManager is null");
                        trusted = false;
                    } else {
                        trusted = hm.isDeviceTrusted(peerId.getBytes(StandardCharsets.UTF_8));
                    }
                    SinkLogHelper.logStringAndFlag("isPeerTrusted: ", trusted, "Handoff-GarnetorSourceManager");
                    return trusted;
                }
                return trusted;
            }
            case 2: {
                byte[] prefixBytes = (byte[]) this.payload;
                String prefixStr = (String) p1;
                // Matches only the exact Arrays.toString form: bytes {1, 2} give "[1, 2]", so
                // "[1,2]" or a raw string does not match.
                return prefixStr.equals(Arrays.toString(prefixBytes));
            }
            case 3: {
                List<Bundle> windowBundles = (List<Bundle>) this.payload;
                ActivityManager.RunningTaskInfo target = (ActivityManager.RunningTaskInfo) p1;
                // anyMatch on an empty bundle list returns false.
                return windowBundles.stream().anyMatch(new FilterPredicate(target, 4));
            }
            default: {
                ActivityManager.RunningTaskInfo reference = (ActivityManager.RunningTaskInfo) this.payload;
                Bundle bundle = (Bundle) p1;
                // getInt returns 0 when the task id key is missing, and the float flag defaults to
                // false, so a match needs the task's id and the flag explicitly set to true.
                return bundle.getInt("pcmuticastwindow_taskid") == reference.id && bundle.getBoolean("pcmuticastwindow_floatwindow", false);
            }
        }
    }

    public final int kind;

    public final Object payload;

}

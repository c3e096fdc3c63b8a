/*
 * Process-wide cache of curtain states, kept as a map from area id to a map from device id to the
 * last reported action. saveState swaps in the full map decoded from a gateway message, and the
 * getters read whichever map is current. Callers receive the live map, not a copy.
 */
package cc.ralnero.smarthome.model;

import android.util.SparseArray;

import cc.ralnero.smarthome.protocol.withgateway.CliPtlAction;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlMsg;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlUndefinedCodeException;

public class CurtainState extends BaseState {
    private static final String TAG = CurtainState.class.getSimpleName();
    private static CurtainState singleton = null;
    private SparseArray<SparseArray<CliPtlAction>> curtainState = new SparseArray<SparseArray<CliPtlAction>>();

    private CurtainState() {
        super();
    }

    public synchronized static CurtainState getInstance() {
        if (singleton == null) {
            singleton = new CurtainState();
        }
        return singleton;
    }

    public SparseArray<SparseArray<CliPtlAction>> getAllCurtainState() {
        return curtainState;
    }

    public SparseArray<CliPtlAction> getSpecAreaCurtainState(int areaId) {
        return curtainState.get(areaId);
    }

    public CliPtlAction getSpecCurtainState(int areaId, int devId) {
        SparseArray<CliPtlAction> actions = getSpecAreaCurtainState(areaId);
        // Returns null when either the area or the device is absent, for example when area 2 is
        // present but device 9 never reported.
        return actions != null ? actions.get(devId) : null;
    }

    @Override
    protected boolean saveState(CliPtlMsg pm) {
        boolean saved = false;
        try {
            SparseArray<SparseArray<CliPtlAction>> state = pm.getAllDeviceState();
            // A null decode or a CliPtlUndefinedCodeException keeps the previous map and returns
            // false, so the field never becomes null.
            if (state != null) {
                curtainState = state;
                saved = true;
            }
        } catch (CliPtlUndefinedCodeException e) {
        }
        return saved;
    }
}

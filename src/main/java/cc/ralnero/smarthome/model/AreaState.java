/*
 * Process-wide holder of the do-not-disturb flag for each area. The whole set of flags is replaced
 * each time a gateway message is saved through the saveState hook of BaseState.
 */
package cc.ralnero.smarthome.model;

import android.util.SparseBooleanArray;

import cc.ralnero.smarthome.protocol.withgateway.CliPtlMsg;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlUndefinedCodeException;

public class AreaState extends BaseState {
    private static AreaState singleton = null;
    private SparseBooleanArray areaNoDistrubState = new SparseBooleanArray();

    private AreaState() {
        super();
    }

    public synchronized static AreaState getInstance() {
        if (singleton == null) {
            singleton = new AreaState();
        }
        return singleton;
    }

    @Override
    protected boolean saveState(CliPtlMsg pm) {
        boolean saved = false;
        try {
            // On CliPtlUndefinedCodeException the previous flags stay in place and false is
            // returned.
            areaNoDistrubState = pm.getNoDisturbState();
            saved = true;
        } catch (CliPtlUndefinedCodeException e) {
        }
        return saved;
    }

    public SparseBooleanArray getAllAreaNoDisturbState() {
        return areaNoDistrubState;
    }

    public boolean getSpecAreaNoDisturbState(int areaId) {
        // Unknown area ids read as false, and the null check covers a null array handed back by
        // the message.
        return areaNoDistrubState != null ? areaNoDistrubState.get(areaId) : false;
    }
}

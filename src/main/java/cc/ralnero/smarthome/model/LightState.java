/*
 * Process-wide holder of the latest light-state snapshot, keyed by area id and then by light id.
 * saveState swaps in the whole map decoded from a gateway message, and the getters read whichever
 * snapshot is current at the time.
 */
package cc.ralnero.smarthome.model;

import android.util.SparseArray;

import cc.ralnero.smarthome.protocol.withgateway.CliPtlAction;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlMsg;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlUndefinedCodeException;

public class LightState extends BaseState {
    
    private static final String TAG = LightState.class.getSimpleName();
    private static LightState singleton = null;
    private SparseArray<SparseArray<CliPtlAction>> lightState; // int area_id; int id;
    
    private LightState() {
        lightState = new SparseArray<>();
    }
    
    /**
     * Lazily creates the single instance; synchronized so that concurrent first calls get the same
     * object.
     */
    public static synchronized LightState getInstance() {
        if(singleton == null) {
            singleton = new LightState();
        }
        
        return singleton;
    }
    
    /**
     * Returns the live map, not a copy; after the next successful saveState it is no longer the
     * current one.
     */
    public SparseArray<SparseArray<CliPtlAction>> getAllLightState() {
        return lightState;
    }
    
    public SparseArray<CliPtlAction> getSpecAreaLightState(int areaId) {
        return lightState.get(areaId);
    }
    
    /**
     * Null when either the area or the light id is absent.
     */
    public CliPtlAction getSpecLightState(int areaId, int lightId) {
        SparseArray<CliPtlAction> roomLightState = getSpecAreaLightState(areaId);
        return roomLightState != null ? roomLightState.get(lightId) : null;
    }

    @Override
    protected boolean saveState(CliPtlMsg pm) {
        // Returns false when the message yields null or throws CliPtlUndefinedCodeException; the
        // previous snapshot is then kept.
        boolean isSuccess = false;
        try {
            SparseArray<SparseArray<CliPtlAction>> state = pm.getAllDeviceState();
            
            if(state != null) {
                lightState = state;
                isSuccess = true;
            }
        } catch (CliPtlUndefinedCodeException e) {
        }
        
        return isSuccess;
    }

}

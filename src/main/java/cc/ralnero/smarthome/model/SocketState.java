/*
 * Process-wide holder of the latest socket-state snapshot, keyed by area id and then by socket id.
 * saveState replaces the whole map with the one decoded from a gateway message, and the getters
 * read whichever snapshot is current.
 */
package cc.ralnero.smarthome.model;

import android.util.SparseArray;

import cc.ralnero.smarthome.protocol.withgateway.CliPtlAction;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlMsg;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlUndefinedCodeException;

public class SocketState extends BaseState {
    
    private static final String TAG = SocketState.class.getSimpleName();
    private static SocketState singleton = null;
    private SparseArray<SparseArray<CliPtlAction>> socketState;
    
    private SocketState() {
        socketState = new SparseArray<>();
    }
    
    /**
     * Lazily creates the one instance under the class lock, so that racing first callers share it.
     */
    public static synchronized SocketState getInstance() {
        if(singleton == null) {
            singleton = new SocketState();
        }
        
        return singleton;
    }
    
    /**
     * Returns the live map, not a copy; a later successful saveState swaps in a different map.
     */
    public SparseArray<SparseArray<CliPtlAction>> getAllSocketState() {
        return socketState;
    }
    
    public SparseArray<CliPtlAction> getSpecAreaSocketState(int areaId) {
        return socketState.get(areaId);
    }
    
    /**
     * Null when the area is missing or the socket id is missing from it.
     */
    public CliPtlAction getSpecSocketState(int areaId, int socketId) {
        SparseArray<CliPtlAction> roomSocketState = getSpecAreaSocketState(areaId);
        return roomSocketState != null ? roomSocketState.get(socketId) : null;
    }
    
    @Override
    protected boolean saveState(CliPtlMsg pm) {
        // Stays false, and the old snapshot is kept, when decoding yields null or throws
        // CliPtlUndefinedCodeException.
        boolean isSuccess = false;
        try {
            SparseArray<SparseArray<CliPtlAction>> state = pm.getAllDeviceState();
            
            if(state != null) {
                socketState = state;
                isSuccess = true;
            }
        } catch (CliPtlUndefinedCodeException e) {
        }
        
        return isSuccess;
    }
}

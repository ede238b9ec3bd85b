package com.norletix.iface;

import com.norletix.enumeration.MapState;

/**
 * Implemented by the screens that show a market's detail; GetDetail reports through it the panel
 * to show when it ends.
 */
public interface FragmentDetailIFace {
    void OnEndOperation(MapState destination);
}

/*
 * Callback contract with one method, which is handed a RegionAdapter to act on.
 */
package com.quarovia.ipsmap.adapters;

import com.quarovia.ipsmap.adapter.RegionAdapter;

public interface ActionHandler {
    void  handle(RegionAdapter handler);
}

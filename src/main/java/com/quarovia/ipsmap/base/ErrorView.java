/*
 * Receives presenter errors; the activities and fragments here show them as toasts.
 */
package com.quarovia.ipsmap.base;

import com.quarovia.location.ipsmap.utils.IpsException;

public interface ErrorView {
    void showError(IpsException ex);
}

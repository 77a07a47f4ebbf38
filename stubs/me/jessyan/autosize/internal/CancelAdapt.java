/*
 * Stand-in for the AndroidAutoSize marker interface me.jessyan.autosize.internal.CancelAdapt: an
 * activity implementing it opts out of screen adaptation. Nothing here adapts screens.
 */
package me.jessyan.autosize.internal;

public interface CancelAdapt {
}

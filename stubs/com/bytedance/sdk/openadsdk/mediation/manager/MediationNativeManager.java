/*
 * Stand-in for the CSJ (Pangle CN) mediation interface
 * com.bytedance.sdk.openadsdk.mediation.manager.MediationNativeManager.
 */
package com.bytedance.sdk.openadsdk.mediation.manager;

public interface MediationNativeManager {

    boolean isExpress();
}

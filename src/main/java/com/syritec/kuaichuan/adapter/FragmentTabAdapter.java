/*
 * Switches bottom-tab pages by adding every fragment to one container in a single transaction at
 * construction, then only showing one and hiding the rest. Each fragment is tagged by its index,
 * which is how pages left over from an earlier process are found and replaced.
 * setOnTabChangeListener must be called before setCurrentFragment, which notifies the listener
 * after every switch.
 */
package com.syritec.kuaichuan.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

/**
 * 底部标签切换：所有页面一次加入容器，切换时只显示/隐藏，不重建页面视图
 */
public class FragmentTabAdapter {

    public interface OnTabChangeListener {
        void OnTabChanged(int index);
    }

    private static final String TAG_PREFIX = "tab_";

    private final FragmentManager fragmentManager;
    private final List<Fragment> fragments;
    private OnTabChangeListener onTabChangeListener;

    public FragmentTabAdapter(FragmentActivity activity, List<Fragment> fragments, int containerViewId) {
        this.fragmentManager = activity.getSupportFragmentManager();
        this.fragments = fragments;
        FragmentTransaction ft = fragmentManager.beginTransaction();
        for (int i = 0; i < fragments.size(); i++) {
            // Pages restored by the system after a process restart are replaced by the new ones.
            Fragment old = fragmentManager.findFragmentByTag(TAG_PREFIX + i);
            if (old != null) {
                ft.remove(old);
            }
            // The tag ties each page to its position, e.g. the third page is tagged tab_2.
            ft.add(containerViewId, fragments.get(i), TAG_PREFIX + i);
            // Only index 0 stays visible after construction, so the first tab is the initial page.
            if (i != 0) {
                ft.hide(fragments.get(i));
            }
        }
        ft.commit();
    }

    public void setOnTabChangeListener(OnTabChangeListener listener) {
        this.onTabChangeListener = listener;
    }

    public void setCurrentFragment(int index) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        for (int i = 0; i < fragments.size(); i++) {
            if (i == index) {
                ft.show(fragments.get(i));
            } else {
                ft.hide(fragments.get(i));
            }
        }
        // Allowing state loss lets a tab switch go through even after the activity has saved its
        // state, at the cost of that change not being restored.
        ft.commitAllowingStateLoss();
        onTabChangeListener.OnTabChanged(index);
    }
}

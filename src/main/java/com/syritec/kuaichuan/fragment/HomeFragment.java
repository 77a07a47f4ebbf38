/*
 * Hosts five tabbed child pages in a ViewPager and lets the host refresh their data later.
 * onCreateView builds the page list only on its first call, so when the view is recreated the same
 * fragment instances go to a new adapter instead of new ones being made. The four media pages are
 * also kept in fields so getData can reach them. The apps page is held only in fragmentList.
 */
package com.syritec.kuaichuan.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.syritec.kuaichuan.R;
import com.syritec.kuaichuan.adapter.ViewPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页：应用、图片、视频、音乐、文件五页，选中后交给 MainActivity 去传输（connectType 0）
 */
public class HomeFragment extends Fragment {
    private String[] titles = {"应用", "图片", "视频", "音乐", "文件"};
    /**
     * This list survives view recreation. While it is empty, the pages have not been built yet.
     */
    private List<Fragment> fragmentList = new ArrayList<>();
    private ImagesFragment imagesFragment;
    private VideosFragment videosFragment;
    private MusicsFragment musicsFragment;
    private FilesFragment filesFragment;

    public HomeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        TabLayout tabs = view.findViewById(R.id.tabs);
        ViewPager viewPager = view.findViewById(R.id.view_pager);
        if (fragmentList.isEmpty()) {
            imagesFragment = new ImagesFragment(0);
            videosFragment = new VideosFragment(0);
            musicsFragment = new MusicsFragment(0);
            filesFragment = new FilesFragment(0);
            fragmentList.add(new AppsFragment(0));
            fragmentList.add(imagesFragment);
            fragmentList.add(videosFragment);
            fragmentList.add(musicsFragment);
            fragmentList.add(filesFragment);
        }
        viewPager.setAdapter(new ViewPagerAdapter(getChildFragmentManager(), fragmentList, titles));
        // 五页都保留，getData 能刷新未打开过的页
        viewPager.setOffscreenPageLimit(fragmentList.size());
        tabs.setupWithViewPager(viewPager);
        return view;
    }

    /**
     * 重新读取图片、视频、音乐、文件（如获得存储权限之后）
     */
    public void getData() {
        // imagesFragment is set together with the other three page fields in onCreateView. This
        // one null check therefore covers all of them before the view has ever been created.
        if (imagesFragment == null) {
            return;
        }
        imagesFragment.getData();
        videosFragment.getData();
        filesFragment.getData();
        // MusicsFragment 需要先有视图
        if (musicsFragment.getView() != null) {
            musicsFragment.getData();
        }
    }
}

/*
 * Shows the devices in the current share session in a horizontal list and the transfer records in
 * two swipeable tabs, receive first and send second. initView reads the device list from the
 * intent's "users" extra and the starting tab from "tab_index", then connects the pager to the tab
 * strip. processMessage receives handler messages. It logs connection events, drops a departing
 * device by IP, closes the screen when one entry remains, and refreshes both record lists on code
 * 999. The static helpers map a key in one array to the item at the same index in a parallel
 * array.
 */
package com.syritec.kuaichuan.activity;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;

import com.google.android.material.tabs.TabLayout;
import com.syritec.kuaichuan.R;
import com.syritec.kuaichuan.adapter.DeviceAdapter;
import com.syritec.kuaichuan.adapter.ViewPagerAdapter;
import com.syritec.kuaichuan.base.KuaiChuanBaseActivity;
import com.syritec.kuaichuan.bean.ShareMessage;
import com.syritec.kuaichuan.bean.UserInfo;
import com.syritec.kuaichuan.fragment.TransferListFragment;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ShareTransferActivity extends KuaiChuanBaseActivity {
    @BindView(R.id.iv_back)
    ImageView ivBack;

    @BindView(R.id.rv_devices)
    RecyclerView rvDevices;
    @BindView(R.id.tabs_record)
    TabLayout tabsRecord;
    @BindView(R.id.view_pager_record)
    ViewPager viewPagerRecord;
    public static final String TAG = "daipanHAHHA";

    /**
     * The activity itself, handed to the device adapter as its context.
     */
    private Context mContext = this;
    private DeviceAdapter deviceAdapter;
    /**
     * Replaced in initView by the list from the intent; processMessage later removes from and
     * re-reads that same list.
     */
    private List<UserInfo> infos = new ArrayList<>();
    // tab标题
    private String[] titles = {"接收", "发送"};
    // tab对应的碎片
    private List<Fragment> fragmentList = new ArrayList<>();
    private TransferListFragment receiveFragment;
    private TransferListFragment sendFragment;

    /**
     * @param getStr  R.array.temp
     * @param setStr  R.array.temp_value
     * @param findStr 要查询的值
     * @return 查询得到的结果
     */
    public static String findStr(CharSequence[] getStr, CharSequence[] setStr, String findStr) {
        // Scans every index without stopping, so with duplicate keys the last match wins, and it
        // returns null when nothing matches; e.g. getStr {"a","b","a"}, setStr {"1","2","3"} and
        // "a" give "3". setStr must have an item at every matching index.
        String str = null;
        for (int i = 0; i < getStr.length; i++) {
            if (getStr[i].equals(findStr))
                str = setStr[i].toString();
        }
        return str;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_share_transfer;
    }

    @Override
    public void initView() {

        // The caller must store an ArrayList of UserInfo under "users"; any other list type fails
        // this cast.
        infos = (ArrayList<UserInfo>) getIntent().getSerializableExtra("users");
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rvDevices.setLayoutManager(layoutManager);
        deviceAdapter = new DeviceAdapter(mContext, infos);
        rvDevices.setAdapter(deviceAdapter);

        // receiveFragment gets 1 and sendFragment 0; the add order below must stay receive then
        // send to match titles.
        receiveFragment = new TransferListFragment(1);
        sendFragment = new TransferListFragment(0);
        fragmentList.add(receiveFragment);
        fragmentList.add(sendFragment);

        // 设置适配器
        ViewPagerAdapter pagerTabAdapter = new ViewPagerAdapter(getSupportFragmentManager(),fragmentList,titles);
        viewPagerRecord.setAdapter(pagerTabAdapter);
        // A limit equal to the page count keeps both pages attached instead of recreating the one
        // off screen.
        viewPagerRecord.setOffscreenPageLimit(fragmentList.size());
        tabsRecord.setupWithViewPager(viewPagerRecord);
        // 接收通知, 切换页面
        int index = 0;
        if (getIntent() != null) {
            index = getIntent().getIntExtra("tab_index", 0);
        }
        // Out-of-range values such as -1 or 2 leave the pager on page 0; false skips the scroll
        // animation.
        if (index >= 0 && index < fragmentList.size()) {
            viewPagerRecord.setCurrentItem(index, false);
        }
    }

    @Override
    public void bindView() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    //判断应用在前台还是后台
    public static boolean isApplicationBackground(final Context context) {
        // Asks only for the topmost task; returns true when it belongs to another package, and
        // false when it is this app or the list is empty.
        ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same lookup as findStr: the last match wins and null means no match.
     */
    public static String findStr2(CharSequence[] getStr, CharSequence[] setStr, String findStr) {
        String str = null;
        for (int i = 0; i < getStr.length; i++) {
            if (getStr[i].equals(findStr))
                str = setStr[i].toString();
        }
        return str;
    }
/**
 * Same lookup again: the last match wins and null means no match.
 */
public static String findStr3(CharSequence[] getStr, CharSequence[] setStr, String findStr) {
        String str = null;
        for (int i = 0; i < getStr.length; i++) {
            if (getStr[i].equals(findStr))
                str = setStr[i].toString();
        }
        return str;
    }

    @Override
    public void processMessage(final Message m) {
        // Codes not listed here are ignored.
        switch (m.what) {
            case 5: // IPMSG_CONNECT
                Log.i(TAG, "IpMessageConst.IPMSG_CONNECT");
                break;
            case 6: // IPMSG_CONNECT_SUCCESS
                Log.i(TAG, "IpMessageConst.IPMSG_CONNECT_SUCCESS");
                break;
            case 8: // IPMSG_CONNECT_AFFIRM_SUCCESS
                Log.i(TAG, "IpMessageConst.IPMSG_CONNECT_AFFIRM_SUCCESS");
                break;
            case 9: // IPMSG_CONNECT_EXIT
                Log.i(TAG, "IpMessageConst.IPMSG_CONNECT_EXIT");
                // m.obj must be the departing UserInfo, and devices are matched by IP string.
                UserInfo userInfo = (UserInfo) m.obj;
                for (int i = 0; i < infos.size(); i++) {
                    if (userInfo.getIp().equals(infos.get(i).getIp())) {
                        infos.remove(i);
                    }
                }
                // With exactly one entry left, the inherited shareMessages are cleared, the screen
                // closes and an empty ShareMessage goes out on the default EventBus; two or more
                // entries, or zero, take the else branch and the adapter shows the remaining list.
                if (infos.size() == 1) {
                    shareMessages.clear();
                    finish();
                    EventBus.getDefault().post(new ShareMessage());
                } else {
                    deviceAdapter.updateList(infos);
                }
                break;
            case 32: // IPMSG_SENDMSG
                Log.i(TAG, "IpMessageConst.IPMSG_SENDMSG");
                break;
            case 999:
                // The null checks cover a 999 that arrives before initView has created the
                // fragments.
                if (receiveFragment != null) {
                    receiveFragment.refresh();
                }
                if (sendFragment != null) {
                    sendFragment.refresh();
                }
                break;
        }
    }

}

/*
 * Runs one file category page: loads its files on a background thread, shows them with
 * FileAdapter, lets the user check single rows or all of them, and shows a bottom popup with a
 * share button while anything is checked. Subclasses supply only the title, the loader and the
 * report event. isAll, the check flags inside fileInfos and the popup are kept in step by
 * refreshFileList and the item click handler. Sharing hands the checked paths to MainActivity or
 * FileShareActivity depending on connectType, then clears the selection.
 */
package com.syritec.kuaichuan.fragment;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.jalbedor.baselibrary.utils.ApiUtils;
import com.syritec.kuaichuan.R;
import com.syritec.kuaichuan.activity.FileShareActivity;
import com.syritec.kuaichuan.activity.MainActivity;
import com.syritec.kuaichuan.adapter.FileAdapter;
import com.syritec.kuaichuan.bean.FileInfo;
import com.syritec.kuaichuan.utils.DisplayUtil;
import com.syritec.kuaichuan.utils.FileManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片、视频、文件页的共同部分：列表、单选或全选、底部分享栏、存储权限提示。
 * connectType 0 表示在首页（MainActivity），其他值表示在 FileShareActivity。
 */
public abstract class FileListFragment extends Fragment {
    private LinearLayout llAll;
    private ImageView ivCheck;
    private TextView tvCount;
    private ListView lvFiles;
    private LinearLayout llNotPermission;
    private TextView tvOpenPermission;
    private RelativeLayout rlFiles;

    private Context mContext;
    /**
     * Read from the arguments in onCreate; 0 means the host is MainActivity, any other value
     * FileShareActivity.
     */
    private int connectType = 0;
    /**
     * Replaced, not filled, when loading finishes; refreshFileList then points the adapter at the
     * new list.
     */
    private List<FileInfo> fileInfos = new ArrayList<>();
    private FileAdapter fileAdapter;
    /**
     * True only while every row is checked; drives the select-all mark and the full-count share
     * bar.
     */
    private boolean isAll = false;
    /**
     * Set once the view exists, so setUserVisibleHint never touches views before then.
     */
    private boolean isViewCreated = false;
    /**
     * Used to hand loaded data back to the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private PopupWindow mPopupWindow;
    private View contentView;
    private TextView tvShare;

    public FileListFragment() {
    }

    public FileListFragment(int connectType) {
        // 放进 arguments，页面重建后仍是同一种宿主
        Bundle args = new Bundle();
        args.putInt("connectType", connectType);
        setArguments(args);
    }

    /** 页名，如"图片" */
    protected abstract String getTitle();

    /** 在子线程中读取本页的文件 */
    protected abstract List<FileInfo> loadFiles(FileManager fileManager);

    /** 在传输页分享时上报的事件 */
    protected abstract String getReportEvent();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // With no arguments, as after the no-argument constructor, connectType stays 0.
            connectType = getArguments().getInt("connectType", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file_list, container, false);
        mContext = getContext();
        llAll = view.findViewById(R.id.ll_all);
        ivCheck = view.findViewById(R.id.iv_check);
        tvCount = view.findViewById(R.id.tv_count);
        lvFiles = view.findViewById(R.id.lv_files);
        llNotPermission = view.findViewById(R.id.ll_not_permission);
        tvOpenPermission = view.findViewById(R.id.tv_open_permission);
        rlFiles = view.findViewById(R.id.rl_files);
        initView();
        isViewCreated = true;
        return view;
    }

    private void initView() {
        // The adapter starts with the current, possibly empty, list and count; getData fills them
        // in later.
        fileAdapter = new FileAdapter(mContext, fileInfos);
        lvFiles.setAdapter(fileAdapter);
        tvCount.setText(getTitle() + "（" + fileInfos.size() + "）");
        getData();

        llAll.setOnClickListener(v -> {
            // Select-all toggles, and refreshFileList then applies the new state to every row and
            // to the share bar.
            isAll = !isAll;
            refreshFileList();
        });

        lvFiles.setOnItemClickListener((parent, view, position, id) -> {
            // Toggles one row and recounts the checked rows: 3 of 3 checked sets isAll and shows
            // the select-all mark, 2 of 3 clears it, and 0 hides the share bar.
            fileInfos.get(position).setCheck(!fileInfos.get(position).isCheck());
            fileAdapter.updateList(fileInfos);
            int checkNum = 0;
            for (FileInfo fileInfo : fileInfos) {
                if (fileInfo.isCheck()) {
                    checkNum++;
                }
            }
            if (checkNum > 0) {
                showBottomShare(checkNum);
                isAll = checkNum == fileInfos.size();
                if (isAll) {
                    ivCheck.setImageResource(R.mipmap.check_select);
                } else {
                    ivCheck.setImageDrawable(null);
                }
            } else {
                isAll = false;
                dismissBottomShare();
            }
        });

        tvOpenPermission.setOnClickListener(v -> {
            // Asks the host activity for permissions; the instanceof checks mean nothing happens
            // if the host type does not match connectType.
            if (connectType == 0) {
                if (mContext instanceof MainActivity) {
                    ((MainActivity) mContext).getPermissions();
                }
            } else {
                if (mContext instanceof FileShareActivity) {
                    ((FileShareActivity) mContext).getPermissions();
                }
            }
        });
    }

    /**
     * 有存储权限时在子线程读取列表，否则显示权限提示
     */
    public void getData() {
        if (lvFiles == null) {
            // 页面尚未创建，创建时会自己读取
            return;
        }
        // Before API level M the permission is granted at install, so the check applies only from
        // M on; without the permission the hint replaces the list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(mContext, WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            llNotPermission.setVisibility(View.VISIBLE);
            rlFiles.setVisibility(View.GONE);
            return;
        }
        llNotPermission.setVisibility(View.GONE);
        rlFiles.setVisibility(View.VISIBLE);
        final FileManager fileManager = FileManager.getInstance(mContext);
        // loadFiles runs off the main thread, and its result is applied on the main thread, where
        // the list is swapped, all checks are reset and the title count is updated.
        new Thread(() -> {
            final List<FileInfo> list = loadFiles(fileManager);
            handler.post(() -> {
                fileInfos = list;
                // A freshly loaded list starts with nothing selected, which also hides the share
                // bar.
                isAll = false;
                refreshFileList();
                tvCount.setText(getTitle() + "（" + fileInfos.size() + "）");
            });
        }).start();
    }

    /**
     * 按全选状态勾选或取消全部，并显示或收起分享栏
     */
    private void refreshFileList() {
        // Applies isAll to every row; this is how both select-all and clearing the selection work.
        for (FileInfo fileInfo : fileInfos) {
            fileInfo.setCheck(isAll);
        }
        // An empty list never shows the share bar even with isAll set, e.g. tapping select-all on
        // an empty page only flips isAll.
        if (isAll && !fileInfos.isEmpty()) {
            ivCheck.setImageResource(R.mipmap.check_select);
            showBottomShare(fileInfos.size());
        } else {
            ivCheck.setImageDrawable(null);
            dismissBottomShare();
        }
        fileAdapter.updateList(fileInfos);
    }

    private void showBottomShare(int num) {
        // The popup is built once and reused; later calls only update the count.
        if (mPopupWindow == null) {
            contentView = LayoutInflater.from(mContext).inflate(R.layout.popup_share, null);
            tvShare = contentView.findViewById(R.id.tv_share);
            ImageView ivClose = contentView.findViewById(R.id.iv_close);
            tvShare.setOnClickListener(v -> share());
            ivClose.setOnClickListener(v -> {
                isAll = false;
                refreshFileList();
            });
            // Full width, 65dp tall, anchored to the bottom of the window.
            mPopupWindow = new PopupWindow(contentView,
                    ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.dip2px(mContext, 65), true);
            // 不获取焦点，分享栏显示时仍可勾选列表
            mPopupWindow.setOutsideTouchable(false);
            mPopupWindow.setFocusable(false);
        }
        tvShare.setText("分享（" + num + "）");
        // Showing only when hidden keeps count changes from showing an already visible popup
        // again.
        if (!mPopupWindow.isShowing()) {
            mPopupWindow.showAtLocation(contentView, Gravity.BOTTOM, 0, 0);
        }
    }

    private void dismissBottomShare() {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    /**
     * 先过会员关，再把勾选的路径（每个后接 "\0"）交给首页的传输入口或传输页
     */
    private void share() {
        // When this check returns true the share stops here and the selection stays.
        if (MainActivity.checkVipRequirementForSecondTransfer(mContext)) {
            return;
        }
        // Each checked path is followed by a NUL character, e.g. two files a and b give a\0b\0, so
        // the receiver can split on it.
        StringBuffer paths = new StringBuffer();
        for (FileInfo fileInfo : fileInfos) {
            if (fileInfo.isCheck()) {
                paths.append(fileInfo.getPath()).append("\0");
            }
        }
        // On the home page the paths are stored only if something is checked and the transfer flow
        // starts either way; on the transfer page they go straight to shareFile and the page's
        // event is reported.
        if (connectType == 0) {
            if (paths.length() > 0) {
                MainActivity.setPendingFilePaths(paths.toString());
            }
            ((MainActivity) mContext).goWifiDirect();
        } else {
            ((FileShareActivity) mContext).shareFile(paths.toString());
            ApiUtils.report(getReportEvent());
        }
        // Clearing the selection afterwards also hides the share bar.
        isAll = false;
        refreshFileList();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // 离开本页时清空勾选并收起分享栏
        if (isViewCreated && !isVisibleToUser) {
            isAll = false;
            refreshFileList();
        }
    }
}

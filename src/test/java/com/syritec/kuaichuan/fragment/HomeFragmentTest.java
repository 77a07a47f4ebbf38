/*
 * Robolectric tests of the tabbed media pages, both in MainActivity and on FileShareActivity's
 * share page. setUp clears preferences and pending files, points OkHttpUtils at StandInServer and
 * NetThreadHelper at loopback, fills TestHelpers.Provider.ROWS with rows per media table,
 * registers the provider under the "media" authority and installs two packages. Each test opens an
 * activity with start(), switches tabs with page(), and waits with waitFor for the page's
 * background load. It then taps rows, reads selection from the FileInfo items and drives the share
 * button in the latest PopupWindow.
 */
package com.syritec.kuaichuan.fragment;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.ACCESS_WIFI_STATE;
import static android.Manifest.permission.CHANGE_WIFI_STATE;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.syritec.kuaichuan.TestHelpers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.blankj.utilcode.util.SPUtils;
import com.google.android.material.tabs.TabLayout;
import com.syritec.kuaichuan.R;
import com.syritec.kuaichuan.TestHelpers;
import com.syritec.kuaichuan.activity.FileShareActivity;
import com.syritec.kuaichuan.activity.MainActivity;
import com.syritec.kuaichuan.activity.ShareTransferActivity;
import com.syritec.kuaichuan.activity.WiFiDirectActivity;
import com.syritec.kuaichuan.base.KuaiChuanBaseActivity;
import com.syritec.kuaichuan.bean.FileInfo;
import com.syritec.kuaichuan.bean.UserInfo;
import com.syritec.kuaichuan.net.NetThreadHelper;
import com.zhy.http.okhttp.OkHttpUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/**
 * The Home tab's five pages in MainActivity, on a phone whose media store holds three songs by two
 * artists, two images, a video and a document, with two apps installed.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Flags such as "hasAppsInfoPermission" and "trans_success" would otherwise survive
        // between tests; clearing keeps the VIP gate off unless a test sets it.
        SPUtils.getInstance().clear();
        // vipGate_showsTheDialogAndKeepsTheSelection expects no pending paths, so any left by an
        // earlier test are cleared.
        MainActivity.clearPendingFiles();
        OkHttpUtils.setBaseUrl(StandInServer.start());
        // Network helpers are bound to loopback so nothing leaves the machine during tests.
        NetThreadHelper.setBroadcastAddress("127.0.0.1");
        NetThreadHelper.setBindAddress("127.0.0.1");
        // ROWS is static, so it is emptied first and each test starts with exactly the rows added
        // below.
        TestHelpers.Provider.ROWS.clear();
        // Two of the three songs share an artist, so the music page shows two artists.
        song("晴天", "歌手甲", "/sdcard/Music/qingtian.mp3");
        song("后来", "歌手乙", "/sdcard/Music/houlai.mp3");
        song("稻香", "歌手甲", "/sdcard/Music/daoxiang.mp3");
        file("external/images/media", "/sdcard/DCIM/a.jpg");
        file("external/images/media", "/sdcard/DCIM/b.jpg");
        file("external/video/media", "/sdcard/DCIM/v.mp4");
        file("external/file", "/sdcard/Download/报告.pdf");
        // "media" is the MediaStore authority, so the pages' queries on media URIs read these
        // rows.
        Robolectric.setupContentProvider(TestHelpers.Provider.class, "media");
        install("com.example.notes", "笔记");
        install("com.example.maps", "地图");
        // Fine location is granted for every test; storage permission only through start(true).
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
    }

    @Test
    public void appsPage_getsTheAppListAndSelectsOne() {
        MainActivity activity = start(true);
        AppsFragment apps = page(activity, 0, AppsFragment.class);
        // Before the app list is fetched, the page shows its permission prompt.
        assertEquals(View.VISIBLE, apps.ll_get_apps_permission.getVisibility());

        apps.tv_getAppList.performClick();
        // Two installed packages plus the app under test give three entries.
        waitFor(() -> apps.gvApps.getAdapter().getCount() == 3); // the two apps and this one
        // Lets delayed main-thread work run before visibility and the stored flag are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(SPUtils.getInstance().getBoolean("hasAppsInfoPermission"));
        assertEquals(View.VISIBLE, apps.gvApps.getVisibility());
        assertEquals(View.GONE, apps.ll_get_apps_permission.getVisibility());
        assertEquals("应用（3）", apps.tvAppsCount.getText().toString());

        // Selecting one app row updates the share popup's count to one.
        tapRow(apps.gvApps, 1);
        assertEquals("分享（1）", shareButton().getText().toString());
    }

    @Test
    public void imagesPage_selectAllCountsAndHandsThePathsToTheTransferPage() {
        MainActivity activity = start(true);
        ImagesFragment images = page(activity, 1, ImagesFragment.class);
        AbsListView list = images.getView().findViewById(R.id.lv_files);
        waitFor(() -> list.getAdapter().getCount() == 2);

        // ll_all marks every row checked and updates both counts.
        images.getView().findViewById(R.id.ll_all).performClick();
        assertTrue(checked(list, 0) && checked(list, 1));
        assertEquals("分享（2）", shareButton().getText().toString());
        assertEquals("图片（2）", text(images, R.id.tv_count));

        shareButton().performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WiFiDirectActivity.class.getName(), next.getComponent().getClassName());
        // Paths are joined with a NUL after each one, including the last.
        assertEquals("/sdcard/DCIM/a.jpg\0/sdcard/DCIM/b.jpg\0", next.getStringExtra("filePaths"));
        // The popup is closed once the paths are handed on.
        assertFalse(popup().isShowing());
    }

    @Test
    public void musicPage_listsArtistsThenTheirTracksAndBack() {
        MainActivity activity = start(true);
        MusicsFragment musics = page(activity, 3, MusicsFragment.class);
        // Three songs by two artists give two artist rows.
        waitFor(() -> musics.lvArtist.getAdapter().getCount() == 2);

        // Row 0 is the artist with two songs, so the track list shows two entries.
        tapRow(musics.lvArtist, 0);
        assertEquals(View.VISIBLE, musics.lvMusic.getVisibility());
        assertEquals(View.GONE, musics.lvArtist.getVisibility());
        assertEquals("歌手甲", musics.tvArtistName.getText().toString());
        assertEquals(2, musics.lvMusic.getAdapter().getCount());

        // ivBack returns from the track list to the artist list.
        musics.ivBack.performClick();
        assertEquals(View.VISIBLE, musics.lvArtist.getVisibility());
        assertEquals(View.GONE, musics.lvMusic.getVisibility());
    }

    @Test
    public void filesPage_listsTheDocument() {
        MainActivity activity = start(true);
        FilesFragment files = page(activity, 4, FilesFragment.class);
        AbsListView list = files.getView().findViewById(R.id.lv_files);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("文件（1）", text(files, R.id.tv_count));
    }

    @Test
    public void sharePage_handsTheCheckedImagesToShareFile() throws Exception {
        // A real file on disk replaces the image rows, so the share page lists one image whose
        // path exists.
        File photo = new File(app.getCacheDir(), "c.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{1, 2, 3});
        }
        TestHelpers.Provider.ROWS.remove("external/images/media");
        file("external/images/media", photo.getAbsolutePath());
        // Storage, location and Wi-Fi permissions are granted before the share activity is built.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, ACCESS_COARSE_LOCATION,
                ACCESS_WIFI_STATE, CHANGE_WIFI_STATE);
        UserInfo peer = new UserInfo();
        peer.setAlias("对方");
        peer.setIp("127.0.0.1");
        // Type 1 with a peer at loopback opens the share page for that peer.
        Intent intent = new Intent(app, FileShareActivity.class).putExtra("type", 1).putExtra("info", peer);
        FileShareActivity activity = Robolectric.buildActivity(FileShareActivity.class, intent).setup().get();
        ImagesFragment images = page(activity, 1, ImagesFragment.class);
        AbsListView list = images.getView().findViewById(R.id.lv_files);
        waitFor(() -> list.getAdapter().getCount() == 1);

        tapRow(list, 0);
        shareButton().performClick();
        // shareMessages is a static list on the base activity; its first entry carries the checked
        // file's path.
        assertEquals(photo.getAbsolutePath(), KuaiChuanBaseActivity.shareMessages.get(0).getFilePath());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareTransferActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void vipGate_showsTheDialogAndKeepsTheSelection() {
        // With "trans_success" set, sharing goes through the VIP gate.
        SPUtils.getInstance().put("trans_success", true);
        MainActivity activity = start(true);
        ImagesFragment images = page(activity, 1, ImagesFragment.class);
        AbsListView list = images.getView().findViewById(R.id.lv_files);
        waitFor(() -> list.getAdapter().getCount() == 2);
        images.getView().findViewById(R.id.ll_all).performClick();

        shareButton().performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        // Behind the gate nothing is started and no paths are stored, while the selection, popup
        // and count stay as they were.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(MainActivity.getPendingFilePaths());
        assertTrue(checked(list, 0) && checked(list, 1));
        assertTrue(popup().isShowing());
        assertEquals("分享（2）", shareButton().getText().toString());
    }

    @Test
    public void withoutStoragePermission_promptsAndGrantingFillsThePages() {
        // Without storage permission the images page shows its prompt instead of files.
        MainActivity activity = start(false);
        ImagesFragment images = page(activity, 1, ImagesFragment.class);
        assertEquals(View.VISIBLE, images.getView().findViewById(R.id.ll_not_permission).getVisibility());

        images.getView().findViewById(R.id.tv_open_permission).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(request != null);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        // A new int array is all zeros, and zero is PackageManager.PERMISSION_GRANTED, so every
        // requested permission reports granted; the result is delivered by hand because
        // Robolectric does not answer the request.
        int[] results = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);

        AbsListView list = images.getView().findViewById(R.id.lv_files);
        MusicsFragment musics = page(activity, 3, MusicsFragment.class);
        // One grant fills both the images page and the music page.
        waitFor(() -> list.getAdapter().getCount() == 2 && musics.lvArtist.getAdapter().getCount() == 2);
        assertEquals(View.GONE, images.getView().findViewById(R.id.ll_not_permission).getVisibility());
    }

    @Test
    public void adCount_followsTheArtistCount() {
        // getAdCount needs no view, so an unattached fragment is enough.
        MusicsFragment musics = new MusicsFragment();
        // Artist count to expected ad count: 0 to 10 give 1, 11 to 15 give 2, 16 and 100 give 3.
        int[][] expected = {{0, 1}, {4, 1}, {5, 1}, {10, 1}, {11, 2}, {15, 2}, {16, 3}, {100, 3}};
        for (int[] e : expected) {
            assertEquals("artists " + e[0], e[1], musics.getAdCount(e[0]));
        }
    }

    // ---- helpers ----

    private MainActivity start(boolean storage) {
        // Permissions are granted before the activity is built, so it sees them from its first
        // start.
        if (storage) {
            shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work posted during setup, such as fragment transactions.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Selects a tab of the five pages (in Home or on the share page) and returns its page. */
    private <T extends Fragment> T page(FragmentActivity activity, int index, Class<T> type) {
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // Selecting a tab commits its page only after the looper runs, hence the idle that
        // follows.
        tabs.getTabAt(index).select();
        shadowOf(Looper.getMainLooper()).idle();
        // Pages may sit inside a host fragment, so top-level fragments and their children are both
        // searched.
        List<Fragment> pages = new ArrayList<>(activity.getSupportFragmentManager().getFragments());
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            pages.addAll(f.getChildFragmentManager().getFragments());
        }
        for (Fragment p : pages) {
            if (type.isInstance(p)) {
                return type.cast(p);
            }
        }
        // Fails the test when no fragment of the requested type is present.
        throw new AssertionError("no page " + type.getSimpleName());
    }

    private static void tapRow(AdapterView<?> list, int position) {
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        // The row view comes straight from the adapter and the position doubles as id, so no
        // layout pass is needed.
        list.performItemClick(adapter.getView(position, null, list), position, position);
    }

    private static boolean checked(AbsListView list, int position) {
        // Selection is read from the model item, not from the row view.
        return ((FileInfo) list.getAdapter().getItem(position)).isCheck();
    }

    private PopupWindow popup() {
        // The share popup is taken to be the most recent popup window the app showed.
        return shadowOf(app).getLatestPopupWindow();
    }

    private TextView shareButton() {
        return popup().getContentView().findViewById(R.id.tv_share);
    }

    private static String text(Fragment page, int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    private static void song(String title, String artist, String path) {
        // Every song has size 4000000 bytes and a path under /sdcard/Music.
        TestHelpers.Provider.add("external/audio/media", MediaStore.Audio.Media.TITLE, title,
                MediaStore.Audio.Media.ARTIST, artist, MediaStore.Audio.Media.DATA, path,
                MediaStore.Audio.Media.SIZE, 4000000L);
    }

    private static void file(String table, String path) {
        // The display name is the part after the last "/": "/sdcard/Download/报告.pdf" gives
        // "报告.pdf".
        TestHelpers.Provider.add(table, MediaStore.MediaColumns.DISPLAY_NAME, path.substring(path.lastIndexOf('/') + 1),
                MediaStore.MediaColumns.DATA, path, MediaStore.MediaColumns.SIZE, 1024L);
    }

    private void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // A non-localised label lets the page show a name without resources.
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = "/data/app/" + packageName + "/base.apk";
        shadowOf(app.getPackageManager()).installPackage(info);
    }
}

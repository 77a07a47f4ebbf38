/*
 * Reads installed apps and media from the device into bean lists. A single shared instance holds
 * the application context, which is refreshed on every getInstance call. All media reads go
 * through query(), which returns null instead of throwing when the media store can't be read.
 * getImages, getVideos and getDocuments share queryFiles and list newest first, while getMusics
 * groups audio rows by artist. getFileTypeStr classifies a path by its extension alone. The
 * methods do blocking package and content-provider work, so they belong off the main thread.
 */
package com.syritec.kuaichuan.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.blankj.utilcode.util.SPUtils;
import com.syritec.kuaichuan.bean.AppInfo;
import com.syritec.kuaichuan.bean.ArtistInfo;
import com.syritec.kuaichuan.bean.FileInfo;
import com.syritec.kuaichuan.bean.MusicInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 读取手机上的应用、图片、视频、音乐和文档；在子线程中调用
 */
public class FileManager {

    /**
     * Shared instance, created lazily under the class lock in getInstance.
     */
    private static FileManager instance;
    /**
     * An application context rather than an Activity, so the long-lived singleton does not hold on
     * to a screen.
     */
    private Context mContext;

    // 文件页列出的文档类型
    private static final String[] DOCUMENT_TYPES = {
            "application/pdf",
            "application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/vnd.ms-powerpoint",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "text/plain",
            "application/zip"
    };

    /**
     * The method is synchronized, so two threads calling it first still create only one instance.
     * The context is reassigned on every call, so the latest caller's application context is the
     * one used.
     */
    public static synchronized FileManager getInstance(Context context) {
        if (instance == null) {
            instance = new FileManager();
        }
        // 总用当前的应用上下文
        instance.mContext = context.getApplicationContext();
        return instance;
    }

    /**
     * 获取已安装的非系统应用。能读到应用列表时记下 hasAppsInfoPermission
     */
    public List<AppInfo> getPackageList() {
        List<AppInfo> appInfos = new ArrayList<>();
        PackageManager pm = mContext.getPackageManager();
        List<PackageInfo> packages;
        try {
            // If listing packages throws, the empty list is returned and the permission flag is
            // not written.
            packages = pm.getInstalledPackages(0);
        } catch (Exception e) {
            return appInfos;
        }
        // This line is reached only when the package list was read, so the flag records that
        // app-list access worked. It is set even if every package turns out to be a system app.
        SPUtils.getInstance().put("hasAppsInfoPermission", true);
        for (PackageInfo packageInfo : packages) {
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            // Skips packages without an ApplicationInfo and those with the FLAG_SYSTEM bit set;
            // the mask tests that bit alone.
            if (applicationInfo == null || (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }
            // Each app keeps its label, the path of its installed APK (sourceDir) and its icon,
            // loaded once per app here.
            appInfos.add(new AppInfo(applicationInfo.loadLabel(pm).toString(), applicationInfo.sourceDir,
                    applicationInfo.loadIcon(pm)));
        }
        return appInfos;
    }

    /**
     * 获取手机上的音乐，按歌手分组
     */
    public List<ArtistInfo> getMusics() {
        List<ArtistInfo> artists = new ArrayList<>();
        // The map finds an artist's existing group in constant time, while the list keeps groups
        // in the order first met. That order follows the cursor's sort by artist.
        Map<String, ArtistInfo> artistMap = new LinkedHashMap<>();
        String[] projection = {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.SIZE};
        // Only rows the media store marks as music are read, sorted by artist name.
        Cursor cursor = query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.ARTIST);
        // Null means the store could not be queried, e.g. without storage permission; the result
        // is then an empty list.
        if (cursor == null) {
            return artists;
        }
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                // Rows without a path are skipped, since MusicInfo keeps the path and the title
                // fallback needs it.
                if (TextUtils.isEmpty(path)) {
                    continue;
                }
                String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                String artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
                // A blank artist and the store's unknown marker both go into one fallback-artist
                // group, so such tracks are listed together.
                if (TextUtils.isEmpty(artist) || MediaStore.UNKNOWN_STRING.equals(artist)) {
                    artist = "未知歌手";
                }
                if (TextUtils.isEmpty(title)) {
                    // A missing title falls back to the file name, e.g. "/sdcard/Music/song.mp3"
                    // becomes "song.mp3".
                    title = new File(path).getName();
                }
                ArtistInfo artistInfo = artistMap.get(artist);
                if (artistInfo == null) {
                    artistInfo = new ArtistInfo(artist);
                    artistMap.put(artist, artistInfo);
                    artists.add(artistInfo);
                }
                artistInfo.getMusicInfos().add(new MusicInfo(title, path, size));
            }
        } finally {
            // The cursor is closed in finally, so a column lookup that throws still releases it.
            cursor.close();
        }
        return artists;
    }

    public List<FileInfo> getImages() {
        return queryFiles(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null);
    }

    public List<FileInfo> getVideos() {
        return queryFiles(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null);
    }

    /**
     * 获取文档（pdf、Office、txt、zip）
     */
    public List<FileInfo> getDocuments() {
        // Builds one placeholder per document type, so nine types give "mime_type IN
        // (?,?,?,?,?,?,?,?,?)". The values are bound from DOCUMENT_TYPES rather than spliced into
        // the SQL.
        StringBuilder selection = new StringBuilder(MediaStore.Files.FileColumns.MIME_TYPE + " IN (");
        for (int i = 0; i < DOCUMENT_TYPES.length; i++) {
            selection.append(i == 0 ? "?" : ",?");
        }
        selection.append(")");
        // The files table holds every kind of file, so the MIME filter alone decides what counts
        // as a document.
        return queryFiles(MediaStore.Files.getContentUri("external"), selection.toString(), DOCUMENT_TYPES);
    }

    private List<FileInfo> queryFiles(Uri uri, String selection, String[] selectionArgs) {
        List<FileInfo> fileInfos = new ArrayList<>();
        String[] projection = {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.SIZE};
        // Newest modified first. The image and video calls pass no selection and so get every row
        // of their table.
        Cursor cursor = query(uri, projection, selection, selectionArgs,
                MediaStore.MediaColumns.DATE_MODIFIED + " DESC");
        if (cursor == null) {
            return fileInfos;
        }
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                // Rows without a path are dropped, and a missing display name falls back to the
                // last path segment.
                if (TextUtils.isEmpty(path)) {
                    continue;
                }
                String name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME));
                if (TextUtils.isEmpty(name)) {
                    name = new File(path).getName();
                }
                long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE));
                fileInfos.add(new FileInfo(name, path, size));
            }
        } finally {
            cursor.close();
        }
        return fileInfos;
    }

    /**
     * Wraps ContentResolver.query so that any exception becomes null, which every caller turns
     * into an empty list.
     */
    private Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ContentResolver resolver = mContext.getContentResolver();
        try {
            return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (Exception e) {
            // 没有存储权限或媒体库不可用
            return null;
        }
    }

    /**
     * 按扩展名给出文件类型：apk、image、video、music、file
     */
    public static String getFileTypeStr(String path) {
        // A null path is treated as empty and so yields "file". Lower-casing with Locale.ROOT
        // makes "IMG.JPG" match "jpg" whatever the device locale.
        String name = path == null ? "" : path.toLowerCase(Locale.ROOT);
        int dot = name.lastIndexOf('.');
        // Only the text after the last dot counts. "a.tar.gz" gives "gz", a name with no dot gives
        // "", and both fall through to "file".
        String ext = dot < 0 ? "" : name.substring(dot + 1);
        switch (ext) {
            case "apk":
                return "apk";
            case "jpg":
            case "jpeg":
            case "png":
            case "gif":
            case "bmp":
            case "webp":
            case "heic":
                return "image";
            case "mp4":
            case "3gp":
            case "mkv":
            case "avi":
            case "mov":
            case "flv":
            case "wmv":
            case "webm":
                return "video";
            case "mp3":
            case "wav":
            case "flac":
            case "aac":
            case "m4a":
            case "ogg":
            case "amr":
            case "wma":
                return "music";
            default:
                return "file";
        }
    }
}

/*
 * Keeps, for each placement name, a theme directory (either downloaded or bundled in assets) whose
 * root.json is parsed into an AcbDynamicView, cached by path and inflated into real views on
 * request. registerTheme stores a ThemeInfo and, when it has a remote URL, prepareTheme posts
 * fetchTheme to one background HandlerThread. fetchTheme reuses an existing directory named by the
 * MD5 of placement name plus URL, or queues a RemoteThemeTask whose success parses the new
 * directory and records it. The placement-to-path map is a JSONObject mirrored into preferences
 * and guarded by synchronized(this). init must run first, since context, preferences and that map
 * are set only there.
 */
package net.vallara.ads.expressad.remotetheme;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.vallara.ads.common.ImageLoader.AcbFileUtils;
import net.vallara.ads.common.Task.AcbTask;
import net.vallara.ads.common.Task.AcbTaskDispatcher;
import net.vallara.ads.common.json2view.AcbDynamicView;
import net.vallara.ads.common.json2view.FilePathInfo;
import net.vallara.ads.common.preference.AcbPreferenceHelper;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.AcbVersionControlUtils;
import net.vallara.ads.common.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeAdThemeManager {
    /**
     * Holds the queued RemoteThemeTasks, each tagged with its placement name so fetchTheme can
     * look up and remove a placement's download.
     */
    private AcbTaskDispatcher taskDispatcher;
    private static NativeAdThemeManager instance;
    /**
     * Parsed views keyed by absolute directory path for downloads and by the given directory name
     * for assets; entries are only added, never removed, so a cached key is not parsed again.
     */
    private ConcurrentHashMap<String, AcbDynamicView> dynamicViews;
    /**
     * Last ThemeInfo registered per placement; inflateThemeView falls back to assets only for
     * placements that have an entry here.
     */
    private ConcurrentHashMap<String, ThemeInfo> themeInfos;
    private Context context;
    private Handler handler;
    /**
     * Set lazily in fetchTheme under the disk cache folder; getThemeFile relies on it having been
     * set first.
     */
    private File themeStoreDir;
    /**
     * Static, so the first init call on the singleton is the only one that takes effect.
     */
    private static boolean initialized = false;
    private AcbPreferenceHelper preferences;
    /**
     * Read from preferences in init; every change is written back as a JSON string under the same
     * preference key.
     */
    private JSONObject themeStorePathMap;// placementName => localPath

    /**
     * Never null, because the static block builds the instance when the class loads.
     */
    public static NativeAdThemeManager getInstance(){
        return instance;
    }

    /**
     * Carries only the remote URL; registerTheme treats an empty URL as a request to drop the
     * placement's downloaded path and cancel its download.
     */
    public static class ThemeInfo{
        private String remoteThemeUrl;

        public ThemeInfo(String remoteThemeUrl){
            this.remoteThemeUrl = remoteThemeUrl;
        }

    }

    private NativeAdThemeManager(){
        taskDispatcher = new AcbTaskDispatcher(5);
        dynamicViews = new ConcurrentHashMap<String, AcbDynamicView>();
        themeInfos = new ConcurrentHashMap<String, ThemeInfo>();
    }

    /**
     * Parses the directory on demand, then returns the cached view, or null when dir is null or
     * nothing could be cached for its path.
     */
    private AcbDynamicView loadDynamicView(File dir){
        if (dir == null){
            return null;
        }
        loadThemeView(dir);

        return dynamicViews.get(dir.getAbsolutePath());
    }

    static{
        instance = new NativeAdThemeManager();
    }

    /**
     * Runs on the handler thread via prepareTheme. It reuses a finished directory, skips a
     * download of the same URL already queued, and otherwise replaces the placement's queued task
     * with a new one.
     */
    private void fetchTheme(final String placementName, final String remoteThemeUrl){

        if (TextUtils.isEmpty(remoteThemeUrl)){
            return;
        }

        if (TextUtils.isEmpty(placementName)){
            return;
        }

        if (themeStoreDir == null){
            themeStoreDir = new File(AcbFileUtils.getDiskCacheFolder(context), "com.acb.expressads.theme.NativeAdThemeManager");
            // mkdirs also returns false when the folder already exists, so this log can appear
            // harmlessly; the existence check further down decides whether to go on.
            if (!themeStoreDir.mkdirs() && AcbLog.isEnabled()){
                AcbLog.d(NativeAdThemeManager.this.getClass().getName(), String.format("Create dir(%s) fail", themeStoreDir.toString()));
            }
        }

        // A new URL for the same placement hashes to a different directory, so an old download is
        // never mistaken for the new one; placement "p" with URL "u" hashes the string "pu".
        final File themeDir = getThemeFile(placementName, remoteThemeUrl);
        if (themeDir == null){
            AcbLog.d(NativeAdThemeManager.this.getClass().getName(), "getDownloadDir fail");
            return;
        }

        // The downloader creates the final directory only by renaming a complete unzip, so its
        // existence means the theme is ready to use.
        if (themeDir.exists()){
            // 已经下载，或者解压后的页面文件
            saveThemePath(placementName, themeDir.getPath());
            loadThemeView(themeDir);
            AcbLog.d(NativeAdThemeManager.this.getClass().getName(), String.format("remoteThemeUrl(%s) has already been downloaded", remoteThemeUrl));
            return;
        }

        // 检查是否正在下载
        List<AcbTask> tasks = taskDispatcher.getTasks(placementName);
        // Only the first task under this tag is compared. A queued download with a different URL
        // falls through and is removed below before the new task is added.
        if (tasks.size() > 0 && TextUtils.equals(((RemoteThemeTask)tasks.get(0)).getRemoteUrl(), remoteThemeUrl)){
            AcbLog.d(NativeAdThemeManager.this.getClass().getName(), String.format("Placement(%s)'s remoteThemeUrl(%s) is being downloading.", placementName, remoteThemeUrl));
            return;
        }

        if (!themeStoreDir.exists()){
            AcbLog.d(NativeAdThemeManager.this.getClass().getName(), "themeStoreParentDir does not exist");
            return;
        }

        AcbLog.d(NativeAdThemeManager.this.getClass().getName(), String.format("Start download placement(%s)'s remoteThemeUrl(%s)", placementName, remoteThemeUrl));

        taskDispatcher.removeTasks(placementName);
        RemoteThemeTask task = new RemoteThemeTask(remoteThemeUrl, themeDir.getPath());
        task.setTag(placementName);
        task.setListener(new RemoteThemeTask.TaskListener() {
            @Override
            public void onSuccess(RemoteThemeTask task, String localPath) {
                AcbLog.d(NativeAdThemeManager.this.getClass().getName(), String.format("Placement(%s)'s remoteThemeUrl(%s) finish downloading.", placementName, remoteThemeUrl));

                loadThemeView(new File(localPath));
                saveThemePath(placementName, localPath);
            }

            @Override
            public void onFailed(RemoteThemeTask task, AcbError error) {
                // 下载失败
                AcbLog.d(NativeAdThemeManager.this.getClass().getName(), String.format("remoteThemeUrl(%s) download failed.", remoteThemeUrl));
            }
        });
        taskDispatcher.addTask(task);
    }

    /**
     * Lazily starts a single background thread; fetches, asset preloads and cancellations are
     * posted here and run one at a time in posting order.
     */
    private synchronized Handler getHandler(){
        if (handler == null){
            HandlerThread thread = new HandlerThread("com.acb.expressads.theme.NativeAdThemeManager");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }

    /**
     * Returns null when the MD5 of placement name plus URL cannot be computed, which makes
     * fetchTheme give up.
     */
    private File getThemeFile(String placementName, String remoteThemeUrl){
        String fileName = AcbFileUtils.getMD5(placementName + remoteThemeUrl);
        if (fileName == null){
            return null;
        }
        return new File(themeStoreDir, fileName);
    }

    /**
     * Reads dir/root.json and caches the resulting view under the absolute path. A missing or
     * invalid file, or a failed view creation, caches nothing, so the next call tries again.
     */
    private void loadThemeView(File dir){
        if (dir == null){
            return;
        }

        if (!dynamicViews.containsKey(dir.getAbsolutePath())){
            File themeFile = new File(dir, "root.json");
            JSONObject json = readJsonFile(themeFile);
            if (json != null){
                AcbDynamicView view = AcbDynamicView.createDynamicView(context, new FilePathInfo(FilePathInfo.FilePathType.FILE, dir.getAbsolutePath()), json);
                if (view != null){
                    dynamicViews.put(dir.getAbsolutePath(), view);
                }
            }
        }
    }

    /**
     * Same as loadDynamicView for a directory inside the app's assets, keyed by the name exactly
     * as given.
     */
    private AcbDynamicView loadAssetsView(String dir){
        if (TextUtils.isEmpty(dir)){
            return null;
        }

        loadAssetsTheme(dir);
        return dynamicViews.get(dir);
    }

    /**
     * Returns null both when the file yields no content and when it is not valid JSON.
     */
    private JSONObject readJsonFile(File file) {
        String content = null;
        JSONObject json = null;
        try {
            content = AcbFileUtils.readFromFile(file);
            if (content == null){
                return null;
            }
            json = new JSONObject(content);
        } catch (JSONException e) {
            if (AcbLog.isEnabled()) {
                AcbLog.d(NativeAdThemeManager.this.getClass().getName(), e.toString());
            }
            json = null;
        }
        return json;
    }

    /**
     * Records a new path for the placement and deletes the directory it replaces. For example,
     * with {"p":"/a"}, saving "p","/b" deletes /a and stores {"p":"/b"}; saving "/b" again changes
     * nothing and writes nothing.
     */
    private void saveThemePath(String placementName, String path){
        if (TextUtils.isEmpty(placementName)){
            return;
        }
        if (TextUtils.isEmpty(path)){
            return;
        }
        boolean needToSave = false;
        String lastPath = null;
        synchronized (this){
            try {
                // Defaults to "" when the placement has no entry, so the first save for a
                // placement deletes nothing.
                lastPath = themeStorePathMap.optString(placementName, "");
                if (!TextUtils.equals(themeStorePathMap.optString(placementName), path)){
                    themeStorePathMap.put(placementName, path);
                    needToSave = true;
                    if (!TextUtils.isEmpty(lastPath)){
                        AcbFileUtils.deleteDirectory(new File(lastPath));
                    }
                }
            } catch (JSONException e) {

            }
        }
        if (needToSave){
            synchronized (this){
                preferences.putString("kPreferenceKey_ThemeStorePathMap", themeStorePathMap.toString());
            }
        }
    }

    private void loadAssetsTheme(String dirName){
        if (TextUtils.isEmpty(dirName)){
            return;
        }

        if (!dynamicViews.containsKey(dirName)){
            JSONObject json = readAssetsJson(dirName + "/root.json");
            if (json != null){
                AcbDynamicView view = AcbDynamicView.createDynamicView(context, new FilePathInfo(FilePathInfo.FilePathType.ASSETS, dirName), json);
                if (view != null){
                    dynamicViews.put(dirName, view);
                }
            }
        }
    }

    private JSONObject readAssetsJson(String filePath){
        String content = null;
        JSONObject json = null;
        try {
            content = AcbFileUtils.readFromAssets(context, filePath);
            if (content == null){
                return null;
            }
            json = new JSONObject(content);
        } catch (JSONException e) {
            if (AcbLog.isEnabled()) {
                AcbLog.d(NativeAdThemeManager.this.getClass().getName(), e.toString());
            }
            json = null;
        }
        return json;
    }

    /**
     * Posted rather than run directly so that it happens after any fetchTheme already queued for
     * this placement.
     */
    private void cancelTasks(final String placementName) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                taskDispatcher.removeTasks(placementName);
            }
        });
    }

    /**
     * Drops the placement's mapping and persists the map, without deleting the directory on disk.
     */
    private void removeThemePath(String placementName) {

        if (TextUtils.isEmpty(placementName)){
            return;
        }
        String lastPath = null;
        boolean needToSave = false;

        synchronized (this){
            lastPath = themeStorePathMap.optString(placementName, "");
            if (!TextUtils.isEmpty(lastPath)){
                needToSave = true;
                themeStorePathMap.remove(placementName);
            }

        }

        if (needToSave){
            synchronized (this){
                preferences.putString("kPreferenceKey_ThemeStorePathMap", themeStorePathMap.toString());
            }
        }
    }

    /**
     * Returns null when the placement has no stored path; the file is not checked for existence
     * here.
     */
    private File getThemePath(String placementName) {

        if (TextUtils.isEmpty(placementName)){
            return null;
        }

        String path = null;
        synchronized (this) {
           path  = themeStorePathMap.optString(placementName, null);
        }

        File file = null;
        if (path != null) {
            file = new File(path);
        }
        return file;
    }


    /**
     * Runs on the caller's thread and may parse root.json there if the view is not cached yet. A
     * downloaded theme wins; assets are tried only for a registered placement, and null comes back
     * when neither inflates.
     */
    public View inflateThemeView(Context context, String placementName, String assetsPath, ViewGroup viewGroup, Class containerClass){
        View nativeAdThemeView = null;
        // get nativeAdThemeView from network
        File dir = getThemePath(placementName);
        AcbDynamicView dynamicView = loadDynamicView(dir);
        if (dynamicView != null){
            nativeAdThemeView = dynamicView.inflate(context, viewGroup, containerClass);
        }
        if (nativeAdThemeView != null){
            AcbLog.d(this.getClass().getName(), String.format("Get placement(%s)'s NativeAdThemeView from remoteUrl", placementName));
            return nativeAdThemeView;
        }

        // A placement with a stored download but no registration in this run still gets its remote
        // view above, because that path comes from preferences.
        ThemeInfo themeInfo = themeInfos.get(placementName);
        if (themeInfo == null){
            AcbLog.d(this.getClass().getName(), String.format("Placement(%s) has no nativeThemeInfo", placementName));
            return null;
        }

        // get nativeAdThemeView from assets
        dynamicView = loadAssetsView(assetsPath);
        if (dynamicView != null){
            nativeAdThemeView = dynamicView.inflate(context, viewGroup, containerClass);
        }
        if (nativeAdThemeView != null){
            AcbLog.d(this.getClass().getName(), String.format("Get placement(%s)'s NativeAdThemeView from assetsPath", placementName));
        }

        return nativeAdThemeView;
    }

    /**
     * The preference file name includes the process name, so each process keeps its own map.
     * Unreadable stored JSON falls back to an empty map.
     */
    public void init(Context context){
        if (initialized){
            return;
        }

        initialized = true;
        this.context = context.getApplicationContext();
        preferences = AcbPreferenceHelper.create("com.acb.expressads.theme.NativeAdThemeManager" + Utils.getProcessName(AcbApplicationHelper.getContext()));

        // After an app upgrade the stored paths are forgotten, so themes are fetched again into
        // fresh directories.
        if (AcbVersionControlUtils.isFirstLaunchSinceUpgrade()){
            preferences.clear();
        }

        try {
            themeStorePathMap = new JSONObject(preferences.getString("kPreferenceKey_ThemeStorePathMap", "{}"));
        } catch (JSONException e) {
            e.printStackTrace();
            themeStorePathMap = new JSONObject();
        }
    }

    /**
     * Caches the assets theme stored under the placement name itself, which helps inflateThemeView
     * only when it is later called with that same string as assetsPath.
     */
    public void preloadTheme(final String placementName){

        if (TextUtils.isEmpty(placementName)){
            return;
        }

        getHandler().post(new Runnable() {
            @Override
            public void run() {
                loadAssetsTheme(placementName);
            }
        });
    }

    public void registerTheme(String placementName, ThemeInfo themeInfo){
        if (TextUtils.isEmpty(placementName)){
            AcbLog.d(NativeAdThemeManager.this.getClass().getName(), "placementName is empty");
            return;
        }

        if (themeInfo == null){
            return;
        }

        // Stored before prepareTheme posts its work, which reads the map when it runs, so the
        // latest registration is the one fetched.
        themeInfos.put(placementName, themeInfo);

        if (!TextUtils.isEmpty(themeInfo.remoteThemeUrl)){
            prepareTheme(placementName);
        } else {
            removeThemePath(placementName);
            cancelTasks(placementName);
        }
    }

    /**
     * Posts the fetch to the background thread and looks up the ThemeInfo only when it runs; a
     * placement with no registration by then is ignored.
     */
    public void prepareTheme(final String placementName){
        if (TextUtils.isEmpty(placementName)){
            AcbLog.d(NativeAdThemeManager.this.getClass().getName(), "placementName is empty");
            return;
        }

        getHandler().post(new Runnable() {
            @Override
            public void run() {
                ThemeInfo themeInfo = themeInfos.get(placementName);
                if (themeInfo != null){
                    fetchTheme(placementName, themeInfo.remoteThemeUrl);
                }
            }
        });
    }

}

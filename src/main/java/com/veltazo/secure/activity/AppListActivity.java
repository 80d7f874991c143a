/*
 * Builds the app list once per process: onCreate reuses the list cached in AppManager, or scans
 * installed packages through a BaseTask and caches the result. The adapter receives both the list
 * and the disabledApps set. Every status change saves a copy of that set and marks the screen
 * changed, which finish turns into RESULT_OK.
 */
package com.veltazo.secure.activity;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.veltazo.lib.utils.model.AppInfo;
import com.veltazo.lib.utils.net.BaseTask;
import com.veltazo.secure.R;
import com.veltazo.secure.adapter.AppListAdapter;
import com.veltazo.secure.app.AppManager;
import com.veltazo.secure.app.base.BaseActivity;
import com.veltazo.secure.helper.SecureStore;
import com.veltazo.secure.view.LinearLayoutColorDivider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The installed apps, each with a switch; an app switched off bypasses the VPN. The switched-off
 * packages are stored at once, and leaving after a change returns RESULT_OK so the VPN restarts
 * with them.
 */
public class AppListActivity extends BaseActivity implements AppListAdapter.OnItemStatusChangeListener {

    private AppListAdapter adapter;
    /**
     * The working set handed to the adapter; onItemStatusChanged saves its contents as they stand.
     */
    private Set<String> disabledApps;
    /**
     * True after any status change, even one switched back; decides the result in finish.
     */
    private boolean changed = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_list);
        setupToolbar();

        // A copy: the set returned by the preferences must not be changed in place.
        Set<String> stored = SecureStore.getDisabledAppList(context);
        disabledApps = stored == null ? new HashSet<String>() : new HashSet<>(stored);

        RecyclerView appList = (RecyclerView) findViewById(R.id.app_list);
        appList.setLayoutManager(new LinearLayoutManager(context));
        appList.addItemDecoration(new LinearLayoutColorDivider(getResources(), R.color.color_divider, 1, LinearLayoutManager.VERTICAL));
        adapter = new AppListAdapter(context, null);
        adapter.setOnItemStatusChangeListener(this);
        appList.setAdapter(adapter);

        final AppManager appManager = AppManager.peekInstance();
        // A non-empty cached list is used as is, without rescanning.
        if (!appManager.getAppList().isEmpty()) {
            adapter.setData(appManager.getAppList(), disabledApps);
            return;
        }
        BaseTask scanTask = new BaseTask() {
            @Override
            public Object doingBackground() {
                // doingBackground's result reaches onSuccess as an Object, hence the unchecked
                // cast there.
                return scanApps();
            }
        };
        scanTask.setListener(new BaseTask.OnTaskListener() {
            @Override
            public void onPrepare() {
            }

            @SuppressWarnings("unchecked")
            @Override
            public void onSuccess(Object result) {
                // Cached even if the activity was destroyed meanwhile, so the next visit skips the
                // scan; only the adapter update needs a live activity.
                appManager.setAppList((List<AppInfo>) result);
                if (!isActivityDestroyed()) {
                    adapter.setData(appManager.getAppList(), disabledApps);
                }
            }

            // A failed scan leaves the list empty and caches nothing, so the next visit scans
            // again.
            @Override
            public void onError() {
            }
        });
        scanTask.execute();
    }

    @Override
    public void onItemStatusChanged(boolean status) {
        changed = true;
        // Saves a fresh copy each time, so the stored set is never the working instance; the
        // status argument is not used.
        SecureStore.setDisabledAppList(context, new HashSet<>(disabledApps));
    }

    @Override
    public void finish() {
        if (changed) {
            // Without a change the result stays the default RESULT_CANCELED.
            setResult(RESULT_OK);
        }
        super.finish();
    }

    /**
     * The apps the user installed, by name, without this one.
     */
    private List<AppInfo> scanApps() {
        PackageManager packageManager = getPackageManager();
        List<AppInfo> apps = new ArrayList<>();
        for (ApplicationInfo info : packageManager.getInstalledApplications(0)) {
            // FLAG_SYSTEM is also set on updated preinstalled apps, so those are left out too.
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && !info.packageName.equals(getPackageName())) {
                apps.add(new AppInfo(info.packageName, String.valueOf(packageManager.getApplicationLabel(info)),
                        packageManager.getApplicationIcon(info)));
            }
        }
        Collections.sort(apps, new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo a, AppInfo b) {
                // Case-insensitive order, so names starting with a or A sort together.
                return a.getAppName().compareToIgnoreCase(b.getAppName());
            }
        });
        return apps;
    }
}

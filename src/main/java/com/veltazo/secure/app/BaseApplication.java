package com.veltazo.secure.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDex;
import android.text.TextUtils;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.selbelix.lib.stat.ComponentHelper;
import com.selbelix.library.ad.AdConfigManager;
import com.veltazo.secure.R;
import com.veltazo.secure.activity.MainActivity;

/**
 * Counts started activities to turn per-activity start and stop into app-wide foreground and
 * background events.
 */
public abstract class BaseApplication extends Application implements Application.ActivityLifecycleCallbacks {

    private static Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * Sits in front of the previous default handler.
     */
    private static Thread.UncaughtExceptionHandler crashHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            // 忽略来自com.google.android.gms的“Results have already been set”异常，其余交给默认处理器
            String errorPos = null;
            if (e != null && e.getStackTrace() != null && e.getStackTrace().length > 0) {
                errorPos = e.getStackTrace()[0].toString();
            }
            // An exception is swallowed only when its top frame is in com.google.android.gms and
            // its message contains "Results have already been set". Everything else goes to the
            // previous handler; if there was none, the exception is dropped.
            if (TextUtils.isEmpty(errorPos) || !errorPos.contains("com.google.android.gms")
                    || e.getMessage() == null
                    || !e.getMessage().contains("Results have already been set")) {
                if (defaultHandler != null) {
                    defaultHandler.uncaughtException(t, e);
                }
            }
        }
    };

    private boolean firstLaunch;

    private int activityCount;

    protected final String logTag = getClass().getSimpleName();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        try {
            // Runs in attachBaseContext, before classes from secondary dex files are loaded. Any
            // failure is ignored.
            MultiDex.install(this);
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Saved before being replaced, so crashHandler can delegate to it.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        activityCount = 0;
        firstLaunch = true;
        initServices();
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onTerminate() {
        unregisterActivityLifecycleCallbacks(this);
        super.onTerminate();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // firstLaunch keeps the cold start from counting as a return. Only returns that start
        // MainActivity trigger onAppForeground.
        if (activityCount == 0 && !firstLaunch) {
            if (activity instanceof MainActivity) {
                onAppForeground(activity);
            }
        }
        activityCount++;
        firstLaunch = false;
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Fires when the last started activity stops, and passes that activity to onAppBackground.
        activityCount--;
        if (activityCount == 0) {
            onAppBackground(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    private void initServices() {
        initImageLoader();
        ComponentHelper.initCrash(this);
        initRemoteConfig();
    }

    private void initImageLoader() {
        DisplayImageOptions options;
        try {
            options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
        } catch (Exception e) {
            // Falls back to a memory-only cache if building disk caching throws.
            options = new DisplayImageOptions.Builder().cacheInMemory(true).build();
        }

        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration
                .Builder(this)
                .memoryCacheSize(10 * 1024 * 1024)
                .defaultDisplayImageOptions(options)
                .build();
        ImageLoader.getInstance().init(configuration);
    }

    private void initRemoteConfig() {
        final AdConfigManager adConfig = AdConfigManager.getInstance();
        adConfig.init(R.xml.config, 2L);
        AnalyticsEvents.reportOnlineParamStart(this);
        adConfig.fetchRemoteConfig(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                MobileAds.initialize(BaseApplication.this, adConfig.getAdMobAppId());
                if (task.isSuccessful()) {
                    AnalyticsEvents.reportOnlineParamSuccess(getApplicationContext());
                } else {
                    AnalyticsEvents.reportOnlineParamFail(getApplicationContext());
                }
            }
        });
        MobileAds.initialize(this, adConfig.getAdMobAppId());
    }

    public abstract void onAppBackground(Activity activity);

    public abstract void onAppForeground(Activity activity);
}

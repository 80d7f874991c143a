/*
 * Lets the user pick a VPN server or automatic selection, returning RESULT_OK to the caller after
 * either choice. The list shows VpnManager's service list through ServerListAdapter, with a header
 * row that stands for automatic mode. Tapping a row switches VpnManager to manual mode and stores
 * the server ServerSelector picks for it. A swipe, the toolbar icon or the retry button starts a
 * ServerListRefreshThread, whose broadcast (its class name is the action) reaches
 * ConnectionReceiver, which reloads the list and stops the spinner. While the device needs
 * registration, the illegal-user layout replaces the list.
 */
package com.veltazo.secure.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.veltazo.lib.utils.NetUtil;
import com.veltazo.lib.utils.ViewUtil;
import com.veltazo.secure.R;
import com.veltazo.secure.adapter.ServerListAdapter;
import com.veltazo.secure.app.AnalyticsEvents;
import com.veltazo.secure.app.base.BaseActivity;
import com.veltazo.secure.net.response.ServiceListResponse;
import com.veltazo.secure.net.task.ServerListRefreshThread;
import com.veltazo.secure.vpn.ServerSelector;
import com.veltazo.secure.vpn.VpnManager;
import com.veltazo.secure.vpn.model.Server;
import com.veltazo.secure.vpn.model.VpnServer;

public class ServicesActivity extends BaseActivity implements
        SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, AdapterView.OnItemClickListener {
    private SwipeRefreshLayout refreshLayout;
    private ListView listView;

    private View headerView;
    private FrameLayout headerLayout;

    private FrameLayout illegalUserLayout;
    private LinearLayout refreshButton;
    private ImageView refreshIcon;

    private ServerListAdapter serviceAdapter;
    private VpnManager vpnManager;
    private ServiceListResponse serviceListResponse;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_services);
        setupToolbar();

        vpnManager = VpnManager.peekInstance();

        headerView = View.inflate(context, R.layout.view_services_list_header, null);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        listView = (ListView) findViewById(R.id.list);

        illegalUserLayout = (FrameLayout) findViewById(R.id.illegal_user_layout);
        refreshButton = (LinearLayout) findViewById(R.id.btn_refresh);
        refreshIcon = (ImageView) findViewById(R.id.services_tb_refresh);
        serviceListResponse = vpnManager.getServiceList();

        serviceAdapter = new ServerListAdapter(context);
        showServices(serviceListResponse);

        // isSelectable is false, so header taps never reach onItemClick and are handled by the
        // header_layout click listener instead. The header also shifts row positions by one, which
        // onItemClick covers by reading items through parent.getAdapter().
        listView.addHeaderView(headerView, null, false);
        listView.setAdapter(serviceAdapter);
        listView.setOnItemClickListener(this);

        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.color_main_content_text);

        headerLayout = (FrameLayout) headerView.findViewById(R.id.header_layout);

        // Highlight the automatic entry unless a manually chosen server is in use
        if (vpnManager.getMode() == VpnManager.MODE_AUTO) {
            headerLayout.setBackgroundResource(R.color.color_default_service_bg);
        } else if (vpnManager.isConnected() && vpnManager.getMode() == VpnManager.MODE_MANUAL
                && !ServerSelector.hasSameCountry(vpnManager.getCurrentServer(), vpnManager.getServiceList())) {
            // In manual mode the header is also highlighted while connected to a server for which
            // ServerSelector.hasSameCountry returns false against the current list.
            headerLayout.setBackgroundResource(R.color.color_default_service_bg);
        }

        // When the adapter reports that a row has taken the highlight, the header drops its own by
        // going back to white.
        serviceAdapter.setItemBackgroundChangeListener(new OnItemBackgroundChangeListener() {
            @Override
            public void onBackgroundChanged() {
                headerLayout.setBackgroundResource(R.color.color_white);
            }
        });

        setClickListeners(this, headerLayout, refreshButton, refreshIcon);

        // The action string must match the one ConnectionReceiver compares against. This
        // registration is paired with unregisterReceiver in onDestroy.
        IntentFilter intentFilter = new IntentFilter(ServerListRefreshThread.class.getName());
        connectionReceiver = new ConnectionReceiver();
        registerReceiver(connectionReceiver, intentFilter);

        // Unregistered devices see the illegal-user layout with its own refresh button, and the
        // toolbar refresh icon is hidden.
        if (vpnManager.needsDeviceRegistration()) {
            ViewUtil.hideView(listView);
            ViewUtil.showView(illegalUserLayout);
            ViewUtil.hideView(refreshIcon);
        } else {
            ViewUtil.showView(listView);
            ViewUtil.hideView(illegalUserLayout);
            ViewUtil.showView(refreshIcon);
        }
    }

    @Override
    protected void onDestroy() {
        if (connectionReceiver != null) {
            unregisterReceiver(connectionReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        // When offline, the spinner that the swipe started is stopped after the delay in
        // stopRefreshing, and no thread is started.
        if (!NetUtil.isNetConnected(context)) {
            Toast.makeText(context, R.string.tip_no_network_desc, Toast.LENGTH_SHORT).show();
            stopRefreshing();
        } else {
            refreshServices();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // The Throwable catch keeps a failing lookup from crashing the screen; the error is
            // only printed.
            vpnManager.setMode(VpnManager.MODE_MANUAL);

            final Server server = (Server) parent.getAdapter().getItem(position);
            final VpnServer vpnServer = toVpnServer(server);
            selectServer(vpnServer);
            AnalyticsEvents.reportChangeServer(context);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.services_tb_refresh: {
                // The toolbar icon starts a refresh only when no spinner is showing, and it goes
                // straight to refreshServices without the network check in onRefresh.
                if (!refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(true);
                    refreshServices();
                }
                break;
            }

            case R.id.btn_refresh: {
                // The spinner is turned on unless it is already showing with no request running.
                // The tap then goes through onRefresh, so the offline case is handled.
                if (isRequestRunning() || !refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(true);
                }
                onRefresh();
                break;
            }

            case R.id.header_layout: {
                // Automatic mode is accepted only when the adapter has at least one server; with
                // an empty list the tap does nothing.
                if (serviceAdapter != null && serviceAdapter.getCount() > 0) {
                    vpnManager.setMode(VpnManager.MODE_AUTO);
                    setResult(Activity.RESULT_OK);
                    finish();
                }
                break;
            }

            default:
                break;
        }
    }

    private void refreshServices() {
        // A fresh request increments VpnManager's retry count, while a running one is asked to
        // refresh later instead. In both cases a new ServerListRefreshThread is started.
        if (!isRequestRunning()) {
            vpnManager.incrementRetryCount();
        } else {
            ServerListRefreshThread.requestRefreshLater();
        }
        new ServerListRefreshThread(context, true).start();
    }

    private void selectServer(VpnServer vpnServer) {
        Intent intent = new Intent();
        // The server is stored on VpnManager before finishing, and the result intent carries no
        // extras.
        vpnManager.setCurrentServer(vpnServer);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private VpnServer toVpnServer(Server server) {
        VpnServer vpnServer = new VpnServer();
        // The tapped row is not stored directly. ServerSelector.findBestServer picks the server
        // from the full service list, given that row.
        vpnServer.server = ServerSelector.findBestServer(server, VpnManager.peekInstance().getServiceList());
        return vpnServer;
    }

    private void showServices(ServiceListResponse response) {
        serviceAdapter.setResponse(response);
    }

    private class ConnectionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, ServerListRefreshThread.class.getName())) {
                // A broadcast that arrives after destruction leaves the views and the spinner
                // untouched.
                if (isActivityDestroyed()) {
                    return;
                }

                // Registration is checked again on each broadcast, and the list is reloaded from
                // VpnManager only for a registered device.
                if (!vpnManager.needsDeviceRegistration()) {
                    ViewUtil.showView(listView);
                    ViewUtil.hideView(illegalUserLayout);
                    serviceListResponse = VpnManager.peekInstance().getServiceList();
                    showServices(serviceListResponse);
                } else {
                    ViewUtil.hideView(listView);
                    ViewUtil.showView(illegalUserLayout);
                }
                // The spinner is stopped on both branches.
                stopRefreshing();
            }
        }
    }

    private ConnectionReceiver connectionReceiver;

    private void stopRefreshing() {
        // The stop is posted 100 later on the BaseActivity handler rather than done at once.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
            }
        }, 100);
    }

    private boolean isRequestRunning() {
        // This reads static state on ServerListRefreshThread, not state tracked by this activity.
        return ServerListRefreshThread.isRunning();
    }

    /**
     * Told when a list row takes the highlight, so the header drops its own.
     */
    public interface OnItemBackgroundChangeListener {
        void onBackgroundChanged();
    }
}

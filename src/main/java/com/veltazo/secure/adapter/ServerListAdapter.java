/*
 * ListView adapter for the server picker. setResponse groups the servers of a ServiceListResponse
 * through ServerSelector, and each row shows a flag, country name, optional area and a signal icon
 * chosen from the ping delay. Rows reuse their views through a holder stored as the view's tag.
 * Each bind also asks VpnManager for the current server, highlights rows that match it, and tells
 * the background listener each time it does so.
 */
package com.veltazo.secure.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltazo.lib.utils.ViewUtil;
import com.veltazo.secure.R;
import com.veltazo.secure.activity.ServicesActivity;
import com.veltazo.secure.net.response.ServiceListResponse;
import com.veltazo.secure.vpn.ServerSelector;
import com.veltazo.secure.vpn.VpnManager;
import com.veltazo.secure.vpn.model.Server;
import com.veltazo.secure.vpn.model.VpnServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ServerListAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private ServiceListResponse response;
    private List<Server> servers;
    private ServicesActivity.OnItemBackgroundChangeListener backgroundListener;
    private VpnManager vpnManager;

    public ServerListAdapter(Context context) {
        this.context = context;
        // Fetched once here; updateBackground reads the current server and mode from it on every
        // bind.
        this.vpnManager = VpnManager.peekInstance();
        inflater = LayoutInflater.from(context);
        servers = new ArrayList<>();
    }

    public void setItemBackgroundChangeListener(ServicesActivity.OnItemBackgroundChangeListener listener) {
        this.backgroundListener = listener;
    }

    public void setResponse(ServiceListResponse response) {
        this.response = response;
        // A null response, or one without a server list, keeps the previous rows but still
        // refreshes.
        if (this.response != null && this.response.getServer() != null) {
            servers.clear();
            servers.addAll(ServerSelector.getGroupedServers(this.response));
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return servers.size();
    }

    @Override
    public Object getItem(int position) { return servers.get(position); }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id, 0, so ids do not tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ServerViewHolder holder;
        // A holder is built once per inflated view and kept in its tag, so recycled views skip
        // findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.view_services_item, parent, false);
            holder = new ServerViewHolder();
            holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.item_layout);
            holder.flagView = (ImageView) convertView.findViewById(R.id.img_country);
            holder.countryView = (TextView) convertView.findViewById(R.id.tv_country);
            holder.areaView = (TextView) convertView.findViewById(R.id.tv_area);
            holder.signalView = (ImageView) convertView.findViewById(R.id.img_signal);
            convertView.setTag(holder);
        } else {
            holder = (ServerViewHolder) convertView.getTag();
        }

        Server server = (Server) getItem(position);

        /* set flag image */
        String country = server.getCountry();
        // The drawable is found by name, "flag_" plus the lower-cased country code, and Locale.US
        // keeps the lower-casing independent of the device language. getIdentifier returns 0 when
        // no drawable has that name.
        int id = context.getResources().getIdentifier("flag_" + country.toLowerCase(Locale.US)
                , "drawable", context.getPackageName());
        holder.flagView.setImageResource(id);

        /* set region */
        String area = server.getArea();
        if (TextUtils.isEmpty(area)) {
            ViewUtil.hideView(holder.areaView);
        } else {
            holder.areaView.setText(area);
            ViewUtil.showView(holder.areaView);
        }

        /* set country */
        try {
            // A Locale with an empty language turns the country code into a country name in the
            // device's default language; if that throws, the raw code is shown.
            Locale locale = new Locale("", country);
            holder.countryView.setText(locale.getDisplayCountry());
        } catch (Throwable e) {
            holder.countryView.setText(country);
        }

        /* set ping delay */
        float pingDelay = server.getPingDelay();
        setSignalIcon(holder.signalView, pingDelay);

        updateBackground(holder, server);

        return convertView;
    }

    private void setSignalIcon(ImageView view, float pingDelay) {
        // A higher delay gives a weaker icon: above 0 up to 100 gives 05, up to 150 gives 04, up
        // to 250 gives 03, and up to 500 gives 02. Anything else, including 0, negatives and
        // values above 500, gives 01. For example, 120 lands in the second bucket, img_signal04.
        if (pingDelay > 0 && pingDelay <= 100) {
            view.setImageResource(R.drawable.img_signal05);
        } else if (pingDelay > 100 && pingDelay <= 150) {
            view.setImageResource(R.drawable.img_signal04);
        } else if (pingDelay > 150 && pingDelay <= 250) {
            view.setImageResource(R.drawable.img_signal03);
        } else if (pingDelay > 250 && pingDelay <= 500) {
            view.setImageResource(R.drawable.img_signal02);
        } else if (pingDelay > 500 && pingDelay < 1000) {
            view.setImageResource(R.drawable.img_signal01);
        } else {
            view.setImageResource(R.drawable.img_signal01);
        }
    }

    /**
     * Update item's background
     */
    private void updateBackground(ServerViewHolder holder, Server server) {
        boolean bg = false;
        // Rows are never highlighted in auto mode or when there is no current server.
        if (vpnManager.getCurrentServer() != null
                && vpnManager.getMode() != VpnManager.MODE_AUTO) {
            VpnServer vpnServer = vpnManager.getCurrentServer();
            boolean sameCountry = TextUtils.equals(vpnServer.server.getCountry(), server.getCountry());
            boolean sameVip = vpnServer.server.is_vip() == server.is_vip();

            boolean sameArea;
            // If the current server has no area, it matches every row with the same country and
            // VIP flag; if it has an area, only rows with that area match.
            if (TextUtils.isEmpty(vpnServer.server.getArea())) {
                sameArea = true;
            } else {
                sameArea = TextUtils.equals(vpnServer.server.getArea(),
                        server.getArea());
            }

            bg = sameCountry && sameVip && sameArea;
        }

        if (bg) {
            holder.itemLayout.setBackgroundResource(R.color.color_default_service_bg);
            // This fires on every bind of a matching row, so it can be called repeatedly as the
            // list scrolls or refreshes.
            if (backgroundListener != null)
                backgroundListener.onBackgroundChanged();
        } else {
            // Non-matching rows are set back to white so recycled views do not keep an old
            // highlight.
            holder.itemLayout.setBackgroundResource(R.color.color_white);
        }
    }

    private class ServerViewHolder {
        private RelativeLayout itemLayout;
        private ImageView flagView;
        private ImageView signalView;
        private TextView countryView;
        private TextView areaView;
    }
}

/*
 * Shows each ResolveInfo in the list as one row holding the app's icon and label. Row views are
 * inflated once and reused.
 */
package com.melnovio.adapter;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnovio.aeeduo.R;

import java.util.List;

/**
 * The apps to share with: the icon and name of each.
 */
public class ShareAppAdapter extends BaseAdapter {
    /**
     * The list is stored as given and read on each call, so a change to it shows only after the
     * owner notifies the adapter.
     */
    private final List<ResolveInfo> apps;

    public ShareAppAdapter(List<ResolveInfo> apps) {
        this.apps = apps;
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so ids are not stable across changes to the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already has both child views, so it only needs its icon and label set
        // again.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_share_app, parent, false);
        }
        // Icon and label are loaded from the PackageManager on every bind, on the thread that asks
        // for the view.
        PackageManager pm = parent.getContext().getPackageManager();
        ResolveInfo app = apps.get(position);
        ((ImageView) convertView.findViewById(R.id.share_app_icon)).setImageDrawable(app.loadIcon(pm));
        ((TextView) convertView.findViewById(R.id.share_app_name)).setText(app.loadLabel(pm));
        return convertView;
    }
}

/*
 * Bottom-anchored dialog listing apps that can handle a share intent. setShareIntent stores the
 * intent and builds the whole content: queryShareTargets asks the package manager for matching
 * activities and keeps those whose class name contains an entry of the share_apps array.
 * populateShareGrid then shows them in a grid, or shows the empty message. Picking a grid item
 * sends the stored intent straight to that activity and dismisses the dialog.
 */
package com.melnovio.widget;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.melnovio.adapter.ShareAppAdapter;
import com.melnovio.aeeduo.R;

import java.util.ArrayList;
import java.util.List;

public class ShareDialog extends Dialog {
    /**
     * Set only through setShareIntent; the item listener modifies this same object in place.
     */
    private Intent shareIntent;


    public ShareDialog(Context context, int theme) {
        super(context, theme);
    }

    private void populateShareGrid() {
        final List<ResolveInfo> shareTargets = queryShareTargets();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View dlgContent = inflater.inflate(R.layout.dialog_share, null);
        // A null result (no intent) and an empty list both fall through to the empty message.
        if (shareTargets != null && shareTargets.size() > 0) {
            GridView shareGrid = (GridView) dlgContent.findViewById(R.id.share_grid);
            shareGrid.setNumColumns(4);
            // Spacing scales with screen density and is truncated: at density 1.5, padding and
            // horizontal spacing are 15 px and vertical spacing is 22 px.
            float density = getContext().getResources().getDisplayMetrics().density;
            int padding = (int) (density * 10.0F);
            int hSpacing = (int) (density * 10.0F);
            int vSpacing = (int) (density * 15.0F);
            shareGrid.setHorizontalSpacing(hSpacing);
            shareGrid.setVerticalSpacing(vSpacing);
            shareGrid.setPadding(padding, padding, padding, padding);
            shareGrid.setAdapter(new ShareAppAdapter(shareTargets));
            shareGrid.setOnItemClickListener(shareItemClickListener);
        } else {
            TextView empty = (TextView) dlgContent.findViewById(R.id.share_empty);
            empty.setVisibility(View.VISIBLE);
        }

        Button cancel = (Button) dlgContent.findViewById(R.id.share_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        setContentView(dlgContent);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams lp = window.getAttributes();
            // Width is 95% of the display, e.g. 1080 px gives 1026 px; with bottom gravity, y
            // lifts the dialog 20 px off the bottom edge.
            lp.width = (int) (window.getWindowManager().getDefaultDisplay().getWidth() * 0.95);
            lp.y = 20;
            window.setAttributes(lp);
        }
    }

    private AdapterView.OnItemClickListener shareItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            if (shareIntent != null) {
                ResolveInfo resolveInfo = (ResolveInfo) adapterView.getItemAtPosition(position);
                // Setting the package and an explicit component makes startActivity open the
                // chosen app directly rather than offering a chooser.
                shareIntent.setPackage(resolveInfo.activityInfo.packageName);
                shareIntent.setComponent(new ComponentName(
                             resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
                getContext().startActivity(shareIntent);
                dismiss();
            }
        }
    };


    private List<ResolveInfo> queryShareTargets() {
        if (shareIntent == null) {
            return null;
        }
        List<ResolveInfo> shareTargets = getContext().getPackageManager().queryIntentActivities(shareIntent, 0);
        Resources res = getContext().getResources();
        String[] allowedShareApps = res.getStringArray(R.array.share_apps);
        List<ResolveInfo> validShareTargets = new ArrayList<ResolveInfo>();
        // A target is added once for each allowed entry its activity class name contains, and
        // targets with no class name are skipped.
        for (ResolveInfo resolveInfo : shareTargets) {
            for (String candidateApp : allowedShareApps) {
                if (resolveInfo.activityInfo.name != null && resolveInfo.activityInfo.name.contains(candidateApp)) {
                    validShareTargets.add(resolveInfo);
                }
            }
        }
        return validShareTargets;
    }

    @SuppressWarnings("UnusedDeclaration")
    public ShareDialog setShareIntent(Intent intent) {
        this.shareIntent = intent;
        populateShareGrid();
        return this;
    }
}

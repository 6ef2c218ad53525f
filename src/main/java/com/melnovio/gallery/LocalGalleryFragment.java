package com.melnovio.gallery;

import android.view.MenuItem;

import com.melnovio.aeeduo.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base screen for the files downloaded to the phone: the files of one folder that
 * subclasses pick, newest name first.
 */
public abstract class LocalGalleryFragment extends BaseGalleryFragment {
    /** The folder shown, ending with '/'. */
    protected abstract String getDir();

    protected abstract boolean accept(String name);

    @Override
    protected void loadItems() {
        List<String> names = new ArrayList<String>();
        String[] files = new File(getDir()).list();
        if (files != null) {
            for (String name : files) {
                if (accept(name)) {
                    names.add(name);
                }
            }
        }
        if (names.isEmpty()) {
            showEmptyState();
            return;
        }
        Collections.sort(names, Collections.<String>reverseOrder());
        RemoteFileSelection selection = new RemoteFileSelection(names.size(), names.size());
        for (int i = 0; i < names.size(); i++) {
            selection.paths[i] = names.get(i);
            selection.urls[i] = getDir() + names.get(i);
        }
        showItems(selection, true);
    }

    @Override
    protected int getMenuResId() {
        return R.menu.local_gallery_action;
    }

    @Override
    protected void onMenuItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_delete:
                for (String name : getCheckedItems()) {
                    new File(getDir(), name).delete();
                }
                collapseActionMenu();
                loadItems();
                break;
            case R.id.action_select_all:
                setAllChecked(!allSelected);
                allSelected = !allSelected;
                break;
        }
    }

    /** Leaves selection: the menu collapses and nothing stays checked. */
    public void resetSelection() {
        if (getActivity() == null) return;
        allSelected = true;
        collapseActionMenu();
    }

    /**
     * Shows the action menu with nothing checked, as on the drone; a later Select or select-all
     * then checks all.
     */
    public void toggleSelection() {
        if (getActivity() == null) return;
        setActionMenuVisible(true);
        setAllChecked(!allSelected);
        allSelected = !allSelected;
    }
}

package com.melnovio.gallery;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melnovio.aeeduo.R;
import com.melnovio.airduo.BusyRegistry;
import com.melnovio.airduo.ConnectionFragment;
import com.melnovio.airduo.VisibilityTracker;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import java.util.ArrayList;

/**
 * Base for the gallery grids. A long click, or setActionMenuVisible(true), fades in and expands
 * the floating menu, which switches the grid to multi-choice. Collapsing the menu restores single
 * clicks and hides it again.
 */
public abstract class BaseGalleryFragment extends ConnectionFragment
        implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, BusyRegistry.Busy {

    private BusyRegistry.BusyObserver host;
    protected String[] paths;

    protected GridView gridView;
    private ProgressBar progressBar;
    private TextView noPicturesView;
    private FloatingActionsMenu actionMenu;

    protected boolean selectionMode = false;
    /**
     * True while the next Select or select-all unchecks every item, false while it checks every
     * item. Entering selection with Select or a long press leaves it false.
     */
    protected boolean allSelected = true;
    protected boolean hasItems = false;

    private VisibilityTracker visibilityTracker = new VisibilityTracker();
    /**
     * Position to check when the menu expands; -1 means none.
     */
    private int selectedPosition = -1;

    private ViewGroup noFileGroup;

    /**
     * Switches the grid into multi-choice mode while the floating menu is expanded
     * and back to normal clicks once it is collapsed
     */
    private FloatingActionsMenu.OnFloatingActionsMenuUpdateListener actionMenuListener = new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {

        @Override
        public void onMenuExpanded() {
            GalleryAdapter adapter = (GalleryAdapter) gridView.getAdapter();
            if (adapter != null) {
                adapter.setCheckboxesVisible(true);
            }
            gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
            // The item listeners are removed so that taps only toggle the check state while
            // choosing. onMenuCollapsed puts them back.
            gridView.setOnItemClickListener(null);
            gridView.setOnItemLongClickListener(null);

            if (selectedPosition != -1) {
                gridView.setItemChecked(selectedPosition, true);
            }
        }

        @Override
        public void onMenuCollapsed() {
            // Runs before the choice mode is set to none, because the grid ignores setItemChecked
            // in that mode and the old checks would remain.
            setAllChecked(false);
            // So the next Select starts again with nothing checked.
            allSelected = true;
            GalleryAdapter adapter = (GalleryAdapter) gridView.getAdapter();
            if (adapter != null) {
                adapter.setCheckboxesVisible(false);
            }
            gridView.setChoiceMode(GridView.CHOICE_MODE_NONE);
            gridView.setOnItemClickListener(BaseGalleryFragment.this);
            gridView.setOnItemLongClickListener(BaseGalleryFragment.this);
            // Cleared so that a later expansion pre-checks only a newly stored position.
            selectedPosition = -1;
            fadeOutActionMenu();
        }

    };

    /**
     * Any visibility change reported by the tracker collapses the menu.
     */
    private VisibilityTracker.Listener visibilityListener = new VisibilityTracker.Listener() {
        @Override
        public void onChanged(int visibility) {
            collapseActionMenu();
        }
    };


    /**
     * Load and display the items of this gallery
     */
    protected abstract void loadItems();

    /**
     * Gets the id of the menu resource to use for actions. Actions
     * should be callable via the onMenuItemSelected callback.
     * @return  the menu resource id
     */
    protected abstract int getMenuResId();


    protected void onItemPicked(int position, String itemPath)
    {

    }


    /**
     * Action handler. Subclasses should override this and handle their
     * actions based on the itemId of the menu entry.
     * @param item the selected item
     */
    protected void onMenuItemSelected(MenuItem item)
    {

    }

    /**
     * Invoked when the empty state is shown, with the notice text view
     * @param emptyLabel
     */
    protected void onEmptyStateShown(TextView emptyLabel)
    {

    }




    /** Adds the buttons to the floating action menu */
    private void addMenuButtons()
    {
        if (getActivity() == null) {
            return;
        }
        int resId = getMenuResId();
        // The popup only inflates the menu resource and is never shown. Each entry becomes a mini
        // button that passes that entry to onMenuItemSelected.
        PopupMenu popup = new PopupMenu(getActivity(), actionMenu);
        popup.inflate(resId);
        Menu menu = popup.getMenu();

        for (int i = 0; i < menu.size(); i++) {
            FloatingActionButton button = new FloatingActionButton(getActivity());
            button.setColorNormalResId(R.color.colorPrimary);
            button.setColorPressedResId(R.color.colorPrimaryDark);
            final MenuItem item = menu.getItem(i);
            button.setIconDrawable(item.getIcon());
            button.setTitle(item.getTitle().toString());
            button.setSize(FloatingActionButton.SIZE_MINI);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v)
                {
                    onMenuItemSelected(item);
                }
            });
            actionMenu.addButton(button);
        }
    }


    /**
     * Displays the given set of items
     * @param selection
     */
    protected void showItems(RemoteFileSelection selection, boolean local)
    {
        // Without an activity the selection is dropped and paths keep their old value.
        if (getActivity() == null) {
            return;
        }
        noPicturesView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        actionMenu.setVisibility(View.INVISIBLE);
        gridView.setVisibility(View.VISIBLE);
        this.paths = selection.paths;
        hasItems = paths.length > 0;
        // The adapter is created once per grid and later calls only swap its data, so local
        // takes effect on the first call only.
        ListAdapter la = gridView.getAdapter();
        if (la == null) {
            GalleryAdapter ga = new GalleryAdapter(getActivity(), selection, local);
            gridView.setAdapter(ga);
        } else {
            GalleryAdapter ga = (GalleryAdapter) la;
            ga.setData(selection);
            ga.notifyDataSetChanged();
        }
    }


    /**
     * Shows or hides the action menu
     * @param visible  true if the action menu should be shown
     */
    protected void setActionMenuVisible(boolean visible)
    {
        if (visible) {
            // Position 0 is stored so that the first item is checked when the menu expands.
            selectedPosition = 0;
            fadeInActionMenu();
            if (!actionMenu.isExpanded()) {
                actionMenu.expand();
            }
        } else {
            actionMenu.collapse();
            fadeOutActionMenu();
        }
    }


    /**
     * Shows the "empty" view, along with a notice text
     */
    protected void showEmptyState()
    {
        // Called each time the empty state is shown, so that a subclass can set the notice text.
        onEmptyStateShown(noPicturesView);
        noPicturesView.setVisibility(View.VISIBLE);
        actionMenu.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        gridView.setVisibility(View.INVISIBLE);
        noFileGroup.setVisibility(View.VISIBLE);
    }


    /**
     * Shows the progress indicator
     */
    public void showProgress()
    {
        progressBar.setVisibility(View.VISIBLE);
    }


    /** Fades the menu out and then hides it */
    private void fadeOutActionMenu()
    {
        ObjectAnimator a = ObjectAnimator.ofFloat(actionMenu, "alpha", 1f, 0f).setDuration(300);
        a.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                // Alpha goes back to 1 once the menu is hidden, so a later plain
                // setVisibility(VISIBLE) shows it opaque.
                actionMenu.setAlpha(1f);
                actionMenu.setVisibility(View.INVISIBLE);
            }
        });
        a.start();
    }


    /** Fades the menu in */
    private void fadeInActionMenu()
    {
        ObjectAnimator a = ObjectAnimator.ofFloat(actionMenu, "alpha", 0f, 1f).setDuration(300);
        a.addListener(new AnimatorListenerAdapter() {
            public void onAnimationStart(Animator animation) {
                // Alpha is forced to 0 before the menu is shown, so it never flashes opaque before
                // the first frame.
                actionMenu.setAlpha(0f);
                actionMenu.setVisibility(View.VISIBLE);
            }
        });
        a.start();
    }


    protected void collapseActionMenu()
    {
        actionMenu.collapse();
        selectionMode = false;
    }


    /** Checks or unchecks all items in the gallery grid view, depending on the parameter */
    protected void setAllChecked(boolean checked)
    {
        ListAdapter adapter = gridView.getAdapter();
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            gridView.setItemChecked(i, checked);
        }
    }


    protected ArrayList<String> getCheckedItems()
    {
        // Only valid in multi-choice mode, because with choice mode none the grid returns null
        // here. Entries may hold false for unchecked positions, so only true values are taken, in
        // ascending position order.
        SparseBooleanArray checked = gridView.getCheckedItemPositions();
        ArrayList<String> result = new ArrayList<String>();
        for (int i = 0; i < checked.size(); i++) {
            int key = checked.keyAt(i);
            if (checked.valueAt(i)) {
                result.add((String) gridView.getItemAtPosition(key));
            }
        }
        return result;
    }


    @Override
    public boolean isBusy()
    {
        // Returns true when this fragment is hidden or is not the user-visible page, or when it
        // collapsed the menu. Returns false only when visible with the menu already collapsed.
        if (!(isVisible() && getUserVisibleHint())) {
            return true;
        }
        if (actionMenu.isExpanded()) {
            actionMenu.collapse();
            return true;
        }
        return false;
    }


    @Override
    public void onAttach(Activity context)
    {
        super.onAttach(context);
        // The activity is kept as host only if it is a BusyObserver; onDetach unregisters through
        // it.
        if (context instanceof BusyRegistry.BusyObserver) {
            BusyRegistry.BusyObserver bo = (BusyRegistry.BusyObserver) context;
            bo.register(this);
            host = bo;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_global_gallery, container, false);
        gridView = (GridView) rootView.findViewById(R.id.gridView);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        noPicturesView = (TextView) rootView.findViewById(R.id.no_pictures_action_view);
        actionMenu = (FloatingActionsMenu) rootView.findViewById(R.id.action_button);
        noFileGroup = (ViewGroup) rootView.findViewById(R.id.no_file_group);

        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);
        // The grid starts in single-click mode; multi-choice lasts only while the menu is
        // expanded.
        gridView.setChoiceMode(GridView.CHOICE_MODE_NONE);

        actionMenu.setOnFloatingActionsMenuUpdateListener(actionMenuListener);

        addMenuButtons();
        return rootView;
    }


    @Override
    public void onDetach()
    {
        super.onDetach();
        // The host is kept only when it is a BusyObserver (see onAttach).
        if (host != null) {
            host.unregister(this);
        }
        host = null;
    }




    @Override
    public void onItemClick(AdapterView<?> av, View v, int position, long id)
    {
        String itemPath = (String) av.getItemAtPosition(position);
        onItemPicked(position, itemPath);
    }


    @Override
    public boolean onItemLongClick(AdapterView<?> av, View v, int position, long id)
    {
        if (getActivity() == null) {
            return false;
        }
        // Stored for onMenuExpanded to check. Returning true consumes the press, so no item click
        // follows.
        selectedPosition = position;
        // One item is checked, as after Select, so the next select-all checks all.
        allSelected = false;
        fadeInActionMenu();
        if (!actionMenu.isExpanded()) {
            actionMenu.expand();
        }
        return true;
    }


    @Override
    public void onPause()
    {
        super.onPause();
        visibilityTracker.stop(getActivity());
    }


    @Override
    public void onResume()
    {
        super.onResume();
        // Items are reloaded on every resume, and the tracker runs from here until onPause.
        loadItems();
        visibilityTracker.start(getActivity(), visibilityListener);
    }

}

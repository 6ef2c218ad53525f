/*
 * Draws one gallery grid cell from the gallery_item layout and holds its checked state. Because it
 * implements Checkable, a GridView in multi-choice mode calls setChecked on it, and that shows or
 * hides the check image.
 */
package com.melnovio.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melnovio.aeeduo.R;

/**
 * This gallery item shows a check mark for multiselection
 */
public class GalleryItemView extends RelativeLayout implements Checkable {

    private ImageView checkImage;
    /**
     * The single source of truth for isChecked; the check image only mirrors it.
     */
    private boolean checked;

    public GalleryItemView(Context context)
    {
        this(context, null, 0);
    }

    public GalleryItemView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.gallery_item, this);
        checkImage = (ImageView) findViewById(R.id.image_check);
        checked = false;
    }

    @Override
    public boolean isChecked()
    {
        return checked;
    }


    /**
     * INVISIBLE rather than GONE keeps the cell's layout from shifting as items are checked.
     */
    @Override
    public void setChecked(boolean checked)
    {
        this.checked = checked;
        if (checked) {
            checkImage.setVisibility(VISIBLE);
        } else {
            checkImage.setVisibility(INVISIBLE);
        }
    }

    @Override
    public void toggle()
    {
        // Goes through setChecked so that the image stays in step with the flag.
        setChecked(!checked);
    }
}

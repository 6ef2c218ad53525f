/*
 * Plain stand-in for TcLink, the vendor's live-video view (an RTSP player with face detection,
 * a renderer, not rebuilt here): the flight screens show it as their preview. This stand-in is a
 * plain dark View that plays no stream; a test reports the face its detection would see with
 * reportFace.
 */
package com.tclib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;

public class TcLink extends View {
    private int renderMode;
    private Rect face;
    private Bitmap frame;

    public TcLink(Context context, Activity owner) {
        super(context);
        setBackgroundColor(Color.DKGRAY);
    }

    public TcLink(Context context, Activity owner, String url) {
        this(context, owner);
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void stopStream() {
    }

    /** Reports the face the detection sees in a frame (null for none), as the renderer would. */
    public void reportFace(Rect face, Bitmap frame) {
        this.face = face;
        this.frame = frame;
    }

    /** The face seen in the last frame, a new Rect each call; null for none. */
    public Rect getFaceRect() {
        return face == null ? null : new Rect(face);
    }

    /** The last frame, null before the first. */
    public Bitmap getLastBitmap() {
        return frame;
    }

    public void setOffset(int offset) {
    }

    public int getRenderMode() {
        return renderMode;
    }

    public void setRenderMode(int mode) {
        renderMode = mode;
    }

    public void setTrackEnabled(boolean enabled) {
    }

    public void setFaceDetect(boolean enabled) {
    }
}

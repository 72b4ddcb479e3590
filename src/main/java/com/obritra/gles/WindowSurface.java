/*
 * Wraps one EGL window surface made from an Android Surface and passes each call to the shared
 * EglCore together with that surface. readPixels copies the current frame into a heap buffer.
 * release frees the EGL surface, and also the Surface if that was asked for at construction.
 */
package com.obritra.gles;

import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An EGL window surface on a Surface, drawn through an EglCore.
 */
public class WindowSurface {
    private final EglCore mEglCore;
    private EGLSurface mEGLSurface;
    private Surface mSurface;
    private final boolean mReleaseSurface;

    /**
     * @param releaseSurface whether release() also releases the Surface given
     */
    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        mEglCore = eglCore;
        mSurface = surface;
        mReleaseSurface = releaseSurface;
        mEGLSurface = eglCore.createWindowSurface(surface);
    }

    public void makeCurrent() {
        mEglCore.makeCurrent(mEGLSurface);
    }

    public boolean swapBuffers() {
        return mEglCore.swapBuffers(mEGLSurface);
    }

    public int getWidth() {
        return mEglCore.querySurface(mEGLSurface, EGL14.EGL_WIDTH);
    }

    public int getHeight() {
        return mEglCore.querySurface(mEGLSurface, EGL14.EGL_HEIGHT);
    }

    /**
     * The surface's pixels as RGBA, top row first (GL reads the bottom row first). The surface
     * must be current.
     */
    public ByteBuffer readPixels() {
        int width = getWidth();
        int height = getHeight();
        // Four bytes per RGBA pixel, so a 2×3 surface needs 24 bytes.
        ByteBuffer glRows = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.LITTLE_ENDIAN);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, glRows);
        ByteBuffer pixels = ByteBuffer.allocate(width * height * 4).order(ByteOrder.LITTLE_ENDIAN);
        byte[] row = new byte[width * 4];
        // Copying GL rows from the last to the first flips the image. With width 2 a row is 8
        // bytes, so on a 3-row surface the first row copied starts at offset 16, then 8, then 0.
        for (int y = height - 1; y >= 0; y--) {
            glRows.position(y * row.length);
            glRows.get(row);
            pixels.put(row);
        }
        // Rewinding lets the caller read from byte 0.
        pixels.rewind();
        return pixels;
    }

    public void release() {
        mEglCore.releaseSurface(mEGLSurface);
        mEGLSurface = EGL14.EGL_NO_SURFACE;
        if (mSurface != null && mReleaseSurface) {
            mSurface.release();
        }
        mSurface = null;
    }
}

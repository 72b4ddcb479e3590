/*
 * Holds a fixed quad covering clip space from -1 to 1, with matching texture coordinates, and
 * draws it through a Texture2dProgram with an identity MVP matrix. The caller's texture therefore
 * fills the viewport, and the caller supplies only the texture id and the texture transform.
 */
package com.obritra.gles;

import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a texture over the whole viewport with a Texture2dProgram.
 */
public class FullFrameRect {
    private static final float[] FULL_RECTANGLE = {-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f};
    private static final float[] FULL_RECTANGLE_TEX = {0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f};

    private final FloatBuffer mVertices = floatBuffer(FULL_RECTANGLE);
    private final FloatBuffer mTexCoords = floatBuffer(FULL_RECTANGLE_TEX);
    private final float[] mIdentity = new float[16];
    private Texture2dProgram mProgram;

    public FullFrameRect(Texture2dProgram program) {
        mProgram = program;
        Matrix.setIdentityM(mIdentity, 0);
    }

    /**
     * @param doEglCleanup whether the GL program is deleted too (needs the EGL context current)
     */
    public void release(boolean doEglCleanup) {
        if (mProgram != null) {
            if (doEglCleanup) {
                mProgram.release();
            }
            mProgram = null;
        }
    }

    public int createTextureObject() {
        return mProgram.createTextureObject();
    }

    public void drawFrame(int textureId, float[] texMatrix) {
        // The vertex count is 8 floats / 2 = 4, which makes a two-triangle strip. release sets
        // mProgram to null, so this method and createTextureObject work only before release.
        mProgram.draw(mIdentity, mVertices, FULL_RECTANGLE.length / 2, texMatrix, mTexCoords, textureId);
    }

    private static FloatBuffer floatBuffer(float[] values) {
        // Four bytes per float in native order, with the position reset to 0 so GL reads the whole
        // array from the start.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}

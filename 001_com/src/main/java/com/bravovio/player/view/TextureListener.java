/*
 * Single callback that receives a SurfaceTexture once one is available.
 */
package com.bravovio.player.view;

import android.graphics.SurfaceTexture;

public interface TextureListener {
    void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture);
}

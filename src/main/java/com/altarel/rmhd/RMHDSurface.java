/*
 * Wraps an OpenGL ES 2.0 view around a SurfaceTexture so that a producer can draw frames into the
 * Surface returned by getSurface. When the GL thread creates its surface, the renderer makes one
 * texture, then a SurfaceTexture on that texture, then a Surface on top. Each frame posted to the
 * Surface sets a flag and asks for a render. The draw callback then latches the newest frame into
 * the texture and passes the texture id and its transform matrix to native updateMatrix.
 * getSurface returns null until onSurfaceCreated has run.
 */
package com.altarel.rmhd;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class RMHDSurface extends GLSurfaceView
{
	private static final String TAG = "RMHDSURFACE";

	/**
	 * Built during field initialisation, before the constructor body runs, so init can already
	 * pass it to setRenderer.
	 */
	private RMHDGLRenderer mRMHDGLRenderer = new RMHDGLRenderer(this);
	public RMHDSurface(Context context) {
		super(context);

        init(context);
	}

    private void init(Context context) {
	 	// Create an OpenGL ES 2.0 context.
        setEGLContextClientVersion(2);

        // Set the Renderer for drawing on the GLSurfaceView
        setRenderer(mRMHDGLRenderer);

        // Render the view only when there is a change in the drawing data
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

    public Surface getSurface() {
		return mRMHDGLRenderer.getSurface();
    }

	public class RMHDGLRenderer implements GLSurfaceView.Renderer {
		public  Surface mSurface = null;

		private SurfaceTexture mSurfaceTexture;
        private int mTextureID = 0;
        private int mScreenWidth = 0;
        private int mScreenHeight = 0;
        /**
         * Written by the frame-available listener and cleared on the GL thread in onDrawFrame;
         * volatile so each thread sees the other's write.
         */
        private volatile boolean mIsAvailiable;
        private RMHDSurface mRMHDSurface;

        RMHDGLRenderer(RMHDSurface rmhdSurface)
		{
            mRMHDSurface = rmhdSurface;
		}
		public Surface getSurface(){
			Log.d(TAG, "getSurface return mSurface ="+mSurface);
			return mSurface;
		}

		public int getScreenWidth() {
			return mScreenWidth;
		}

        public int getScreenHeight() {
			return mScreenHeight;
        }

		@Override
		public void onSurfaceCreated(GL10 unused, EGLConfig config) {
            Log.d(TAG, "onSurfaceCreated (GL10 gl10, EGLConfig eglConfig)...");

            createSurface();

            mRMHDSurface.surfaceCreated((SurfaceHolder) null);
		}

		@Override
		public void onSurfaceChanged(GL10 unused, int width, int height) {
            Log.d(TAG, "onSurfaceChanged, width:" + width + ", height:" + height);
            mScreenWidth = width;
            mScreenHeight = height;
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			float[] mtx = new float[16];

			// updateTexImage must run on the thread that holds this texture's GL context, so the
			// frame is latched here rather than in the listener. When no new frame has arrived,
			// the native call receives the fresh, untouched array.
			if (mIsAvailiable) {
				mIsAvailiable = false;

				mSurfaceTexture.updateTexImage();
				mSurfaceTexture.getTransformMatrix(mtx);
			}

			updateMatrix(mTextureID, mtx);
		}

		private int createSurface() {
			// Repeated onSurfaceCreated calls keep the first texture and Surface instead of
			// building new ones.
			if (null != mSurface) {
                Log.d(TAG, "has alread created mSurface = " + mSurface);
				return 0;
			}
        	
	        int[] textures = new int[1];	        
	        GLES20.glGenTextures(1, textures, 0);
	        mTextureID = textures[0];
	        mSurfaceTexture = new SurfaceTexture(mTextureID);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)	{
				mSurfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
					@Override
					public void onFrameAvailable(SurfaceTexture surface) {
						mIsAvailiable = true;
						mRMHDSurface.requestRender();
					}
		        });
			}
			mSurface = new Surface(mSurfaceTexture);
            Log.d(TAG, "create new Surface: mSurface:" + mSurface);
        	return 0;
		}
	}

	private native void updateMatrix(int tex, float[] mtx);
}

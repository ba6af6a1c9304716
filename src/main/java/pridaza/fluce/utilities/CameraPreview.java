/*
 * Shows the live preview of a caller-supplied camera on this SurfaceView, driven by surface
 * callbacks. Creation attaches the holder and starts the preview, and destruction stops it. Each
 * size change stops the preview, sets the orientation from the screen rotation and restarts it
 * through previewCamera. onMeasure stores a supported preview size in mPreviewSize, which
 * previewCamera applies before starting; the camera is never opened or released here.
 */
package pridaza.fluce.utilities;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.android.volley.VolleyLog;

import java.io.IOException;
import java.util.List;
import java.util.ListIterator;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private Camera mCamera;
    private Context mContext;
    private SurfaceHolder mHolder;
    private Size mPreviewSize;

    @SuppressWarnings("deprecation")
    public CameraPreview(Context context, Camera camera) {
        super(context);
        this.mContext = context;
        this.mCamera = camera;
        this.mHolder = getHolder();
        this.mHolder.addCallback(this);
        this.mHolder.setType(3);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            this.mCamera.setPreviewDisplay(holder);
            this.mCamera.startPreview();
            return;
        } catch (IOException exception) {
            Log.d(VolleyLog.TAG, "Error setting camera preview: "
                    + exception.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        try {
            this.mCamera.stopPreview();
            return;
        } catch (Exception exception) {
            return;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format,
                               int width, int height) {
        try {
            // The preview is stopped before orientation and size are changed; a failure, such as
            // when no preview is running, is ignored.
            this.mCamera.stopPreview();
        } catch (Exception exception) {
        }

        try {
            Display display = ((WindowManager)mContext
                    .getSystemService("window")).getDefaultDisplay();

            // Rotation 0 gets a 90 degree preview and rotation 3 gets 180; any other rotation
            // keeps the current orientation.
            if (display.getRotation() == 0) {
                this.mCamera.setDisplayOrientation(90);
            }

            if (display.getRotation() == 3) {
                this.mCamera.setDisplayOrientation(180);
            }

        } catch (Exception e) {
        }

        previewCamera();
    }

    public void previewCamera() {
        try {
            // A size is forced only when onMeasure found one; otherwise the camera keeps its
            // current preview size. Any exception while starting is caught.
            if (mPreviewSize != null) {
                Camera.Parameters parameters = this.mCamera.getParameters();
                parameters.setPreviewSize(mPreviewSize.width,
                        mPreviewSize.height);
                this.mCamera.setParameters(parameters);
            }
            this.mCamera.setPreviewDisplay(this.mHolder);
            this.mCamera.startPreview();

        } catch (Exception e) {
        }
    }

    /**
     * Chooses the size closest in height to h among those whose width to height ratio lies within
     * 0.1 of h/w, and otherwise the closest height overall. Ties keep the earlier size, and a null
     * or empty list gives null. For w 1080 and h 1920 the target ratio is about 1.78, so 1920x1080
     * qualifies with a height gap of 840.
     */
    private Size getOptimalPreviewSize(List<Size> sizes, int w, int h) {
        double proportion = 0.1D;
        double targetRatio = (double) h / w;
        double minDiff = Double.MAX_VALUE;

        if (sizes == null)
            return null;

        Size optimalSize = null;
        ListIterator<Size> it = sizes.listIterator();

        while (it.hasNext()) {

            Size size = it.next();
            double ratio = (double) size.width / size.height;

            if (Math.abs(ratio - targetRatio) <= proportion) {
                if (Math.abs(size.height - h) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - h);
                }
            }
        }

        // No size matches the ratio, take the one closest in height
        if (optimalSize == null) {

            ListIterator<Size> listIterator = sizes.listIterator();

            while (listIterator.hasNext()) {
                Size size = listIterator.next();
                if (Math.abs(size.height - h) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - h);
                }
            }

        }

        return optimalSize;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        try {

            int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
            int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);

            Camera.Parameters parameters = this.mCamera.getParameters();

            List<Size> supportedPreviewSizes = parameters
                    .getSupportedPreviewSizes();

            // The dimension is set before the camera's size search, so measuring still completes
            // when that search finds nothing.
            setMeasuredDimension(width, height);

            if (supportedPreviewSizes != null) {
                this.mPreviewSize = getOptimalPreviewSize(
                        supportedPreviewSizes, width, height);
            }
        } catch (Exception exception) {

            // When reading the parameters fails, the preview restarts without a forced size; other
            // exceptions leave mPreviewSize unchanged.
            if (exception.getMessage() != null
                    && exception.getMessage().contains("getParameters failed")) {
                try {
                    this.mCamera.stopPreview();
                } catch (Exception stopException) {

                }
                mPreviewSize = null;

                this.previewCamera();
            }

        }
    }
}

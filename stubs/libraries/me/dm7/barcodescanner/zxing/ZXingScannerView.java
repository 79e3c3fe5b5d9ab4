package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for me.dm7's ZXingScannerView (a camera, not served here): a plain view. There is no
 * camera to start or set up, so a scan reaches the result handler's handleResult only when the
 * host delivers one.
 */
public class ZXingScannerView extends View {
    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    public static final List<BarcodeFormat> ALL_FORMATS = Arrays.asList(BarcodeFormat.values());

    public ZXingScannerView(Context context) {
        super(context);
    }

    public void setResultHandler(ResultHandler resultHandler) {
    }

    public void startCamera(int cameraId) {
    }

    public void stopCamera() {
    }

    public void setFlash(boolean flash) {
    }

    public void setAutoFocus(boolean autoFocus) {
    }

    public void setFormats(List<BarcodeFormat> formats) {
    }
}

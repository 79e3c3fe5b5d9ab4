package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for me.dm7's ZXingScannerView (a camera, not served here): a plain view keeping the
 * scanner settings; a scan is delivered to the result handler's handleResult.
 */
public class ZXingScannerView extends View {
    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    public static final List<BarcodeFormat> ALL_FORMATS = Arrays.asList(BarcodeFormat.values());

    private ResultHandler resultHandler;
    private List<BarcodeFormat> formats = ALL_FORMATS;
    private int cameraId = -1;
    private boolean flash;
    private boolean autoFocus = true;

    public ZXingScannerView(Context context) {
        super(context);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void startCamera(int cameraId) {
        this.cameraId = cameraId;
    }

    public void setFlash(boolean flash) {
        this.flash = flash;
    }

    public void setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
    }

    public void setFormats(List<BarcodeFormat> formats) {
        this.formats = formats;
    }
}

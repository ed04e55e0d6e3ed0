/*
 * Wraps a SingleLoadTask as the executor of an AcbTask and turns its success or failure into a
 * single onResult call carrying either the loaded ads or the error.
 */
package net.vallara.ads.loader2;

import android.content.Context;

import java.util.List;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.Task.AcbTask;
import net.vallara.ads.common.utils.AcbError;

public class LoadTask extends AcbTask {
    
    public interface LoadListener {
        void onResult(List<AcbAd> ads, AcbError error);
    }
    private LoadListener listener;
    
    protected LoadTask(Context context, AcbVendorConfig vendorConfig) {
        super(new SingleLoadTask(context, vendorConfig));
    }

    public void setListener(LoadListener listener) {
        this.listener = listener;
    }

    /**
     * Dropping the listener means a canceled task reports nothing afterwards.
     */
    @Override
    public void cancel() {
        super.cancel();
        if (listener != null) {
            listener = null;
        }
    }

    /**
     * The listener is cleared after the first report, so a result is delivered at most once.
     */
    @Override
    protected void executeFailed(AcbError error) {
        super.executeFailed(error);
        if (listener != null) {
            listener.onResult(null, error);
            listener = null;
        }
    }

    @Override
    protected void executeSuccess() {
        super.executeSuccess();
        if (listener != null) {
            listener.onResult(((SingleLoadTask) getExecutor()).getLoadedAds(), null);
            listener = null;
        }
    }
}

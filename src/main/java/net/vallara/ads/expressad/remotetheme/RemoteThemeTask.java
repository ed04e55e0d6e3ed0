/*
 * Wraps a RemoteThemeExecutor in an AcbTask and lets the theme manager see the task's URL, for its
 * check on a download already queued. When the base task finishes, the outcome goes to a
 * TaskListener, and a success carries the directory the theme was unpacked into.
 */
package net.vallara.ads.expressad.remotetheme;

import android.text.TextUtils;

import net.vallara.ads.common.Task.AcbTask;
import net.vallara.ads.common.utils.AcbError;

public class RemoteThemeTask extends AcbTask {
    private TaskListener listener;

    public RemoteThemeTask(String remoteUrl, String localPath){
        super(new RemoteThemeExecutor(remoteUrl, localPath));
    }

    public interface TaskListener{
        void onSuccess(RemoteThemeTask task, String localPath);
        void onFailed(RemoteThemeTask task, AcbError error);
    }

    public String getRemoteUrl(){
        // The cast holds because the constructor always passes a RemoteThemeExecutor.
        return ((RemoteThemeExecutor)executor).getRemoteUrl();
    }

    public void setListener(RemoteThemeTask.TaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected void executeFailed(AcbError acbError) {
        // The base class handles its own bookkeeping before the listener hears of the failure.
        super.executeFailed(acbError);
        if (listener != null){
            listener.onFailed(this, acbError);
        }
    }

    @Override
    protected void executeSuccess() {
        super.executeSuccess();
        if (listener != null){
            listener.onSuccess(this, ((RemoteThemeExecutor)executor).getLocalPath());
        }
    }

    @Override
    public boolean isEqualToTask(AcbTask task) {
        RemoteThemeExecutor thisExecutor = (RemoteThemeExecutor) executor;
        RemoteThemeExecutor otherExecutor = (RemoteThemeExecutor) ((RemoteThemeTask) task).executor;
        return TextUtils.equals(thisExecutor.getLocalPath(), otherExecutor.getLocalPath())
                && TextUtils.equals(thisExecutor.getRemoteUrl(), otherExecutor.getRemoteUrl());
    }

}

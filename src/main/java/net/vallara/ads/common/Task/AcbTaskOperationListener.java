/*
 * Receives a task's final result; a task calls it at most once before clearing it.
 */
package net.vallara.ads.common.Task;

import net.vallara.ads.common.utils.AcbError;

public interface AcbTaskOperationListener {

    void onFail(AcbError error);

    void onSuccess();
}

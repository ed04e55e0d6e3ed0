package net.vallara.ads.common.Task;

/**
 * The declared order fixes each value's ordinal, so reordering changes ordinal().
 */
public enum AcbTaskOperationStatus {
    INIT, RUNNING, SUCCESS, FAILED, CANCELED
}

/*
 * Limits how many groups of tasks run at once. Groups wait in waitList in queue order, and
 * dispatch moves them into workList, starting each of their tasks, until size groups are running.
 * A new task first tries to join a running or waiting group whose first task it equals, taking
 * that group's executor; otherwise it forms a new waiting group. When a task ends it removes
 * itself here, and the refill is posted through AcbTaskTimer rather than run inline.
 */
package net.vallara.ads.common.Task;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.common.utils.AcbLog;

public class AcbTaskDispatcher {

    /**
     * Maximum number of groups in workList, counted per group rather than per task; the
     * no-argument constructor uses 10.
     */
    private int size;
    private List<List<AcbTask>> workList;
    private List<List<AcbTask>> waitList;
    private boolean paused;
    private AcbTaskTimer timer;
    private boolean autoDispatch;

    public AcbTaskDispatcher() {
        this(10);
    }

    public AcbTaskDispatcher(int size) {
        this(size, true);
    }

    /**
     * With autoDispatch false, adding tasks and resizing start nothing; dispatch still runs on
     * resume and after each removal.
     */
    public AcbTaskDispatcher(int size, boolean autoDispatch) {
        this.size = size;
        workList = new ArrayList<>(size);
        waitList = new ArrayList<>();
        this.autoDispatch = autoDispatch;
    }

    private void dispatchIfAutoDispatch() {
        if (autoDispatch) {
            dispatch();
        }
    }

    /**
     * Removes the task from the first group that holds it and drops that group once empty, which
     * frees a running slot when the group came from workList.
     */
    private boolean removeFromList(AcbTask task, List<List<AcbTask>> array) {
        boolean success = false;
        List<AcbTask> removeList = null;
        for (List<AcbTask> list : array) {
            if (list.contains(task)) {
                removeList = list;
                removeList.remove(task);
                success = true;
                break;
            }
        }
        if (success && removeList.isEmpty()) {
            array.remove(removeList);
        }
        return success;
    }

    /**
     * Has a side effect: on a match the task is moved onto the first task's executor and appended
     * to that group, so callers must not add it again.
     */
    private int indexOfMatchingList(AcbTask task, List<List<AcbTask>> array) {
        for (int i = 0; i < array.size(); i++) {
            List<AcbTask> list = array.get(i);
            if (!list.isEmpty()) {
                AcbTask otherTask = list.get(0);
                if (task.isEqualToTask(otherTask)) {
                    task.setExecutor(otherTask.getExecutor());
                    list.add(task);
                    return i;
                }
            }
        }
        return -1;
    }

    public void addTask(AcbTask task) {
        addTask(task, false);
    }

    public void addTask(AcbTask task, boolean pendingPrior) {
        if (task != null) {
            task.dispatcher = this;
            // Joining a running group needs no dispatch because the shared executor has already
            // been started.
            if (indexOfMatchingList(task, workList) >= 0) {
                return;
            }

            int index = indexOfMatchingList(task, waitList);

            if (index < 0) {
                index = waitList.size();
                List<AcbTask> group = new ArrayList<>();
                group.add(task);
                waitList.add(group);
            }
            // Moves the group, new or matched, to the front of the queue; for example index 3 of 4
            // becomes index 0 and is the next to run.
            if (pendingPrior && index != 0) {
                List<AcbTask> group = waitList.remove(index);
                waitList.add(0, group);
            }
            AcbLog.d("Wait List:" + waitList.size() + "  Work List:" + workList.size());
            dispatchIfAutoDispatch();
        }
    }

    /**
     * Example with size 2, two running groups and three waiting: nothing moves until a running
     * group empties, then one waiting group is moved and its tasks started.
     */
    protected void dispatch() {
        if (paused) {
            return;
        }
        while (workList.size() < size && waitList.size() > 0) {
            List<AcbTask> group = waitList.get(0);
            waitList.remove(0);
            workList.add(group);
            // Iterates over a copy so a task whose start changes the group does not break the
            // loop.
            for (AcbTask task : new ArrayList<>(group)) {
                task.start();
                AcbLog.d("Start task:" + task);
            }
        }
        AcbLog.d("Wait List:" + waitList.size() + "  Work List:" + workList.size());
    }

    /**
     * Drops waiting groups without cancelling them, then cancels running tasks one by one; each
     * cancel removes its task from the group through release, which is what shrinks the lists and
     * ends both loops.
     */
    public void cleanDispatcher() {
        waitList.clear();
        while (!workList.isEmpty()) {
            List<AcbTask> list = workList.get(0);
            while (!list.isEmpty()) {
                AcbTask task = list.get(0);
                task.cancel();
            }
        }
    }

    public void cleanPendingTasks() {
        waitList.clear();
    }

    public boolean containsTask(Object tag) {
        for (List<AcbTask> group : workList) {
            for (AcbTask task : group) {
                if (task.getTag() != null && task.getTag().equals(tag)) {
                    return true;
                }
            }
        }
        for (List<AcbTask> group : waitList) {
            for (AcbTask task : group) {
                if (task.getTag() != null && task.getTag().equals(tag)) {
                    return true;
                }
            }
        }
        return false;
    }

    public int getSize() {
        return size;
    }

    public List<AcbTask> getTasks(Object tag) {
        List<AcbTask> array = new ArrayList<AcbTask>();
        for (List<AcbTask> group : workList) {
            for (AcbTask task : group) {
                if (task.getTag() != null && task.getTag().equals(tag)) {
                    array.add(task);
                }
            }
        }
        for (List<AcbTask> group : waitList) {
            for (AcbTask task : group) {
                if (task.getTag() != null && task.getTag().equals(tag)) {
                    array.add(task);
                }
            }
        }
        return array;
    }

    public int getTotalCount() {
        int count = 0;
        for (List<AcbTask> group : workList) {
            count += group.size();
        }
        count += waitList.size();
        return count;
    }

    public void pause() {
        paused = true;
    }

    public void removeTask(AcbTask task) {
        if (!removeFromList(task, workList)) {
            removeFromList(task, waitList);
        }
        if (workList.isEmpty() && waitList.isEmpty()) {
            AcbLog.d("Task dispatcher becomes empty.");
        }
        if (timer != null) {
            timer.cancel();
        }
        // Cancelling the previous timer first collapses several removals in a row into one posted
        // dispatch, which runs even when autoDispatch is false.
        timer = new AcbTaskTimer();
        timer.runAsync(new Runnable() {
            @Override
            public void run() {
                dispatch();
            }
        });
    }

    public void removeTasks(Object tag) {
        List<AcbTask> tasks = getTasks(tag);
        for (AcbTask task : tasks) {
            task.cancel();
        }
    }

    public void resume() {
        paused = false;
        dispatch();
    }

    public void setSize(int size) {
        if (size != this.size) {
            this.size = size;
            dispatchIfAutoDispatch();
        }
    }
}

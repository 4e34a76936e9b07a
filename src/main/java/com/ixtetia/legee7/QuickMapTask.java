/*
 * A task of type Quick_Map_Task that starts an auto-clean with the remote task and work state it
 * was built with. It starts either at once or when eltadorReadyForNextTask is called. Later work
 * states are forwarded only once init has finished, and stopTask stops cleaning.
 */
package com.ixtetia.legee7;

public class QuickMapTask extends EltadorTask {

    public QuickMapTask(int remoteTask, int workState, Eltador eltador) {
        super(remoteTask,workState,eltador);
        taskType = TaskType.Quick_Map_Task;
        // Cleaning starts at once only if init has finished. eltadorReadyForNextTask starts it
        // without checking.
        if(mEltador.isEltadorInitFinished()) {
            mEltador.doAutoCleanTask(mRemoteTask, mWorkState);
        }
    }

    @Override
    protected void processNewWorkState(int workState) {
        // Work states that arrive before init has finished are dropped, not queued.
        if(mEltador.isEltadorInitFinished()) {
            mEltador.updateRobotWorkState(workState);
        }
    }

    @Override
    public void stopTask() {
        mEltador.StopClean();
    }

    @Override
    public void eltadorReadyForNextTask() {
        mEltador.doAutoCleanTask(mRemoteTask, mWorkState);
    }
}

package com.ixtetia.legee7;

public class AutoCleanTask extends EltadorTask {
    /**
     * Starts cleaning at once only when init has finished. eltadorReadyForNextTask starts it with no
     * such check.
     */
    public AutoCleanTask(int remoteTask, int workState, Eltador robot) {
        super(remoteTask, workState,  robot);
        taskType = TaskType.Auto_Scan_Task;
        if(mEltador.isEltadorInitFinished())
            mEltador.doAutoCleanTask(mRemoteTask, mWorkState);
    }

    @Override
    protected void processNewWorkState(int workState) {
        if(mEltador.isEltadorInitFinished())
          mEltador.updateRobotWorkState(workState);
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

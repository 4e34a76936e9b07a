/*
 * A task of type Polish_Task that clears the eltador's bitmap when built and does nothing on
 * work-state changes or on stop.
 */
package com.ixtetia.legee7;

public class PolishTask extends EltadorTask {

    public PolishTask(int remoteTask, int workState, Eltador eltador) {
        super(remoteTask,workState,eltador);
        taskType = TaskType.Polish_Task;

        eltador.cleanBitmap();

    }


    @Override
    protected void processNewWorkState(int workState) {
    }

    @Override
    public void stopTask() {
    }
}

package com.ixtetia.legee7;

public class StrongTask extends EltadorTask {
    /**
     * Creating a strong task always clears the eltador bitmap. The work-state and stop hooks do
     * nothing.
     */
    public StrongTask(int sn, int max_Retry_Count, Eltador eltador) {
        super(sn, max_Retry_Count, eltador);
        taskType = TaskType.Strong_Task;
        eltador.cleanBitmap();
    }

    @Override
    protected void processNewWorkState(int new_WorkState) {

    }

    @Override
    public void stopTask() {

    }
}

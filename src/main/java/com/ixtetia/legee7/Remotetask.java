/*
 * Marks a task as a remote-control task that ignores work-state updates and stop requests.
 */
package com.ixtetia.legee7;

public class Remotetask extends EltadorTask{

    public Remotetask(int bStartTask, int robotSnId, Eltador eltador)
    {
        super(bStartTask, robotSnId, eltador);
        taskType = TaskType.Remote_Task;
    }

    @Override
    protected void processNewWorkState(int workState) {

    }

    @Override
    public void stopTask(){

    }

}

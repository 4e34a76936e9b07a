/*
 * Task tagged Home_Task, so isHomeTask returns true; its work-state and stop hooks do nothing.
 */
package com.ixtetia.legee7;

public class HomeTask extends EltadorTask {
	public HomeTask(int remoteTask, int workState, Eltador eltador) {
		super(remoteTask, workState, eltador);
		taskType = TaskType.Home_Task;
	}

	protected void processNewWorkState(int WorkState) {
	}

	@Override
	public void stopTask() {
	}
}

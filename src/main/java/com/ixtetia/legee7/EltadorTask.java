/*
 * Holds one device task: a remote command code, the current work state, the device it runs on, and
 * a TaskType tag that only subclass constructors change. The query methods compare mRemoteTask
 * against the TASK_ codes, mWorkState against the WORK_STATE_ codes, and taskType against the
 * enum. updateWorkState stores the new state and then calls the overridable processNewWorkState
 * hook. In this class that hook, stopTask and eltadorReadyForNextTask all do nothing.
 */
package com.ixtetia.legee7;

public class EltadorTask {
	/**
	 * Remote command codes that isParallelScanTask, isSpotTask and isAutoScanTask compare with
	 * mRemoteTask; unlike the work-state codes below, these are instance constants.
	 */
	protected final int TASK_NONE = -1;
	protected final int TASK_AUTOCLEAN = 0;
	protected final int TASK_SCAN = 1;
	protected final int TASK_COAST = 2;
	protected final int TASK_SPOT = 3;
	protected final int TASK_HOME = 4;
	protected final int TASK_FORWARD = 5;
	protected final int TASK_BACKWARD = 6;
	protected final int TASK_LEFT = 7;
	protected final int TASK_RIGHT = 8;
	protected final int TASK_PAUSE = 9;
	protected final int TASK_STOP = 10;

	/**
	 * Work-state codes for mWorkState; of these, only WORK_STATE_PAUSE is tested here, by isPause.
	 */
	protected final static int WORK_STATE_ALIGNING = 0;
	protected final static int WORK_STATE_SCANNING = 1;
	protected final static int WORK_STATE_COASTING = 2;
	protected final static int WORK_STATE_SPOTING = 3;
	protected final static int WORK_STATE_HOMING = 4;
	protected final static int WORK_STATE_DOCKED = 5;
	protected final static int WORK_STATE_PAUSE = 6;
	protected final static int WORK_STATE_STOP = 7;
	protected final static int WORK_STATE_REMOTING = 8;

	/**
	 * The tag is separate from mRemoteTask, so a HomeTask reports isHomeTask true whatever remote
	 * code it was built with.
	 */
	public enum TaskType {
		NONE_TASK,
		Auto_Scan_Task,
		Coast_Scan_Task,
		Home_Task,
		Remote_Task,
		Polish_Task,
		Strong_Task,
		Quick_Map_Task,
	}

	/**
	 * Stays NONE_TASK unless a subclass constructor assigns it, so every taskType check returns
	 * false on a plain EltadorTask.
	 */
	TaskType taskType = TaskType.NONE_TASK;

	int mRemoteTask;
	int mWorkState;
	Eltador mEltador;

	public EltadorTask(int remoteTask, int workState, Eltador eltador) {
		mRemoteTask = remoteTask;
		mWorkState = workState;
		mEltador = eltador;
	}

	/**
	 * Assigning the field first means a processNewWorkState override that reads mWorkState already
	 * sees the new value.
	 */
	public void updateWorkState(int workState) {
		mWorkState = workState;
		processNewWorkState(workState);
	}

	/**
	 * True only for remote code TASK_SCAN (1); isScanTask reads taskType instead.
	 */
	public boolean isParallelScanTask() {
		return mRemoteTask == TASK_SCAN;
	}

	public boolean isSpotTask() {
		return mRemoteTask == TASK_SPOT;
	}

	public boolean isAutoScanTask() {
		return mRemoteTask == TASK_AUTOCLEAN;
	}

	public boolean isScanTask() {
		return taskType == TaskType.Auto_Scan_Task;
	}

	public boolean isHomeTask() {
		return taskType == TaskType.Home_Task;
	}

	public boolean isRemoteTask() {
		return taskType == TaskType.Remote_Task;
	}

	public boolean isCoastTask() {
		return taskType == TaskType.Coast_Scan_Task;
	}

	public boolean isQuickMapTask() {
		return taskType == TaskType.Quick_Map_Task;
	}

	public boolean isPause() {
		return mWorkState == WORK_STATE_PAUSE;
	}

	public boolean isStrongTask()	{
		return taskType == TaskType.Strong_Task;
	}

	public boolean isPolishTask() {
		return taskType == TaskType.Polish_Task;
	}

	/**
	 * Empty hook that subclasses may override.
	 */
	public void eltadorReadyForNextTask() {
    }

	public void stopTask() {
	}

	protected void processNewWorkState(int WorkState) {
	}
}

/*
 * A coast-scan task that sets its type and clears the bitmap on construction; state updates and
 * stopping do nothing.
 */
package com.ixtetia.legee7;

public class CoastTask extends EltadorTask{

	public CoastTask(int nTaskID, int nState, Eltador eltador) {
		super(nTaskID, nState, eltador);
		
		taskType = TaskType.Coast_Scan_Task;
		
		eltador.cleanBitmap();
	}

	@Override
	protected void processNewWorkState(int m_State) {

	}

	@Override
	public void stopTask() {

	}

}

package org.op.tools.app.undo;

import java.util.ArrayDeque;
import java.util.Deque;

/** Thread-safe undo manager: pushing a step clears the redo stack. */
public class UndoRedo{

	private final Deque<UndoRedoStep> undos = new ArrayDeque<UndoRedoStep>();
	private final Deque<UndoRedoStep> redos = new ArrayDeque<UndoRedoStep>();

	public synchronized void push(final UndoRedoStep step){
		undos.push(step);
		redos.clear();
	}

	/** undoes the last step; does nothing when there is none */
	public void undo(){
		final UndoRedoStep step;
		synchronized (this){
			step = undos.poll();
			if (step==null){
				return;
			}
			redos.push(step);
		}
		step.undo();
	}

	/** redoes the last undone step; does nothing when there is none */
	public void redo(){
		final UndoRedoStep step;
		synchronized (this){
			step = redos.poll();
			if (step==null){
				return;
			}
			undos.push(step);
		}
		step.redo();
	}

}

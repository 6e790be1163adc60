/*
 * Checks that UndoRedo undoes newest first and that redo replays the last undone step. Undo or
 * redo with nothing to act on records nothing, and pushing a new step drops the redo history.
 */
package org.op.tools.app.undo;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class UndoRedoTest{

	private final List<String> done = new ArrayList<String>();

	private UndoRedoStep step(final String name){
		return new UndoRedoStep(){
			@Override
			public void undo(){
				done.add("undo "+name);
			}

			@Override
			public void redo(){
				done.add("redo "+name);
			}
		};
	}

	@Test
	public void undoRedoOrderAndPushClearsRedo(){
		final UndoRedo ur = new UndoRedo();
		ur.undo();
		ur.redo();
		ur.push(step("a"));
		ur.push(step("b"));
		ur.undo();
		ur.undo();
		ur.undo();
		ur.redo();
		// Pushing c after a was redone discards b, so the next redo records nothing and the next
		// undo hits c.
		ur.push(step("c"));
		ur.redo();
		ur.undo();
		assertEquals("[undo b, undo a, redo a, undo c]", done.toString());
	}

}

/*
 * Immutable description of one input field: its order, label, whether it is multiline, its default
 * answer and whether it can be edited.
 */
package org.op.tools.fx.dialogs;

public class InputDescriptor {
	public final Integer order;
	public final String label;
	public final boolean multiline;
	public final String defaultAnswer;
	public final boolean editable;
	public InputDescriptor(int order, String label, boolean multiline, String defaultAnswer, boolean editable) {
		this.order = order;
		this.label = label;
		this.multiline = multiline;
		this.defaultAnswer = defaultAnswer;
		this.editable = editable;
	}
}

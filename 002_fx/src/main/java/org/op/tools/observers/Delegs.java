package org.op.tools.observers;

/** Observer types used in observer lists. */
public final class Delegs{

	private Delegs(){
	}

	public interface VoidObserver{
		void invoke();
	}

	public interface DoubleObserver{
		void invoke(double value);
	}

	public interface StringObserver{
		void invoke(String s);
	}

	/** error is null on success */
	public interface ExceptionObserver{
		void invoke(Exception error);
	}

}

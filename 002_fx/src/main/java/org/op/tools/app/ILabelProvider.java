package org.op.tools.app;

/** Provides the localized UI text for a key. */
public interface ILabelProvider{

	String getLabel(String id);

}

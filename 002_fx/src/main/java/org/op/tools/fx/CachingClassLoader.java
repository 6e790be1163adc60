package org.op.tools.fx;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends every lookup to the given loader and remembers the result per class name, misses included,
 * so repeated FXML loads don't query the parent again.
 */
public class CachingClassLoader extends ClassLoader {

	/**
	 * A null value marks a name that failed before; containsKey, not get, tells a remembered miss
	 * from a name never asked for.
	 */
	private final Map<String,Class> classCache; // Map of loaded classes
	private final ClassLoader parent;

	public CachingClassLoader(final ClassLoader parent){
		classCache = new HashMap<>();
		this.parent = parent;
	}

	/**
	 * Assertion settings are forwarded because the parent is the loader that actually defines the
	 * classes.
	 */
	@Override
	public void clearAssertionStatus(){
		parent.clearAssertionStatus();
	}

	/** Finds the specified class, returns null if it cannot be loaded. */
	@Override
	protected Class<?> findClass(final String className)
			throws ClassNotFoundException {

		// Check if we already looked up this class
		if (classCache.containsKey(className)){
			// Return the cached class (null if it was not found before)
			return classCache.get(className);
		}

		// A failed lookup is cached as null, so that class stays unfound for the lifetime of this
		// loader.
		try {
			// Load the class using the parent classloader
			final Class cls = parent.loadClass(className);
			// Put the class into the class cache
			classCache.put(className, cls);
			return cls;
		} catch (final ClassNotFoundException e) {
			// Remember that this class could not be found
			classCache.put(className, null);
		}
		return null;
	}


	@Override
	public URL getResource(final String name){
		return parent.getResource(name);
	}

	@Override
	public Enumeration<URL> getResources(final String name) throws IOException{
		return parent.getResources(name);
	}

	@Override
	public Class<?> loadClass(final String name) throws ClassNotFoundException{
		// findClass returns null for a miss; this turns it back into the exception callers of
		// loadClass expect.
		final Class cls = findClass(name);
		if (cls==null){
			throw new ClassNotFoundException(name);
		}
		return cls;
	}

	@Override
	public void setClassAssertionStatus(final String className, final boolean enabled){
		parent.setClassAssertionStatus(className, enabled);
	}

	@Override
	public void setDefaultAssertionStatus(final boolean enabled){
		parent.setDefaultAssertionStatus(enabled);
	}

	@Override
	public void setPackageAssertionStatus(final String packageName, final boolean enabled){
		parent.setPackageAssertionStatus(packageName, enabled);
	}

	@Override
	public String toString(){
		return parent.toString();
	}
}

/*
 * Converts objects to Java serialization bytes in memory, and getObject turns those bytes back
 * into an object.
 */
package org.op.tools.misc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** Java serialization to and from bytes. */
public class SerializerTools{

	public static byte[] getBytes(final Object o) throws IOException{
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(bos)){
			oos.writeObject(o);
		}
		// Read only after the try has closed the stream, since closing flushes the buffered data
		// into bos.
		return bos.toByteArray();
	}

	/** the deserialized object, null for null or no bytes */
	public static Object getObject(final byte[] b) throws IOException, ClassNotFoundException{
		// Empty input returns null before ObjectInputStream tries to read a stream header.
		if (b==null || b.length==0){
			return null;
		}
		try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(b))){
			return ois.readObject();
		}
	}

}

/*
 * Keeps one application log. Every line goes to System.err and into an in-memory session buffer,
 * and also to a UTF-8 file once setLogPath has opened one. setLogPath writes the buffered lines
 * first, so text logged before the path was known still reaches the file. All state is guarded by
 * the instance monitor through synchronized methods.
 */
package org.op.tools.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.op.tools.misc.StringTools;

/**
 * Application log. Lines are kept in memory until setLogPath() is called, then appended to
 * &lt;path&gt;/&lt;prefix&gt;.txt. Every line also goes to System.err.
 */
public class Logger{

	//---------------------------------------- CLASS -------------------------------------------------------
	private static final Logger instance = new Logger();

	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
	private static final int MAX_SESSION_CHARS = 1000000;
	private static final long MAX_FILE_BYTES = 5000000;

	public static Logger getLogger(){
		return instance;
	}

	//---------------------------------------- OBJECT ------------------------------------------------------
	private final StringBuilder session = new StringBuilder();
	private String prefix = "log";
	private Writer writer = null;

	private Logger(){
	}

	public synchronized void log(final String msg){
		final String line = LocalDateTime.now().format(TIME)+" "+msg+"\n";
		System.err.print(line);
		// The buffer is bounded by halving: at 1,000,001 chars the oldest 500,000 are dropped
		// before appending, and the cut may fall inside a line.
		if (session.length()>MAX_SESSION_CHARS){
			session.delete(0, session.length()/2);
		}
		session.append(line);
		if (writer!=null){
			try{
				writer.write(line);
				writer.flush();
			}catch (IOException ex){
				// After a write error the writer is dropped, so later lines go only to stderr and
				// memory until setLogPath is called again.
				closeWriter();
				System.err.println(StringTools.toStringWithStackTrace(ex));
			}
		}
	}

	/**
	 * Not synchronized itself, but the whole line is written inside the synchronized log(String).
	 */
	public void log(final Throwable t){
		log(StringTools.toStringWithStackTrace(t));
	}

	/** the text logged in this session */
	public synchronized String getFullMessage(){
		return session.toString();
	}

	public synchronized void setFilenamePrefix(final String prefix){
		// Takes effect only at the next setLogPath call.
		this.prefix = prefix;
	}

	/** starts writing to &lt;dir&gt;/&lt;prefix&gt;.txt, beginning with the lines logged so far */
	public synchronized void setLogPath(final String dir){
		// Closing first lets a repeat call switch to another folder.
		closeWriter();
		if (dir==null){
			return;
		}
		try{
			final File folder = new File(dir);
			folder.mkdirs();
			final File file = new File(folder, prefix+".txt");
			// A file under 5,000,000 bytes is appended to. A larger one is overwritten from the
			// start, and a missing file has length 0, so it is created.
			final boolean append = file.length()<MAX_FILE_BYTES;
			writer = new OutputStreamWriter(new FileOutputStream(file, append), StandardCharsets.UTF_8);
			writer.write(session.toString());
			writer.flush();
		}catch (IOException ex){
			closeWriter();
			System.err.println(StringTools.toStringWithStackTrace(ex));
		}
	}

	/** flushes and closes the log file; later lines are kept in memory */
	public synchronized void finish(){
		closeWriter();
	}

	private void closeWriter(){
		if (writer!=null){
			try{
				writer.close();
			}catch (IOException ex){
				System.err.println(StringTools.toStringWithStackTrace(ex));
			}
			writer = null;
		}
	}

}

package org.op.tools.db;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.Semaphore;

import org.op.tools.app.JavaApplication;

/** The application's SQLite database: one shared connection, opened on demand. */
public class DbTools{

	private static String dbFilePath = null;
	private static Connection connection = null;

	private static final Semaphore sema = new Semaphore(1);
	private static volatile Thread semaHolder = null;

	public static synchronized void setDbFilePath(final String path){
		if (dbFilePath!=null && !dbFilePath.equals(path)){
			closeConnection();
		}
		dbFilePath = path;
	}

	public static synchronized boolean dbFileExists(){
		return dbFilePath!=null && new File(dbFilePath).isFile();
	}

	/** closes the connection and deletes the database file */
	public static synchronized void deleteDbFile() throws IOException{
		closeConnection();
		if (dbFilePath!=null){
			Files.deleteIfExists(new File(dbFilePath).toPath());
		}
	}

	/** the shared connection (callers don't close it), creating the file and its folder when missing; null on error */
	public static synchronized Connection getConnection(){
		try{
			if (connection==null || connection.isClosed()){
				final File parent = new File(dbFilePath).getAbsoluteFile().getParentFile();
				if (parent!=null){
					parent.mkdirs();
				}
				connection = DriverManager.getConnection("jdbc:sqlite:"+dbFilePath);
			}
			return connection;
		}catch (Exception ex){
			JavaApplication.log(ex);
			return null;
		}
	}

	public static void close(final Statement s){
		if (s!=null){
			try{
				s.close();
			}catch (SQLException ex){
				JavaApplication.log(ex);
			}
		}
	}

	public static void close(final ResultSet rs){
		if (rs!=null){
			try{
				rs.close();
			}catch (SQLException ex){
				JavaApplication.log(ex);
			}
		}
	}

	/** blocks until the job data lock is free; false only when interrupted */
	public static boolean semaAcquire(){
		try{
			sema.acquire();
		}catch (InterruptedException ex){
			Thread.currentThread().interrupt();
			return false;
		}
		semaHolder = Thread.currentThread();
		return true;
	}

	/** frees the lock if the calling thread holds it, so a release after a failed acquire changes nothing */
	public static void semaRelease(){
		if (semaHolder==Thread.currentThread()){
			semaHolder = null;
			sema.release();
		}
	}

	private static void closeConnection(){
		if (connection!=null){
			try{
				connection.close();
			}catch (SQLException ex){
				JavaApplication.log(ex);
			}
			connection = null;
		}
	}

}

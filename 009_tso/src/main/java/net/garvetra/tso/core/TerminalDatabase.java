/*
 * Opens the terminal's embedded HSQLDB database under the home directory, creates or upgrades it
 * from the classpath scripts /db_N.sql, and keeps a small pool of open connections. startModule,
 * or configuratorStart in the configurator, must run first because it fills the pool.
 * getConnection then lends pooled connections wrapped in a proxy whose close puts them back
 * instead of closing them. The single instance is the monitor shared by getConnection, the proxy
 * and shutdownDb, and it tracks which threads wait for a connection and which hold one. stopModule
 * interrupts the waiting threads and then shuts the database down through the first pooled
 * connection.
 */
package net.garvetra.tso.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Wrapper;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.config.app.Configurator;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.ui.annotations.UiAutowire;

/**	Service for managing database connections.<P>
 * 	The terminal HSQLDB database is accessed via this module. It creates or upgrades the database
 *  on startup and implements connections pooling at application level.
 * 	@see AppModule
 */
public class TerminalDatabase implements AppModule {
	
	@UiAutowire
	private ProgressWindow progress;
	
	/**
	 * Idle connections only. A borrowed connection is taken off the front and comes back at the
	 * tail when its proxy is closed.
	 */
	private LinkedList<Connection> connections = new LinkedList<Connection>();
	/**
	 * Number of connections startModule tries to open. configuratorStart opens just one.
	 */
	public static int connectionsLimit = 4;
	/**
	 * Set by the most recent constructor. The static getConnection and the proxy work through it,
	 * so getConnection before construction fails with an SQLException.
	 */
	private static TerminalDatabase instance;
	
	/**
	 * Threads currently waiting inside getConnection. stopModule interrupts them so they stop
	 * waiting before the database is shut down.
	 */
	private Set<Thread> lockedThreads = new HashSet<Thread>();
	/**
	 * Threads holding a borrowed connection. A thread in this set that asks for a second
	 * connection is refused at once instead of waiting for one it holds itself.
	 */
	private Set<Thread> acquirerThreads = new HashSet<Thread>();
	private boolean locked;
	
	public TerminalDatabase(){
		instance = this;
	}
	
	@Override
	public void preStartModule() {
		// The progress window may not be injected. The one step added here is completed by stepIt
		// at the end of startModule.
		if(progress != null){
			progress.addSteps(1);
		}
	}

	@Override
	public void startModule() throws ConfigurationException {
		if(progress != null){
		  progress.setProgressText(this, TextResources.getString("progress.database_init"));
		}
		String dbName;
		try {
			// Canonicalizing gives an absolute path, so the JDBC URL does not depend on the
			// working directory.
			dbName = new File(Main.homePath, "db/terminal").getAbsoluteFile().getCanonicalFile().getPath();
		} catch (IOException e) {
			throw new ConfigurationException(e.getMessage(), e);
		}
		Connection connection = null;
		try {
			// With ifexists=true the open fails when no database exists, and that failure is how a
			// missing database is detected.
			connection = DriverManager.getConnection("jdbc:hsqldb:" + dbName + ";ifexists=true");
		} catch (SQLException e) {
			Main.logger.info("Database doesn't exist");
		}
		// An existing database is assumed to be at version 1. If the version table can't be read,
		// the error is swallowed and scripts run from db_2 onward. Version 0 marks a newly created
		// database, so every script from db_1 runs.
		int version = 1;
		if (connection == null) {
			try {
				Main.logger.info("Creating new database...");
				connection = DriverManager.getConnection("jdbc:hsqldb:" + dbName);
				version = 0;
			} catch (SQLException e) {
				throw new ConfigurationException("Error creating database", e);
			}
		}
		try (Statement stmt = connection.createStatement()) {
			if (version != 0) {
				try (ResultSet rs = stmt.executeQuery("select version from version")) {
					if (rs.next())
						version = rs.getInt(1);
				} catch (SQLException ex) {
				}
			}
			// Example: a stored version of 3 runs db_4.sql, db_5.sql and so on, in order, until a
			// script number is missing.
			List<String> tasks = getInitStatements(version);
			for (String sql : tasks) {
				try {
					stmt.execute(sql);
				} catch (SQLException ex) {
					Main.logger.error("Error upgrading database. SQL: {}", sql);
					throw ex;
				}
			}
		} catch (SQLException e) {
			// On any failed statement the first connection is closed and nothing is pooled, so
			// isReady stays false.
			try { connection.close(); } catch (SQLException ex) { }
			throw new ConfigurationException("Error upgrading database", e);
		}
		connections.add(connection);
		// With a limit of 4, this opens three more connections. A failed one is logged as #2 to #4
		// and the pool is simply smaller.
		for(int i = 0; i < connectionsLimit - 1; ++i){
			try {
				connections.add(DriverManager.getConnection("jdbc:hsqldb:" + dbName + ";ifexists=true"));
			} catch (SQLException e) {
				Main.logger.warn("Couldn't create DB connection #" + (i + 2));
			}
		}
		if(progress != null){
		  progress.stepIt();
		}
	}

	
	/**
	 * Creates and fully initializes the database only when it does not exist yet. An existing
	 * database is used as is, with no version check. Only one connection is pooled.
	 */
	public void configuratorStart() throws ConfigurationException{
		String dbName;
		try {
			dbName = new File(Main.homePath, "db/terminal").getAbsoluteFile().getCanonicalFile().getPath();
		} catch (IOException e) {
			throw new ConfigurationException("Internal error");
		}
		Connection connection = null;
		try {
			connection = DriverManager.getConnection("jdbc:hsqldb:" + dbName + ";ifexists=true");
		} catch (SQLException e) {
			Configurator.logger.info("Database doesn't exists. Creating new");
		}
		if (connection == null) {
			try{
				connection = DriverManager.getConnection("jdbc:hsqldb:" + dbName);
				try(Statement stmt = connection.createStatement()) {
					List<String> tasks = getInitStatements(0);
					for (String sql : tasks) {
						stmt.execute(sql);
					}
				} 
			} catch (SQLException e) {
				if (connection != null) { try { connection.close(); } catch (SQLException ex) { } }
				throw new ConfigurationException("Error creating database", e);
			}
		}
		connections.add(connection);
	}
	
	/**
	 * True once startup has pooled a connection, but also false while every pooled connection is
	 * lent out.
	 */
	public boolean isReady(){
		return !connections.isEmpty();
	}
	
	/** Reads upgrade scripts /db_N.sql starting from the version after the current one.
	 * Statements in a script are separated by blank lines.
	 */
	private List<String> getInitStatements(int currentVersion) {
		List<String> statements = new ArrayList<String>();
		// The loop has no upper bound and stops at the first missing script number, so script
		// numbers must have no gaps.
		for (int i = currentVersion + 1; ; ++i) {
			InputStream input = getClass().getResourceAsStream(String.format("/db_%d.sql", i));
			if (input == null)
				break;
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"))) {
				StringBuilder sql = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					// A blank or whitespace-only line ends a statement. Several blank lines in a
					// row add no empty statements.
					if (line.trim().isEmpty()) {
						if (sql.length() > 0) {
							statements.add(sql.toString());
							sql.delete(0, sql.length());
						}
					} else {
						sql.append(line);
						sql.append("\n");
					}
				}
				// The last statement needs no trailing blank line.
				if (sql.length() > 0)
					statements.add(sql.toString());
			} catch (FileNotFoundException ex) {
				// A read error stops the scan, and the statements collected so far are still
				// returned.
				break;
			} catch (IOException ex) {
				Main.logger.error("Error reading db upgrade pack " + i, ex);
				break;
			}
		}
		return statements;
	}
	
	public void shutdownDb() throws SQLException{
		Main.logger.info("Shutting down database...");
		synchronized(instance){
		  // Starts at index 1 because the first connection is kept to issue SHUTDOWN COMPACT. Only
		  // idle connections are in this list, so borrowed ones are not closed here.
		  for(int i = 1; i < connections.size(); ++i){
			  try {
				  connections.get(i).close();
			  } catch (SQLException e) {
				  Main.logger.warn("Error closing connection #" + (i + 1), e);
			  }
		  }
		  if(connections.isEmpty()){
			  Main.logger.warn("No pooled connection available to shut down the database");
			  return;
		  }
		  try {
			  try(Statement stmt = connections.get(0).createStatement()) {
				  stmt.execute("SHUTDOWN COMPACT");
			  }
			  connections.get(0).close();
		  } catch (SQLException e) {
			  Main.logger.warn("Error closing connection #1", e);
		  }
		}
	}

	@Override
	public void stopModule() {
		// Interrupting the waiters makes their wait throw, which getConnection turns into an
		// SQLException, before the pool is shut down.
		synchronized(this){
		  for(Thread t : lockedThreads){
			  t.interrupt();
		  }
		}
		try {
			shutdownDb();
		} catch (SQLException e) {
			Main.logger.error("Error closing database", e);
		}
	}
	
	
	public static Connection getConnection() throws SQLException{
		if(instance == null){
			throw new SQLException("No connection to the database");
		}
		synchronized(instance){
			long waitStart = System.currentTimeMillis();
			// A thread that already holds a connection and asks again would wait on itself, so it
			// gets an SQLException instead.
			if(instance.acquirerThreads.contains(Thread.currentThread())){
				throw new SQLException("Database connection inner deadlock detected! Locker thread: " + Thread.currentThread().getName() + " waiting threads: " + instance.lockedThreads);
			}
			// The pool is rechecked after every wake, because another thread may take the returned
			// connection first. wait(1000) wakes at least once a second so the 5000 ms limit is
			// checked. Example: if the pool stays empty, the thread gives up on the first check
			// after 5 seconds have passed.
			while(instance.connections.isEmpty()){
				try {
					Main.logger.trace("Thread {} waits for database connection release. Acquirers: {}", 
							Thread.currentThread(), instance.acquirerThreads);
					instance.lockedThreads.add(Thread.currentThread());
					instance.wait(1000);
				} catch (InterruptedException e) {
					instance.lockedThreads.remove(Thread.currentThread());
					throw new SQLException("Couldn't acquire database connection", e);
				}
				if(System.currentTimeMillis() - waitStart > 5000){
					instance.lockedThreads.remove(Thread.currentThread());
					throw new SQLException("Database lock wait time exceeded. Possible deadlock!");
				}
			}
			Main.logger.trace("Thread {} acquired database connection", Thread.currentThread());
			instance.lockedThreads.remove(Thread.currentThread());
			instance.acquirerThreads.add(Thread.currentThread());
			// The oldest idle connection is taken while close appends at the tail, so connections
			// are used in rotation.
			Connection pooled = instance.connections.pollFirst();
			
			// Callers get only the proxy, so closing it returns the pooled connection instead of
			// closing it.
			return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), 
					new Class<?>[]{Connection.class, AutoCloseable.class, Wrapper.class}, 
					new ConnectionProxy(pooled));
		}
	}
	
	/** Returns the pooled connection back to the pool on close instead of closing it. */
	private static class ConnectionProxy implements InvocationHandler{

		/**
		 * Per-proxy flag. Once closed, every call on this proxy throws, including a second close,
		 * so a connection can't be returned twice or used after it went back to the pool.
		 */
		private boolean closed;
		private Connection connection;
		
		public ConnectionProxy(Connection connection){
			this.connection = connection;
		}
		
		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			if(closed){
				throw new SQLException("Connection is closed");
			}
			// Matched by method name alone, so the connection's own close is never called while it
			// is pooled.
			if(method.getName().equals("close")){
				closed = true;
				synchronized(TerminalDatabase.instance){
					// Removes the thread that calls close, so a borrower leaves the set only when
					// it closes the proxy itself.
					TerminalDatabase.instance.acquirerThreads.remove(Thread.currentThread());
					Main.logger.trace("Thread {} released database connection", Thread.currentThread());
					TerminalDatabase.instance.connections.addLast(connection);
					// Wakes the threads waiting in getConnection so they can recheck the pool.
					TerminalDatabase.instance.notifyAll();
				}
				return null;
			}
			else{
				try{
				  return method.invoke(connection, args);
				}
				catch(InvocationTargetException e){
					// Unwraps the reflective wrapper so callers see the driver's own exception.
					throw e.getCause();
				}
			}
		}
	}

}

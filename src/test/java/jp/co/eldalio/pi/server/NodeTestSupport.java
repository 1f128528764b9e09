/*
 * Builds a new database once per test run, before any Spring context opens it. It wipes the
 * database folder, initialises the store, saves the system config and saves a node config whose
 * BroadcastAddress is 127.0.0.1. Test classes call prepare from @BeforeAll. The static flag keeps
 * a later class from wiping the database that an already running context uses.
 */
package jp.co.eldalio.pi.server;

import java.io.File;

import jp.co.eldalio.pi.EldalioPiNode;
import jp.co.eldalio.pi.SysRuntime;
import jp.co.eldalio.pi.db.DatabaseManager;
import jp.co.eldalio.pi.db.dao.NodeDao;
import jp.co.eldalio.pi.db.dao.SystemDao;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.springframework.util.FileSystemUtils;

/**
 * Prepares a new database before the application starts, with the node's BroadcastAddress on
 * this machine so that no test sends to the LAN.
 */
public final class NodeTestSupport {

	public static final String DB_PATH = "./database/EldalioPi.db";

	private static boolean prepared;

	/** Held so that its finalizer, which deregisters the JDBC drivers, never runs in the test. */
	private static EldalioPiNode installer;

	private NodeTestSupport() {}

	/**
	 * Creates the database once per test run, before the first application context starts.
	 */
	public static synchronized void prepare() throws Exception {
		if (prepared) return;
		// Removes the whole parent folder of DB_PATH, not only the database file, so nothing from
		// an earlier run is left.
		FileSystemUtils.deleteRecursively(new File(DB_PATH).getParentFile());
		DatabaseManager.init(DB_PATH);
		// the install SysRuntime.init does on a new database, with BroadcastAddress added
		SystemDao.saveConfig(SysRuntime.getConfig());
		installer = new EldalioPiNode();
		// Starts from the defaults of a new EldalioPiNode, so only BroadcastAddress differs from a
		// plain install.
		MapParams nodeConfig = installer.getConfig();
		nodeConfig.setString("BroadcastAddress", "127.0.0.1");
		NodeDao.saveConfig(nodeConfig);
		// Set only after every step has succeeded; if a step throws, the next call tries the whole
		// preparation again.
		prepared = true;
	}
}

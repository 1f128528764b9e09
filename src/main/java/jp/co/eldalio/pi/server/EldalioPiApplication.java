/*
 * Starts the Spring Boot application either standalone through main or inside a servlet container
 * through configure, and ties SysRuntime's lifecycle to this bean's lifecycle. After injection,
 * init hands the app.develop flag to SysRuntime and then calls init and start, and stop calls
 * SysRuntime.stop at shutdown.
 */
package jp.co.eldalio.pi.server;

import java.security.Security;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import jp.co.eldalio.pi.SysRuntime;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;

/**
 * Both main and configure register the Bouncy Castle provider, since the servlet-container path
 * through configure never runs main.
 */
@SpringBootApplication
public class EldalioPiApplication extends SpringBootServletInitializer {
	
	private static final Log LOGGER = LogFactory.getLog(EldalioPiApplication.class);
	
	/**
	 * The placeholder has no default, so app.develop must be set in configuration or Spring cannot
	 * resolve it.
	 */
	@Value("${app.develop}")
	private boolean developmentMode;

	@Override
	protected SpringApplicationBuilder configure(SpringApplicationBuilder application) {
		LOGGER.info("Application configure.");
		Security.addProvider(new BouncyCastleProvider());
		return application.sources(EldalioPiApplication.class);
	}

	@PostConstruct
	public void init() {
		// The mode is set before init and start so it is already in place when they run.
		try {
			SysRuntime.setDevelopmentMode(developmentMode);
			SysRuntime.init();
			SysRuntime.start();
		} catch (Exception ex) {
			LOGGER.error("application initializing failed.", ex);
		}
	}
	
	@PreDestroy
	public void stop() {
		try {
			SysRuntime.stop();
		} catch (Exception ex) {
			// Shutdown errors are logged and swallowed so the rest of context shutdown still
			// proceeds.
			LOGGER.error("application stopping failed.", ex);
		}
	}

	public static void main(String[] args) {
		Security.addProvider(new BouncyCastleProvider());
		SpringApplication.run(EldalioPiApplication.class, args);
	}
}

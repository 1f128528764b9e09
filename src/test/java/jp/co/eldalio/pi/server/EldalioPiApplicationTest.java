package jp.co.eldalio.pi.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Map;

import jp.co.eldalio.pi.SysRuntime;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class EldalioPiApplicationTest {

	@Autowired
	private TestRestTemplate rest;

	@BeforeAll
	static void prepare() throws Exception {
		NodeTestSupport.prepare();
	}

	@Test
	void startsNodeAndAnswersPublicConfig() {
		assertTrue(new File(NodeTestSupport.DB_PATH).exists());
		assertTrue(SysRuntime.getNode().isActive());
		assertEquals("127.0.0.1", SysRuntime.getNode().getBroadcastAddress().getHostAddress());
		// The relative path works because the auto-wired TestRestTemplate resolves it against the
		// random port the embedded server picked.
		Map<?, ?> config = rest.getForObject("/pub/config", Map.class);
		assertEquals("Eldalio Pi Node", config.get("SysName"));
		assertEquals("1.21.4", config.get("Version"));
	}
}

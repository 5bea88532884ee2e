package com.evdelin.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.prironia.em.Calls;
import com.prironia.em.stubs.SnmpAgent;
import com.uzmap.pkg.uzcore.UZAppActivity;
import com.uzmap.pkg.uzcore.UZWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModuleDemoTest {

	private static final String IN_V = "1.3.6.1.4.1.38729.80.2.1.1.8.0";
	private static final String OUT_V = "1.3.6.1.4.1.38729.80.2.1.1.10.0";
	private static final String NAME = "1.3.6.1.2.1.1.5.0";
	/**
	 * The agent holds no value for this OID, so it drives the error path of a live agent.
	 */
	private static final String MISSING = "1.3.6.1.4.1.38729.80.2.1.1.99.0";

	private final ModuleDemo module = new ModuleDemo(new UZWebView(Robolectric.buildActivity(UZAppActivity.class).setup().get()));
	private SnmpAgent agent;

	@Before
	public void startAgent() throws Exception {
		// Each value is given as "oid=value".
		agent = new SnmpAgent("127.0.0.1", IN_V + "=2305", OUT_V + "=2201", NAME + "=00000004");
	}

	@After
	public void stopAgent() throws Exception {
		agent.close();
	}

	@Test
	public void getSnmpAnswersTheValueOrTheError() throws Exception {
		Calls call = new Calls("{ip:'127.0.0.1',oid:'" + NAME + "'}");
		module.jsmethod_getSnmp(call);
		assertEquals("{\"status\":1,\"result\":\"00000004\"}", call.next(20).ret.toString());

		Calls unknown = new Calls("{ip:'127.0.0.1',oid:'" + MISSING + "'}");
		module.jsmethod_getSnmp(unknown);
		assertEquals("-1", unknown.next(20).err.getString("code"));

		// No agent listens on 127.0.0.3. That gives status 0 and code -5, unlike the -1 for an
		// unknown OID on an agent that answers.
		Calls noAgent = new Calls("{ip:'127.0.0.3',oid:'" + NAME + "'}");
		module.jsmethod_getSnmp(noAgent);
		Calls.Callback answer = noAgent.next(20);
		assertEquals(0, answer.ret.getInt("status"));
		assertEquals("-5", answer.err.getString("code"));
	}

	@Test
	public void getSnmpsAnswersEveryValueInOrderOrTheFirstError() throws Exception {
		Calls call = new Calls("{ip:'127.0.0.1',oids:[{oid:'" + IN_V + "',oidshort:'80108'},{oid:'" + OUT_V + "',oidshort:'80110'}]}");
		module.jsmethod_getSnmps(call);
		assertEquals("{\"status\":1,\"result\":[{\"oid\":\"" + IN_V + "\",\"oidshort\":\"80108\",\"data\":\"2305\"},"
				+ "{\"oid\":\"" + OUT_V + "\",\"oidshort\":\"80110\",\"data\":\"2201\"}]}", call.next(20).ret.toString());

		// A single missing OID fails the whole call with code -1 and no result, even though the
		// first OID exists.
		Calls missing = new Calls("{ip:'127.0.0.1',oids:[{oid:'" + IN_V + "',oidshort:'80108'},{oid:'" + MISSING + "',oidshort:'80199'}]}");
		module.jsmethod_getSnmps(missing);
		Calls.Callback answer = missing.next(20);
		assertEquals("-1", answer.err.getString("code"));
		assertFalse(answer.ret.has("result"));

		// A call with no oids array also answers -1.
		Calls noOids = new Calls("{ip:'127.0.0.1'}");
		module.jsmethod_getSnmps(noOids);
		assertEquals("-1", noOids.next(20).err.getString("code"));
	}

	@Test
	public void setSnmpStoresIntegersAndTheBitsOfFloatsWithoutHoldingThePage() throws Exception {
		// A set to an address with no agent must return within a second, so jsmethod_setSnmp
		// doesn't wait for the agent on the calling thread.
		long start = System.currentTimeMillis();
		module.jsmethod_setSnmp(new Calls("{ip:'127.0.0.3',oid:'" + IN_V + "',datatype:'integer',datavlue:'2400'}"));
		assertTrue(System.currentTimeMillis() - start < 1000);
		module.jsmethod_setSnmp(new Calls("{ip:'127.0.0.1',oid:'" + IN_V + "',datatype:'integer',datavlue:'2400'}"));
		assertEquals(2400, valueOf(IN_V, 2400));
		// A float is stored as its IEEE 754 bits: 1.0 is 0x3F800000, which is 1065353216.
		module.jsmethod_setSnmp(new Calls("{ip:'127.0.0.1',oid:'" + OUT_V + "',datatype:'float',datavlue:'1.0'}"));
		assertEquals(1065353216, valueOf(OUT_V, 1065353216));
	}

	/** The agent's value once it is the expected one, or after ten seconds. */
	private int valueOf(String oid, int expected) throws InterruptedException {
		// The set lands after the call returns, so this polls every 100 ms, at most 100 times.
		for (int i = 0; i < 100 && agent.get(oid).toInt() != expected; i++) {
			Thread.sleep(100);
		}
		return agent.get(oid).toInt();
	}
}

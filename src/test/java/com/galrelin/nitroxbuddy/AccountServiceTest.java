/*
 * Calls AccountService directly against an AccountServerStub and checks the reply or error each
 * call hands to its callback. Every call is followed by await, which polls through
 * AccountServerStub.idleUntil until a callback has run. The first test covers registration, a
 * duplicate name, password reset for known and unknown addresses, and refused logins. The second
 * reads a product registration reply into an ordered list and checks that a failed request reaches
 * onError.
 */
package com.galrelin.nitroxbuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galrelin.common.networking.ResponseCallback;
import com.galrelin.common.security.VerifyResult;
import com.galrelin.stubs.AccountServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** AccountService against the stand-in web service (stubs/): RequestQueue hands each reply, read by TextValueReader, or its failure to the caller. */
@RunWith(RobolectricTestRunner.class)
public class AccountServiceTest {

	/**
	 * Thirty-two hex characters, passed wherever the service takes an already hashed password.
	 */
	private static final String MD5 = "0123456789abcdef0123456789abcdef";

	private final AccountServerStub server = new AccountServerStub();

	/** Records one callback; done once onSuccess or onError has run. */
	private static class Reply<T> implements ResponseCallback<T> {
		T value;
		String error;
		boolean done;

		@Override
		public void onSuccess(T result) {
			value = result;
			done = true;
		}

		@Override
		public void onError(String message) {
			error = message;
			done = true;
		}
	}

	@Before
	public void setUp() throws Exception {
		server.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The request runs on a background thread and its reply is posted to the paused main looper. */
	private static <T> Reply<T> await(final Reply<T> reply) throws InterruptedException {
		// The assertion fails with "no reply" if idleUntil returns false.
		assertTrue("no reply", AccountServerStub.idleUntil(() -> reply.done));
		return reply;
	}

	@Test
	public void registersResetsPasswordsAndRefusesLogin() throws Exception {
		AccountService service = new AccountService();

		Reply<String> created = new Reply<String>();
		// register returns true here, but the outcome still has to be awaited through the
		// callback.
		assertTrue(service.register("diver01", MD5, "ann@mail.example", "Ann", "Lee", created));
		assertTrue(await(created).value.startsWith("ok. account created:"));

		Reply<String> taken = new Reply<String>();
		// A second account under the same name reaches onError with the server's code instead of
		// onSuccess.
		service.register("diver01", MD5, "bob@mail.example", "Bob", "Lee", taken);
		assertEquals("username_taken", await(taken).error);

		Reply<String> reset = new Reply<String>();
		service.sendPasswordReset("ann@mail.example", reset);
		assertTrue(await(reset).value.startsWith("ok. password reset"));

		Reply<String> unknown = new Reply<String>();
		service.sendPasswordReset("nobody@mail.example", unknown);
		assertEquals("email_does_not_exist", await(unknown).error);

		Reply<VerifyResult> login = new Reply<VerifyResult>();
		// A registered name with its stored hash is still refused, and the service stays logged
		// out.
		assertTrue(service.login("diver01", MD5, "device-1", login));
		assertEquals("incorrect_login", await(login).error);
		assertFalse(service.isLoggedIn());

		Reply<VerifyResult> alternate = new Reply<VerifyResult>();
		service.loginHashed("diver01", "secret", "device-1", alternate);
		assertEquals("incorrect_padi_login", await(alternate).error);
		assertFalse(service.isLoggedIn());
	}

	@Test
	public void aRegistrationReplyIsReadAndAFailureIsHandedOn() throws Exception {
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("purchase_date", "2023-03-05 00:00:00");
		fields.put("store_name", "Dive & Fill");
		fields.put("store_city", "Hurghada");
		server.addRegistration("device-1", "0123456789012", fields);
		AccountService service = new AccountService();

		Reply<List<String>> found = new Reply<List<String>>();
		assertTrue(service.requestProductInfo("device-1", "0123456789012", found));
		assertNull(await(found).error);
		// Eight entries come back in a fixed order, and fields the server holds nothing for are
		// empty strings, so the three stored values land at positions 0, 1 and 3.
		assertEquals(Arrays.asList("2023-03-05 00:00:00", "Dive & Fill", "", "Hurghada", "", "", "", ""), found.value);

		Reply<List<String>> unknown = new Reply<List<String>>();
		service.requestProductInfo("device-2", "0123456789012", unknown);
		// A device with no registration gives a reply that is reported with this message instead
		// of a list.
		assertEquals("Invalid response from server", await(unknown).error);

		// No such page: the failure reaches the handler instead of a reply
		Reply<String> missing = new Reply<String>();
		// The request is accepted even for a page that does not exist, and the failure reaches
		// onError only.
		assertTrue(service.requestTutorialVideos(99, 1, missing));
		assertNotNull(await(missing).error);
		assertNull(missing.value);
	}
}

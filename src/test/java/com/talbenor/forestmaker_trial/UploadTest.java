package com.talbenor.forestmaker_trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;

import gameserver.GameServer;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Uploading progress and registering a name, against the stand-in for the game's server. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
	private GameServer server;
	private AppHost host;

	@Before
	public void startServer() throws Exception {
		server = GameServer.start(80);
	}

	@After
	public void stopServer() {
		// Null after a test stopped the server itself, so stopping it twice is avoided.
		if (server != null) {
			server.stop();
		}
	}


	private void launch() throws Exception {
		host = new AppHost();
		// The app uploads on start; waiting here lets that answer be stored before the test acts.
		Start.awaitUpload(host.app);
	}

	/** Waits for the app's answer, then lets the screen's 500 ms poll see it. */
	private void awaitAnswer() throws Exception {
		Start.awaitUpload(host.app);
		// 600 ms is over one 500 ms poll, so the screen has read the answer at least once.
		host.idle(600);
	}

	private void register(String name) throws Exception {
		host.menus.setScreen(App.USER_DETAILS);
		((EditText) host.menus.findViewById(R.id.uservalue)).setText(name);
		((EditText) host.menus.findViewById(R.id.emailvalue)).setText(name + "@mail.example");
		host.click(R.id.update);
		awaitAnswer();
	}

	@Test
	public void theLaunchUploadStoresTheServersAnswer() throws Exception {
		launch();
		assertEquals("", host.app.asyncMsg);
		// With no levels passed, the server makes member 1 with an empty name, and rank gives 0
		// because passed() is 0.
		assertEquals("1", AppHost.prefs().getString("id", ""));
		assertEquals("", AppHost.prefs().getString("name", "x"));
		assertEquals("0", AppHost.prefs().getString("rank", ""));
		assertFalse(AppHost.prefs().getString("last_upload_date", "").isEmpty());
	}

	@Test
	public void uploadAfterAPassShowsTheWorldRank() throws Exception {
		launch();
		host.app.getTable().updatePassed(1, 30);
		host.click(R.id.scores_button);
		assertEquals("1 / 15", host.text(R.id.maxlevel));
		host.click(R.id.upload);
		awaitAnswer();
		// Member 1 is the only one with a passed level, so no one is ahead: 0 + 1 gives WR #1.
		assertEquals("1 / 15 - WR #1", host.text(R.id.maxlevel));
		assertEquals("Upload", host.text(R.id.upload));
		assertEquals("1", AppHost.prefs().getString("rank", ""));
	}

	@Test
	public void uploadWithNoAnswerInTenSecondsReadsError() throws Exception {
		launch();
		server.stop();
		server = null;
		// The socket accepts connections (backlog 5) but never answers, so the request hangs until
		// the app's ten-second limit, which idling 10000 ms reaches.
		try (ServerSocket silent = new ServerSocket(80, 5, InetAddress.getByName("127.0.0.1"))) {
			host.click(R.id.scores_button);
			host.click(R.id.upload);
			assertEquals("...", host.text(R.id.upload));
			host.idle(10000);
			assertEquals("Error", host.text(R.id.upload));
			assertEquals("Error", host.text(R.id.upload_s));
		}
	}

	@Test
	public void uploadWithoutANetworkSaysSo() throws Exception {
		launch();
		ConnectivityManager connectivity = (ConnectivityManager) host.menus.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the button shows the message at once, without waiting for an
		// answer.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		host.click(R.id.scores_button);
		host.click(R.id.upload);
		assertEquals("  No network  ", host.text(R.id.upload));
	}

	@Test
	public void detailsRegisterANameAndReturnToScores() throws Exception {
		launch();
		register("ann");
		assertEquals(App.HIGH_SCORES, host.app.getScreen());
		assertEquals("Registered as: ann", host.text(R.id.registeredAs));
		assertEquals("ann", AppHost.prefs().getString("name", ""));
		assertEquals("ann@mail.example", AppHost.prefs().getString("email", ""));
		host.click(R.id.upload);
		awaitAnswer();
		assertEquals("ann", host.app.WR_name);
		assertEquals("Registered as: ann", host.text(R.id.registeredAs));
	}

	@Test
	public void detailsRefuseANameAnotherMemberHoldsAndStoreTheNameCorrectedAtOnce() throws Exception {
		launch();
		register("oak");
		// With id "0", the server sees "oak" held by member 1, whose id differs, and answers
		// ERROR:NOTUNIQUE.
		host.app.WR_id = "0"; // another device
		register("oak");
		assertEquals("This username is already taken, please try another", ShadowToast.getTextOfLatestToast());
		assertEquals(App.USER_DETAILS, host.app.getScreen());
		assertEquals("Update", host.text(R.id.update));
		// No member holds "elm", so the server accepts it, and the later upload must send that
		// same name back.
		register("elm");
		assertEquals(App.HIGH_SCORES, host.app.getScreen());
		assertEquals("Registered as: elm", host.text(R.id.registeredAs));
		assertEquals("elm", AppHost.prefs().getString("name", ""));
		host.click(R.id.upload);
		awaitAnswer();
		assertEquals("Registered as: elm", host.text(R.id.registeredAs));
		assertEquals("elm", AppHost.prefs().getString("name", ""));
	}

	@Test
	public void detailsWithTheServerDownShowTheError() throws Exception {
		launch();
		server.stop();
		server = null;
		// Nothing listens on port 80 now, so the request fails and no name is stored.
		register("bob");
		assertEquals("An error has occured, please try again", ShadowToast.getTextOfLatestToast());
		assertEquals("Error", host.text(R.id.update));
		assertEquals("", AppHost.prefs().getString("name", ""));
	}

	@Test
	public void appTakesEachAnswerOfSubmitDetails() throws Exception {
		launch();
		App app = host.app;
		app.WR_id = "0";
		// Calling onPostExecute directly feeds each answer without a server. "Database error" is
		// not an id, so WR_id stays "0". "7" is adopted while WR_id is "0", and repeated it is
		// accepted. "8" differs from the held "7" and is refused. An empty answer is an error.
		app.new submitDetails().onPostExecute("Database error\n");
		assertEquals("ERROR", app.asyncMsg);
		assertEquals("0", app.WR_id);
		app.new submitDetails().onPostExecute("7\n");
		assertEquals("", app.asyncMsg);
		assertEquals("7", app.WR_id);
		assertEquals("7", AppHost.prefs().getString("id", ""));
		app.new submitDetails().onPostExecute("7\n");
		assertEquals("", app.asyncMsg);
		app.new submitDetails().onPostExecute("ERROR:NOTUNIQUE\n");
		assertEquals("NOTUNIQUE", app.asyncMsg);
		app.new submitDetails().onPostExecute("8\n");
		assertEquals("ERROR", app.asyncMsg);
		assertEquals("7", app.WR_id);
		app.new submitDetails().onPostExecute("");
		assertEquals("ERROR", app.asyncMsg);
		assertTrue(app.asyncDone);
	}

	@Test
	public void appTakesEachAnswerOfSubmitProgress() throws Exception {
		launch();
		App app = host.app;
		// The answer is split on "##" into id, name and rank.
		app.new submitProgress().onPostExecute("12##ann##3\n");
		assertEquals("12", app.WR_id);
		assertEquals("ann", app.WR_name);
		assertEquals("3", app.WR_rank);
		assertEquals("3", AppHost.prefs().getString("rank", ""));
		assertEquals("", app.asyncMsg);
		app.new submitProgress().onPostExecute("Database error\n");
		// Progress failures read "Error" while detail failures read "ERROR", and the stored id and
		// rank are kept.
		assertEquals("Error", app.asyncMsg);
		assertEquals("12", AppHost.prefs().getString("id", ""));
		app.new submitProgress().onPostExecute("");
		assertEquals("Error", app.asyncMsg);
		assertEquals("3", app.WR_rank);
	}
}

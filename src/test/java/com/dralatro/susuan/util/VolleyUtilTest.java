/*
 * Checks VolleyUtil and MakeUrl under Robolectric against a local PracticeServer on a free port,
 * started before each test and stopped after it. Asynchronous jobs run through await, which passes
 * a listener that collects result codes and pumps the main looper until the first code arrives.
 * The assertions treat 0 as success and -1 as failure. The signed-in user comes from the static
 * signedIn fields of UserInfoDb and UserDbSearch, which are set before a VolleyUtil is built. Per
 * the tests, the device model decides which of the two the constructor reads. stopServer clears
 * both.
 */
package com.dralatro.susuan.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ImageView;

import com.dralatro.provider.UserDbSearch;
import com.dralatro.provider.mhc.info.UserBaseInfo;
import com.dralatro.susuan.bean.ChapterScore;
import com.dralatro.susuan.bean.LoginUser;
import com.dralatro.susuan.bean.TotalInfo;
import com.dralatro.susuan.bean.UserInfos;
import com.dralatro.susuan.server.PracticeServer;
import com.dream.readdata.UserInfo;
import com.dream.readdata.UserInfoDb;
import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VolleyUtilTest {
	// VolleyUtil.IP reads the setting once: point it at the practice server's replacement on a free port
	private static final int PORT = freePort();
	static {
		// Static initializers run in source order, so PORT already holds the chosen port here. The
		// property and every server in this class use that one port.
		System.setProperty("susuan.server", "127.0.0.1:" + PORT);
	}
	/**
	 * Both URLs point at the server's /avatar/ path. The tests expect AVATAR to load as a picture
	 * 16 pixels wide and NO_PICTURE to fail.
	 */
	private static final String AVATAR = "http://127.0.0.1:" + PORT + "/avatar/avatar.png";
	private static final String NO_PICTURE = "http://127.0.0.1:" + PORT + "/avatar/none.png";

	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;

	@Before
	public void startServer() throws Exception {
		// start registers a new PracticeServer on each call, so logins and uploads from earlier
		// tests are not kept.
		server = PracticeServer.start(PORT);
	}

	@After
	public void stopServer() {
		// A delay of 0 closes the server at once, so the next test can bind PORT again. The
		// signedIn fields are static and would otherwise carry a user into later tests.
		server.stop(0);
		UserInfoDb.signedIn = null;
		UserDbSearch.signedIn = null;
	}

	@Test
	public void makeUrlJoinsPathAndParametersAndHidesToken() {
		// A LinkedHashMap keeps insertion order, which fixes the order of uid and then
		// access_token in the expected query string.
		Map<String, Object> paras = new LinkedHashMap<String, Object>();
		paras.put("uid", 7);
		paras.put("access_token", "secret");
		String url = MakeUrl.makeURL(new String[] { "a", "b" }, paras);
		assertEquals("http://127.0.0.1:" + PORT + "/Susuanlianxi/a/b?uid=7&access_token=secret", url);
		// The URL logged under tag "tt" must match the returned one, except that the token's value
		// is replaced by ***.
		assertEquals(url.replace("secret", "***"), ShadowLog.getLogsForTag("tt").get(0).msg);
	}

	@Test
	public void constructorReadsUserInfoDbOnOrdinaryDevice() {
		// With no user signed in, the constructor is still expected to give a LoginUser, with uid
		// 0.
		assertEquals(0, new VolleyUtil(app).getLoginUser().getUid());
		UserInfoDb.signedIn = user(3, "李 雷");
		// The model is left unchanged here, so the record put in UserDbSearch is expected to be
		// ignored in favour of UserInfoDb's.
		UserDbSearch.signedIn = new UserBaseInfo();
		LoginUser user = new VolleyUtil(app).getLoginUser();
		assertEquals(3, user.getUid());
		// Real name and grade are expected in the encoded forms given here rather than as stored.
		// User 3's null school is expected as the empty string.
		assertEquals("%E6%9D%8E+%E9%9B%B7", user.getRealName());
		assertEquals("%E4%B8%89%E5%B9%B4%E7%BA%A7", user.getGradeStr());
		assertEquals("", user.getSchoolStr());
		assertEquals("token3", user.getToken());
		assertEquals(AVATAR, user.getAvatar());
	}

	@Test
	public void constructorReadsUserDbSearchOnGAndTModels() {
		UserInfoDb.signedIn = user(3, "Li");
		UserDbSearch.signedIn = baseUser(5, "韩梅梅");
		// On either model name the constructor is expected to read UserDbSearch, even though
		// UserInfoDb also holds a user, and to take the avatar from photoUri.
		for (String model : new String[] { "Dralatro_G12", "Dralatro_T8" }) {
			ShadowBuild.setModel(model);
			LoginUser user = new VolleyUtil(app).getLoginUser();
			assertEquals(5, user.getUid());
			assertEquals("%E9%9F%A9%E6%A2%85%E6%A2%85", user.getRealName());
			assertEquals("%E4%B8%80%E4%B8%AD", user.getSchoolStr());
			assertEquals(AVATAR, user.getAvatar());
		}
	}

	@Test
	public void jobsAnswerMinusOneWithoutServerOrOnErrno() throws Exception {
		VolleyUtil util = signIn(1, "Ann");
		// With the server stopped the request cannot connect, yet the job must still answer, with
		// -1.
		server.stop(0);
		assertEquals(-1, await(util::getLoginInfo));
		server = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", e -> {
			// 11 is the byte length of the body written next; a positive length passed to
			// sendResponseHeaders fixes the body size.
			e.sendResponseHeaders(200, 11);
			e.getResponseBody().write("{\"errno\":1}".getBytes());
			e.close();
		});
		server.start();
		// Every path now answers with an errno, and each job is expected to report -1 for it.
		assertEquals(-1, await(util::getLoginInfo));
		assertEquals(-1, await(l -> util.getRankInfo(50, "add", "one", new UserInfos(), new ArrayList<UserInfos>(), l)));
		assertEquals(-1, await(l -> util.getTodayTotal(new TotalInfo(), l)));
		assertEquals(-1, await(l -> util.getUserAllScore(new ArrayList<ChapterScore>(), l)));
	}

	@Test
	public void rankInfoFollowsBestScores() throws Exception {
		VolleyUtil ann = signIn(1, "Ann");
		VolleyUtil bob = signIn(2, "Bob");
		upload(ann, 90, "mul");
		upload(bob, 95, "mul");
		// This 99 is on another chapter, so it takes no part in the "mul" ranking below.
		upload(ann, 99, "add");
		UserInfos current = new UserInfos();
		List<UserInfos> users = new ArrayList<UserInfos>();
		// User 2's 85 is stored as well, but that user's best "mul" score stays 95. Rank of 85:
		// only user 1's best, 90, is higher, so the rank is 2. Rank of 95: no score is higher, so
		// the rank is 1. The top list runs user 2 at 95, then user 1 at 90.
		assertEquals(0, await(l -> bob.getRankInfo(85, "mul", "one", current, users, l)));
		assertEquals("Bob", current.getName());
		assertEquals(85, current.getScore());
		assertEquals(2, current.getRank());
		assertEquals(95, current.getMaxScore());
		assertEquals(1, current.getMaxRank());
		assertEquals(2, users.size());
		assertEquals(2, users.get(0).getUid());
		assertEquals(95, users.get(0).getScore());
		assertEquals(1, users.get(0).getRank());
		assertEquals("Ann", users.get(1).getName());
		assertEquals(90, users.get(1).getScore());
		assertEquals(2, users.get(1).getRank());
	}

	@Test
	public void rankInfoOnGAndTModelKeepsChineseChapter() throws Exception {
		ShadowBuild.setModel("Dralatro_G12");
		UserDbSearch.signedIn = baseUser(5, "韩梅梅");
		VolleyUtil util = new VolleyUtil(app);
		assertEquals(0, await(util::getLoginInfo));
		UserInfos current = new UserInfos();
		// A chapter and knowledge point containing spaces and Chinese characters must come back
		// unchanged through the request and the score list.
		assertEquals(0, await(l -> util.getRankInfo(70, "口算 乘法", "两位数", current, new ArrayList<UserInfos>(), l)));
		assertEquals("韩梅梅", current.getName());
		List<ChapterScore> scores = new ArrayList<ChapterScore>();
		assertEquals(0, await(l -> util.getUserAllScore(scores, l)));
		assertEquals("口算 乘法", scores.get(0).getChapter());
		assertEquals("两位数", scores.get(0).getKnowledge());
	}

	@Test
	public void todayTotalCountsUsersWhoPractisedToday() throws Exception {
		VolleyUtil ann = signIn(1, "Ann");
		VolleyUtil bob = signIn(2, "Bob");
		signIn(3, "Cat");
		// User 1 uploads twice and user 2 once, while user 3 only logs in, so two distinct users
		// practised today.
		for (VolleyUtil util : new VolleyUtil[] { ann, ann, bob }) {
			upload(util, 50, "add");
		}
		TotalInfo total = new TotalInfo();
		assertEquals(0, await(l -> ann.getTodayTotal(total, l)));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), total.getToday());
		assertEquals(2, total.getTotal());
	}

	@Test
	public void userAllScoreListsOwnUploadsOldestFirst() throws Exception {
		VolleyUtil ann = signIn(1, "Ann");
		VolleyUtil bob = signIn(2, "Bob");
		upload(ann, 60, "add");
		upload(bob, 99, "add");
		upload(ann, 40, "sub");
		List<ChapterScore> scores = new ArrayList<ChapterScore>();
		// Only user 1's uploads are listed, in upload order; user 2's 99 is left out.
		assertEquals(0, await(l -> ann.getUserAllScore(scores, l)));
		assertEquals(2, scores.size());
		// ChapterScore keeps uid as a String, hence "1".
		assertEquals("1", scores.get(0).getUid());
		assertEquals("add", scores.get(0).getChapter());
		assertEquals(60, scores.get(0).getPoints());
		assertEquals("sub", scores.get(1).getChapter());
		assertEquals("one", scores.get(1).getKnowledge());
		assertEquals(40, scores.get(1).getPoints());
		// Time is only checked for presence, since it is the moment of upload.
		assertNotNull(scores.get(1).getTime());
	}

	@Test
	public void avatarIsSetOnlyWhenTagMatches() throws Exception {
		VolleyUtil util = new VolleyUtil(app);
		// A tag equal to the URL or to "ture" lets the picture be set on the view.
		for (String tag : new String[] { AVATAR, "ture" }) {
			ImageView view = new ImageView(app);
			view.setTag(tag);
			assertEquals(0, await(l -> util.getAvatar(AVATAR, view, l)));
			assertEquals(16, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
		}
		ImageView other = new ImageView(app);
		other.setTag("other");
		// A different tag still gives 0, but the view stays empty.
		assertEquals(0, await(l -> util.getAvatar(AVATAR, other, l)));
		assertNull(other.getDrawable());
		// A picture the server cannot serve answers -1 for this view too.
		assertEquals(-1, await(l -> util.getAvatar(NO_PICTURE, other, l)));
	}

	@Test
	public void avatarThroughImageLoaderIsCachedOrShowsErrorImage() throws Exception {
		VolleyUtil util = new VolleyUtil(app);
		ImageView first = new ImageView(app);
		// This form goes through ImageLoader and its picture arrives asynchronously, hence the
		// waitFor.
		util.getAvatar(AVATAR, first, 0, android.R.drawable.ic_delete);
		waitFor(() -> first.getDrawable() != null, 5000);
		Bitmap avatar = ((BitmapDrawable) first.getDrawable()).getBitmap();
		assertEquals(16, avatar.getWidth());
		ImageView second = new ImageView(app);
		util.getAvatar(AVATAR, second, 0, android.R.drawable.ic_delete);
		// This is checked with no wait: the same Bitmap instance must already be on the second
		// view, so it came from the memory cache rather than a new download.
		assertSame(avatar, ((BitmapDrawable) second.getDrawable()).getBitmap());
		ImageView broken = new ImageView(app);
		// For a URL that fails, the view is expected to end up showing the last resource passed,
		// ic_delete.
		util.getAvatar(NO_PICTURE, broken, android.R.drawable.ic_menu_gallery, android.R.drawable.ic_delete);
		waitFor(() -> isShowing(broken, android.R.drawable.ic_delete), 5000);
		// waitFor returns quietly on timeout, so this assertion is what fails the test.
		assertTrue(isShowing(broken, android.R.drawable.ic_delete));
	}

	@Test
	public void offlineJobsShowToastAndSendNothing() throws Exception {
		VolleyUtil util = signIn(1, "Ann");
		// A null active network makes the device look offline to VolleyUtil.
		shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		List<Integer> answers = new ArrayList<Integer>();
		util.getLoginInfo(answers::add);
		util.getRankInfo(50, "add", "one", new UserInfos(), new ArrayList<UserInfos>(), answers::add);
		util.getTodayTotal(new TotalInfo(), answers::add);
		util.getUserAllScore(new ArrayList<ChapterScore>(), answers::add);
		// Waits up to 1 second for any answer; none may come, because offline jobs must never call
		// the listener.
		waitFor(() -> !answers.isEmpty(), 1000);
		assertTrue(answers.isEmpty());
		// One toast per job gives four in all; cancelToast must cancel the latest one.
		assertEquals(4, ShadowToast.shownToastCount());
		assertEquals("请先检查网络连接!", ShadowToast.getTextOfLatestToast());
		util.cancelToast();
		assertTrue(shadowOf(ShadowToast.getLatestToast()).isCancelled());
	}

	@Test
	public void cancelAllRequestSilencesWaitingRequests() throws Exception {
		VolleyUtil util = signIn(1, "Ann");
		List<Integer> answers = new ArrayList<Integer>();
		util.getTodayTotal(new TotalInfo(), answers::add);
		util.getAvatar(AVATAR, new ImageView(app), answers::add);
		// Cancelling right after queuing, before the looper is pumped, must keep both the JSON job
		// and the avatar request from ever answering.
		util.cancelAllRequest();
		waitFor(() -> !answers.isEmpty(), 1000);
		assertTrue(answers.isEmpty());
	}

	/**
	 * getRankInfo also stores the score on the server, so uploads go through it, always with
	 * knowledge "one".
	 */
	private static void upload(VolleyUtil util, int score, String chapter) throws InterruptedException {
		assertEquals(0, await(l -> util.getRankInfo(score, chapter, "one", new UserInfos(), new ArrayList<UserInfos>(), l)));
	}

	/**
	 * Logs in before returning, because the server refuses rank requests from a uid that has not
	 * logged in (errno 2).
	 */
	private VolleyUtil signIn(int uid, String name) throws Exception {
		UserInfoDb.signedIn = user(uid, name);
		VolleyUtil util = new VolleyUtil(app);
		assertEquals(0, await(util::getLoginInfo));
		return util;
	}

	/**
	 * Grade is fixed and uid 3 gets a null school. The token is "token" plus the uid, never empty,
	 * so the server accepts the login as long as uid is not 0.
	 */
	private static UserInfo user(int uid, String name) {
		UserInfo user = new UserInfo();
		user.uid = uid;
		user.realName = name;
		user.gradeStr = "三年级";
		user.schoolStr = uid == 3 ? null : "School " + uid;
		user.token = "token" + uid;
		user.avatar = AVATAR;
		return user;
	}

	/**
	 * Fills the G/T record, whose school and avatar fields are named schoolName and photoUri.
	 */
	private static UserBaseInfo baseUser(int uid, String name) {
		UserBaseInfo user = new UserBaseInfo();
		user.uid = uid;
		user.realName = name;
		user.gradeStr = "四年级";
		user.schoolName = "一中";
		user.token = "token" + uid;
		user.photoUri = AVATAR;
		return user;
	}

	private boolean isShowing(ImageView view, int resId) {
		// Equal constant states mean the view shows a drawable from that resource; a view with no
		// drawable gives false.
		return view.getDrawable() != null && view.getDrawable().getConstantState() == app.getDrawable(resId).getConstantState();
	}

	// runs a job and waits for its listener's answer
	private static int await(Consumer<VolleyUtil.ResultCodeLisenter> job) throws InterruptedException {
		// Only the first answer counts. The assertFalse turns a 5-second timeout into a failure
		// with a message.
		List<Integer> answers = new ArrayList<Integer>();
		job.accept(answers::add);
		waitFor(() -> !answers.isEmpty(), 5000);
		assertFalse("the listener got no answer", answers.isEmpty());
		return answers.get(0);
	}

	// Volley answers on the main looper, ImageLoader after a short delay
	private static void waitFor(BooleanSupplier done, int millis) throws InterruptedException {
		// Runs at most millis / 10 rounds, for example 500 rounds for 5000. Each round sleeps 10
		// ms so other threads can progress, then runs main-looper work due in those 10 ms. It
		// stops early once done holds.
		for (int i = 0; i < millis / 10 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	private static int freePort() {
		// Port 0 asks the system for any free port. The socket closes on leaving the try block,
		// which leaves the port free for PracticeServer to bind.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}
}

/*
 * Exercises contact search, the add-friend flow from the message screens, and the user's own
 * profile, feedback included. Each test first logs in as user 1001 through the ContactsPushSupport
 * helpers. Each search test opens the synced department tree from the contacts tab, taps its
 * action-bar button to start SearchContactActivity, and finds a known row before typing anything.
 * Rows are read back as texts joined with "|". Launched screens are checked through the intents
 * they start, the toasts they show and what the server side records. A class-level setup adds one
 * extra person, so the tests can check matching by login name and a blank phone.
 */
package com.minonix.iportal;

import static com.minonix.iportal.standin.ContactsPushSupport.app;
import static com.minonix.iportal.standin.ContactsPushSupport.column;
import static com.minonix.iportal.standin.ContactsPushSupport.contactsTab;
import static com.minonix.iportal.standin.ContactsPushSupport.loggedIn;
import static com.minonix.iportal.standin.ContactsPushSupport.row;
import static com.minonix.iportal.standin.ContactsPushSupport.rows;
import static com.minonix.iportal.standin.ContactsPushSupport.tapRow;
import static com.minonix.iportal.standin.ContactsPushSupport.text;
import static com.minonix.iportal.standin.ContactsPushSupport.tree;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.app.contact.SearchContactActivity;
import com.minonix.iportal.msg.friend.MsgFriendsAddActivity;
import com.minonix.iportal.msg.friend.MsgFriendsAddConfirmActivity;
import com.minonix.iportal.my.EditUserDetailActivity;
import com.minonix.iportal.my.MyMainActivity;
import com.minonix.iportal.my.UserDetailActivity;
import com.minonix.iportal.my.UserFeedBackActivity;
import com.minonix.iportal.standin.AppCentreTestSupport;
import com.minonix.iportal.standin.ContactsPushSupport;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Contact search, local and on the server, with what its rows offer (friends, frequent contacts, the
 * card), a friend request from the msg screens' add-friend screen, and "我的": the own profile, editing
 * it, and feedback.
 */
public class ContactSearchProfileTest extends PhoneTestCase {

	/**
	 * The result list id, used by every search helper and test below.
	 */
	private static final int LIST = R.id.listView_sc;

	/** The search of the whole address book (or of the add-frequent mode), opened from the synced tree. */
	private static Activity search(int entry) throws Exception {
		// Each caller starts logged in, so the tree and the search run for user 1001.
		loggedIn("zhangsan", "zs123456");
		Activity tree = tree(contactsTab(), entry);
		tree.findViewById(R.id.right_actionbar_base).performClick();
		Activity search = launch(started(SearchContactActivity.class));
		// Finding a known row before returning ties the return to a filled local list, so callers
		// type into a loaded search.
		row(search, LIST, "赵六");
		return search;
	}

	private static String names(Activity search) {
		// Returns the names of every result row joined with "|", for example "钱八|钱一", or an empty
		// string when nothing matches.
		return column(search, LIST, R.id.name_searchresult);
	}

	/**
	 * Only the field text is set, with no key events. The searches below follow this change alone.
	 */
	private static void type(Activity activity, int field, String text) {
		((EditText) activity.findViewById(field)).setText(text);
	}

	@BeforeClass
	public static void addPersonWithOwnLoginNameAndNoPhone() throws Exception {
		// This runs once before all tests, so every local list below includes 钱八. His blank phone
		// argument and his separate login name feed the matching cases.
		ContactsPushSupport.addUser(1010, "钱八", "qb2026", "qianba", "", 1003);
	}

	@Test
	public void localSearchMatchesNamePinyinPhoneAndLoginNameThenOpensACard() throws Exception {
		Activity search = search(R.id.contacts_org_entry);
		row(search, LIST, "钱八");
		// With the extra person, the whole book shows a total of 10.
		assertEquals("10", text(search, R.id.total_searchcontact));
		// 钱一 takes the row that hid 钱八's blank phone, and shows his match
		type(search, R.id.searchtext_sc, "qian");
		// The pinyin prefix "qian" hits two people, listed as 钱八 then 钱一.
		waitUntil("two hits", 20000, () -> names(search).equals("钱八|钱一"));
		assertEquals(View.VISIBLE, row(search, LIST, "钱一").findViewById(R.id.mobile_searchresult).getVisibility());
		// Each pair is a query and the single name expected. The queries are a name character, a
		// pinyin prefix, initials, a full phone number and a login-name prefix.
		String[][] cases = { { "李", "李四" }, { "wangw", "王五" }, { "zl", "赵六" }, { "13800000003", "王五" },
				{ "qb20", "钱八" } };
		for (String[] c : cases) {
			type(search, R.id.searchtext_sc, c[0]);
			// The lambda captures c, and each pass of the loop has its own array, so the check
			// always sees the current case.
			waitUntil(c[0] + " finds " + c[1], 20000, () -> names(search).equals(c[1]));
		}
		type(search, R.id.searchtext_sc, "xyz");
		waitUntil("no match", 20000, () -> names(search).isEmpty());
		// The total follows the filtered list and drops to 0 when nothing matches.
		assertEquals("0", text(search, R.id.total_searchcontact));

		type(search, R.id.searchtext_sc, "wangw");
		tapRow(search, LIST, "王五");
		Intent card = started(ContactSomeOneDetailActivity.class);
		// The card receives the id as the long extra "user" and the name as "userName", here 1003
		// and 王五.
		assertEquals("1003 王五", card.getLongExtra("user", 0) + " " + card.getStringExtra("userName"));
	}

	@Test
	public void remoteSearchFindsPeopleAndAddsFriends() throws Exception {
		Activity search = search(R.id.contacts_org_entry);
		View remote = search.findViewById(R.id.remote_search_layout);
		remote.performClick();
		// With an empty field, the remote search is refused with this toast at once, before any
		// result is waited for.
		assertEquals("请输入要搜索的姓名或手机号", ShadowToast.getTextOfLatestToast());

		type(search, R.id.searchtext_sc, "王");
		remote.performClick();
		// Remote hits carry an add-friend label, so finding "加好友" waits for the server's answer.
		row(search, LIST, "加好友");
		assertEquals("王五", names(search));
		// Remote rows also show the department, which is 图书馆 for this hit.
		assertEquals("图书馆", column(search, LIST, R.id.deptname_searchresult));
		// a friend already
		row(search, LIST, "王五").findViewById(R.id.user_conncat_add_friend_view).performClick();
		waitUntil("the friend toast", 20000, () -> "你们已经是好友".equals(ShadowToast.getTextOfLatestToast()));

		// an edit goes back to the local list
		type(search, R.id.searchtext_sc, "赵");
		row(search, LIST, "赵六");
		// In the local list the add-friend control is GONE, so only remote rows offer it.
		assertEquals(View.GONE, row(search, LIST, "赵六").findViewById(R.id.user_conncat_add_friend_view).getVisibility());
		remote.performClick();
		row(search, LIST, "加好友").findViewById(R.id.user_conncat_add_friend_view).performClick();
		Intent confirm = started(MsgFriendsAddConfirmActivity.class);
		// The confirm screen gets the person's id as the long extra "userId" and the name as
		// "userName".
		assertEquals("1004 赵六", confirm.getLongExtra("userId", 0) + " " + confirm.getStringExtra("userName"));

		// a remote search refused by the server leaves the local hits as they were
		type(search, R.id.searchtext_sc, "wangw");
		row(search, LIST, "王五");
		// Dropping the sessions of 1001, the logged-in user, makes the next remote call fail on
		// the server.
		AppCentreTestSupport.dropSessions(1001);
		remote.performClick();
		waitUntil("the refusal", 20000, () -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
		// The list still holds the local hit, so tapping it opens the same card as in the earlier
		// test.
		tapRow(search, LIST, "王五");
		Intent card = started(ContactSomeOneDetailActivity.class);
		assertEquals("1003 王五", card.getLongExtra("user", 0) + " " + card.getStringExtra("userName"));
	}

	@Test
	public void searchInAddModeAddsFrequentContacts() throws Exception {
		Activity search = search(R.id.contacts_add_favorite_entry);
		// In add mode the remote search control is hidden.
		assertEquals(View.GONE, search.findViewById(R.id.remote_search_layout).getVisibility());
		// without me; a frequent contact marked as added
		assertEquals("李四|钱八|钱一|孙七|王五|吴九|赵六|郑十|周八", names(search));
		// A row's text joins name, phone, department and mark, and 李四 is already a frequent
		// contact.
		assertTrue(ContactsPushSupport.rows(search, LIST).contains("李四 13800000002 计算机学院 已添加"));
		row(search, LIST, "王五").findViewById(R.id.txt_user_conncat_search_add).performClick();
		// After the add tap, the row's mark changes to 已添加, and the server's favorites for 1001
		// then hold 1003.
		waitUntil("added", 20000, () -> ContactsPushSupport.rows(search, LIST).contains("王五 13800000003 图书馆 已添加"));
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
		assertTrue(ContactsPushSupport.favorites(1001).contains(1003L));
	}

	@Test
	public void friendRequestNeedsANameAndAPersonFound() throws Exception {
		loggedIn("zhangsan", "zs123456");
		Activity msg = contactsTab();
		// rightFun_img_2 on the contacts tab opens the add-friend screen.
		msg.findViewById(R.id.rightFun_img_2).performClick();
		Activity add = launch(started(MsgFriendsAddActivity.class));
		View find = add.findViewById(R.id.friends_add_search_btn);
		find.performClick();
		// An empty query gets the same toast as an empty remote contact search.
		assertEquals("请输入要搜索的姓名或手机号", ShadowToast.getTextOfLatestToast());
		type(add, R.id.friends_add_search_text, "查无此人");
		find.performClick();
		// The empty view turns visible only after the server answers, hence the wait.
		waitUntil("nobody found", 20000, () -> add.findViewById(R.id.friends_add_empty).getVisibility() == View.VISIBLE);
		assertEquals("没有找到相关人员", text(add, R.id.friends_add_empty));

		type(add, R.id.friends_add_search_text, "赵六");
		find.performClick();
		row(add, R.id.friends_add_list, "赵六").findViewById(R.id.friends_add_item_add).performClick();
		Activity confirm = launch(started(MsgFriendsAddConfirmActivity.class));
		// The request text starts out as an introduction built from the logged-in user's name.
		assertEquals("我是张三", text(confirm, R.id.friends_confirm_content));
		// Before sending, the test waits until 1001 is online on the IM server.
		waitUntil("zhangsan on the IM server", 30000, () -> server().isOnline(1001));
		confirm.findViewById(R.id.friends_confirm_send).performClick();
		waitUntil("the request sent", 20000, () -> "好友申请已发送".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(confirm.isFinishing());
		// On success the confirm screen finishes, and the server records a request from 1001 to
		// 1004.
		assertTrue(ContactsPushSupport.friendRequests(1001).contains(1004L));
	}

	@Test
	public void ownProfileIsEditedAndFeedbackSent() throws Exception {
		loggedIn("zhangsan", "zs123456");
		Activity my = launch(new Intent(app(), MyMainActivity.class));
		assertEquals("张三", text(my, R.id.my_name));
		my.findViewById(R.id.my_detail).performClick();
		// UserDetailActivity is built through a controller so that it can be paused and resumed
		// around the edit below.
		ActivityController<UserDetailActivity> detail = Robolectric.buildActivity(UserDetailActivity.class,
				started(UserDetailActivity.class)).setup();
		Activity profile = detail.get();
		// Finding the last attribute row first ensures that the attributes have loaded.
		row(profile, R.id.user_detail_attrs, "籍贯：江苏南京");
		assertEquals("张三 zhangsan", text(profile, R.id.user_detail_name) + " "
				+ text(profile, R.id.user_detail_login_name));
		// Attributes are listed as "label：value" rows in server order.
		assertEquals("办公室：计算机楼 301|职称：副教授|籍贯：江苏南京", rows(profile, R.id.user_detail_attrs));

		profile.findViewById(R.id.user_detail_edit).performClick();
		detail.pause();
		Activity edit = launch(started(EditUserDetailActivity.class));
		((EditText) row(edit, R.id.edit_user_attrs, "办公室").findViewById(R.id.edit_row_value)).setText("计算机楼 401");
		edit.findViewById(R.id.edit_user_save).performClick();
		waitUntil("saved", 20000, () -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(edit.isFinishing());
		// After resume() the new office value shows, so the profile refreshes when it comes back
		// to the front.
		detail.resume();
		row(profile, R.id.user_detail_attrs, "办公室：计算机楼 401");

		my.findViewById(R.id.my_feedback).performClick();
		Activity feedback = launch(started(UserFeedBackActivity.class));
		List<JSONObject> received = ContactsPushSupport.feedbacks();
		// The same list object is read again after sending, so its size before and after shows
		// exactly one new entry.
		int before = received.size();
		feedback.findViewById(R.id.feedback_send).performClick();
		// Sending with empty content is refused at once with a toast.
		assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
		((EditText) feedback.findViewById(R.id.feedback_content)).setText("通讯录能否按学院筛选？");
		((EditText) feedback.findViewById(R.id.feedback_contact)).setText("13800000001");
		feedback.findViewById(R.id.feedback_send).performClick();
		waitUntil("sent", 20000, () -> "感谢您的反馈".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(before + 1, received.size());
		// The new entry sits at index before and carries the content, the contact number and the
		// sender id 1001.
		JSONObject sent = received.get(before);
		assertEquals("通讯录能否按学院筛选？ 13800000001 1001", sent.getString("content") + " " + sent.getString("contact") + " "
				+ sent.getString("userId"));
	}
}

/*
 * Walks the department tree opened from the contacts tab. It drills into departments and goes back
 * by key, by breadcrumb and by the root button. It also searches within the department shown.
 * Other tests break the department sync to see the retry prompt, and open a person's card to check
 * its rows and the dial, mail and chat intents it starts. One test uses the mode that marks and
 * adds frequent contacts. Lists are read as row texts joined with "|", where a trailing ">" marks
 * a department row.
 */
package com.minonix.iportal;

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
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.minonix.iportal.app.contact.ContactActivity;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.app.contact.SearchContactActivity;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.standin.ContactsPushSupport;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The address book: the msg screens' contacts tab, the department tree synced from the server, a person's
 * card, and the mode that adds frequent contacts.
 */
public class ContactsTreeTest extends PhoneTestCase {

	/**
	 * The tree's list id. The breadcrumb row is read separately through crumbs().
	 */
	private static final int LIST = R.id.listview_contact;

	@Test
	public void contactsTabOpensTheSyncedTreeToDrillDownSearchAndBack() throws Exception {
		loggedIn("zhangsan", "zs123456");
		ContactActivity tree = tree(contactsTab(), R.id.contacts_org_entry);
		// the teacher's own department first, then the top departments
		assertEquals("计算机学院 >|南方示范大学 >|学生组织 >", rows(tree, LIST));
		// Each tap drills one level down. row() is called for a known child first, so that child
		// is on screen before the list is read.
		tapRow(tree, LIST, "南方示范大学");
		row(tree, LIST, "图书馆");
		tapRow(tree, LIST, "图书馆");
		row(tree, LIST, "王五");
		// The library holds one person and no sub-departments, so the list has no ">" rows.
		assertEquals("王五", rows(tree, LIST));
		assertEquals("南方示范大学 图书馆", crumbs(tree));
		// Back leaves 图书馆 for its parent, whose rows are 计算机学院 and 图书馆.
		tree.onBackPressed();
		row(tree, LIST, "计算机学院");
		assertEquals("计算机学院 >|图书馆 >", rows(tree, LIST));
		tapRow(tree, LIST, "计算机学院");
		row(tree, LIST, "李四");
		// People rows carry no ">" mark, and the logged-in user's own entry is listed too.
		assertEquals("张三|李四", rows(tree, LIST));
		// the breadcrumb's first level
		AdapterView<?> crumbs = (AdapterView<?>) tree.findViewById(R.id.horizontallistview_contact);
		// Clicking breadcrumb 0 returns to the first level under the root, where 图书馆 shows again.
		crumbs.performItemClick(crumbs.getChildAt(0), 0, 0);
		row(tree, LIST, "图书馆");
		tapRow(tree, LIST, "计算机学院");
		row(tree, LIST, "李四");

		// search within the department shown
		tree.findViewById(R.id.right_actionbar_base).performClick();
		Intent search = started(SearchContactActivity.class);
		// The search receives the shown department's id 11 as the long extra "deptId", and the
		// result there counts 2 people.
		assertEquals(11L, search.getLongExtra("deptId", 0));
		Activity found = launch(search);
		row(found, R.id.listView_sc, "李四");
		assertEquals("2", text(found, R.id.total_searchcontact));

		tree.findViewById(R.id.rootorg_contact).performClick();
		row(tree, LIST, "学生组织");
		// The root button empties the breadcrumbs and shows the top departments again.
		assertEquals("", crumbs(tree));
		tree.onBackPressed();
		// Back at the root finishes the tree activity.
		assertTrue(tree.isFinishing());
	}

	@Test
	public void failedSyncOffersRetry() throws Exception {
		loggedIn("zhangsan", "zs123456");
		// Breaking the department sync makes the tree's first load fail. The finally block
		// restores it even if an assertion fails, so later tests sync normally.
		ContactsPushSupport.breakDepartments(true);
		try {
			Activity tab = contactsTab();
			tab.findViewById(R.id.contacts_org_entry).performClick();
			ContactActivity tree = (ContactActivity) launch(started(ContactActivity.class));
			Dialog retry = question();
			assertTrue(questionText(retry).contains("网络原因更新通讯录失败，是否重试？"));
			// While the sync has failed, the list is empty.
			assertEquals("", rows(tree, LIST));
			ContactsPushSupport.breakDepartments(false);
			// The sync is repaired before the confirm button is tapped, so the retry can fill the
			// list.
			retry.findViewById(R.id.dialog_but2).performClick();
			row(tree, LIST, "学生组织");
			assertEquals(View.GONE, tree.findViewById(R.id.title_actionbar_icon_base).getVisibility());
		} finally {
			ContactsPushSupport.breakDepartments(false);
		}
	}

	@Test
	public void cardShowsThePersonAndCallsMailsAndChats() throws Exception {
		loggedIn("zhangsan", "zs123456");
		ContactActivity tree = tree(contactsTab(), R.id.contacts_org_entry);
		tapRow(tree, LIST, "计算机学院");
		tapRow(tree, LIST, "李四");
		Intent open = started(ContactSomeOneDetailActivity.class);
		assertEquals(1002L, open.getLongExtra("user", 0));
		Activity card = launch(open);
		assertEquals("李四", text(card, R.id.contact_detail_name));
		assertEquals("计算机学院", text(card, R.id.contact_detail_dept));
		// 李四 is already a frequent contact, so the toggle offers removal.
		assertEquals("移出常用联系人", text(card, R.id.contact_detail_favorite));
		// the address book's numbers at once; the mail and the public attributes from the server
		row(card, R.id.contact_detail_attrs, "讲师");
		assertEquals("手机 13800000002|电话 025-83790002|邮箱 lisi@univ18.example|办公室 计算机楼 305|职称 讲师",
				rows(card, R.id.contact_detail_attrs));
		card.findViewById(R.id.contact_detail_call).performClick();
		Intent call = nextStartedActivity(1000);
		// Call and mail start system intents whose tel: and mailto: data come from the card's
		// phone and mail rows.
		assertEquals(Intent.ACTION_DIAL + " tel:13800000002", call.getAction() + " " + call.getData());
		card.findViewById(R.id.contact_detail_email).performClick();
		Intent mail = nextStartedActivity(1000);
		assertEquals(Intent.ACTION_SENDTO + " mailto:lisi@univ18.example", mail.getAction() + " " + mail.getData());
		card.findViewById(R.id.contact_detail_chat).performClick();
		Intent chat = started(DialogPersonActivity.class);
		// Chat ids use the "u:" prefix with the user id, here going from 1001 to 1002.
		assertEquals("u:1001 u:1002 李四", chat.getStringExtra("userId") + " " + chat.getStringExtra("targetId") + " "
				+ chat.getStringExtra("targetName"));

		// my own card: nothing to chat with or to add
		tapRow(tree, LIST, "张三");
		Activity mine = launch(started(ContactSomeOneDetailActivity.class));
		assertEquals(View.GONE, mine.findViewById(R.id.contact_detail_chat).getVisibility());
		assertEquals(View.GONE, mine.findViewById(R.id.contact_detail_favorite).getVisibility());
	}

	@Test
	public void addFrequentModeMarksAndAddsPeople() throws Exception {
		loggedIn("zhangsan", "zs123456");
		ContactActivity tree = tree(contactsTab(), R.id.contacts_add_favorite_entry);
		assertEquals("添加常用联系人", text(tree, R.id.title_actionbar_base));
		tapRow(tree, LIST, "计算机学院");
		row(tree, LIST, "李四");
		// no mark on me, a frequent contact marked as added
		assertEquals("张三|李四 已添加", rows(tree, LIST));
		tree.onBackPressed();
		tapRow(tree, LIST, "南方示范大学");
		tapRow(tree, LIST, "图书馆");
		// Tapping add on 王五 marks his row 已添加 and stores 1003 among the favorites of 1001.
		row(tree, LIST, "王五").findViewById(R.id.contact_item_add).performClick();
		row(tree, LIST, "已添加");
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
		assertTrue(ContactsPushSupport.favorites(1001).contains(1003L));
	}

	private static String crumbs(Activity tree) {
		// Every run of ">", "|" and whitespace collapses to one space and the result is trimmed,
		// so a row text like "南方示范大学 >|图书馆 >" becomes "南方示范大学 图书馆", and no crumbs give "".
		return rows(tree, R.id.horizontallistview_contact).replaceAll("[>|\\s]+", " ").trim();
	}
}

package com.minonix.iportal;

import static com.minonix.iportal.standin.ContactsPushSupport.app;
import static com.minonix.iportal.standin.ContactsPushSupport.loggedIn;
import static com.minonix.iportal.standin.ContactsPushSupport.row;
import static com.minonix.iportal.standin.ContactsPushSupport.rows;
import static com.minonix.iportal.standin.ContactsPushSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.my.EditUserDetailActivity;
import com.minonix.iportal.my.MyMainActivity;
import com.minonix.iportal.my.UserDetailActivity;
import com.minonix.iportal.my.UserFeedBackActivity;
import com.minonix.iportal.standin.ContactsPushSupport;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** "我的": the own profile, editing it, and feedback. */
public class ProfileFeedbackTest extends PhoneTestCase {

	@Before
	public void freshProcess() throws Exception {
		ContactsPushSupport.freshProcess();
	}

	@Test
	public void ownProfileIsEditedAndFeedbackSent() throws Exception {
		loggedIn("zhangsan", "zs123456");
		Activity my = launch(new Intent(app(), MyMainActivity.class));
		assertEquals("张三", ((TextView) my.findViewById(R.id.my_name)).getText().toString());
		my.findViewById(R.id.my_detail).performClick();
		ActivityController<UserDetailActivity> detail = Robolectric.buildActivity(UserDetailActivity.class,
				started(UserDetailActivity.class)).setup();
		Activity profile = detail.get();
		row(profile, R.id.user_detail_attrs, "籍贯：江苏南京");
		assertEquals("张三 zhangsan", ((TextView) profile.findViewById(R.id.user_detail_name)).getText() + " "
				+ ((TextView) profile.findViewById(R.id.user_detail_login_name)).getText());
		assertEquals("办公室：计算机楼 301|职称：副教授|籍贯：江苏南京", rows(profile, R.id.user_detail_attrs));

		profile.findViewById(R.id.user_detail_edit).performClick();
		detail.pause();
		Activity edit = launch(started(EditUserDetailActivity.class));
		((EditText) row(edit, R.id.edit_user_attrs, "办公室").findViewById(R.id.edit_row_value)).setText("计算机楼 401");
		edit.findViewById(R.id.edit_user_save).performClick();
		waitUntil("saved", 20000, () -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(edit.isFinishing());
		detail.resume();
		row(profile, R.id.user_detail_attrs, "办公室：计算机楼 401");

		my.findViewById(R.id.my_feedback).performClick();
		Activity feedback = launch(started(UserFeedBackActivity.class));
		List<JSONObject> received = ContactsPushSupport.feedbacks();
		int before = received.size();
		feedback.findViewById(R.id.feedback_send).performClick();
		assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
		((EditText) feedback.findViewById(R.id.feedback_content)).setText("通讯录能否按学院筛选？");
		((EditText) feedback.findViewById(R.id.feedback_contact)).setText("13800000001");
		feedback.findViewById(R.id.feedback_send).performClick();
		waitUntil("sent", 20000, () -> "感谢您的反馈".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(before + 1, received.size());
		JSONObject sent = received.get(before);
		assertEquals("通讯录能否按学院筛选？ 13800000001 1001", sent.getString("content") + " " + sent.getString("contact") + " "
				+ sent.getString("userId"));
	}
}

/*
 * Tests both payment paths of pay and the callbacks the game receives. With type 0, Alipay runs:
 * PayTask.answerForTest picks the raw answer, and the expected callback is read back from the
 * Unity log. With type 1, UnionPay runs: its plug-in reports itself missing, so a dialog offers to
 * install it, and results arrive through onActivityResult.
 */
package com.dalvarel.yuqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;
import com.unionpay.UPPayAssistEx;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;


@RunWith(RobolectricTestRunner.class)
public class PayTest {
	private SanGuoActivity activity;

	@Before
	public void launch() {
		activity = Robolectric.buildActivity(SanGuoActivity.class).setup().get();
	}

	@After
	public void unpaidAgain() {
		// answerForTest sets a static answer that outlives a test, so it is reset to UNPAID after
		// each one.
		PayTask.answerForTest(PayTask.UNPAID);
	}

	private String alipay(String answer) throws InterruptedException {
		if (answer != null) PayTask.answerForTest(answer);
		// Type 0 selects Alipay. The order id must come back in a paid callback.
		activity.pay(0, 600, "ORDER-1", "gold");
		// The Alipay answer arrives off the main thread, so the looper is pumped until the first
		// message reaches the game.
		assertTrue(Looping.runUntil(() -> !Looping.messagesToGame().isEmpty(), 30000));
		return Looping.messagesToGame().get(0);
	}

	@Test
	public void alipayPaidAnswersTheOrderId() throws InterruptedException {
		// Status 9000 is expected to yield 1 with the order id.
		assertEquals("Control.DeviceCallback(1:doPay:ORDER-1)", alipay(
				"resultStatus={9000};memo={处理成功};result={partner=\"2088\"&out_trade_no=\"ORDER-1\"&success=\"true\"}"));
	}

	@Test
	public void alipayWaitingAnswersPayWaiting() throws InterruptedException {
		// Status 8000 is expected to yield PAY_WAITING.
		assertEquals("Control.DeviceCallback(-1:doPay:PAY_WAITING)", alipay("resultStatus={8000};memo={};result={}"));
	}

	@Test
	public void alipayUnpaidAnswersUserExit() throws InterruptedException {
		// null keeps the default UNPAID answer, status 6001, expected as PAY_USER_EXIT.
		assertEquals("Control.DeviceCallback(-1:doPay:PAY_USER_EXIT)", alipay(null));
	}

	@Test
	public void unionPayWithoutThePlugInAsksToInstallIt() {
		activity.pay(1, 600, "ORDER-2", "gold");
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("提示", shadowOf(dialog).getTitle());
		assertEquals("需要安装银联安全支付控件，是否安装？", shadowOf(dialog).getMessage());
		// The button labelled 确定 is the negative one, so the install click below uses
		// BUTTON_NEGATIVE.
		assertEquals("取消", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		assertEquals("确定", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());

		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		// Index 1 is read because one log entry comes before the install request. The game must
		// get no callback.
		assertEquals("installUPPayPlugin", ShadowLog.getLogsForTag(UPPayAssistEx.TAG).get(1).msg);
		assertTrue(Looping.messagesToGame().isEmpty());
	}

	@Test
	public void unionPayResultIsAnsweredToTheGame() {
		activity.pay(1, 600, "ORDER-2", "gold");
		// The test replies with request code 10. success yields 1 with the order id. fail, cancel
		// and a cancelled result with no data each yield PAY_USER_EXIT.
		activity.onActivityResult(10, Activity.RESULT_OK, new Intent().putExtra("pay_result", "success"));
		activity.onActivityResult(10, Activity.RESULT_OK, new Intent().putExtra("pay_result", "fail"));
		activity.onActivityResult(10, Activity.RESULT_OK, new Intent().putExtra("pay_result", "cancel"));
		activity.onActivityResult(10, Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList("Control.DeviceCallback(1:doPay:ORDER-2)",
				"Control.DeviceCallback(-1:doPay:PAY_USER_EXIT)", "Control.DeviceCallback(-1:doPay:PAY_USER_EXIT)",
				"Control.DeviceCallback(-1:doPay:PAY_USER_EXIT)"), Looping.messagesToGame());
	}
}

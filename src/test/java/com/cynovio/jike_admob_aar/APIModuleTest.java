/*
 * Exercises APIModule's script-facing methods on a page under Robolectric. Each test opens a fresh
 * activity holding a UZWebView, builds the module on it and drives jsmethod_* calls with
 * RecordingCall contexts, which keep every answer with its isLast flag. Work the module posts to
 * the main looper happens only when idle() runs it, so several tests check the page both before
 * and after idling. Outcomes are read from the page's child views, the dialog shadows, log tags
 * and the recorded callback events.
 */
package com.cynovio.jike_admob_aar;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.RecordingCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class APIModuleTest {

    private Activity activity;
    private UZWebView page;
    private APIModule module;

    /**
     * A new activity, page and module before each test means child counts start at 0 and no dialog
     * is left over.
     */
    @Before
    public void openPage() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        page = new UZWebView(activity);
        activity.setContentView(page);
        module = new APIModule(page);
    }

    private RecordingCall call(String params) throws Exception {
        return new RecordingCall(activity, params);
    }

    /**
     * Runs every task queued on the main looper, such as ad-load results and views the module
     * posts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initSdkOnlyReadsTheKey() throws Exception {
        RecordingCall call = call("{\"appKey\":\"k\"}");
        module.jsmethod_init_sdk(call);
        idle();
        assertTrue(call.answers.isEmpty());
        assertEquals(0, page.getChildCount());
    }

    @Test
    public void showAlertShowsOneDialogAndAnswersItsButton() throws Exception {
        RecordingCall first = call("{\"msg\":\"hello\"}");
        module.jsmethod_showAlert(first);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("这是标题", shadowOf(dialog).getTitle().toString());
        assertEquals("hello", shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());

        RecordingCall second = call("{\"msg\":\"again\"}");
        module.jsmethod_showAlert(second);
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(1, first.answers.size());
        assertEquals(1, first.answers.get(0).getInt("buttonIndex"));
        assertEquals(Collections.singletonList(true), first.lasts);
        assertTrue(second.answers.isEmpty());

        module.jsmethod_showAlert(call("{\"msg\":\"next\"}"));
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void showYsAddsTheTemplateOfTheStyleWithTheAd() throws Exception {
        module.jsmethod_show_ys(call("{\"pos_id\":\"native-1\",\"style\":\"1\",\"rect\":{\"x\":5,\"y\":6,\"w\":100,\"h\":50}}"));
        assertEquals(0, page.getChildCount());
        idle();
        RelativeLayout small = (RelativeLayout) page.getChildAt(0);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) small.getLayoutParams();
        assertEquals(Arrays.asList(5, 6, 100, 50), Arrays.asList(lp.leftMargin, lp.topMargin, lp.width, lp.height));
        TemplateView smallTemplate = (TemplateView) small.getChildAt(0);
        assertEquals(View.VISIBLE, smallTemplate.getVisibility());
        assertEquals(View.GONE, small.getChildAt(1).getVisibility());
        // The template's text view holds the headline, which contains the pos_id, so the template
        // was given the loaded ad.
        assertTrue(((TextView) smallTemplate.getChildAt(0)).getText().toString().contains("native-1"));

        module.jsmethod_show_ys(call("{\"pos_id\":\"native-2\",\"style\":\"2\"}"));
        idle();
        RelativeLayout medium = (RelativeLayout) page.getChildAt(1);
        assertEquals(View.GONE, medium.getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, medium.getChildAt(1).getVisibility());
        lp = (RelativeLayout.LayoutParams) medium.getLayoutParams();
        assertEquals(Arrays.asList(0, 0, RelativeLayout.LayoutParams.MATCH_PARENT, 300),
                Arrays.asList(lp.leftMargin, lp.topMargin, lp.width, lp.height));
    }

    @Test
    public void showYsWithoutPosIdAddsNothing() throws Exception {
        module.jsmethod_show_ys(call("{\"pos_id\":\"\",\"rect\":{}}"));
        idle();
        assertEquals(0, page.getChildCount());
        assertTrue(ShadowLog.getLogsForTag("dgw_ys").get(0).msg.endsWith("1"));
    }

    @Test
    public void showHfAddsABannerAtItsRect() throws Exception {
        module.jsmethod_show_hf(call("{\"pos_id\":\"banner-1\",\"x\":1,\"y\":2,\"w\":320,\"h\":50}"));
        AdView banner = (AdView) page.getChildAt(0);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) banner.getLayoutParams();
        assertEquals(Arrays.asList(1, 2, 320, 50), Arrays.asList(lp.leftMargin, lp.topMargin, lp.width, lp.height));
        idle();
        assertEquals("onAdLoaded", ShadowLog.getLogsForTag("dgw_hf").get(0).msg);
    }

    @Test
    public void showCpShowsTheInterstitialOnceLoaded() throws Exception {
        module.jsmethod_show_cp(call("{\"pos_id\":\"interstitial-1\"}"));
        idle();
        assertEquals("onAdLoaded", ShadowLog.getLogsForTag("dgw").get(1).msg);
    }

    @Test
    public void showJiliFetchThenShowAnswersEachEventAndNeedsANewLoad() throws Exception {
        RecordingCall fetch = call("{\"pos_id\":\"rewarded-1\"}");
        module.jsmethod_show_jili_fetch(fetch);
        assertTrue(fetch.answers.isEmpty());
        idle();
        assertEquals(Collections.singletonList("onRewardedAdLoaded"), fetch.events());

        RecordingCall show = call("{}");
        module.jsmethod_show_jili_show(show);
        assertEquals(Arrays.asList("onRewardedAdOpened", "onUserEarnedReward", "onRewardedAdClosed"), show.events());
        assertEquals(Arrays.asList(false, false, true), show.lasts);

        RecordingCall again = call("{}");
        module.jsmethod_show_jili_show(again);
        idle();
        assertEquals(Collections.singletonList("onRewardedAdFailedToShow"), again.events());
        assertTrue(again.answers.get(0).getString("info").endsWith("false#false"));

        RecordingCall refetch = call("{\"pos_id\":\"rewarded-2\"}");
        module.jsmethod_show_jili_fetch(refetch);
        idle();
        assertEquals(Collections.singletonList("onRewardedAdLoaded"), refetch.events());
        RecordingCall next = call("{}");
        module.jsmethod_show_jili_show(next);
        assertEquals("onRewardedAdClosed", next.events().get(2));
    }

    @Test
    public void showJiliLoadsThenShowsEachTime() throws Exception {
        for (int i = 0; i < 2; i++) {
            RecordingCall call = call("{\"pos_id\":\"rewarded-1\"}");
            module.jsmethod_show_jili(call);
            idle();
            assertEquals(Arrays.asList("onRewardedAdLoaded", "onRewardedAdOpened", "onUserEarnedReward", "onRewardedAdClosed"),
                    call.events());
            assertEquals(Arrays.asList(false, false, false, true), call.lasts);
        }
    }
}
